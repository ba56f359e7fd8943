package sr.daiv.view.swipemenulistview;

/**
 * Fills the swipe menu of a row. SwipeMenuListView calls create each time it binds a row, with an
 * empty menu that carries the row's adapter view type.
 */
public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
