/*
 * Lays its children side by side, each at its measured width, and shows one at a time by scrolling
 * its own content to the screen index times the width. setToScreen jumps at once, while
 * smoothScrollToScreen starts a Scroller animation that computeScroll advances on each redraw.
 * currentScreen starts from the "screen" int in the "Settings" preferences, and onMeasure scrolls
 * back to it whenever the view is measured. Both setters clamp the index to the range of the
 * children.
 */
package sr.daiv.bits.nce.views;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class MyFlipper extends ViewGroup {
	private int currentScreen;
	private Scroller scroller;
	private boolean staggered = false;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private int scrolledAmount = 0;
	private int scrollMultiplier = 5;

	public MyFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);

		prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		scroller = new Scroller(context);

		currentScreen = prefs.getInt("screen", 0);

	}

	public void smoothScrollToScreen(int screen) {
		// With no children the upper bound is -1, and the outer max turns it into 0.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));

		if (getScrollX() != (screen * getWidth()))// smooth scroller
		{
			// The animation takes 2 ms per pixel, so going from screen 0 to 1 on a 720-pixel-wide
			// view gives a delta of 720 and lasts 1440 ms. If the view already sits at the target
			// offset, nothing changes, including currentScreen.
			final int delta = screen * getWidth() - getScrollX();
			scroller.startScroll(getScrollX(), 0, delta, 0,
					Math.abs(delta) * 2);
			currentScreen = screen;
			invalidate();
		}
	}

	@Override
	public void computeScroll() {
		// Keeps requesting frames until the Scroller reports that it is done.
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (staggered) {
			int count = getChildCount();
			for (int i = 0; i < count; i++)
				drawChild(canvas, getChildAt(i), getDrawingTime() * 3);
		} else
			super.dispatchDraw(canvas);
	}

	public int getCurScreen() {
		return currentScreen;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are placed again only when the flipper's bounds have changed, and GONE children
		// take no space.
		if (changed) {
			int childLeft = 0;
			final int count = getChildCount();

			for (int i = 0; i < count; i++) {
				final View child = getChildAt(i);
				if (child.getVisibility() == View.GONE)
					continue;

				final int childWidth = child.getMeasuredWidth();
				child.layout(childLeft, 0, childLeft + childWidth, child
						.getMeasuredHeight());
				childLeft += childWidth;
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int width = MeasureSpec.getSize(widthMeasureSpec);
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
			getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
		// Re-applies the page after a size change. For example, screen 2 at width 720 scrolls to
		// 1440.
		scrollTo(currentScreen * width, 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		if (this.getScrollX() != x || this.getScrollY() != y) {
			int oldX = this.getScrollX();
			int oldY = this.getScrollY();
			super.scrollTo(x, y);

			scrolledAmount = scrollMultiplier * x;

			onScrollChanged(x, y, oldX, oldY);
			invalidate();
		}
	}

	public void setToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		currentScreen = whichScreen;
		// Before the first layout getWidth() is 0, so this scrolls to 0. onMeasure later moves to
		// currentScreen times the real width.
		scrollTo(whichScreen * getWidth(), 0);
	}
}
