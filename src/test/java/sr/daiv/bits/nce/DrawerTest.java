/*
 * Robolectric tests of the home screen's drawer rows and menu items. Each is opened through
 * MainActivity and checked by the intent it starts, the dialog it shows or the setting it changes.
 * The translator and background colour choices are also checked after re-running the application's
 * onCreate, so the stored preference is what AppConfig reads back. The night switch test also
 * checks that the activity is rebuilt in night mode.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Switch;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadow.api.Shadow;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.views.AccentSettingDialog;
import sr.daiv.bits.nce.views.VolumeDialog;
import sr.daiv.view.colorpicker.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static void clickRow(MainActivity main, int position) {
        ListView rows = main.findViewById(R.id.drawer_list);
        // The row view is built from the adapter rather than read from the list, so the click
        // works without layout; the position doubles as the item id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void drawerRowsOpenTheirScreensAndDialogs() {
        MainActivity main = startMain().get();
        clickRow(main, 0);
        Intent store = nextStarted();
        // Row 0 sends a view intent for the app's market page.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=sr.daiv.bits.nce"), store.getData());
        // With activity checking on, an intent that no activity resolves throws. The second click
        // therefore takes the path for a phone without a market and shows a toast. Checking is
        // turned off again for the starts that follow.
        shadowOf(app).checkActivities(true);
        clickRow(main, 0);
        assertEquals("oops,您的手机上未安装市场.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).checkActivities(false);

        clickRow(main, 1);
        assertEquals(CollectionCenterActivity.class.getName(), nextStarted().getComponent().getClassName());
        clickRow(main, 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AccentSettingDialog);
        clickRow(main, 3);
        assertTrue(ShadowDialog.getLatestDialog() instanceof VolumeDialog);

        // The share item opens the same market page as row 0.
        shadowOf(main).clickMenuItem(R.id.shareIt);
        assertEquals(Uri.parse("market://details?id=sr.daiv.bits.nce"), nextStarted().getData());
        shadowOf(main).clickMenuItem(R.id.collection_practice);
        assertEquals(PracticeWrongActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void translatorChoiceIsKeptAndUsedForLookups() {
        MainActivity main = startMain().get();
        clickRow(main, 4);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Picking the third translator sets index 2 at once.
        shadowOf(choice).clickOnItem(2);
        assertEquals(2, AppConfig.translatorIndex);

        // Clearing the static value and re-running onCreate shows the choice is read back from
        // storage.
        AppConfig.translatorIndex = 0;
        ((MyApplication) app).onCreate();
        assertEquals(2, AppConfig.translatorIndex);
        TransWebViewActivity trans = Robolectric.buildActivity(TransWebViewActivity.class,
                new Intent(app, TransWebViewActivity.class).putExtra("word", "apple")).setup().get();
        // Lookups use the chosen translator's URL with the word appended.
        assertEquals("http://m.dict.cn/apple", shadowOf((WebView) trans.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void backgroundColourIsKeptAndRepainted() {
        MainActivity main = startMain().get();
        int before = AppConfig.backgroundColor;
        clickRow(main, 5);
        ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
        View wheel = ((ViewGroup) shadowOf(picker).getView()).getChildAt(0);
        // A single touch-down at the wheel's centre chooses a colour, and the positive button then
        // confirms it.
        wheel.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, wheel.getHeight() / 2f, 0));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posts, so the drawer layout is repainted before
        // it is read.
        shadowOf(Looper.getMainLooper()).idle();
        int colour = AppConfig.backgroundColor;
        assertNotEquals(before, colour);
        assertEquals(colour, PreferenceManager.getDefaultSharedPreferences(app).getInt("backgroundColor", 0));
        // The stored preference, AppConfig and the drawer layout's background all take the picked
        // colour.
        assertEquals(colour, ((ColorDrawable) main.findViewById(R.id.drawer_layout).getBackground()).getColor());
        ((MyApplication) app).onCreate();
        assertEquals(colour, AppConfig.backgroundColor);
    }

    @Test
    public void nightModeSwitchIsKeptAndRestartsTheScreen() {
        ActivityController<MainActivity> main = startMain();
        MainActivity day = main.get();
        // a screen made in day mode and closed after the switch has no mask to remove
        ActivityController<PracticeWrongActivity> other = Robolectric.buildActivity(PracticeWrongActivity.class).setup();
        ((Switch) day.findViewById(R.id.night_switch)).performClick();
        // Destroying this screen after the switch must not fail, even though it was made in day
        // mode without a mask.
        other.pause().stop().destroy();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("nightModel", false));
        assertEquals("fonts/Study_Word_Phonetics.ttf",
                ((ShadowTypeface) Shadow.extract(AppConfig.typeface)).getFontDescription().getFamilyName());
        // The rebuild happens after a short delay. Idling 100 ms lets it run, after which the
        // controller holds a new activity instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        MainActivity night = main.get();
        assertNotSame(day, night);
        assertTrue(((Switch) night.findViewById(R.id.night_switch)).isChecked());
        // The rebuilt screen has its night mask attached to a parent view.
        assertNotNull(night.nightMaskView.getParent());
    }
}
