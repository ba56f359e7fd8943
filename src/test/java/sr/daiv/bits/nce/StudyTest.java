/*
 * Tests StudyCenterActivity opened on the first lesson of book one, covering its title and tab
 * strip, the LrcView that follows the MediaPlayer, display modes and pinch sizing, recreation,
 * collecting, one-time hints, the word list, the explanation text and the exercise pages. setUp
 * installs NCE1_1_24.zip and makes every media source report a length of 10 s with no preparation
 * delay. Every open() keeps its controller so tearDown can destroy it. Helpers find a shown
 * fragment by type, poll the looper for work posted from the playback timer's thread, and build
 * single- and multi-finger touch events.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.book.Exercise;
import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.bits.nce.database.PracticeDao;
import sr.daiv.bits.nce.fragment.ExerciseFragment;
import sr.daiv.bits.nce.fragment.LessonFragment;
import sr.daiv.bits.nce.util.DesCrypto;
import sr.daiv.bits.nce.views.MyFlipper;
import sr.daiv.bits.nce.views.PracticeView;
import sr.daiv.view.lrcview.LrcLine;
import sr.daiv.view.lrcview.LrcParser;
import sr.daiv.view.lrcview.LrcView;

/** Studying a lesson: one opened from the lesson list (NCE1001: lines at 0.5 s, 3 s and 6 s). */
@RunWith(RobolectricTestRunner.class)
public class StudyTest {

