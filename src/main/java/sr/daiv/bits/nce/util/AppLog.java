/*
 * Logs through android.util.Log only while debugEnabled is true; logInfo uses tag System.out and
 * replaces a null message.
 */
package sr.daiv.bits.nce.util;

import android.util.Log;

public class AppLog {

	public static boolean debugEnabled = true;

	public static void logInfo(String msg) {
		if (debugEnabled) {
			String tag = "System.out";

			if (msg == null) {
				 msg = "this msg is null";
			}
			Log.i(tag, msg);
		}
	}

	public static void logVerbose(String tag, String msg) {
		if (debugEnabled) {
			Log.v(tag, msg);
		}
	}
}
