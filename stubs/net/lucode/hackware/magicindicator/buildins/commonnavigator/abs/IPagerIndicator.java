// Stand-in for the MagicIndicator library's IPagerIndicator, not the real library: only what the
// navigator needs for the indicators this app uses.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.view.View;

import java.util.List;

/**
 * A view drawn over the tab titles that marks the pager's position.
 */
public interface IPagerIndicator {
    /** The title views, in page order, laid out in the same coordinates as the indicator. */
    void onPositionDataProvide(List<View> titleViews);

    /** The pager shows page position moved by positionOffset (0 to 1) towards the next page. */
    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);
}
