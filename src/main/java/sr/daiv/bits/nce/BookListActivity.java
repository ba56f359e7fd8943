/*
 * Shows the lesson rows of one book range, lets the user mark rows as collected by swiping, and
 * opens a lesson in StudyCenterActivity. onCreate parses the book and lesson range from the
 * "fileName" extra and derives lessonKey. That key serves both as the cache key for the title
 * lines in app.lineMap and as part of the name of the preference holding the last opened row. A
 * row tap turns the row position into a lesson id and looks that lesson up in one of two app-wide
 * caches; it then either opens the lesson at once or loads it in LessonFileLoader, whose success
 * calls onFinish to fill the cache and open it. The collection store is keyed by the row title
 * from buildLessonTitle, so that text must match across display, swipe actions and
 * CollectionCenterActivity's parsing.
 */
package sr.daiv.bits.nce;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.bits.nce.listener.OnFinishListener;
import sr.daiv.bits.nce.util.AppLog;
import sr.daiv.bits.nce.util.BookAssets;
import sr.daiv.view.swipemenulistview.SwipeMenu;
import sr.daiv.view.swipemenulistview.SwipeMenuCreator;
import sr.daiv.view.swipemenulistview.SwipeMenuItemBuilder;
import sr.daiv.view.swipemenulistview.SwipeMenuListView;

