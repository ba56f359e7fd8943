package sr.daiv.bits.nce.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import sr.daiv.AppConfig;

public class CharUtil {

	/**
	 * Exercise text size in sp (callers pass it to TextView.setTextSize). Narrow screens, scaleX
	 * up to 1.55 as in the study title, get a smaller size.
	 */
	public static int getTextSize() {
		if (AppConfig.scaleX <= 1.55) {
			return 14;
		}
		return 16;
	}

	/**
	 * True for a Chinese character: CJK ideographs, CJK punctuation and full-width forms. A lesson
	 * line without "^" switches from English to Chinese at the first such char.
	 */
	public static boolean isSplitChar(char c) {
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A
				|| block == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS
				|| block == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION
				|| block == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS;
	}

	/**
	 * 0 when no connection is up, 1 when the active connection is wifi, 2 for any other
	 * connection.
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 1;
		}
		return 2;
	}

}
