/*
 * Shows a short Android Toast with the given text.
 */
package sr.daiv.bits.nce.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {

	public static void showToast(Context context, String content) {
		Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
	}

}
