/*
 * Builds its content from the dialog_bilingual_set layout and checks the button for the current
 * accent. On the first change of selection it saves the choice and closes.
 */
package sr.daiv.bits.nce.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;

/**
 * Chooses between the "en" and "am" accents. The choice goes into AppConfig.accent and under
 * "accentSet" in the default preferences.
 */
public class AccentSettingDialog extends AlertDialog {
	protected SharedPreferences prefs;
	protected SharedPreferences.Editor prefsEditor;
	private RadioGroup accentGroup = null;
	private RadioButton enButton = null;
	private RadioButton amButton = null;
	
	public AccentSettingDialog(Context context) {
		super(context);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The editor is kept for the listener, which writes through it on every change.
		prefsEditor = prefs.edit();
		
		View view = getLayoutInflater().inflate(R.layout.dialog_bilingual_set,
				null);
		accentGroup = (RadioGroup) view.findViewById(R.id.accentUpdate);
		enButton = (RadioButton) view.findViewById(R.id.en_accent);
		amButton = (RadioButton) view.findViewById(R.id.am_accent);
		
		// AppConfig.accent must be non-null. Any value other than "am" shows the English button
		// checked.
		if(AppConfig.accent.equals("am")){
			amButton.setChecked(true);
			enButton.setChecked(false);
		}else{
			amButton.setChecked(false);
			enButton.setChecked(true);
		}
		
		// The listener is registered after the initial checks, so setting those checks neither
		// saves nor closes the dialog. Tapping the button that is already checked fires no change,
		// so the dialog stays open.
		accentGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// An id that matches neither button leaves AppConfig.accent as it was, but the
				// value is still written and the dialog still closes.
				if(checkedId == enButton.getId()){
					AppConfig.accent = "en";
				}else if(checkedId == amButton.getId()){
					AppConfig.accent = "am";
				}
				
				prefsEditor.putString(
						"accentSet", AppConfig.accent);
				prefsEditor.commit();
				AccentSettingDialog.this.dismiss();
			}
		});
		
		setView(view);
	}
}
