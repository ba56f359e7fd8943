/*
 * Robolectric tests of MainActivity's home screen: the four book pages in a ViewPager, the
 * last-read link, the first-run volume and accent dialogs, low-volume warnings and the back key.
 * The unpacked unit cache is cleared before each test, so only units a test installs count as
 * downloaded. Each screen is built with setup and the main looper is then idled. Some tests re-run
 * the application's onCreate so it reads the disk or preferences again.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.views.AccentSettingDialog;
import sr.daiv.bits.nce.views.VolumeDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void emptyCache() throws Exception {
        TestUnits.clear();
    }

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void fourBookPagesListSixUnitsWithTheirCovers() throws Exception {
        // NCE1 unit 1 is on disk when the app starts again.
        TestUnits.install("NCE1_1_24.zip");
        ((MyApplication) app).onCreate();
        // The application's onCreate was re-run after the install, so the unit is seen as
        // downloaded.
        MainActivity main = startMain();
        ViewPager pager = main.findViewById(R.id.pager);
        // There is one page and one indicator dot per book.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, ((ViewGroup) main.findViewById(R.id.indicator)).getChildCount());
        String[] en = app.getResources().getStringArray(R.array.nce_items_en);
        String[] ch = app.getResources().getStringArray(R.array.nce_items_ch);
        for (int i = 0; i < 4; i++) {
            View page = pager.getChildAt(i);
            assertEquals(en[i] + "\n" + ch[i], ((TextView) page.findViewById(R.id.section_label)).getText().toString());
            ListView units = page.findViewById(R.id.booklist);
            // Every book lists six units.
            assertEquals(6, units.getAdapter().getCount());
            View unit = units.getAdapter().getView(0, null, units);
            int cover = shadowOf(((ImageView) unit.findViewById(R.id.nce_book)).getDrawable()).getCreatedFromResId();
            // Only the first unit of book 1 was installed, so only page 0's first row shows the
            // downloaded cover.
            assertEquals(i == 0 ? R.drawable.bg_book : R.drawable.bg_book_undone, cover);
        }

        // rebuilt (rotation, night switch) while book 3 is shown: it comes back on that page
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        ((ViewPager) controller.get().findViewById(R.id.pager)).setCurrentItem(2);
        // recreate rebuilds the activity as a rotation or the night switch would, and the pager
        // must restore page 2.
        pager = controller.recreate().get().findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // Because the current page is made first, child 0 is book 3's page, not book 1's.
        View page = pager.getChildAt(0); // the current page is built first
        assertEquals(en[2] + "\n" + ch[2], ((TextView) page.findViewById(R.id.section_label)).getText().toString());
        assertEquals(6, ((ListView) page.findViewById(R.id.booklist)).getAdapter().getCount());
    }

    @Test
    public void lastReadLinkReopensTheLastLesson() {
        TextView link = startMain().findViewById(R.id.last_at);
        // Hidden while no lesson has been read.
        assertEquals(View.INVISIBLE, link.getVisibility());

        // The last lesson read is kept as a book code and a title in the default preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("last_nce", "NCE1").putString("last_lesson_name", "5-6·Book 1 text 3").commit();
        link = startMain().findViewById(R.id.last_at);
        assertEquals(View.VISIBLE, link.getVisibility());
        // The link shows the book's Chinese name and the saved title.
        assertEquals("最后阅读:第一册·5-6·Book 1 text 3", link.getText().toString());
        link.performClick();
        Intent study = shadowOf(app).getNextStartedActivity();
        assertEquals(StudyCenterActivity.class.getName(), study.getComponent().getClassName());
        // The title "Book 1 text 3" maps to article NCE1003.
        assertEquals("NCE1003", study.getStringExtra("mArticleName"));
    }

    @Test
    public void firstRunAsksVolumeThenAccent() {
        // A fresh test application counts as a first run.
        assertTrue(AppConfig.firstRun);
        startMain();
        // The volume dialog appears after a delay, which idling 500 ms covers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Dialog volume = ShadowDialog.getLatestDialog();
        assertTrue(volume instanceof VolumeDialog && volume.isShowing());
        ((SeekBar) volume.findViewById(R.id.brightSeekBar)).setProgress(5);
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        // Moving the seek bar sets the music stream volume at once and stores it as currentVolume.
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, PreferenceManager.getDefaultSharedPreferences(app).getInt("currentVolume", -1));

        volume.dismiss();
        // Closing the volume dialog brings up the accent dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog accent = ShadowDialog.getLatestDialog();
        assertTrue(accent instanceof AccentSettingDialog && accent.isShowing());
        ((RadioButton) accent.findViewById(R.id.en_accent)).performClick();
        assertEquals("en", AppConfig.accent);
        assertEquals("en", PreferenceManager.getDefaultSharedPreferences(app).getString("accentSet", null));
        // Picking an accent stores it and closes the dialog.
        assertFalse(accent.isShowing());
    }

    @Test
    public void lowVolumeIsWarned() {
        AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
        startMain();
        // No toast at the default volume.
        assertNull(ShadowToast.getLatestToast());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        startMain();
        // Music volume 1 gets the mute warning and volume 2 the too-quiet one, each checked on a
        // fresh start.
        assertEquals("当前静音,请开启音量", ShadowToast.getTextOfLatestToast());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        startMain();
        assertEquals("音量太小,可能导致音频无法听清", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backClosesTheDrawerThenTwiceExits() {
        MainActivity main = startMain();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // On this start the drawer is open, so the first back press only closes it.
        assertTrue(layout.isDrawerOpen(GravityCompat.START));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Nothing draws here, so the drawer's closing frames are stepped.
        for (int i = 0; i < 100 && layout.isDrawerOpen(GravityCompat.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
        // The closing press neither exits nor shows a toast.
        assertFalse(layout.isDrawerOpen(GravityCompat.START));
        assertNull(ShadowToast.getLatestToast());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // The second press starts the two-second exit window and shows a toast.
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        // After 2 s the next press asks again instead of exiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        // Once the window has passed, the press shows a second toast instead of exiting.
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());

        SecurityManager before = System.getSecurityManager();
        // This security manager turns System.exit into an exception carrying the status. The empty
        // checkPermission lets the previous manager be set back afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        String exit = null;
        try {
            // A second press within the window exits with status 0.
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        } catch (SecurityException e) {
            exit = e.getMessage();
        }
        // Restored before the asserts, so a failing assert leaves no replaced manager behind for
        // other tests.
        System.setSecurityManager(before);
        assertEquals("exit 0", exit);
        // The activity is finished as well as the exit being requested.
        assertTrue(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    }
}
