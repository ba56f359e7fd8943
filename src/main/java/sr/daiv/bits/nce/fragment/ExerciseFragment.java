/*
 * Shows a lesson's exercises as side-by-side PracticeView pages inside a MyFlipper, or a centered
 * message when the lesson has none. onCreate reads the exercises from the BookDataLoader given to
 * the constructor and sets hasExercises, and onCreateView branches on that flag. The lesson is
 * read in onCreate, so the fragment has to be built through newInstance or the one-argument
 * constructor. The next and previous buttons on every page move one shared currentPosition and ask
 * the flipper to scroll there.
 */
package sr.daiv.bits.nce.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.LinkedList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.book.Exercise;
import sr.daiv.bits.nce.views.MyFlipper;
import sr.daiv.bits.nce.views.PracticeView;

@SuppressLint("ValidFragment")
public class ExerciseFragment extends Fragment {
	private LinkedList<Exercise> exercises;
	private BookDataLoader lesson;
	private boolean hasExercises;
	public ExerciseFragment() {
		super();
	}
	public ExerciseFragment(BookDataLoader lesson){
		super();
		this.lesson=lesson;
	}
	public static Fragment newInstance(BookDataLoader lesson) {
		
		return new ExerciseFragment(lesson);
	}

	/**
	 * Multiplies by the screen density and truncates the result, so 40 at density 1.5 gives 60 and
	 * 3 at density 1.5 gives 4. It needs the fragment to be attached to an activity.
	 */
	public int dpToPx(int size){
		return (int) (size * this.getActivity().getResources().getDisplayMetrics().density);
	}
	/**
	 * Index of the exercise page on screen, shared by all the button listeners. It is reset to 0
	 * whenever the view is rebuilt.
	 */
	private int currentPosition;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		exercises = lesson.getExercises();
		// An empty list makes onCreateView return the message layout instead of the flipper.
		hasExercises=exercises.size()!=0;
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		if(!hasExercises){
			TextView tv = new TextView(getActivity());
			tv.setGravity(Gravity.CENTER);
			tv.setText("本课没有相关练习");
			tv.setTextSize(20*this.getResources().getDisplayMetrics().density);
			tv.setPadding(20, 20, 20, 20);
			LinearLayout ll = new LinearLayout(getActivity());
			ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			ll.setGravity(Gravity.CENTER);
			ll.addView(tv);
			return ll;
		}
		final MyFlipper flipper = new MyFlipper(getActivity(), null);

		final int size = exercises.size();
		final PracticeView[] pViews = new PracticeView[size];
		currentPosition = 0;
		// 下面生成一系列View,并初始化其内容
		for (int i = 0; i < size; i++) {

			pViews[i] = new PracticeView(getActivity());
			pViews[i].showExercise(exercises.get(i), i, size);

			flipper.addView(pViews[i].getView());
			
			pViews[i].getNextButton().setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Stops at the last page, so with 3 exercises a tap on page index 2
							// does nothing.
							if (currentPosition < exercises.size() - 1) {
								currentPosition++;

								flipper.smoothScrollToScreen(currentPosition);
							}
						}
					});
			pViews[i].getPreviousButton().setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Stops at the first page, so the index never goes below 0.
							if (currentPosition > 0) {
								currentPosition--;

								flipper.smoothScrollToScreen(currentPosition);

							}
						}
					});
		}// for循环机会结束

		RelativeLayout.LayoutParams leftParams = new RelativeLayout.LayoutParams(
				dpToPx(40), dpToPx(40));
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		leftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		leftParams.bottomMargin = dpToPx(4);

		RelativeLayout.LayoutParams rightParams = new RelativeLayout.LayoutParams(
				dpToPx(40), dpToPx(40));

		rightParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		rightParams.bottomMargin = dpToPx(4);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				AppConfig.screenWidth, dpToPx(50));
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		// Starts at the first page to match currentPosition, overriding the screen that MyFlipper
		// restored from its preferences.
		flipper.setToScreen(0);
		return flipper;
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
