/*
 * Shows one exercise the user previously got wrong, on two swipeable pages: the question with its
 * options, and an explanation. The exercise is copied from AppConfig.selectedWrongExercise when
 * the activity is created, and both page fragments read it back through getActivity(), so they
 * only work while hosted by this activity. The tab strip and the pager adapter are both sized from
 * tabTitles, and ViewPagerHelper keeps them in step. On the question page the user picks one
 * option and the correct one is then marked; delWrongPractice hands the question to
 * PracticeDao.remove and closes the screen.
 */
package sr.daiv.bits.nce;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.book.Exercise;
import sr.daiv.bits.nce.database.PracticeDao;
import sr.daiv.bits.nce.util.CharUtil;

/**
 * The page fragments are static classes, because the support library refuses to add a non-static
 * inner fragment, and they read the exercise from this activity's wrongPractice.
 */
public class PracticeWrongDetailActivity extends AActivity {
    /**
     * Read once, when the activity instance is built, so a later change to
     * AppConfig.selectedWrongExercise does not reach an open screen.
     */
    AnsweredExercise wrongPractice = AppConfig.selectedWrongExercise;
    /**
     * Shared by the navigator adapter and PracticePagerAdapter, so the strip and the pager always
     * have the same count; position 0 is the question page and position 1 the explanation page, as
     * getItem maps them.
     */
    protected final String[] tabTitles = {"题目", "解析"};
    ViewPager pager;
    MagicIndicator indicator;

    /**
     * Takes a View so it can serve as a click handler; the entry is identified by its question
     * text, and finish() closes the screen right after the removal.
     */
    public void delWrongPractice(View v) {
        PracticeDao dao = new PracticeDao(this);
        dao.remove(wrongPractice.getQuestion());
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wrong_detail);
        LinearLayout ll = (LinearLayout) findViewById(R.id.layout_wrong_detail);
        setViewBackground(ll);

        pager = (ViewPager) findViewById(R.id.pager);
        FragmentManager fm = getSupportFragmentManager();
        // The pager gets its adapter before the indicator is bound to it at the end of the
        // navigator setup.
        pager.setAdapter(new PracticePagerAdapter(fm));

