/*
 * Wraps a ColorPickerView in an alert dialog, seeded with the given color. The OK and Cancel
 * buttons share one listener. OK reads the picker's current color and passes it to the callback;
 * Cancel dismisses the dialog.
 */
package sr.daiv.view.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RelativeLayout;

public class ColorPickerDialog extends AlertDialog {
	public interface OnColorSelectedListener {
		void onColorSelected(int color);
	}

	private ColorPickerView picker;
	/**
	 * Called from the OK button, so it must not be null.
	 */
	private final OnColorSelectedListener callback;

	public ColorPickerDialog(Context context, int color,
			OnColorSelectedListener callback) {
		super(context);
		this.callback = callback;
		RelativeLayout layout = new RelativeLayout(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		picker = new ColorPickerView(context);
		picker.setColor(color);
		layout.addView(picker, params);

		setButton(DialogInterface.BUTTON_POSITIVE,
				context.getString(android.R.string.ok), buttonListener);
		setButton(DialogInterface.BUTTON_NEGATIVE,
				context.getString(android.R.string.cancel), buttonListener);

		setView(layout);
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when the
	 * constructor passes it to setButton. The type is DialogInterface.OnClickListener, inherited
	 * through AlertDialog.
	 */
	private OnClickListener buttonListener = new OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				int color = picker.getColor();
				callback.onColorSelected(color);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			}
		}
	};
}
