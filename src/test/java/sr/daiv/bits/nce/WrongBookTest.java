/*
 * Covers the wrong-answer book end to end: add() writes records through PracticeDao on the test
 * application, and PracticeWrongActivity lists them in a swipe-menu list. A row tap fires an
 * intent that the tests feed into PracticeWrongDetailActivity themselves. Rows are read through
 * LessonListTest's row and swipeAndTap helpers. The main looper is idled after each start so that
 * work posted during setup has run before views are read.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.sql.Time;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.book.Exercise;
import sr.daiv.bits.nce.database.PracticeDao;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

@RunWith(RobolectricTestRunner.class)
public class WrongBookTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built on the same application context the activities use, so records added here are the ones
     * the screens list and delete.
     */
    private final PracticeDao store = new PracticeDao(app);

    /** Stores a wrong answer the way PracticeView does: answer = book|lesson name|article. */
    private AnsweredExercise add(String question, String... options) {
        Exercise e = new Exercise(question);
        e.setOptionCount(options.length);
        for (int i = 0; i < options.length; i++) {
            e.setOption(options[i], i);
        }
        // Index 1 is the second option: in the detail test that is "on the quiet street", so
        // tapping option a leaves the mark on b.
        e.setAnswerIndex(1);
        e.setTitle("The text says[br]the quiet street.");
        AnsweredExercise answered = new AnsweredExercise(e);
        // The list shows this as "第一册·1-2·Book 1 text 1": the book code becomes the book's name
        // and the article part is not shown.
        answered.setLesson("NCE1|1-2·Book 1 text 1|NCE1001");
        store.add(answered);
        return answered;
    }

    /** What the drawer's menu item sends. */
    private SwipeMenuListView openList() {
        PracticeWrongActivity activity = Robolectric.buildActivity(PracticeWrongActivity.class,
                new Intent(app, PracticeWrongActivity.class)).setup().get();
        // Lets work posted to the main looper during setup run, so the list has its rows before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.collection_list);
    }

    private static List<String> questions(SwipeMenuListView list) {
        List<String> shown = new ArrayList<>();
        for (int p = 0; p < list.getCount(); p++) {
            shown.add(((TextView) LessonListTest.row(list, p).findViewById(R.id.practice_title)).getText().toString());
        }
        return shown;
    }

    @Test
    public void swipePinsNewestFirstUnpinsAndDeletes() {
        add("Question A?", "a", "b");
        add("Question B?", "a", "b");
        // Giving C an update time pins it: C is listed first although it was added last, ahead of
        // A and B in the order they were added.
        store.updateTime(add("Question C?", "a", "b"), false, new Time(1000L));
        SwipeMenuListView list = openList();
        assertEquals(List.of("Question C?", "Question A?", "Question B?"), questions(list));
        assertEquals("第一册·1-2·Book 1 text 1",
                ((TextView) LessonListTest.row(list, 0).findViewById(R.id.nce_lesson_artice)).getText().toString());

        // Menu item 1 on position 2 (B) pins it; B goes above C, whose time of 1000 ms is older,
        // so pinned rows come newest pin first.
        LessonListTest.swipeAndTap(list, 2, 1);
        assertEquals(List.of("Question B?", "Question C?", "Question A?"), questions(list));
        assertFalse(store.getAll().get(1).getUpdateTime().isEmpty());

        // The same item on a pinned row unpins it: B drops back below A, and the stored update
        // time is cleared to an empty string.
        LessonListTest.swipeAndTap(list, 0, 1);
        assertEquals(List.of("Question C?", "Question A?", "Question B?"), questions(list));
        assertEquals("", store.getAll().get(1).getUpdateTime());

        // Menu item 0 deletes: C leaves both the list and the store.
        LessonListTest.swipeAndTap(list, 0, 0);
        assertEquals(List.of("Question A?", "Question B?"), questions(list));
        assertFalse(store.contains("Question C?"));
    }

    @Test
    public void shortQuestionAndEmptyLastOptionAreShownAndKeptThroughARebuild() {
        // The empty fourth option still counts, so option d stays visible, unlike the three-option
        // exercise in the next test.
        add("Why?", "a", "b", "c", "");
        SwipeMenuListView list = openList();
        list.performItemClick(LessonListTest.row(list, 0), 0, list.getItemIdAtPosition(0));
        ActivityController<PracticeWrongDetailActivity> detail = Robolectric.buildActivity(PracticeWrongDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // recreate() rebuilds the activity as on a configuration change; the question and the
        // fourth option must still be shown afterwards.
        detail.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Why?", ((TextView) detail.get().findViewById(R.id.exercise_title)).getText().toString());
        assertTrue(detail.get().findViewById(R.id.exercise_selectiond).isShown());
    }

    @Test
    public void detailAnswersAgainFollowsPagerAndDeletes() {
        add("Where did the rain fall?", "in the kitchen", "on the quiet street", "on a bus");
        SwipeMenuListView list = openList();
        list.performItemClick(LessonListTest.row(list, 0), 0, list.getItemIdAtPosition(0));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(PracticeWrongDetailActivity.class.getName(), next.getComponent().getClassName());
        PracticeWrongDetailActivity detail = Robolectric.buildActivity(PracticeWrongDetailActivity.class, next)
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Where did the rain fall?", ((TextView) detail.findViewById(R.id.exercise_title)).getText().toString());
        assertEquals("on a bus", ((TextView) detail.findViewById(R.id.exercise_selection_textc)).getText().toString());
        // With three options the fourth row is hidden.
        assertFalse(detail.findViewById(R.id.exercise_selectiond).isShown());
        // a wrong pick: the right option gets its mark, the pick turns red, a second tap changes nothing
        detail.findViewById(R.id.exercise_selectiona).performClick();
        detail.findViewById(R.id.exercise_selectionc).performClick();
        assertNotNull(detail.findViewById(R.id.exercise_selection_imgb).getBackground());
        assertEquals(app.getResources().getColor(R.color.red),
                ((TextView) detail.findViewById(R.id.exercise_selection_texta)).getCurrentTextColor());
        assertNull(detail.findViewById(R.id.exercise_selectionc).getBackground());

        // tabs: CommonNavigator's child 0 holds the titles; the selected one has the accent colour
        ViewGroup navigator = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.indicator)).getChildAt(0);
        TextView questionTab = (TextView) ((ViewGroup) navigator.getChildAt(0)).getChildAt(0);
        TextView explainTab = (TextView) ((ViewGroup) navigator.getChildAt(0)).getChildAt(1);
        int accent = app.getResources().getColor(R.color.colorAccent);
        assertEquals("题目", questionTab.getText().toString());
        assertEquals("解析", explainTab.getText().toString());
        assertEquals(accent, questionTab.getCurrentTextColor());
        assertEquals(Color.GRAY, explainTab.getCurrentTextColor());
        ViewPager pager = detail.findViewById(R.id.pager);
        explainTab.performClick();
        // Idling a second lets the pager's page change and the tab recolouring finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(accent, explainTab.getCurrentTextColor());
        assertEquals(Color.GRAY, questionTab.getCurrentTextColor());
        // The explanation page shows the title with its [br] turned into a line break.
        assertEquals("The text says\nthe quiet street.", ((TextView) pager.getChildAt(1)).getText().toString());
        // Moving the pager directly also recolours the tabs, so tabs and pager follow each other
        // both ways.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(accent, questionTab.getCurrentTextColor());
        assertEquals(Color.GRAY, explainTab.getCurrentTextColor());

        View layout = detail.findViewById(R.id.layout_wrong_detail);
        // The delete button is the third child of the detail layout.
        Button delete = (Button) ((ViewGroup) layout).getChildAt(2);
        // Deleting removes the record from the store and closes the detail screen.
        delete.performClick();
        assertFalse(store.contains("Where did the rain fall?"));
        assertTrue(detail.isFinishing());
    }
}
