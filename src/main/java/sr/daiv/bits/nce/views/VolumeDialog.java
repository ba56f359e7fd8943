/*
 * Shows an alert dialog whose seek bar is bound to the music audio stream. The bar's range is the
 * stream's maximum volume and it starts at the current volume. Each progress change sets the
 * stream volume and reads back the level the stream now holds. It then shows that level as a
 * percentage and saves it under "currentVolume" in the default shared preferences. Releasing the
 * bar clears AppConfig.firstRun, the flag that also picks which tip text the dialog shows.
 */
package sr.daiv.bits.nce.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;

public class VolumeDialog extends AlertDialog {
	private Context context;

	private int maxVolume;
	private int currentVolume;
	public AudioManager audioManager;
	protected SharedPreferences preferences;
	protected Editor editor;

	public VolumeDialog(final Context context) {
		super(context);
		this.context = context;
		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);
		final View view = getLayoutInflater().inflate(
				R.layout.dialog_voice_set, null);

		final SeekBar sb = (SeekBar) view.findViewById(R.id.brightSeekBar);
		final TextView volumeTxt = (TextView) view.findViewById(R.id.mVolume);
		final TextView tips = (TextView) view.findViewById(R.id.mTip);
		// The tip text depends on whether AppConfig.firstRun is still set.
		tips.setText(AppConfig.firstRun ? "设置单独播放音量(默认系统最大音量)" : "调节音频播放音量");

		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		sb.setMax(maxVolume);
		currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Multiplying before dividing keeps the integer percentage meaningful: 7 of 15 gives 700 /
		// 15 = 46 " %".
		volumeTxt.setText(100 * currentVolume / maxVolume + " %");
		sb.setProgress(currentVolume);
		setView(view);

		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = preferences.edit();

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar arg0) {
				AppConfig.firstRun = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar arg0) {

			}

			@Override
			public void onProgressChanged(SeekBar bar, int arg1, boolean arg2) {
				// Flags 0 set the level without showing the system volume UI. The level is then
				// read back so the bar, label and saved value all follow what the stream actually
				// holds.
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, arg1,
						0);
				currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				sb.setProgress(currentVolume);
				volumeTxt.setText(100 * currentVolume / maxVolume + " %");

				// commit writes the preference synchronously on every progress step.
				editor.putInt("currentVolume", currentVolume);
				editor.commit();

			}
		});
	}

}