        indicator = (MagicIndicator) findViewById(R.id.indicator);
        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return tabTitles.length;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_WRAP_CONTENT);
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                ColorTransitionPagerTitleView colorTransitionTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionTitleView.setNormalColor(Color.GRAY);
                colorTransitionTitleView.setSelectedColor(getResources().getColor(R.color.colorAccent));
                // The index is already below getCount(), so the modulo leaves it unchanged; for
                // index 1 with two titles, 1 % 2 = 1.
                colorTransitionTitleView.setText(tabTitles[index % tabTitles.length]);
                colorTransitionTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping a title moves the pager, and the bind call below feeds pager
                        // scrolling back to the strip, so the line and title colours follow swipes
                        // as well as taps.
                        pager.setCurrentItem(index);
                    }
                });
                return colorTransitionTitleView;
            }
        });
        indicator.setNavigator(commonNavigator);
        ViewPagerHelper.bind(indicator, pager);

        getSupportActionBar().setTitle("错题");

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) button closes the screen instead of navigating to a parent.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Inner, non-static class, because it reads tabTitles from the enclosing activity; tabCount is
     * fixed when the adapter is constructed.
     */
    class PracticePagerAdapter extends FragmentPagerAdapter {
        private int tabCount;

        public PracticePagerAdapter(FragmentManager fm) {
            super(fm);
            tabCount = tabTitles.length;
        }

        @Override
        public int getCount() {
            return tabCount;
        }

        @Override
        public Fragment getItem(int position) {
            // The ViewPager asks only for positions below getCount(), which is 2 here, so the
            // default branch is a fallback to the question page.
            switch (position) {
                case 0:
                    return new PracticeQuestionFragment();
                case 1:
                    return new ExplanationFragment();
                default:
                    return new PracticeQuestionFragment();
            }
        }
    }

    /**
     * Each page instance holds its own views and its own selection state; nothing here restores
     * selectedIndex after the fragment is recreated.
     */
    public static class PracticeQuestionFragment extends Fragment implements View.OnClickListener{
        private TextView questionTitle;
        /**
         * The three arrays share indexes 0 to 3, matching options a to d as wired in bindViews.
         */
        private TextView[] optionTexts = new TextView[4];
        private RelativeLayout[] optionLayouts = new RelativeLayout[4];
        private ImageView[] optionImages = new ImageView[4];
        /**
         * -1 means nothing has been chosen yet; onClick sets it once, and nothing in this class
         * resets it.
         */
        int selectedIndex = -1;
        private Exercise exercise;
        /**
         * Taken once in the constructor, so a size changed in CharUtil later is not applied to an
         * existing page.
         */
        private int textSize;

        public PracticeQuestionFragment() {
            super();
            textSize = CharUtil.getTextSize();
        }

        /**
         * Has to run before showExercise: onCreateView calls it, and the Fragment lifecycle calls
         * onActivityCreated, which shows the exercise, after that.
         */
        private void bindViews(View v) {
            questionTitle = (TextView) v.findViewById(R.id.exercise_title);
            optionTexts[0] = (TextView) v.findViewById(R.id.exercise_selection_texta);
            optionLayouts[0] = (RelativeLayout) v.findViewById(R.id.exercise_selectiona);
            optionTexts[1] = (TextView) v.findViewById(R.id.exercise_selection_textb);
            optionLayouts[1] = (RelativeLayout) v.findViewById(R.id.exercise_selectionb);
            optionTexts[2] = (TextView) v.findViewById(R.id.exercise_selection_textc);
            optionLayouts[2] = (RelativeLayout) v.findViewById(R.id.exercise_selectionc);
            optionTexts[3] = (TextView) v.findViewById(R.id.exercise_selection_textd);
            optionLayouts[3] = (RelativeLayout) v.findViewById(R.id.exercise_selectiond);
            optionImages[0] = (ImageView) v.findViewById(R.id.exercise_selection_imga);
            optionImages[1] = (ImageView) v.findViewById(R.id.exercise_selection_imgb);
            optionImages[2] = (ImageView) v.findViewById(R.id.exercise_selection_imgc);
            optionImages[3] = (ImageView) v.findViewById(R.id.exercise_selection_imgd);
            optionLayouts[0].setOnClickListener(this);
            optionLayouts[1].setOnClickListener(this);
            optionLayouts[2].setOnClickListener(this);
            optionLayouts[3].setOnClickListener(this);
        }

        public void showExercise(Exercise exercise) {
            this.exercise = exercise;
            {
                // "----" is replaced before "---", so four dashes become one dash; for example
                // "a----b" becomes "a-b", while "--" is left for the line-break step below.
                String q = exercise.getQuestion().replace("----", "-").replace("---", "-").replace("[br]","\n");
                // If there is no "--" (dashIndex is -1), or the first one is within the first six
                // characters, those six characters are kept and every later "--" starts a new
                // line. For example, "Q1 --a --b" becomes "Q1 --a \n--b". A question of six
                // characters or fewer is kept whole.
                int dashIndex = q.indexOf("--");
                // When the first "--" lies at index 6 or later, the text is kept without added
                // breaks; for example "Choose one --" has its dash at index 11 and stays on one
                // line.
                if (dashIndex < 6 && q.length() > 6) {
                    String a1 = q.substring(0, 6);
                    String a2 = q.substring(6).replace("--", "\n--");
                    q = a1 + a2;
                }
                questionTitle.setText(q);
                questionTitle.setTextSize(textSize);
            }

            // The option count must not exceed four, the array length; the second loop continues
            // from where the first stopped, so with three options a to c are filled and only d is
            // hidden.
            int size = exercise.getOptionCount();
            int i=0;
            for (; i < size; i++) {
                optionTexts[i].setText(exercise.getOption(i));
                // Options are drawn one size step smaller than the question.
                optionTexts[i].setTextSize(textSize -1);
            }
            for (; i < 4; i++) {
                // INVISIBLE rather than GONE, so an unused option still keeps its place in the
                // layout.
                optionLayouts[i].setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // AnsweredExercise is passed where an Exercise is expected, so it is a subtype of
            // Exercise; the cast ties this fragment to PracticeWrongDetailActivity.
            showExercise(((PracticeWrongDetailActivity) getActivity()).wrongPractice);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.fragment_practice_wrong_detail, container, false);
            bindViews(v);
            return v;
        }

        @Override
        public void onClick(View v) {

            // Only the first tap counts; later taps return here without changing anything.
            if (selectedIndex != -1) return;
            v.setBackgroundResource(R.drawable.practice_selected);

            switch (v.getId()) {
                case R.id.exercise_selectiona:
                    selectedIndex = 0;
                    break;
                case R.id.exercise_selectionb:
                    selectedIndex = 1;
                    break;
                case R.id.exercise_selectionc:
                    selectedIndex = 2;
                    break;
                case R.id.exercise_selectiond:
                    selectedIndex = 3;
                    break;
                default:
                    break;
            }
            // The chosen option's text turns red whether or not it is correct.
            optionTexts[selectedIndex].setTextColor(getResources().getColor(R.color.red));

            // Example: answer index 2 and a tap on b sets selectedIndex 1; image c gets the
            // right-answer drawable and is shown, and image b is also shown, keeping whatever
            // background its layout gives it.
            optionImages[exercise.getAnswerIndex()].setBackgroundResource(R.drawable.practice_right);
            optionImages[exercise.getAnswerIndex()].setVisibility(View.VISIBLE);
            if (!exercise.isAnswer(selectedIndex))
                optionImages[selectedIndex].setVisibility(View.VISIBLE);

        }
    }

    /**
     * Builds its single full-size TextView in code; the text is the exercise's getTitle() with
     * [br] markers turned into line breaks, coloured by AppConfig.nightMode.
     */
    public static class ExplanationFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            TextView textView = new TextView(getActivity());
            textView.setText(((PracticeWrongDetailActivity) getActivity()).wrongPractice.getTitle().replace("[br]", "\n"));
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setTypeface(AppConfig.typeface);
            textView.setTextColor(getResources().getColor(AppConfig.nightMode ? R.color.text_night_color : R.color.text_day_color));
            textView.setTextSize(20);
            return textView;
        }
    }

}
