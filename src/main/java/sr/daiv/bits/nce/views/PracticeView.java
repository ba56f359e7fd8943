/*
 * Builds and drives one multiple-choice exercise page. The constructor inflates the practice
 * layout and caches its title, four option rows, option mark images, navigation buttons and
 * explanation panel. showExercise fills those views from an Exercise, formats the question and
 * explanation text, shows the position as "n / sum" and registers this object as the click
 * listener for the option rows. onClick accepts only the first choice and marks the correct
 * option. For a wrong choice it records the exercise through PracticeDao unless that question is
 * already stored. The caller takes the root view and both navigation buttons through the getters
 * and handles paging.
 */
package sr.daiv.bits.nce.views;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.book.AnsweredExercise;
import sr.daiv.bits.nce.book.Exercise;
import sr.daiv.bits.nce.database.PracticeDao;
import sr.daiv.bits.nce.util.CharUtil;

public class PracticeView implements OnClickListener {

	private View rootView;
	private TextView titleView;
	private Exercise exercise;
	/**
	 * Indexes 0 to 3 match option rows a to d, so showExercise and onClick expect getOptionCount
	 * and getAnswerIndex to stay within four options.
	 */
	private TextView[] selectionTexts = new TextView[4];
	private RelativeLayout[] selectionLayouts = new RelativeLayout[4];
	private ImageButton nextButton;
	private ImageButton previousButton;
	private Context context;
	/**
	 * Created on the first wrong answer in onClick and reused for later ones.
	 */
	PracticeDao store;
	private ImageView[] selectionImages = new ImageView[4];

