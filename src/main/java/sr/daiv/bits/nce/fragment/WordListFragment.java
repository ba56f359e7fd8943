/*
 * Lists a lesson's words, taken from getSections, with their translations in a ListFragment, and a
 * tap opens TransWebViewActivity for that word when the network is available. Row text size comes
 * from the "StudyTextSizeDefault" float preference and is kept in a static field that WordAdapter
 * reads for every row it binds. refreshTextSize re-reads the preference and redraws the list only
 * when the value has changed. It uses adapter, which is created in onCreateView.
 */
package sr.daiv.bits.nce.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.R;
import sr.daiv.bits.nce.TransWebViewActivity;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.book.Sentence;
import sr.daiv.bits.nce.util.AppLog;
import sr.daiv.bits.nce.util.NetworkUtil;

@SuppressLint("ValidFragment")
public class WordListFragment extends ListFragment {
	ArrayList<Sentence> words;
	WordAdapter adapter;
	BookDataLoader lesson;

	public WordListFragment() {
		super();
	}

	public WordListFragment(BookDataLoader lesson) {
		super();
		this.lesson = lesson;
	}

	public static Fragment newInstance(BookDataLoader lesson) {

		return new WordListFragment(lesson);
	}

	/**
	 * A stored value of 0 counts as unset. The fallback divides the dimension resource, in pixels,
	 * by the square root of AppConfig.scaleX, so 18 with scaleX 4 gives 9.
	 */
	private void loadTextSize() {

		textSize = PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getFloat("StudyTextSizeDefault", 0);
		if (textSize == 0) {
			textSize = getActivity().getResources().getDimension(
					R.dimen.activity_study_textsize)
					/ (float) Math.sqrt(AppConfig.scaleX);
		}

	}

	public void refreshTextSize() {
        AppLog.logInfo("----------------------------------------update text size");
		if (PreferenceManager.getDefaultSharedPreferences(getActivity())
				.getFloat("StudyTextSizeDefault", 0) != textSize) {
			textSize = PreferenceManager.getDefaultSharedPreferences(
					getActivity()).getFloat("StudyTextSizeDefault", 0);
			// Rebinds the rows on screen so that getView applies the new size.
			adapter.notifyDataSetChanged();
		}

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View root = inflater.inflate(R.layout.fragment_study_word, container,
				false);
		loadTextSize();

		words = lesson.getSections();
		adapter = new WordAdapter(words, inflater);

		setListAdapter(adapter);

		return root;
	}

	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) {
		// When offline, only a toast is shown and no activity starts.
		if (!NetworkUtil.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), "请检查网络连接.", Toast.LENGTH_LONG)
					.show();
		}
		else {

			Intent intent = new Intent(getActivity(),
					TransWebViewActivity.class);
			// Keeps the text before the first "[", trimmed, so "apple [n.]" sends "apple". Text
			// without a "[" is sent whole.
			intent.putExtra("word", words.get(position).getText()
					.split("\\[")[0].trim());
			startActivity(intent);

		}
		// Runs in both branches.
		super.onListItemClick(lv, v, position, id);
	}

	class WordAdapter extends BaseAdapter {
		ArrayList<Sentence> words;
		LayoutInflater inflater;

		public WordAdapter(ArrayList<Sentence> words) {
			super();
			this.words = words;
		}

		public WordAdapter(ArrayList<Sentence> words, LayoutInflater inflater) {
			this(words);
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			return words.size();
		}

		@Override
		public Object getItem(int position) {
			return words.get(position);
		}

		@Override
		public long getItemId(int position) {
			return words.get(position).hashCode();
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses convertView when one is given and takes its TextViews from the ViewHolder
			// tag, so inflation and lookups happen only for new rows.
			final Sentence word = words.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.fragment_study_listview_item, null);
				holder.englishView = (TextView) convertView
						.findViewById(R.id.en);
				holder.chineseView = (TextView) convertView
						.findViewById(R.id.cn);
				holder.chineseView.setTypeface(AppConfig.typeface);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Numbers rows from 1, so position 0 shows "1. " before the text, and the English line
			// is drawn 4 larger than the translation.
			holder.englishView.setText((position + 1) + ". "
					+ word.getText());
			holder.englishView.setTextSize(textSize + 4);

			holder.chineseView.setText(word.getTranslation());
			holder.chineseView.setTextSize(textSize);
			return convertView;
		}

	}

	/**
	 * Caches one row's two TextViews as that row view's tag.
	 */
	static class ViewHolder {
		TextView englishView, chineseView;
	}

	/**
	 * Static, so the size is shared by every instance of this fragment and outlives any one of
	 * them.
	 */
	private static float textSize;

}
