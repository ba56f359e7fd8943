package sr.daiv.view.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

/**
 * The buttons of one row's swipe menu, in the order they were added. A button's index in this
 * list is the index passed to OnMenuItemClickListener.
 */
public class SwipeMenu {
	private final int viewType;
	final List<SwipeMenuItemBuilder> items = new ArrayList<SwipeMenuItemBuilder>();

	SwipeMenu(int viewType) {
		this.viewType = viewType;
	}

	/**
	 * Returns the adapter view type of the row this menu belongs to.
	 */
	public int getViewType() {
		return viewType;
	}

	public void addMenuItem(SwipeMenuItemBuilder item) {
		items.add(item);
	}
}
