// Stand-in for the MagicIndicator library's IPagerTitleView, not the real library: only the
// members this app uses.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * A tab title, told by the navigator how the pager moves.
 */
public interface IPagerTitleView {
    /** This title's page became the selected page. */
    void onSelected(int index, int totalCount);

    /** Another page became the selected page. */
    void onDeselected(int index, int totalCount);

    /** The pager is moving away from this title's page; leavePercent 1 means fully left. */
    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    /** The pager is moving onto this title's page; enterPercent 1 means fully arrived. */
    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
