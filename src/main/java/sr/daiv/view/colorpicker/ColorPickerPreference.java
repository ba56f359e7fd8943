/*
 * Stores an int color as a preference, edited through a dialog that hosts a ColorPickerView. The
 * dialog view is built fresh in onCreateDialogView and then bound with the current value. On a
 * positive close the picker's color is persisted if the change listener accepts it. Both the XML
 * default and the fallback when nothing is persisted are white.
 */
package sr.daiv.view.colorpicker;

import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

public class ColorPickerPreference extends DialogPreference {
	private ColorPickerView picker;
	private int value;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// picker is the view built in onCreateDialogView, which DialogPreference calls before this
		// bind step.
		picker.setColor(value);
	}

	@Override
	protected View onCreateDialogView() {
		RelativeLayout layout = new RelativeLayout(getContext());
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		picker = new ColorPickerView(getContext());
		// An id lets Android save and restore the picker's hsv state with the dialog's view
		// hierarchy.
		picker.setId(1);
		layout.addView(picker, params);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// value and the stored int change only on a positive close, when persisting is enabled and
		// the change listener accepts the new color.
		if (positiveResult && shouldPersist()
				&& callChangeListener(picker.getColor())) {
			value = picker.getColor();
			persistInt(value);
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray array, int index) {
		return array.getInt(index, Color.WHITE);
	}

	@Override
	protected void onPrepareDialogBuilder(Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setTitle(null);
	}

	@Override
	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		// When restoring, the persisted int is read with white as the fallback; otherwise
		// defaultValue is the Integer returned by onGetDefaultValue.
		value = (restore ? getPersistedInt(Color.WHITE)
				: ((Integer) defaultValue).intValue());
	}

}