    /**
     * The lesson name is shared by open(), the collection checks and the saved wrong-answer
     * record.
     */
    private static final String LESSON = "1-2·Book 1 text 1";
    /**
     * Controllers are kept in the order they were opened; tearDown destroys every one of them,
     * including those from tests that open the lesson more than once.
     */
    private final List<ActivityController<StudyCenterActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        TestUnits.clear();
        TestUnits.install("NCE1_1_24.zip");
        // MediaInfo takes a duration of 10,000 ms and a preparation delay of 0, so the audio is
        // prepared as soon as it is set and ends at 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // stops the lessons' playback timers
        for (ActivityController<StudyCenterActivity> c : opened) {
            // Each activity is taken through pause and stop before destroy, in lifecycle order.
            c.pause().stop().destroy();
        }
    }

    /** Opens the lesson as BookListActivity.openStudyCenter does. */
    private StudyCenterActivity open() {
        AppConfig.currentNce = "NCE1";
        AppConfig.currentLessonName = LESSON;
        AppConfig.currentArticleName = "NCE1001";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StudyCenterActivity.class)
                .putExtra("nce", "NCE1").putExtra("lesson_name", LESSON).putExtra("mArticleName", "NCE1001");
        ActivityController<StudyCenterActivity> c = Robolectric.buildActivity(StudyCenterActivity.class, intent).setup();
        opened.add(c);
        // 50 ms of looper time lets the prepared audio start playing before a test looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return c.get();
    }

    private static <T extends Fragment> T fragment(StudyCenterActivity a, Class<T> type) {
        // Returns the first attached fragment of the given type. If there is none, it throws an
        // AssertionError naming the type, so a missing page fails with a clear message.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    /** Runs the main looper until done holds, for posts from the playback timer's thread. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Waits at most 300 rounds of a 10 ms real sleep plus a looper drain, about 3 s. It
        // returns quietly on timeout, so the caller's assertion reports the failure.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Sends one touch event with a finger at each of ys (x = 100). */
    private static void touch(View v, int action, float... ys) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // Each pointer's id equals its index, as a multi-finger MotionEvent needs.
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100;
            coords[i].y = ys[i];
        }
        // Both times are 0, meta and button state are 0, precision is 1 on each axis, and the
        // device, edge flags, source and flags are all 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, ys.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void pinch(View v, float startGap, float endGap) {
        touch(v, MotionEvent.ACTION_DOWN, 100);
        // The pointer index 1 shifted into the action bits marks the second finger going down at
        // startGap below the first. The move then sets the gap to endGap; for example, 50 → 200
        // spreads the fingers fourfold, and 200 → 10 pinches them together.
        touch(v, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100 + startGap);
        touch(v, MotionEvent.ACTION_MOVE, 100, 100 + endGap);
        // The lift carries only the first finger.
        touch(v, MotionEvent.ACTION_UP, 100);
    }

    @Test
    public void studyScreenShowsTitleTabsAndBannerAndTheSelectedTabFollowsThePager() {
        StudyCenterActivity a = open();
        assertEquals("Book 1 text 1", a.getSupportActionBar().getTitle().toString());
        // Exactly one banner view is added to its container.
        assertEquals(1, a.bannerContainer.getChildCount());
        // the tab strip: titles in the navigator's first child, the selected one in the accent colour
        ViewGroup titles = (ViewGroup) ((ViewGroup) a.indicator.getChildAt(0)).getChildAt(0);
        // There are four pages, and the title at index 3 carries the exercise page's label.
        assertEquals(4, a.viewPager.getAdapter().getCount());
        assertEquals("练习", ((TextView) titles.getChildAt(3)).getText().toString());
        int accent = a.getResources().getColor(R.color.colorAccent);
        assertEquals(accent, color(titles, 0));
        assertEquals(Color.GRAY, color(titles, 1));
        // Selecting a page gives its title the accent colour and turns the previously selected one
        // gray. Tapping a title moves the pager to it, as index 3 shows below.
        a.viewPager.setCurrentItem(2);
        assertEquals(accent, color(titles, 2));
        assertEquals(Color.GRAY, color(titles, 0));
        titles.getChildAt(3).performClick();
        assertEquals(3, a.viewPager.getCurrentItem());
        assertEquals(accent, color(titles, 3));
        assertEquals(Color.GRAY, color(titles, 2));
    }

    private static int color(ViewGroup titles, int i) {
        return ((TextView) titles.getChildAt(i)).getCurrentTextColor();
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void wideScreenTitleNamesTheBook() {
        assertEquals("第一册·" + LESSON, open().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void lessonLineFollowsThePlayerAndADragSeeksIt() throws Exception {
        StudyCenterActivity a = open();
        LrcView lrc = a.findViewById(R.id.lrcview);
        CheckBox play = a.findViewById(R.id.btn_play);
        // The player is a private field of LessonFragment, so it is read through reflection.
        MediaPlayer player = ReflectionHelpers.getField(fragment(a, LessonFragment.class), "mediaPlayer");
        // playback starts once the audio is prepared
        assertTrue(play.isChecked());
        assertTrue(player.isPlaying());
        assertEquals(0, lrc.getCurrentIndex());
        lrc.updateTime(3500);
        assertEquals(1, lrc.getCurrentIndex());

        // pause and play again: the lyric clock restarts from the player's position (6.5 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6450));
        play.performClick();
        assertFalse(player.isPlaying());
        play.performClick();
        assertTrue(player.isPlaying());
        // The lyric timer posts from its own thread, so the looper is polled until the index
        // changes.
        idleUntil(() -> lrc.getCurrentIndex() == 2);
        assertEquals(2, lrc.getCurrentIndex());

        // moving the finger down one line (2 * text size) picks the line before and seeks there
        touch(lrc, MotionEvent.ACTION_DOWN, 200);
        touch(lrc, MotionEvent.ACTION_MOVE, 200 + lrc.currentSize * 2 + 10);
        touch(lrc, MotionEvent.ACTION_UP, 200 + lrc.currentSize * 2 + 10);
        assertEquals(1, lrc.getCurrentIndex());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3000, player.getCurrentPosition());
        assertTrue(player.isPlaying());
        assertTrue(play.isChecked());

        // the end of the audio releases the play button; playing again starts from the first line
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertFalse(play.isChecked());
        play.performClick();
        assertEquals(0, lrc.getCurrentIndex());
        assertTrue(player.isPlaying());
    }

    @Test
    public void menuModesChangeTheDrawnTextAndAreKept() {
        StudyCenterActivity a = open();
        LrcView lrc = a.findViewById(R.id.lrcview);
        LrcLine line = new LrcParser().parse(((MyApplication) a.getApplication()).currentBook.lrcText).get(1);
        assertEquals("Rain fell on the quiet street.\n雨落在安静的街道上。", lrc.getLineText(line));
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.onlychinese));
        assertEquals("雨落在安静的街道上。", lrc.getLineText(line));
        // The Chinese-only mode is stored as isBilingual = 1.
        assertEquals(1, a.prefs.getInt("isBilingual", 0));
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.onlyenglish));
        assertEquals("Rain fell on the quiet street.", lrc.getLineText(line));
        a.onOptionsItemSelected(a.optionsMenu.findItem(R.id.bilingual));
        assertEquals("Rain fell on the quiet street.\n雨落在安静的街道上。", lrc.getLineText(line));
    }

    @Test
    public void rebuiltScreenRebuildsItsTabsAndReleasesTheOldPlayer() {
        StudyCenterActivity a = open();
        ActivityController<StudyCenterActivity> c = opened.get(0);
        // The player is captured before recreate so that its final state can be checked
        // afterwards.
        MediaPlayer old = ReflectionHelpers.getField(fragment(a, LessonFragment.class), "mediaPlayer");
        // rotation: the screen is built again from its saved state
        c.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        StudyCenterActivity again = c.get();
        // The shadow's END state means release() was called on the old player when the screen was
        // rebuilt.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(old).getState());
        // The new instance rebuilds the exercise flipper with its two pages. Its options menu
        // works too, which the mode change below shows.
        assertEquals(2, ((MyFlipper) fragment(again, ExerciseFragment.class).getView()).getChildCount());
        LrcLine line = new LrcParser().parse(((MyApplication) again.getApplication()).currentBook.lrcText).get(1);
        again.onOptionsItemSelected(again.optionsMenu.findItem(R.id.onlychinese));
        assertEquals("雨落在安静的街道上。", ((LrcView) again.findViewById(R.id.lrcview)).getLineText(line));
    }

    @Test
    public void pinchResizesTheLinesWithinBoundsAndTheSizeIsKept() {
        LrcView lrc = open().findViewById(R.id.lrcview);
        // Spreading from 50 to 200 stops at largeSize, and pinching from 200 to 10 stops at
        // smallSize. The last size is stored under lrcTextSizeDefault, and a newly opened LrcView
        // starts at that size.
        pinch(lrc, 50, 200);
        assertEquals(lrc.largeSize, lrc.currentSize);
        pinch(lrc, 200, 10);
        assertEquals(lrc.smallSize, lrc.currentSize);
        assertEquals(lrc.smallSize, PreferenceManager.getDefaultSharedPreferences(lrc.getContext())
                .getInt("lrcTextSizeDefault", 0));
        LrcView later = open().findViewById(R.id.lrcview);
        assertEquals(lrc.smallSize, later.currentSize);
    }

    @Test
    public void collectToggleAddsAndRemovesTheLesson() {
        StudyCenterActivity a = open();
        CollectionDao collection = new CollectionDao(a);
        // The same menu item toggles collection. Each toast is a fixed prefix followed by the
        // lesson name, with a different prefix for adding and for removing.
        shadowOf(a).clickMenuItem(R.id.study_collection);
        assertTrue(collection.contains(LESSON));
        assertEquals("收藏" + LESSON, ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.study_collection);
        assertFalse(collection.contains(LESSON));
        assertEquals("取消收藏" + LESSON, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firstTimeHintsShowOnceEach() {
        StudyCenterActivity a = open();
        // The first open shows the slide hint, and hiding it stores alertSlip as false. The second
        // open shows the scale hint, which stores alertScale as false. By the third open no hint
        // is created.
        assertTrue(a.showcaseView.isShowing());
        a.showcaseView.hide();
        assertFalse(a.prefs.getBoolean("alertSlip", true));
        assertTrue(a.prefs.getBoolean("alertScale", true));
        StudyCenterActivity second = open();
        assertTrue(second.showcaseView.isShowing());
        second.showcaseView.hide();
        assertFalse(a.prefs.getBoolean("alertScale", true));
        assertNull(open().showcaseView);
    }

    @Test
    public void wordsListTheSentencePairsAndATapTranslatesOnlyWhenOnline() {
        StudyCenterActivity a = open();
        Application app = RuntimeEnvironment.getApplication();
        ListView list = a.findViewById(android.R.id.list);
        // The word list has two sentence pairs. Row 1 shows its English text with the number 2 in
        // front.
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("2. Tom took his red umbrella and went out.", ((TextView) row.findViewById(R.id.en)).getText().toString());
        assertEquals("汤姆拿上他的红伞出门了。", ((TextView) row.findViewById(R.id.cn)).getText().toString());

        ConnectivityManager network = a.getSystemService(ConnectivityManager.class);
        // With no active network, a tap only shows a toast and starts nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        assertEquals("请检查网络连接.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once a connected Wi-Fi network is reported, the tap opens TransWebViewActivity with the
        // English sentence, without its number prefix.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        list.performItemClick(row, 1, list.getAdapter().getItemId(1));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(TransWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Tom took his red umbrella and went out.", next.getStringExtra("word"));
    }

    @Test
    public void explanationShowsMarkupAndItsSizeStaysInBoundsAndReachesTheWords() {
        StudyCenterActivity a = open();
        TextView summary = (TextView) ((ScrollView) a.findViewById(R.id.parentLayout)).getChildAt(0);
        Spanned text = (Spanned) summary.getText();
        // The bracket markup is removed from the text and turned into spans: two bold phrases and
        // one underlined word.
        assertFalse(text.toString().contains("["));
        List<String> marked = new ArrayList<>();
        for (Object span : text.getSpans(0, text.length(), Object.class)) {
            String kind = span instanceof UnderlineSpan ? "u:" : ((StyleSpan) span).getStyle() == Typeface.BOLD ? "b:" : "?:";
            marked.add(kind + text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)));
        }
        assertEquals(List.of("b:fell", "b:went out", "u:fall"), marked);
        // Night mode is off here, so the summary uses the day text colour.
        assertEquals(a.getResources().getColor(R.color.text_day_color), summary.getCurrentTextColor());

        ListView words = a.findViewById(android.R.id.list);
        float size = summary.getTextSize();
        // One tap on the plus button adds 1 px both to the summary and to newly built word rows,
        // which read the same size.
        a.findViewById(R.id.btn_plus).performClick();
        assertEquals(size + 1, summary.getTextSize(), 0.01);
        TextView word = words.getAdapter().getView(0, null, words).findViewById(R.id.cn);
        assertEquals(size + 1, word.getTextSize(), 0.01);

        // Each loop clicks until its limit toast appears, with a cap of 40 clicks. The text size
        // stops at 31 at the top and at 9 at the bottom.
        for (int i = 0; i < 40 && !"够大了~又不瞎".equals(ShadowToast.getTextOfLatestToast()); i++) {
            a.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals(31, summary.getTextSize(), 0.01);
        for (int i = 0; i < 40 && !"够小了~视力100？".equals(ShadowToast.getTextOfLatestToast()); i++) {
            a.findViewById(R.id.btn_minus).performClick();
        }
        assertEquals(9, summary.getTextSize(), 0.01);
    }

    @Test
    public void exercisesPageThroughMarkAnswersExplainAndSaveAWrongAnswerOnce() {
        StudyCenterActivity a = open();
        MyFlipper flipper = (MyFlipper) fragment(a, ExerciseFragment.class).getView();
        assertEquals(2, flipper.getChildCount());
        View page = flipper.getChildAt(0);
        assertEquals("1 / 2", ((TextView) page.findViewById(R.id.exercise_number)).getText().toString());
        // Next changes the current screen to 1 at once, while the scroll itself is animated. Two
        // seconds of looper time plus one computeScroll apply its last frame, leaving scrollX
        // equal to one page width.
        page.findViewById(R.id.exercise_button_next).performClick();
        assertEquals(1, flipper.getCurScreen());
        // the scroll's last frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        flipper.computeScroll();
        assertEquals(flipper.getWidth(), flipper.getScrollX());
        flipper.getChildAt(1).findViewById(R.id.exercise_button_previous).performClick();
        assertEquals(0, flipper.getCurScreen());

        Exercise exercise = ((MyApplication) a.getApplication()).currentBook.getExercises().get(0);
        int right = exercise.getAnswerIndex();
        // The wrong choice is the option after the right one, wrapping around, so a right index of
        // 3 gives 0.
        int wrong = (right + 1) % 4;
        int[] rows = {R.id.exercise_selectiona, R.id.exercise_selectionb, R.id.exercise_selectionc, R.id.exercise_selectiond};
        int[] marks = {R.id.exercise_selection_imga, R.id.exercise_selection_imgb, R.id.exercise_selection_imgc, R.id.exercise_selection_imgd};
        assertEquals("on the quiet street",
                ((TextView) ((ViewGroup) page.findViewById(rows[right])).getChildAt(1)).getText().toString());
        page.findViewById(rows[wrong]).performClick();
        page.findViewById(rows[right]).performClick();
        // Both options that were tried are marked visible, and the other two stay invisible.
        for (int i = 0; i < 4; i++) {
            assertEquals(i == right || i == wrong ? View.VISIBLE : View.INVISIBLE, page.findViewById(marks[i]).getVisibility());
        }
        PracticeDao wrongBook = new PracticeDao(a);
        assertEquals(1, wrongBook.getAll().size());
        AnsweredExercise saved = wrongBook.getAll().get(0);
        // The saved record holds the question and a lesson string joining book, lesson name and
        // article name with "|".
        assertEquals("Where did the rain fall?|NCE1|" + LESSON + "|NCE1001", saved.getQuestion() + "|" + saved.getLesson());
        // the same wrong answer in the lesson opened again is not saved twice
        MyFlipper again = (MyFlipper) fragment(open(), ExerciseFragment.class).getView();
        again.getChildAt(0).findViewById(rows[wrong]).performClick();
        assertEquals(1, wrongBook.getAll().size());

        View panel = page.findViewById(R.id.exercise_explain_rl);
        assertTrue(panel.getVisibility() != View.VISIBLE);
        page.findViewById(R.id.practice_explain).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // shown over the page, not left unlaid at 0x0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(panel.getWidth() > 0 && panel.getHeight() > 0);
        // The explanation starts with the numbered question, followed by the explanation text, and
        // ends with a newline.
        assertEquals("1.Where did the rain fall?\nThe text says the rain fell on the quiet street.\n",
                ((TextView) page.findViewById(R.id.exercise_explain)).getText().toString());
        page.findViewById(R.id.exercise_explain_close).performClick();
        assertTrue(panel.getVisibility() != View.VISIBLE);
    }

    @Test
    public void chineseOnlyLineAndShortQuestionAreShown() {
        LrcLine line = new LrcParser().parse("[00:01.00]第一课").get(0);
        // A line with Chinese only leaves text empty and puts the Chinese in translation.
        assertEquals("|第一课", line.text + "|" + line.translation);
        PracticeView exercise = new PracticeView(RuntimeEnvironment.getApplication());
        Exercise question = new Exercise("Why?");
        question.setTitle("Because.");
        // Index 0 is shown as number 1 in front of the text given to the constructor, not in front
        // of the title set afterwards.
        exercise.showExercise(question, 0, 1);
        assertEquals("1.Why?", ((TextView) exercise.getView().findViewById(R.id.exercise_title)).getText().toString());
    }

    @Test
    public void lessonWithoutExercisesSaysSo() throws IOException {
        // cut the exercise section (after the third "*" line) off the lesson's files
        for (String prefix : new String[] {"", "am_"}) {
            // Both the plain file and the am_ file are cut, so neither copy can supply exercises.
            Path dat = Paths.get(AppConfig.cacheDir, "NCE1", prefix + "NCE1001.dat");
            List<String> kept = new ArrayList<>();
            int stars = 0;
            for (String line : Files.readAllLines(dat)) {
                if (stars < 3) {
                    kept.add(line);
                    // Each stored line is decrypted only to compare it with "*". Lines are kept up
                    // to and including the third star line, and every line after it is dropped.
                    stars += DesCrypto.decrypt(line, AppConfig.secondaryKey).equals("*") ? 1 : 0;
                }
            }
            Files.write(dat, kept);
        }
        ViewGroup view = (ViewGroup) fragment(open(), ExerciseFragment.class).getView();
        // With no exercise section, the fragment's first child is a text view showing the
        // no-exercises message.
        assertEquals("本课没有相关练习", ((TextView) view.getChildAt(0)).getText().toString());
    }
}
