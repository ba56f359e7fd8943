package sr.daiv.view.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One menu button. The setters apply straight to the button view, which shows the icon above the
 * title, both centred.
 */
public class SwipeMenuItemBuilder {
	final TextView view;
	int width;

	public SwipeMenuItemBuilder(Context context) {
		view = new TextView(context);
		view.setGravity(Gravity.CENTER);
	}

	public void setBackground(Drawable background) {
		view.setBackground(background);
	}

	/**
	 * Sets the button width in pixels.
	 */
	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int resId) {
		view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
	}

	public void setTitle(String title) {
		view.setText(title);
	}

	/**
	 * Sets the title size in sp.
	 */
	public void setTitleSize(int size) {
		view.setTextSize(size);
	}

	public void setTitleColor(int color) {
		view.setTextColor(color);
	}
}