public class BookListActivity extends AActivity implements OnShowcaseEventListener ,OnFinishListener{
	/**
	 * Bounds of the range parsed from the extra; lastLesson feeds only the title text and
	 * lessonKey, while firstLesson drives every row number and title lookup.
	 */
	private int lastLesson ;
	private int firstLesson;
	private String nceBook;
	/**
	 * Row position of the last tapped row in this range, not a lesson number, or -1 when none is
	 * saved; getView shows the marker on the row with this position.
	 */
	private int lastArrivedLesson;
	/**
	 * Book digit times 1000 plus the unit or lesson number, e.g. 2025; it keys app.books or
	 * app.altBooks and gives articleName.
	 */
	private int selectedLessonId;
	private  String selectedLessonName;
	private String bookListFile;  
	private SwipeMenuListView lessonListView;
	private String articleName;
	/**
	 * Example: NCE2 with range 25 to 48 gives 2*10000000 + 25*10000 + 48 = 20250048. The key names
	 * the title cache entry and the saved-position preference, so each range gets its own entries.
	 */
	int lessonKey;
	ShowcaseView showcaseView ;
	LessonListAdapter lessonAdapter;
	CollectionDao collectionStore;
	/**
	 * Title lines of the whole book; once stored in app.lineMap, later visits with the same key
	 * get this same list object.
	 */
	LinkedList<String> lessonTitles;
	private boolean isNce1;
	private int dpToPx(int dp) {
	    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dp, getResources()
	                    .getDisplayMetrics());
	}
	/**
	 * The view type comes from getItemViewType: 0 means the row is already collected and gets the
	 * collect-off item, 1 means it is not and gets the collect-on item. Each menu has a single
	 * item, so clicks arrive as index 0.
	 */
	SwipeMenuCreator swipeMenuCreator = new SwipeMenuCreator() {
		private void addCollectOnItem(SwipeMenu menu) {
			SwipeMenuItemBuilder collectOnItem = new SwipeMenuItemBuilder( 
					getApplicationContext());
			collectOnItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
					0x3F, 0x25)));
			collectOnItem.setWidth(dpToPx(100));
			collectOnItem.setIcon(R.drawable.ic_collection_on_selector);
			menu.addMenuItem(collectOnItem);
		}
		private void addCollectOffItem(SwipeMenu menu) {
			SwipeMenuItemBuilder collectOffItem = new SwipeMenuItemBuilder( 
					getApplicationContext());
			collectOffItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
					0x3F, 0x25)));
			collectOffItem.setWidth(dpToPx(100));
			collectOffItem.setIcon(R.drawable.ic_collection_off_selector);
			menu.addMenuItem(collectOffItem);
		}
		@Override
		public void create(SwipeMenu menu) {
			switch (menu.getViewType()) {
			case 0:
				addCollectOffItem(menu);
				break;
			case 1:
				addCollectOnItem(menu);
				break;
			default:
				break;
			}
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_booklist);
		lessonListView = (SwipeMenuListView) findViewById(R.id.lesson_list);
		setViewBackground(lessonListView);
		// The extra must hold three "_"-separated parts: book, first lesson and last lesson. A name
		// with fewer parts, or a non-numeric lesson number, throws here.
		String mTagRaw = getIntent().getStringExtra("fileName").replace(".hj", "");
		// With "NCE2_25_48.hj" the parts are "NCE2", "25" and "48".
		String[] metaInfos = mTagRaw.split("_");
		nceBook = metaInfos[0]; // 课程名称，如NCE1
		firstLesson = Integer.valueOf(metaInfos[1]);
		lastLesson =  Integer.valueOf(metaInfos[2]);
		titleText = firstLesson+"-"+lastLesson;
		disablePermanentMenuKey();
		bookListFile = nceBook +"list.bat";
		if("NCE1".equals(nceBook)){
			isNce1 = true;
		}else {
			isNce1 = false;
		}
		// book digit, unit and lesson packed into one cache key
		lessonKey =Integer.parseInt(nceBook.trim().charAt(nceBook.length() - 1)+"")*10000000+firstLesson*10000+lastLesson;
		log("lessonKey is :"+lessonKey);
		// app.lineMap outlives this activity, so a second visit to the same range reuses the lines
		// instead of reading the assets again.
		lessonTitles =(LinkedList<String>)  app.lineMap.get(lessonKey);

		if(lessonTitles == null){
			lessonTitles =BookAssets.readBookLines(BookListActivity.this,nceBook);
			app.lineMap.put(lessonKey, lessonTitles);
		}else{
			log("readTitle has :"+lessonKey);
		}
		lastArrivedLesson = prefs.getInt(lessonKey+"LastarrivedLesson",-1);
		collectionStore = new CollectionDao(BookListActivity.this);
		lessonAdapter = new LessonListAdapter(lessonTitles);
		
		lessonListView.setAdapter(lessonAdapter);
		lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int postion, long id) {
				TextView lessonText = (TextView) view.findViewById(R.id.lesson_text);
				selectedLessonName = lessonText.getText().toString();
				// NCE1 counts units rather than lessons: first lesson 1 gives 1/2+1 = 1, so row 1
				// opens id 1002. Other books add the row directly, e.g. NCE2 with first lesson 25,
				// row 0 gives 2025.
				int relativeUnitNumber = isNce1?(firstLesson/2+1):firstLesson;
				int relativeLessonNumber = relativeUnitNumber+postion;
				if ("NCE1".equals(nceBook)) {
					selectedLessonId = 1000+relativeLessonNumber;
				}else if ("NCE2".equals(nceBook)){
					selectedLessonId = 2000+relativeLessonNumber;
				}else if ("NCE3".equals(nceBook)){
					selectedLessonId = 3000+relativeLessonNumber;
				}else if ("NCE4".equals(nceBook)){
					selectedLessonId = 4000+relativeLessonNumber;
				}
				articleName = "NCE"+selectedLessonId;
				// The position is saved rather than the id; onResume reads it back so the marker
				// follows the last tapped row.
				prefsEditor.putInt(lessonKey+"LastarrivedLesson",postion);
				prefsEditor.putString("last_nce", nceBook);
				prefsEditor.putString("last_lesson_name", selectedLessonName);
				prefsEditor.commit();
				// The accent picks one of two caches. onFinish must store into the same map, or
				// every later tap reloads the file.
				app.currentBook =(AppConfig.accent.equals("am"))?app.books.get(selectedLessonId):app.altBooks.get(selectedLessonId);
				// A cache miss loads the lesson off the UI thread; this activity is the listener,
				// so onFinish runs only after a successful load.
				if(app.currentBook == null){
					new LessonFileLoader(BookListActivity.this).execute(new Integer[]{0});
				}else{				
					openStudyCenter();
				}
			}
		});
		lessonListView.setMenuCreator(swipeMenuCreator);
		lessonListView
				.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(int position, SwipeMenu menu,
							int index) {

						switch (index) {
						case 0:
							int type = menu.getViewType();
							// The title is rebuilt with the same formula as the row text, because
							// the collection store matches entries by this exact string.
							selectedLessonName = buildLessonTitle(position,lessonTitles);
							switch (type) {
							case 0:
							    AppLog.logVerbose(AppConfig.logTag,selectedLessonName + " 响应取消收藏操作");
								collectionStore.remove(selectedLessonName);
								break;
							case 1:
							    AppLog.logVerbose(AppConfig.logTag,selectedLessonName + " 响应收藏操作");
								collectionStore.add(nceBook,selectedLessonName);				
								break;

							default:
								break;
							}
							
							// Refreshing reruns getItemViewType, which flips the row's type and so
							// the swipe item it offers next.
							lessonAdapter.notifyDataSetChanged();
							break;
						}
						return false;
					}
				});
        
        // The swipe hint shows until onShowcaseViewHide() clears this flag.
        if(prefs.getBoolean("alertSlide", true)){
        	ViewTarget target = new ViewTarget(R.id.lesson_list, this);
    		showcaseView = new ShowcaseView.Builder(this)
            .withHoloShowcase()
    		.withNewStyleShowcase()
            .setTarget(target)
            .setContentTitle("试试向左滑动单个列表")
            .setContentText("滑出列表操作按钮")
            .setStyle(R.style.CustomShowcaseTheme2)
            .setShowcaseEventListener(this)
            .replaceEndButton(R.layout.view_custom_button)
            .build();	
        }
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The row click saves a new position before leaving for the study screen, so on return the
		// value is reread and the list redrawn to move the marker.
		lastArrivedLesson=prefs.getInt(lessonKey+"LastarrivedLesson",-1);
		lessonAdapter.notifyDataSetChanged();	
	}
	/**
	 * Builds the lesson data off the UI thread behind a progress dialog. It reads the activity's
	 * articleName and nceBook when it runs, so the row click sets them before execute.
	 */
	public class LessonFileLoader extends AsyncTask<Integer, Void, Integer> {
		private OnFinishListener listener;
		private ProgressDialog progressDialog;

		public LessonFileLoader(OnFinishListener listener) {
			this.listener = listener;
		}

		private int loadLessonFile() {
		    try {
		    	// On success the new loader goes into app.currentBook, which onFinish then stores
		    	// in the accent cache; on IOException app.currentBook stays null, as the failed
		    	// lookup left it.
		    	app.currentBook =  new BookDataLoader(articleName,nceBook);
                return 1;
            } catch (IOException e) {
                
                return 0;
            }
		}
		protected Integer runLoad(Integer... params) {
			return loadLessonFile();
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			return runLoad(params);
		}

		/**
		 * A result of 0 means the lesson file could not be read: the dialog closes, a toast
		 * reports damage and the listener is not called, so nothing opens. Any other result closes
		 * the dialog and hands over to the listener.
		 */
		protected void onLoadFinished(Integer result) {
				
				if(result == 0){
					progressDialog.dismiss();
					Toast.makeText(BookListActivity.this, R.string.fileDamaged, Toast.LENGTH_SHORT).show();
					return;
				}
				progressDialog.dismiss();
				listener.onFinish();
		
			super.onPostExecute(result);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onLoadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the dialog exists by the time
			// onLoadFinished dismisses it.
			progressDialog = new ProgressDialog(BookListActivity.this);
			progressDialog.setMessage("处理资源中");
			progressDialog.show();
			super.onPreExecute();
		}
	}


	@Override
	public void onFinish() {
		
		// This must use the same accent rule as the lookup in the row click handler.
		HashMap<Integer, BookDataLoader> cache = AppConfig.accent.equals("am")?app.books:app.altBooks;
		// Storing the loaded lesson under selectedLessonId lets the next tap on that row skip the
		// loader.
		cache.put(selectedLessonId,app.currentBook);
		openStudyCenter();		
	}
	/**
	 * Passes the book, row title and article name as extras and also copies them into static
	 * AppConfig fields.
	 */
	private void openStudyCenter(){
		startActivity(new Intent(this,
				StudyCenterActivity.class)
				.putExtra("nce", nceBook)
				.putExtra("lesson_name", selectedLessonName)
				.putExtra("mArticleName", articleName));
		
		AppConfig.currentNce = nceBook;
		AppConfig.currentLessonName = selectedLessonName;
		AppConfig.currentArticleName = articleName;
	}
	private String buildLessonTitle(int position,List<String> lessonsTitles){
		String lessonTitle = isNce1?(firstLesson + (position * 2) ) + "-" +  (firstLesson + (position * 2) + 1) + "·" + lessonsTitles.get((position * 2 + firstLesson) / 2).trim():
			(firstLesson + (position)) + "·" + lessonsTitles.get((firstLesson + (position)) - 1).trim();
		return lessonTitle;
	}
	/**
	 * Rows are positions; each row's text, collected state and marker are computed from the
	 * position on every call.
	 */
	public class LessonListAdapter extends BaseAdapter {
		List<String> lessons;

		public LessonListAdapter(LinkedList<String> lessons) {
			this.lessons = lessons;
			if (lessons == null) {
				Toast.makeText(BookListActivity.this,
						R.string.fileDamaged, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public int getCount() {
			// Integer division by six: 145 lines give 24 rows, and leftover lines add no row.
			return lessons.size() / 6;
		}

		@Override
		public Object getItem(int item) {
			// Returns the raw line at the row position, not the built row title.
			return lessons.get(item);
		}

		@Override
		public long getItemId(int id) {
			return lessons.get(id).hashCode();
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// The swipe list asks this to choose the menu, matching the two cases in
			// swipeMenuCreator; it queries the collection store for each row it is asked about.
			String lessonTitle = buildLessonTitle(position, lessons);
			boolean collected = collectionStore.contains(lessonTitle);
			if (collected) {
			    AppLog.logVerbose(AppConfig.logTag, lessons.get(position)+ " is Collected---------");
				return 0;
			} else {
				return 1;
			}

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String lessonTitle = buildLessonTitle(position, lessons);
			// Views are recycled, so every field below is set on each call, including hiding the
			// marker and icon; otherwise a reused view would keep the previous row's state.
			if (convertView == null) {
				convertView = LayoutInflater.from(
						BookListActivity.this).inflate(R.layout.activity_booklist_lessonlist,
						null);
			}
			TextView lesson_name = (TextView) convertView
					.findViewById(R.id.lesson_text);
			lesson_name.setText(lessonTitle);
			lesson_name.setTypeface(AppConfig.typeface);
			TextView last_arrived_lesson = (TextView) convertView
					.findViewById(R.id.last_arrived_lesson);
			if (position == lastArrivedLesson) {
				last_arrived_lesson.setVisibility(View.VISIBLE);
				last_arrived_lesson.setTypeface(AppConfig.typeface);
			} else {
				last_arrived_lesson.setVisibility(View.INVISIBLE);
			}
			boolean isCotained = collectionStore.contains(lessonTitle);
			ImageView iv = (ImageView) convertView
					.findViewById(R.id.ic_lesson_collection);
			if (isCotained) {
				iv.setVisibility(View.VISIBLE);
			} else {
				iv.setVisibility(View.GONE);
			}

			return convertView;
		}
	};
	@Override
	public void onShowcaseViewHide(ShowcaseView arg0) {
		prefsEditor.putBoolean("alertSlide",false).commit();
		lessonListView.smoothOpenMenu(0);
	}
	@Override
	public void onShowcaseViewDidHide(ShowcaseView arg0) {
	}
	@Override
	public void onShowcaseViewShow(ShowcaseView arg0) {
	}
	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent arg0) {
	}
}
