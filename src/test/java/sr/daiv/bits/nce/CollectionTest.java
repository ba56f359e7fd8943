/*
 * Robolectric tests of the collections screen. Lessons are stored through CollectionDao before the
 * activity is built, so the list reads them when it starts. One test deletes rows by swipe until
 * only the empty message is left. The other taps each row and checks the intent sent to
 * StudyCenterActivity, then builds that activity from the intent to see which lesson it loads. Row
 * helpers come from LessonListTest.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same application context as the activity, so rows added here are the ones the
     * screen lists, and deletes made on the screen show up here.
     */
    private final CollectionDao store = new CollectionDao(app);

    /** What the drawer's collections entry sends. */
    private CollectionCenterActivity open() {
        CollectionCenterActivity activity = Robolectric.buildActivity(CollectionCenterActivity.class,
                new Intent(app, CollectionCenterActivity.class)).setup().get();
        // Running the queued main-looper work lets the list fill before the caller reads its rows.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void swipeDeletesUntilEmptyMessage() {
        store.add("NCE1", "3-4·Book 1 text 2");
        store.add("NCE3", "7·Book 3 text 7");
        CollectionCenterActivity activity = open();
        SwipeMenuListView list = activity.findViewById(R.id.collection_list);
        // Each row is the book's Chinese name, a dot and the stored title, so NCE1 and NCE3 rows
        // get different prefixes.
        assertEquals("第一册·3-4·Book 1 text 2", LessonListTest.text(list, 0));
        assertEquals("第三册·7·Book 3 text 7", LessonListTest.text(list, 1));
        assertFalse(activity.findViewById(R.id.nocollections).isShown());

        LessonListTest.swipeAndTap(list, 0, 0);
        // The deletion reaches the store, not just the adapter.
        assertFalse(store.contains("3-4·Book 1 text 2"));
        assertEquals(1, list.getCount());
        assertEquals("第三册·7·Book 3 text 7", LessonListTest.text(list, 0));

        LessonListTest.swipeAndTap(list, 0, 0);
        assertEquals(0, store.getAll().size());
        // Once the last row is gone, the empty message takes the list's place.
        assertTrue(activity.findViewById(R.id.nocollections).isShown());
        assertFalse(list.isShown());
    }

    @Test
    public void tapOpensTheLessonOfEachBook() throws Exception {
        // the titles BookListActivity stores for NCE1 lessons 25-26 and NCE2 / NCE4 lesson 17
        store.add("NCE1", "25-26·Book 1 text 13");
        store.add("NCE2", "17·Book 2 text 17");
        store.add("NCE4", "17·Book 4 text 17");
        SwipeMenuListView list = open().findViewById(R.id.collection_list);
        // An article name is the book code plus the three-digit text number from the title, so
        // "Book 1 text 13" gives NCE1013 even though its lessons are 25-26.
        String[] articles = {"NCE1013", "NCE2017", "NCE4017"};
        Intent[] sent = new Intent[3];
        for (int p = 0; p < 3; p++) {
            list.performItemClick(LessonListTest.row(list, p), p, list.getItemIdAtPosition(p));
            sent[p] = shadowOf(app).getNextStartedActivity();
            assertEquals(StudyCenterActivity.class.getName(), sent[p].getComponent().getClassName());
            // Row p matches store.getAll().get(p), so the store's order is the list's order.
            assertEquals(store.getAll().get(p).getText(), sent[p].getStringExtra("nce"));
            assertEquals(store.getAll().get(p).getTranslation(), sent[p].getStringExtra("lesson_name"));
            assertEquals(articles[p], sent[p].getStringExtra("mArticleName"));
        }

        // with another lesson of the unit opened before, the tapped lesson is the one shown
        TestUnits.clear();
        TestUnits.install("NCE2_17_32.zip");
        MyApplication application = (MyApplication) app;
        // A loader for NCE2019, another lesson of the installed NCE2 unit, is set as the book last
        // opened. The tap on row 1 (NCE2 lesson 17) must replace it rather than reuse it.
        application.currentBook = new BookDataLoader("NCE2019", "NCE2");
        list.performItemClick(LessonListTest.row(list, 1), 1, list.getItemIdAtPosition(1));
        // Building StudyCenterActivity from the sent intent makes it load the lesson. Idling lets
        // that load finish before lrcText is read.
        Robolectric.buildActivity(StudyCenterActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(application.currentBook.lrcText.contains("NCE2017 A Rainy Morning"));
    }
}
