// Stand-in for the MagicIndicator library's CommonNavigatorAdapter, not the real library: only the
// members this app uses.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * Supplies the tab titles and the indicator of a CommonNavigator.
 */
public abstract class CommonNavigatorAdapter {
    public abstract int getCount();

    /** The indicator drawn over the titles, or null for none. */
    public abstract IPagerIndicator getIndicator(Context context);

    /** The title view of the tab at index; it must be a View. */
    public abstract IPagerTitleView getTitleView(Context context, int index);
}
