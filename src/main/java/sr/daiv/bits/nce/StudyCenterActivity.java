/*
 * Hosts one lesson of a book in four swipeable tabs (lesson text, word list, explanation and
 * exercises), each built by a pager adapter from the shared BookDataLoader. onCreate reads the
 * book, lesson and article names from the intent and loads the book if the application holds none.
 * It then derives the audio path and a title sized to the screen scale, and wires the pager, its
 * tab strip, an ad banner and at most one first-run tutorial. The options menu toggles the lesson
 * in the favorites store and switches the text language mode, which is saved to preferences and
 * pushed to the lesson tab; onDone forwards to the word list tab.
 */
package sr.daiv.bits.nce;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.AbstractBannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.database.CollectionDao;
import sr.daiv.bits.nce.fragment.ExerciseFragment;
import sr.daiv.bits.nce.fragment.LessonFragment;
import sr.daiv.bits.nce.fragment.StudyFragment;
import sr.daiv.bits.nce.fragment.WordListFragment;
import sr.daiv.bits.nce.listener.OnDoneListener;
import sr.daiv.bits.nce.listener.OnIndexListener;
import sr.daiv.bits.nce.util.ToastUtil;

/**
 * Study Center with 4 tabs in total.
 */
public class StudyCenterActivity extends AActivity implements OnShowcaseEventListener, OnDoneListener {
	/**
	 * Tab labels in page order; both the pager adapter and the tab strip take their page count
	 * from this array, so adding a tab also needs a matching case in getItem.
	 */
	private static final String[] tabTitles = new String[] { "课文", "词汇","讲解","练习" };
	private static final int[] tabIcons = new int[] { R.drawable.tab_lesson, R.drawable.tab_words,R.drawable.tab_explain,R.drawable.tab_practice }; 
    ViewPager viewPager;
    MagicIndicator indicator;
    FragmentPagerAdapter pagerAdapter;
	/**
	 * Set by getItem when the pager builds pages 1 and 0; they stay null until then, and onDone
	 * and the language menu items call through them.
	 */
	WordListFragment wordsFragment;
	OnIndexListener lessonFragment;
	
	protected String articleName;
	protected BookDataLoader article;
	/**
	 * Read again from the favorites store before each use, so it only decides the icon and toggle
	 * direction of the moment.
	 */
	private boolean isCollected;
	CollectionDao favorites;
	
	private String nceBook;
	
	private String lessonName;
	Menu optionsMenu;
	/**
	 * Local path of the lesson audio, assigned in onCreate before the pager adapter is attached,
	 * because getItem hands it to the lesson page.
	 */
	public String audioUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Saved fragments are not restored: they hold the lesson only from their constructors, so
		// the pager builds them again through getItem.
		super.onCreate(null);
		setContentView(R.layout.activity_study_center);
		article = app.currentBook; //get the article from application
		LinearLayout parent = (LinearLayout) findViewById(R.id.layout_study);
		setViewBackground(parent);
		
		nceBook = getIntent().getStringExtra("nce");
		lessonName = getIntent().getStringExtra("lesson_name");
		articleName = getIntent().getStringExtra("mArticleName");
		
		favorites = new CollectionDao(this);
		
