/*
 * Lists the lessons saved in the collection store, opens a tapped one in StudyCenterActivity and
 * deletes one through a swipe item. The list is rebuilt from CollectionDao in onResume, so entries
 * added or removed elsewhere show up when the screen returns, and an empty result swaps the list
 * for the empty-state text. Each entry is a Translation whose text holds the book name and whose
 * translation holds the row title built by BookListActivity. The tap handler parses that title
 * back into the article name the study screen loads.
 */
package sr.daiv.bits.nce;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.Translation;
import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.view.swipemenulistview.SwipeMenu;
import sr.daiv.view.swipemenulistview.SwipeMenuCreator;
import sr.daiv.view.swipemenulistview.SwipeMenuItemBuilder;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

public class CollectionCenterActivity extends AActivity {
	private SwipeMenuListView listView;
	private TextView emptyView;
	/**
	 * Current snapshot of the store, replaced on each resume and after each delete; both click
	 * handlers index into it by position.
	 */
	ArrayList<Translation> collections;
	CollectionDao collectionStore;
	CollectionAdapter collectionAdapter;
	/**
	 * Every row gets the same single delete item, so the menu handler only acts on index 0.
	 */
	SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
		@Override
		public void create(SwipeMenu menu) {
			SwipeMenuItemBuilder deleteItem = new SwipeMenuItemBuilder( 
					getApplicationContext());
			deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
					0x3F, 0x25)));
			deleteItem.setWidth(dpToPx(100));
			deleteItem.setIcon(R.drawable.ic_action_discard);
			menu.addMenuItem(deleteItem);
		}
	};
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	/**
	 * Only hides the list; onResume makes it visible again once the store has entries.
	 */
	private void showEmptyView() {
		listView.setVisibility(View.GONE);
		emptyView.setVisibility(View.VISIBLE);
		emptyView.setTypeface(AppConfig.typeface);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_list);
		RelativeLayout parent = (RelativeLayout) findViewById(R.id.layout_collet);
		setViewBackground(parent);
		emptyView = (TextView) findViewById(R.id.nocollections);
		listView = (SwipeMenuListView) findViewById(R.id.collection_list);
		collectionStore = new CollectionDao(CollectionCenterActivity.this);
		actionBar.setTitle("课程收藏");
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The adapter and both listeners are set up again on each resume where the store is not
		// empty.
		collections = collectionStore.getAll();
		if (collections.size() == 0) {
			showEmptyView();
		} else {
			listView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			collectionAdapter = new CollectionAdapter(collections);
			
			listView.setAdapter(collectionAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					String nceBook = collections.get(position).getText();
					// The title looks like "3-4·name" for NCE1 or "25·name" otherwise; the part
					// before "·" is the lesson pair or number.
					String lessonName = collections.get(position).getTranslation().split("·")[0];
					String mArticleName = "";
					if ("NCE1".equals(nceBook)) {
						// NCE1 rows pair lessons, so the pair's first number maps to a unit: "3-4"
						// gives (3+1)/2 + 1000 = 1002, the same id BookListActivity computes for
						// that row.
						mArticleName = "NCE"+((Integer.parseInt(
			                    lessonName.split("-")[0] ) +1)/ 2 + 1000);
					} else if ("NCE2".equals(nceBook)) {
						// Other books use the lesson number directly, e.g. "25" in NCE2 gives
						// "NCE2025".
						mArticleName = "NCE"+(Integer.parseInt(lessonName) + 2000);
					} else if ("NCE3".equals(nceBook)) {
						mArticleName = "NCE"+(Integer.parseInt(lessonName) + 3000);
					} else if ("NCE4".equals(nceBook)) {
						mArticleName = "NCE"+(Integer.parseInt(lessonName) + 4000);
					}
					// StudyCenterActivity reuses app.currentBook when set, and that holds the lesson
					// opened last, so it is cleared to make the lesson load from these extras.
					app.currentBook = null;
					startActivity(new Intent(CollectionCenterActivity.this,
							StudyCenterActivity.class)
							.putExtra("nce", collections.get(position).getText())
							.putExtra("lesson_name", collections.get(position)
									.getTranslation())
							.putExtra("mArticleName", mArticleName));
				}
			});
			listView.setMenuCreator(swipeMenuCreator);
			listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(int position, SwipeMenu menu,
						int index) {
					switch (index) {
					case 0:
						String lessonTitle = collections.get(position)
								.getTranslation();
						// The entry is removed by the same title string it was stored under, then
						// the whole list is reread rather than edited in place.
						collectionStore.remove(lessonTitle);
						collections = collectionStore.getAll();					
						if (collections.size() == 0) {
							showEmptyView();
						} else {
							// A fresh adapter is set so the list reflects the reread snapshot.
							collectionAdapter = new CollectionAdapter(collections);
							listView.setAdapter(collectionAdapter);
							collectionAdapter.notifyDataSetChanged();
						}
						break;
					}
					return false;
				}

			});
		}
	}

	public class CollectionAdapter extends BaseAdapter {
		List<Translation> items;
		
		public CollectionAdapter(List<Translation> items) {
			this.items = items;
			if (items == null) {
				Toast.makeText(CollectionCenterActivity.this,
						R.string.fileDamaged, Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int item) {
			return items.get(item);
		}

		@Override
		public long getItemId(int id) {
			return items.get(id).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Only the displayed text gets a book label in front; the stored title is unchanged,
			// so the click handlers can still parse it.
			String lessonTitle = items.get(position).getTranslation();
			String nceBook = items.get(position).getText();
			if ("NCE1".equals(nceBook)) {
				lessonTitle = "第一册·" + lessonTitle;
			} else if ("NCE2".equals(nceBook)) {
				lessonTitle = "第二册·" + lessonTitle;
			} else if ("NCE3".equals(nceBook)) {
				lessonTitle = "第三册·" + lessonTitle;
			} else if ("NCE4".equals(nceBook)) {
				lessonTitle = "第四册·" + lessonTitle;
			}
			if (convertView == null) {
				convertView = LayoutInflater.from(CollectionCenterActivity.this).inflate(
						R.layout.activity_collection_lessonlist, null);
			}
			TextView lesson_name = (TextView) convertView
					.findViewById(R.id.lesson_text);
			lesson_name.setText(lessonTitle);
			lesson_name.setTypeface(AppConfig.typeface);
			return convertView;
		}
	};
}
