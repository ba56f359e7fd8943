/*
 * Shows a lesson's summary text in a scroll view, with bold and underlined runs marked in the text
 * by [b]/[u] tags. onCreate turns the tags into styled spans, and onCreateView builds the text
 * view with a size from the preferences or the screen. Plus and minus buttons change the size,
 * save it, and notify an OnDoneListener.
 */
package sr.daiv.bits.nce.fragment;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.listener.OnDoneListener;

/**
 * 学习模式界面
 */
@SuppressLint("ValidFragment")
public class StudyFragment extends Fragment {

	BookDataLoader lessonData;
	private ScrollView scrollView;
	private TextView textView;
	/**
	 * This is static, so every instance shares one size; the plus and minus buttons keep it
	 * roughly between 9 and 31.
	 */
	private static float textSize;
	private SpannableString spannableText;
	OnDoneListener callback;

	public StudyFragment() {

	}

	public StudyFragment(BookDataLoader contentData, OnDoneListener callback) {

		this.lessonData = contentData;
		this.callback = callback;
	}

	public static Fragment newInstance(BookDataLoader lesson,
			OnDoneListener callback) {

		return new StudyFragment(lesson, callback);
	}

	private void loadTextSize() {

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// A saved value of 0 means no size has been stored, so the size is derived from the
		// dimension divided by the square root of AppConfig.scaleX.
		textSize = prefs.getFloat("StudyTextSizeDefault", 0);
		if (textSize == 0) {

			textSize = (getActivity().getResources()
					.getDimension(R.dimen.activity_study_textsize) / (float) Math
					.sqrt(AppConfig.scaleX));
		}
	}

	public void applyTextSize(TextView tv) {

		// The float size is truncated and applied in the TextView's default unit.
		tv.setTextSize((int) textSize);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String note = lessonData.getSummary();

		// Each tag becomes exactly as many spaces as it has characters, so indices found in note
		// also hold for the replaced text.
		spannableText = new SpannableString(note.replace("[b]", "   ")
				.replace("[/b]", "    ").replace("[u]", "   ")
				.replace("[/u]", "    "));

		int start = 0;
		int end = 0;

		while (true) {

			// Example: in "a[b]cd[/b]e", start becomes 1+3=4 and end becomes 6, so "cd" turns
			// bold. end then becomes 9, and the next search starts after the closing tag.
			start = note.indexOf("[b]", end);

			if (start == -1) {

				break;
			}

			start += 3;

			end = note.indexOf("[/b]", start);

			// An opening tag with no closing tag stops styling for the rest of the text.
			if (end == -1) {

				break;
			}

			StyleSpan bold = new StyleSpan(android.graphics.Typeface.BOLD);

			spannableText.setSpan(bold, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			end += 3;
		}

		start = 0;
		end = 0;
		while (true) {

			start = note.indexOf("[u]", end);

			if (start == -1) {

				break;
			}

			start += 3;

			end = note.indexOf("[/u]", start);

			if (end == -1) {

				break;
			}

			UnderlineSpan underlineSpan = new UnderlineSpan();

			spannableText.setSpan(underlineSpan, start, end,
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			end += 3;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_study, container, false);
		scrollView = (ScrollView) view.findViewById(R.id.parentLayout);
		ImageButton btn_plus = (ImageButton) view.findViewById(R.id.btn_plus);
		btn_plus.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The size may grow while it is at most 30; for example, 30 becomes 31, and after
				// that only the toast appears.
				if (textSize <= 30) {

					textSize++;
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					prefs.edit().putFloat("StudyTextSizeDefault", textSize)
							.commit();
					applyTextSize(textView);
					callback.onDone();
				} else {

					Toast.makeText(getActivity(), "够大了~又不瞎", Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

		ImageButton btn_mins = (ImageButton) view.findViewById(R.id.btn_minus);
		btn_mins.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The size may shrink while it is at least 10, so the smallest size reached is 9.
				if (textSize >= 10) {

					textSize--;
					SharedPreferences prefs = PreferenceManager
							.getDefaultSharedPreferences(getActivity());
					prefs.edit().putFloat("StudyTextSizeDefault", textSize)
							.commit();
					applyTextSize(textView);
					callback.onDone();
				} else {

					Toast.makeText(getActivity(), "够小了~视力100？", Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Loaded here, after the buttons are wired and before the text view first uses the size.
		loadTextSize();

		textView = new TextView(getActivity());
		applyTextSize(textView);
		textView.setText(spannableText);
		textView.setTextColor(getActivity().getResources().getColor(AppConfig.nightMode ? R.color.text_night_color : R.color.text_day_color));
		scrollView.addView(textView);

		return view;
	}
}