	public PracticeView(Context context) {
		this.context = context;
		rootView = View.inflate(context, R.layout.practice, null);
		// Read once here; every setTextSize call in this view uses it, with option texts one point
		// smaller.
		textSize = CharUtil.getTextSize();
		titleView = (TextView) rootView.findViewById(R.id.exercise_title);
		selectionTexts[0] = (TextView) rootView
				.findViewById(R.id.exercise_selection_texta);
		selectionLayouts[0] = (RelativeLayout) rootView
				.findViewById(R.id.exercise_selectiona);
		selectionTexts[1] = (TextView) rootView
				.findViewById(R.id.exercise_selection_textb);
		selectionLayouts[1] = (RelativeLayout) rootView
				.findViewById(R.id.exercise_selectionb);
		selectionTexts[2] = (TextView) rootView
				.findViewById(R.id.exercise_selection_textc);
		selectionLayouts[2] = (RelativeLayout) rootView
				.findViewById(R.id.exercise_selectionc);
		selectionTexts[3] = (TextView) rootView
				.findViewById(R.id.exercise_selection_textd);
		selectionLayouts[3] = (RelativeLayout) rootView
				.findViewById(R.id.exercise_selectiond);
		nextButton = (ImageButton) rootView
				.findViewById(R.id.exercise_button_next);
		previousButton = (ImageButton) rootView
				.findViewById(R.id.exercise_button_previous);
		selectionImages[0] = (ImageView) rootView
				.findViewById(R.id.exercise_selection_imga);
		selectionImages[1] = (ImageView) rootView
				.findViewById(R.id.exercise_selection_imgb);
		selectionImages[2] = (ImageView) rootView
				.findViewById(R.id.exercise_selection_imgc);
		selectionImages[3] = (ImageView) rootView
				.findViewById(R.id.exercise_selection_imgd);
		explainView = (TextView) rootView.findViewById(R.id.exercise_explain);
		// The explanation panel is only switched between VISIBLE and INVISIBLE, so it keeps its
		// layout space when closed; its text is filled by showExercise.
		rootView.findViewById(R.id.practice_explain).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						rootView.findViewById(R.id.exercise_explain_rl)
								.setVisibility(View.VISIBLE);
					}
				});
		rootView.findViewById(R.id.exercise_explain_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						rootView.findViewById(R.id.exercise_explain_rl)
								.setVisibility(View.INVISIBLE);
					}
				});

	}

	private TextView explainView;

	private int textSize;

	/**
	 * Joins the title view's current text, the explanation and a trailing newline, so it must run
	 * after showExercise has put the numbered question on titleView.
	 */
	private void showExplanation(Exercise exercise, String explanation) {
		explainView.setTextSize(textSize);
		String title = (String) titleView.getText();
		explainView.setText(title + "\n" + explanation + "\n");
	}

	public View getView() {
		return rootView;
	}

	public void showExercise(Exercise exercise, int num, int sum) {
		this.exercise = exercise;
		// One params object is shared by all option texts: a width of 200 scaled by
		// AppConfig.scaleX, scaled margins of 8 and 20, and vertical centering.
		LayoutParams params = new LayoutParams((int) (200f * AppConfig.scaleX),
				LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int) (8 * AppConfig.scaleX);
		params.rightMargin = (int) (20 * AppConfig.scaleX);
		params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		String question = this.exercise.getQuestion();
		// The longer run is replaced first so that "----" becomes one "-"; replacing "---" first
		// would turn "a----b" into "a--b" instead of "a-b". Each "[br]" becomes a real line break.
		question = question.replace("----", "-").replace("---", "-")
				.replace("[br]", "\n");
		// When "--" is absent (-1) or starts within the first six characters, a line break is put
		// before every later "--". The first six characters are kept as they are, and a question
		// of six characters or fewer is kept whole.
		int dashIndex = question.indexOf("--");
		// Example: "--abcdefg--h" has dashIndex 0, so it splits into "--abcd" and "efg--h" and
		// becomes "--abcdefg\n--h".
		if (dashIndex < 6 && question.length() > 6) {
			String first = question.substring(0, 6);
			String sec = question.substring(6);
			sec = sec.replace("--", "\n--");
			question = first + sec;
		}
		// num is zero-based, so num 0 is shown as "1.".
		titleView.setText((num + 1) + "." + question);
		titleView.setTextSize(textSize);
		int i = 0;
		for (i = 0; i < this.exercise.getOptionCount(); i++) {
			selectionTexts[i].setText(this.exercise.getOption(i));
			selectionTexts[i].setLayoutParams(params);
			selectionTexts[i].setTextSize(textSize - 1);
		}
		// Rows from getOptionCount up to the fourth are hidden; three options hide only row d.
		for (i = this.exercise.getOptionCount(); i < 4; i++) {
			selectionLayouts[i].setVisibility(View.INVISIBLE);
		}
		String explanation = exercise.getTitle();
		String separator = "；";
		String replace = "；\n";
		// With "[br]" present, a doubled "[br][br]" is collapsed first, so "a[br][br]b" ends as
		// "a\nb". Otherwise each full-width "；" keeps its mark and gets a line break after it.
		if (explanation.indexOf("[br]") != -1) {
			separator = "[br]";
			replace = "\n";
			explanation = explanation.replace(separator + separator, separator);
		}
		explanation = explanation.replace(separator, replace);
		showExplanation(exercise, explanation);
		// Only the first or last position hides a button; with sum 1, num 0 takes the first
		// branch, so only previous is hidden.
		if (num == 0) {
			previousButton.setVisibility(View.INVISIBLE);
		} else if (num == sum - 1) {
			nextButton.setVisibility(View.INVISIBLE);
		}

		// All four rows get this listener, including rows hidden above.
		selectionLayouts[0].setOnClickListener(this);
		selectionLayouts[1].setOnClickListener(this);
		selectionLayouts[2].setOnClickListener(this);
		selectionLayouts[3].setOnClickListener(this);

		TextView number = (TextView) rootView.findViewById(R.id.exercise_number);
		// Example: num 2 and sum 10 show "3 / 10", bold italic over the whole string.
		SpannableString content = new SpannableString((num + 1) + " / " + sum);
		content.setSpan(new StyleSpan(Typeface.BOLD_ITALIC), 0, content.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		number.setText(content);
		number.setTextSize(textSize);
	}

	public ImageButton getNextButton() {
		return nextButton;
	}

	public ImageButton getPreviousButton() {
		return previousButton;
	}

	/**
	 * -1 means no option has been chosen yet; once set, it makes onClick ignore later clicks, and
	 * nothing in this class sets it back.
	 */
	int selectedIndex = -1;

	@Override
	public void onClick(View v) {
		if (selectedIndex != -1)
			return;
		// The clicked row's background changes before its id is mapped to an index.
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
		selectionTexts[selectedIndex].setTextColor(context.getResources()
				.getColor(R.color.red));
		// The correct option's image is marked and shown whatever was chosen.
		selectionImages[exercise.getAnswerIndex()]
				.setBackgroundResource(R.drawable.practice_right);
		selectionImages[exercise.getAnswerIndex()].setVisibility(View.VISIBLE);
		// For a wrong choice the chosen option's image is shown too; its background is not set
		// here.
		if (!exercise.isAnswer(selectedIndex)) {
			selectionImages[selectedIndex].setVisibility(View.VISIBLE);
			if (store == null) {
				store = new PracticeDao(context);
			}
			// An exercise is saved only once, keyed by its question text.
			if (!store.contains(exercise.getQuestion())) {
				AnsweredExercise answered = new AnsweredExercise(exercise);
				// The three AppConfig values are joined with "|" into the lesson field.
				answered.setLesson(AppConfig.currentNce + "|"
						+ AppConfig.currentLessonName + "|"
						+ AppConfig.currentArticleName);
				store.add(answered);
			}
		}
		rootView.invalidate();
	}

}
