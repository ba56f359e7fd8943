package sr.daiv.bits.nce.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.Toast;

import sr.daiv.bits.nce.R;

/**
 * Asks the user to rate the app once the days since install or the launch count reach the
 * config. The state lives in its own preferences file.
 */
public class RateDialogHelper {

	private static final String PREFS_NAME = "rate_dialog_helper";
	private static final String KEY_INSTALL_DATE = "install_date";
	private static final String KEY_LAUNCH_TIMES = "launch_times";
	private static final String KEY_OPT_OUT = "opt_out";

	// Set by setConfig before showIfNeeded is called.
	private static Config config;

	public static class Config {
		private int days;
		private int launches;
		private int titleRes;
		private int messageRes;

		public Config(int days, int launches) {
			this.days = days;
			this.launches = launches;
		}

		public void setTitleRes(int titleRes) {
			this.titleRes = titleRes;
		}

		public void setMessageRes(int messageRes) {
			this.messageRes = messageRes;
		}
	}

	public static void setConfig(Config config) {
		RateDialogHelper.config = config;
	}

	/**
	 * Counts one launch and keeps the first launch time as the install date.
	 */
	public static void appLaunched(Context context) {
		SharedPreferences prefs = getPrefs(context);
		SharedPreferences.Editor editor = prefs.edit();
		if (prefs.getLong(KEY_INSTALL_DATE, 0) == 0) {
			editor.putLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		}
		editor.putInt(KEY_LAUNCH_TIMES, prefs.getInt(KEY_LAUNCH_TIMES, 0) + 1);
		editor.apply();
	}

	/**
	 * Shows the dialog unless the user rated or said never, once the days since the install date
	 * reach config days or the launch count reaches config launches.
	 */
	public static void showIfNeeded(final Context context) {
		SharedPreferences prefs = getPrefs(context);
		if (prefs.getBoolean(KEY_OPT_OUT, false)) {
			return;
		}
		long installDate = prefs.getLong(KEY_INSTALL_DATE, System.currentTimeMillis());
		long days = (System.currentTimeMillis() - installDate) / (24L * 60 * 60 * 1000);
		if (days < config.days && prefs.getInt(KEY_LAUNCH_TIMES, 0) < config.launches) {
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(config.titleRes)
				.setMessage(config.messageRes)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setOptOut(context);
						openStore(context);
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						askLater(context);
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						setOptOut(context);
					}
				})
				// Back counts as "later".
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						askLater(context);
					}
				})
				.show();
	}

	private static void openStore(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + context.getPackageName()));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "oops,您的手机上未安装市场.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Starts counting again from now, so the dialog comes back after the same days or launches.
	 */
	private static void askLater(Context context) {
		getPrefs(context).edit()
				.putLong(KEY_INSTALL_DATE, System.currentTimeMillis())
				.putInt(KEY_LAUNCH_TIMES, 0)
				.apply();
	}

	private static void setOptOut(Context context) {
		getPrefs(context).edit().putBoolean(KEY_OPT_OUT, true).apply();
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

}
