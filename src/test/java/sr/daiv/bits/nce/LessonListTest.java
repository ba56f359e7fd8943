/*
 * Drives the lesson list screen under Robolectric. Each test opens BookListActivity for one unit
 * file, acts on the SwipeMenuListView rows as a finger would, and checks the collection store, the
 * next started activity, toasts and preferences. The helpers share one pattern: open the screen,
 * find a row by adapter position, then swipe and tap, draining the main looper after each action
 * so that posted work has run before any assertion. The @Before hook clears installed units, so a
 * test only sees the unit files it installs itself.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

@RunWith(RobolectricTestRunner.class)
public class LessonListTest {
    /**
     * The one Robolectric application shared by the helpers and tests; used to build intents and
     * to read started activities through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void clearUnits() throws Exception {
        // Without this, a unit installed by one test would still be on disk in the next one. The
        // damaged-file case in the tap test relies on that directory being emptied.
        TestUnits.clear();
    }

    /** What BookListAdapter sends for a downloaded unit. */
    private ActivityController<BookListActivity> open(String fileName) {
        // setup() runs the activity through create, start and resume. The idle that follows runs
        // anything posted during those steps, so the list rows exist before the caller looks at
        // them.
        ActivityController<BookListActivity> c = Robolectric.buildActivity(BookListActivity.class,
                new Intent(app, BookListActivity.class).putExtra("fileName", fileName)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static ViewGroup row(SwipeMenuListView list, int p) {
        // getChildAt indexes only the children currently on screen, so the adapter position is
        // shifted by the first visible position. A row scrolled out of view gives null here, and
        // the callers would then fail with a NullPointerException.
        return (ViewGroup) list.getChildAt(p - list.getFirstVisiblePosition());
    }

    static String text(SwipeMenuListView list, int p) {
        return ((TextView) row(list, p).findViewById(R.id.lesson_text)).getText().toString();
    }

    /** Swipes row p to the left as a finger does, then taps button i of its menu. */
    static void swipeAndTap(SwipeMenuListView list, int p, int i) {
        // Every event uses the row's vertical centre, so the whole gesture stays on that one row.
        int y = row(list, p).getTop() + row(list, p).getHeight() / 2;
        long t = SystemClock.uptimeMillis();
        // The x values run 300, 200, 50 and lift at 50: a 250 px drag to the left. All four events
        // share the single timestamp t.
        int[][] steps = {{MotionEvent.ACTION_DOWN, 300}, {MotionEvent.ACTION_MOVE, 200},
                {MotionEvent.ACTION_MOVE, 50}, {MotionEvent.ACTION_UP, 50}};
        for (int[] s : steps) {
            MotionEvent e = MotionEvent.obtain(t, t, s[0], s[1], y, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Child 0 of a row is its content view and child 1 is its menu. A negative left edge on
        // the content means it has slid aside and the menu is open. Only after that check is
        // button i of the menu tapped.
        assertTrue(row(list, p).getChildAt(0).getLeft() < 0);
        ((ViewGroup) row(list, p).getChildAt(1)).getChildAt(i).performClick();
        // Click handlers may post their effects, so the looper is drained before the caller checks
        // the store or the row icons.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void swipeCollectsAndUncollectsLesson() {
        BookListActivity activity = open("NCE1_25_48.hj").get();
        SwipeMenuListView list = activity.findViewById(R.id.lesson_list);
        CollectionDao store = new CollectionDao(app);
        // The file name NCE1_25_48 gives 12 rows. Position 1 shows the lesson numbered 27-28.
        assertEquals(12, list.getCount());
        assertEquals("27-28·Book 1 text 14", text(list, 1));

        // The same menu button both collects and uncollects the lesson. The second call to
        // swipeAndTap below checks the reverse direction.
        swipeAndTap(list, 1, 0);
        assertTrue(store.contains("27-28·Book 1 text 14"));
        // The stored entry's text is the book prefix taken from the unit file name.
        assertEquals("NCE1", store.getAll().get(0).getText());
        assertTrue(row(list, 1).findViewById(R.id.ic_lesson_collection).isShown());

        swipeAndTap(list, 1, 0);
        assertFalse(store.contains("27-28·Book 1 text 14"));
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.ic_lesson_collection).getVisibility());
    }

    @Test
    public void tapLoadsLessonOpensItAndMarksRow() throws Exception {
        // Installing the archive puts the lesson files on disk, which the tap needs in order to
        // load the lesson.
        TestUnits.install("NCE2_17_32.zip");
        ActivityController<BookListActivity> c = open("NCE2_17_32.hj");
        SwipeMenuListView list = c.get().findViewById(R.id.lesson_list);
        assertEquals(16, list.getCount());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.last_arrived_lesson).getVisibility());

        // The loop allows up to 500 rounds of a 5 ms real sleep followed by a looper drain, about
        // 2.5 s. Work finished on another thread can therefore post its result and start the next
        // screen before next is checked.
        list.performItemClick(row(list, 2), 2, list.getItemIdAtPosition(2));
        Intent next = null;
        for (int i = 0; i < 500 && next == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(app).getNextStartedActivity();
        }
        assertNotNull(next);
        assertEquals(StudyCenterActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("NCE2", next.getStringExtra("nce"));
        assertEquals("19·Book 2 text 19", next.getStringExtra("lesson_name"));
        // Position 2 in unit 17–32 is lesson 19. The article name is the book prefix followed by
        // the three-digit lesson number, and MyApplication.books is keyed by the same 2019.
        assertEquals("NCE2019", next.getStringExtra("mArticleName"));
        assertNotNull(((MyApplication) app).books.get(2019));

        // Pausing and resuming makes the list refresh on return, which is when the last-arrived
        // marker on the opened row becomes visible.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(row(list, 2).findViewById(R.id.last_arrived_lesson).isShown());

        // a lesson whose file is not on disk says the file is damaged and opens nothing
        TestUnits.clear();
        // Position 5 is lesson 22, whose files were removed by the clear just above. The same
        // polling as before then waits for a toast instead of an activity.
        list.performItemClick(row(list, 5), 5, list.getItemIdAtPosition(5));
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(app.getString(R.string.fileDamaged), ShadowToast.getTextOfLatestToast());
        // Apart from the toast, the damaged lesson must start no activity.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void swipeHintShowsOnceAndItsButtonOpensFirstMenu() {
        // A unit named 1_10 lists 10 rows.
        ActivityController<BookListActivity> c = open("NCE3_1_10.hj");
        BookListActivity activity = c.get();
        SwipeMenuListView list = activity.findViewById(R.id.lesson_list);
        assertEquals(10, list.getCount());
        // On a first open, the hint overlay appears because the preference alertSlide does not yet
        // hold false.
        assertTrue(activity.showcaseView.isShown());
        Button ok = null;
        for (int i = 0; i < activity.showcaseView.getChildCount(); i++) {
            View v = activity.showcaseView.getChildAt(i);
            // The button is found by its label among the overlay's direct children. If no child
            // matches, ok stays null and the click below fails the test.
            if (v instanceof Button && "知道了".contentEquals(((Button) v).getText())) {
                ok = (Button) v;
            }
        }
        ok.performClick();
        // One second of looper time lets the delayed menu opening finish, so row 0's content has
        // slid left.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("alertSlide", true));
        assertTrue(row(list, 0).getChildAt(0).getLeft() < 0);
        c.pause().stop().destroy();

        // Once alertSlide is stored as false, a fresh screen does not create the overlay at all,
        // so the field stays null.
        assertEquals(null, open("NCE3_1_10.hj").get().showcaseView);
    }
}