		// If the application holds no current book, it is read here and cached on the application;
		// on IOException the trace is printed and article stays null, and the tabs then receive
		// null.
		if (article == null) {
			try {
				article = new BookDataLoader(articleName, nceBook);
				app.currentBook = article;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		String dynamicTitle = lessonName;
		// The American accent prefixes the article name itself, so articleName keeps the am_
		// prefix for the rest of the activity. Example: accent am, book NCE2 and article L1 give
		// cacheDir + "/NCE2/am_L1.mp3".
		if (AppConfig.accent.equals("am") )
			articleName = "am_" + articleName;
		audioUrl = AppConfig.cacheDir + "/" + nceBook + "/" + articleName
				+ ".mp3";

		// Title width follows AppConfig.scaleX. Up to 1.55, only the second ·-separated part of
		// the lesson name is shown. Above 1.55 and up to 2.75, that part is kept when it has at
		// least 10 characters, else the full lesson name is used. Above 2.75, a volume label is
		// prefixed. Example: at scaleX 2.0 the name "L1·Hi" has the part "Hi" of 2 characters, so
		// the title is the full "L1·Hi".
		if (AppConfig.scaleX <= 1.55) { //最小标题
			dynamicTitle = lessonName.split("·")[1];
		}
		else if (AppConfig.scaleX > 1.55 && AppConfig.scaleX <= 2.75) {
			dynamicTitle = lessonName.split("·")[1];
			if (dynamicTitle.length() < 10) {
				dynamicTitle = lessonName;
			}
			else if (dynamicTitle.length() >= 10) {
				int addLength = 1;
				if (AppConfig.scaleX < 2.25) {
					addLength = -1;
				}
				else if (AppConfig.scaleX == 2.25) {
					addLength = 0;
				}

			}
		} else {
			// unknown books keep the current title as prefix
			String bookTitle = (String) titleText;
			if ("NCE1".equals(nceBook))
				bookTitle = "第一册";
			else if ("NCE2".equals(nceBook))
				bookTitle = "第二册";
			else if ("NCE3".equals(nceBook))
				bookTitle = "第三册";
			else if ("NCE4".equals(nceBook))
				bookTitle = "第四册";
			dynamicTitle = bookTitle + "·" + lessonName;
		}

		titleText = dynamicTitle;
		initTitleBar();
		
		//set the view pager and its pager adapter
        viewPager = (ViewPager) findViewById(R.id.pager);
        indicator = (MagicIndicator) findViewById(R.id.indicator);
		pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		// With four pages, a limit of three on each side keeps every page alive once built, so the
		// fragments held in lessonFragment and wordsFragment are not torn down when the user
		// swipes away.
		viewPager.setOffscreenPageLimit(3);
        // init tab strip
        CommonNavigator commonNavigator = new CommonNavigator(this);
        // The tab strip draws one title per entry of tabTitles, gray when idle and accent-colored
        // when selected, with a wrapping line under the current one; clicking a title moves the
        // pager to that index.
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
                ColorTransitionPagerTitleView colorTransitionPagerTitleView = new ColorTransitionPagerTitleView(context);
                colorTransitionPagerTitleView.setNormalColor(Color.GRAY);
                colorTransitionPagerTitleView.setSelectedColor(getResources().getColor(R.color.colorAccent));
                colorTransitionPagerTitleView.setText(tabTitles[index % tabTitles.length]);
                colorTransitionPagerTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return colorTransitionPagerTitleView;
            }
        });
        indicator.setNavigator(commonNavigator);
        // Binding makes the indicator follow the pager's scrolling and page changes.
        ViewPagerHelper.bind(indicator, viewPager);
		// Must come after setContentView, since the banner container is looked up in the inflated
		// layout.
		initBanner();
		// Only one tutorial is shown per launch: sliding first, then scaling once sliding has been
		// cleared. tutorialStep records which one is up so that onShowcaseViewHide clears the matching
		// preference.
		if (prefs.getBoolean("alertSlip", true)){
			ViewTarget target = new ViewTarget(R.id.pager, this);
			showcaseView = new ShowcaseView.Builder(this)
					.withHoloShowcase()
					.withNewStyleShowcase()
					.setTarget(target)
					.setContentTitle("试试上下滑动课文")
					.setContentText("上下滑动课文调整播放时间")
					.setStyle(R.style.CustomShowcaseTheme2)
					.setShowcaseEventListener(this).replaceEndButton(R.layout.view_custom_button).build();
			tutorialStep = 0;
		}else if (prefs.getBoolean("alertScale", true)) {
			ViewTarget target = new ViewTarget(R.id.pager, this);
			showcaseView = new ShowcaseView.Builder(this)
					.withHoloShowcase()
					.withNewStyleShowcase()
					.setTarget(target)
					.setContentTitle("试试手势放大/缩小字体")
					.setContentText("像调整图片一样手势放大/缩小字体")
					.setStyle(R.style.CustomShowcaseTheme2)
					.setShowcaseEventListener(this).replaceEndButton(R.layout.view_custom_button).build();
			tutorialStep = 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.study, menu);
		// Kept so that item clicks, which only receive the clicked item, can update the icons of
		// other items.
		optionsMenu = menu;
		updateLanguageIcons(menu);
		updateCollectionIcon(menu);
		return super.onCreateOptionsMenu(menu); //返回父类的布尔值
	}


	/**
	 * 0 for the sliding tutorial, 1 for the scaling one; read only when a showcase hides.
	 */
	int tutorialStep = 0;

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {
			// Clears only the preference of the tutorial that was shown, so the other one can
			// appear on a later launch; commit writes synchronously.
			if (tutorialStep == 0) {
				prefsEditor.putBoolean("alertSlip", false);
			}
			else if (tutorialStep == 1) {
				prefsEditor.putBoolean("alertScale", false);
			}
		prefsEditor.commit();
	}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {

	}

	@Override
	public void onShowcaseViewTouchBlocked(MotionEvent event) {

	}

	/**
	 * Builds each page on first request from the current article; FragmentPagerAdapter keeps
	 * created fragments in the fragment manager and reuses them, so getItem is not called again
	 * for a page that still exists.
	 */
	class TabPagerAdapter extends FragmentPagerAdapter {

		public TabPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabTitles.length;
		}

		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:

				// The lesson page gets the current language mode and the audio path; the reference
				// kept in lessonFragment lets the language menu push later mode changes to it.
				LessonFragment frag0 = LessonFragment.newInstance(article,
						app.bilingualMode, audioUrl);

				lessonFragment = frag0;
				return frag0;
			case 1:
				
				Fragment frag1 = WordListFragment.newInstance(article);
				wordsFragment = (WordListFragment) frag1;
				return frag1;
			case 2:
				// The explanation page receives this activity as its second argument; the
				// activity's onDone forwards to the word list page.
				return StudyFragment.newInstance(article,StudyCenterActivity.this);
                
			case 3:
				return ExerciseFragment.newInstance(article);
                
			}
			// Positions outside 0 to 3 yield null; getCount keeps the pager within
			// tabTitles.length.
			return null;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return tabTitles[position % tabTitles.length];
		}
	}

	ShowcaseView showcaseView;
	//广告相关
	ViewGroup bannerContainer;
	BannerView bannerView;
	String adPosId = AppConfig.bannerPosId;
	String defaultTag = AppConfig.bannerPosId;

	private void initBanner() {
		bannerContainer = (ViewGroup) this.findViewById(R.id.bannerContainer);

		loadBanner().loadAD();
	}

	/**
	 * Creates a banner for the configured app and position, sets its refresh to 30, attaches the
	 * listener, and adds it to the container before returning it so the caller only has to start
	 * loading.
	 */
	private BannerView loadBanner() {
		bannerView = new BannerView(this, ADSize.BANNER, AppConfig.adAppId, adPosId);

		// 设置广告轮播时间
		bannerView.setRefresh(30);
		bannerView.setADListener(new AbstractBannerADListener() {

			@Override
			public void onADReceiv() {
				Log.i("AD_DEMO", "ONBannerReceive");
			}

			@Override
			public void onNoAD(AdError error) {
				// Neither callback touches the layout; both only log.
				Log.i("AD_DEMO",
						String.format("Banner onNoAD，eCode = %d, eMsg = %s",
								error.getErrorCode(), error.getErrorMsg()));
			}
		});

		bannerContainer.addView(bannerView);
		return bannerView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// Up navigation simply closes the activity.
			finish();
			return true;
		}
		if (id == R.id.study_setting) {
			return true;
		}
		if (id == R.id.study_collection) {
			toggleCollection(optionsMenu);
			return true;
		}

		// The three language items map to modes 0 (both), 1 (Chinese only) and -1 (English only).
		// Any other item reaching here leaves the mode unchanged but still saves it and refreshes
		// the icons.
		if (id == R.id.bilingual) {
			app.bilingualMode = 0;
		} else if(id == R.id.onlychinese) {
			app.bilingualMode = 1;
		} else if(id == R.id.onlyenglish) {
			app.bilingualMode = -1;
		}
		prefsEditor.putInt("isBilingual", app.bilingualMode);
		prefsEditor.commit();
		
		updateLanguageIcons(optionsMenu);
		
		// Pushes the new mode to the lesson page through onIndex; this needs getItem to have
		// already created page 0.
		lessonFragment.onIndex(app.bilingualMode);
		return super.onOptionsItemSelected(item);
	}
	
	private void updateCollectionIcon(Menu menu) {
		MenuItem item = menu.findItem(R.id.study_collection);
		// The icon reflects the stored state for this lesson name: the off selector when
		// collected, the on selector otherwise. toggleCollection uses the same pairing after it
		// flips the state.
		isCollected = favorites.contains(lessonName);
		item.setIcon(isCollected ? R.drawable.ic_collection_off_selector : R.drawable.ic_collection_on_selector);
	}
	
	private void toggleCollection(Menu menu) {
		MenuItem item = menu.findItem(R.id.study_collection);
		// State is read from the store again before toggling. Additions store the book together
		// with the lesson, while removals go by lesson name alone.
		isCollected = favorites.contains(lessonName);
		String msg;
		
		if (!isCollected) {
			item.setIcon(R.drawable.ic_collection_off_selector);
			favorites.add(nceBook, lessonName);
			msg = "收藏" + lessonName;
		} else {
			item.setIcon(R.drawable.ic_collection_on_selector);
			favorites.remove(lessonName);
			msg = "取消收藏" + lessonName;
		}
		
		ToastUtil.showToast(this, msg);
	}
	
	private void updateLanguageIcons(Menu menu) {
		MenuItem both = menu.findItem(R.id.bilingual);
		MenuItem onlyChinese = menu.findItem(R.id.onlychinese);
		MenuItem onlyEnglish = menu.findItem(R.id.onlyenglish);
		// Each mode clears the other two icons and sets its own; exceptions while clearing are
		// ignored so that the chosen icon is still set. A mode outside -1 to 1 leaves all icons as
		// they were.
		switch (app.bilingualMode) {
		case -1:
			try {
				both.setIcon(null);
				onlyChinese.setIcon(null);
			} catch (Exception e) {}
			onlyEnglish.setIcon(R.drawable.study_setting_onlyenglish);
			break;
		case 0:
			try {
				onlyChinese.setIcon(null);
				onlyEnglish.setIcon(null);
			} catch (Exception e) {}
			both.setIcon(R.drawable.study_setting_bilingual);
			break;
		case 1:
			try {
				onlyEnglish.setIcon(null);
				both.setIcon(null);
			} catch (Exception e) {}
			onlyChinese.setIcon(R.drawable.study_setting_onlychinese);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		//banner置空
		super.onDestroy();
		// The banner is destroyed after the base cleanup and the field is cleared; the null check
		// covers a banner that was never created.
		if (bannerView != null) {
			bannerView.destroy();
			bannerView = null;
		}
	}

	@Override
	public void onDone() {
		// Takes no arguments and acts on the word list page, so that page must already have been
		// built by getItem.
		wordsFragment.refreshTextSize();
	}
	
	
}
