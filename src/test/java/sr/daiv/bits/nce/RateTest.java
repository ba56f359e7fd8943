/*
 * Checks when MainActivity asks for a rating: on the tenth launch, or once three days have passed
 * since the install_date kept in the rate_dialog_helper preferences. Choosing Later restarts the
 * count, while rating opens the store page and stops any further prompt. Each launch builds a new
 * MainActivity, and launch() reads the latest AlertDialog to tell whether one was shown.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import sr.daiv.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * AppConfig.firstRun is static and is set per test before any activity is built.
     */
    @Before
    public void laterRun() {
        // Not the first run, so the first-run dialogs stay away.
        AppConfig.firstRun = false;
    }

    /** One launch of the main screen; returns the rate dialog it shows, or null. */
    private AlertDialog launch() {
        // Resetting first ensures the latest dialog belongs to this launch and not to an earlier
        // one.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that exists but is not showing counts as no prompt.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        // The title and message checks make sure the dialog found is the rate prompt and not some
        // other alert.
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rate_my_app_message), shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void promptShowsOnTheTenthLaunchAndLaterStartsOver() {
        // Launches 1 to 9 must show nothing, and the tenth must show the prompt.
        for (int i = 1; i < 10; i++) {
            assertNull("launch " + i, launch());
        }
        AlertDialog dialog = launch();
        assertTrue(dialog != null);
        // The neutral button is the one tested as Later.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // "Later" starts the count again.
        assertNull(launch());
    }

    @Test
    public void promptShowsAfterThreeDaysAndRatingIsRemembered() {
        // A day is 86,400,000 ms.
        long day = 24L * 60 * 60 * 1000;
        // This first launch runs before the date is overwritten. Together with the two launches
        // that follow, the launch count stays far below ten, so only the date can bring up the
        // prompt.
        launch();
        app.getSharedPreferences("rate_dialog_helper", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 3 * day + 60000).commit();
        assertNull(launch());
        app.getSharedPreferences("rate_dialog_helper", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - 3 * day).commit();
        AlertDialog dialog = launch();
        assertTrue(dialog != null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The positive button opens the market page for this package.
        assertEquals(Uri.parse("market://details?id=sr.daiv.bits.nce"), store.getData());
        // Three days have still passed, yet after rating there is no prompt.
        assertNull(launch());
    }
}
