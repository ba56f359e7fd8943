/*
 * Covers the start of the app: the splash's two-second delay before MainActivity, the permission
 * request and what refusing or granting it leads to, and the state MyApplication restores each
 * time it is created. Time is moved on the paused main looper against SystemClock, so the delays
 * are checked at exact points. The last test calls onCreate a second time on the same application
 * and preferences, standing for a second start of the app.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.Lesson;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The order matters: the request is compared as an array, and the grant results passed back
     * line up with it by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Moves the main looper to an absolute uptime instead of by a relative amount, so successive
     * checks can be given as start plus an offset.
     */
    private void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void splashOpensMainScreenAfterTwoSeconds() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        long start = SystemClock.uptimeMillis();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // At 1.5 s nothing has started yet; at 2.0 s MainActivity has started and the splash is
        // finishing.
        idleUntil(start + 1500);
        assertNull(shadowOf(app).getNextStartedActivity());
        idleUntil(start + 2000);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().findViewById(R.id.pager).isShown());
    }

    @Test
    public void permissionsAreAskedAndRefusalOpensAppSettings() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a grant, setup() leads the splash to request permissions. Clearing the
        // started-activity queue afterwards means the checks below only see what the result
        // callback starts.
        ShadowActivity.PermissionsRequest asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(app).clearNextStartedActivities();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // One denied permission out of the two is enough for the refusal path: a toast, the app
        // details settings screen for this package, and a finishing splash.
        splash.onRequestPermissionsResult(asked.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", ShadowToast.getTextOfLatestToast());
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals(Uri.parse("package:sr.daiv.bits.nce"), settings.getData());
        assertTrue(splash.isFinishing());
        // Three seconds after a refusal still nothing further has started, so the main screen does
        // not open once permission was refused.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Granted at the prompt: the splash goes on to the main screen.
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        asked = shadowOf(splash).getLastRequestedPermission();
        shadowOf(app).clearNextStartedActivities();
        splash.onRequestPermissionsResult(asked.requestCode, PERMISSIONS,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // After both are granted at the prompt, MainActivity is started 2000 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void applicationStateIsLoadedAtEachStart() throws Exception {
        MyApplication state = (MyApplication) app;
        SharedPreferences prefs = state.prefs;
        // A freshly created application in this test is on its first start, so the start counter
        // reads 1.
        assertTrue(AppConfig.firstRun);
        assertEquals(1, prefs.getInt("appStartTime", 0));
        assertEquals("fonts/Universal_Style_default.otf", fontOf(AppConfig.typeface));
        // Each book's lesson list loaded from the database has 6 entries.
        for (LinkedList<Lesson> book : state.bookDatabase.loadBooks()) {
            assertEquals(6, book.size());
        }

        // Next start: volume and night mode as saved, a unit that is now on disk shows as downloaded.
        TestUnits.clear();
        TestUnits.install("NCE2_17_32.zip");
        prefs.edit().putInt("currentVolume", 4).putBoolean("nightModel", true).commit();
        // With volume 4 and night mode saved in the preferences, the second onCreate must apply
        // them: the music stream is set to 4, night mode is on, the start counter reads 2 and
        // firstRun becomes false.
        state.onCreate();
        assertFalse(AppConfig.firstRun);
        assertEquals(2, prefs.getInt("appStartTime", 0));
        assertEquals(4, ((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(AppConfig.nightMode);
        // On this second start the typeface family differs from the one loaded on the first start.
        assertEquals("fonts/Study_Word_Phonetics.ttf", fontOf(AppConfig.typeface));
        LinkedList<Lesson>[] books = state.lessonLists;
        assertEquals(6, books[1].size());
        // In book 2, entry 1 reads status 1 once the NCE2_17_32 unit is on disk, while entry 0
        // stays at 0. The database lists still hold 6 entries each.
        assertEquals(1, books[1].get(1).getStatus());
        assertEquals(0, books[1].get(0).getStatus());
        assertEquals(6, state.bookDatabase.loadBooks()[0].size());
        // The installed unit is removed so it does not carry over into other tests.
        TestUnits.clear();
    }

    /**
     * Robolectric's ShadowTypeface keeps the family name the typeface was created with, which here
     * is the asset path of the font file.
     */
    private static String fontOf(android.graphics.Typeface typeface) {
        return ((ShadowTypeface) org.robolectric.shadow.api.Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }
}
