/*
 * Runs the main screen: a pager of lessons built from the inherited book database and lesson
 * lists, a navigation drawer, and a "last read" link that reopens the lesson saved in default
 * preferences. onCreate builds the pager and drawer. Half a second later, on a first run, it
 * chains a volume dialog and then an accent dialog. onResume refreshes the pages, the volume check
 * and the last-read link each time the screen returns. The back key either closes the drawer or
 * runs a two-press exit, guarded by a static flag that a delayed handler message clears. onDestroy
 * closes the database and restores the saved music volume.
 */
package sr.daiv.bits.nce;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import me.relex.circleindicator.CircleIndicator;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.adapter.LessonPagerAdapter;
import sr.daiv.bits.nce.fragment.NavigationDrawerFragment;
import sr.daiv.bits.nce.util.RateDialogHelper;
import sr.daiv.bits.nce.views.AccentSettingDialog;
import sr.daiv.bits.nce.views.VolumeDialog;

public class MainActivity extends AActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks
{
    private NavigationDrawerFragment drawerFragment;
    ViewPager viewPager;
    LessonPagerAdapter pagerAdapter;
    private TextView lastReadView;
    /**
     * Static, so it is shared by every instance. The first back press sets it, exitHandler clears
     * it two seconds later, and onKeyUp swallows key-ups while it is set.
     */
    private static boolean exitPending;

    /**
     * Any message clears the pending exit. The message content is ignored; only its delayed
     * arrival matters.
     */
    Handler exitHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            exitPending = false;
        }
    };

    /**
     * Drawer selections are accepted and ignored here.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position)
    {
    }

    @Override
    public void onBackgroundColorChanged(int color)
    {
        // commit writes synchronously, so the new color is stored before the drawer layout is
        // repainted below.
        prefsEditor.putInt("backgroundColor", color);
        prefsEditor.commit();

        backgroundColor = AppConfig.backgroundColor;

        setViewBackground(findViewById(R.id.drawer_layout));
    }

    void initPager()
    {
        pagerAdapter = new LessonPagerAdapter(this, bookDatabase, lessonLists);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages on each side of the current one alive, so nearby lesson pages are not
        // rebuilt while swiping.
        viewPager.setOffscreenPageLimit(3);

        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.indicator);
        // The indicator reads page count from the pager, so it is attached only after setAdapter.
        indicator.setViewPager(viewPager);

        // updateLastRead and onResume use lastReadView, so initPager must run in onCreate before
        // the first onResume.
        lastReadView = (TextView) findViewById(R.id.last_at);
        lastReadView.setTypeface(AppConfig.typeface);
    }

    protected void updateLastRead()
    {
        // Empty defaults mean nothing has been read yet, which the isEmpty test below turns into a
        // hidden link.
        final String lastNce = PreferenceManager.getDefaultSharedPreferences(this).getString("last_nce", "");
        final String lastLessonName = PreferenceManager.getDefaultSharedPreferences(this).getString("last_lesson_name", "");

        if (!TextUtils.isEmpty(lastLessonName))
        {
            // The listener captures the values read on this call. Since it is set again on every
            // onResume, it always opens the most recently saved lesson.
            lastReadView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    String mArticleName = "";
                    // The lesson number is the text before the first "·" of the saved lesson name,
                    // or the whole name when there is no "·".
                    String lessonNumber = lastLessonName.split("·")[0];

                    if ("NCE1".equals(lastNce))
                    {
                        // book 1 pairs two lessons into one article
                        int mArticleNum = Integer.parseInt(lessonNumber.split("-")[0]);
                        // Integer division maps each pair of lessons to one article. For example,
                        // "5-6" gives 5, and (5 + 1) / 2 = 3, so the result is "NCE1003". A lone
                        // "6" gives (6 + 1) / 2 = 3 as well.
                        mArticleName = "NCE" + (1000 + (mArticleNum + 1) / 2);
                    } else if ("NCE2".equals(lastNce))
                    {
                        // For example, lesson "12" of book 2 becomes "NCE2012". Books 3 and 4
                        // follow the same pattern with 3000 and 4000. Any other book code leaves
                        // the article name empty.
                        mArticleName = mArticleName + ("NCE" + (2000 + Integer.parseInt(lessonNumber)));
                    } else if ("NCE3".equals(lastNce))
                    {
                        mArticleName = mArticleName + ("NCE" + (3000 + Integer.parseInt(lessonNumber)));
                    } else if ("NCE4".equals(lastNce))
                    {
                        mArticleName = mArticleName + ("NCE" + (4000 + Integer.parseInt(lessonNumber)));
                    }

                    // StudyCenterActivity reuses app.currentBook when set, and that holds the lesson
                    // opened last in this process, so it is cleared to load the lesson named here.
                    app.currentBook = null;
                    // Book, lesson name and article name travel as intent extras. The same three
                    // values are then mirrored into AppConfig for other screens.
                    startActivity(new Intent(MainActivity.this, StudyCenterActivity.class).putExtra("nce", lastNce).putExtra("lesson_name", lastLessonName).putExtra("mArticleName", mArticleName));

                    AppConfig.currentNce = lastNce;
                    AppConfig.currentLessonName = lastLessonName;
                    AppConfig.currentArticleName = mArticleName;
                }
            });

            // For a book code other than NCE1 to NCE4, this stays null, and string concatenation
            // then shows it as the text "null".
            String lessonTitle = null;

            if ("NCE1".equals(lastNce))
            {
                lessonTitle = "第一册·" + lastLessonName;
            } else if ("NCE2".equals(lastNce))
            {
                lessonTitle = "第二册·" + lastLessonName;
            } else if ("NCE3".equals(lastNce))
            {
                lessonTitle = "第三册·" + lastLessonName;
            } else if ("NCE4".equals(lastNce))
            {
                lessonTitle = "第四册·" + lastLessonName;
            }
            // The text is underlined through Html.fromHtml so it reads as a tappable link.
            lastReadView.setText(Html.fromHtml("<u>" + "最后阅读:" + lessonTitle + "</u>"));

            lastReadView.setVisibility(View.VISIBLE);
        } else
        {
            // INVISIBLE keeps the view's layout space, so the rest of the screen does not shift
            // when the link appears.
            lastReadView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onNightModeChanged()
    {
        applyNightMode(true);
    }

    /**
     * Called from onCreateOptionsMenu, so it relies on titleText having been set in onCreate.
     */
    public void setupActionBar()
    {
        ActionBar actionBar = getSupportActionBar();

        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);

        actionBar.setTitle(titleText);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated views pick it up.
        applyTheme(this);

        setContentView(R.layout.activity_main);

        setViewBackground(findViewById(R.id.drawer_layout));

        initPager();
        drawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);
        titleText = getTitle();

        String title = getString(R.string.app_name);
        // Replaces the activity title with the app name up to its first "·". For example, "A·B"
        // becomes "A".
        titleText = title.split("\\·")[0];

        drawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout));

        // The 500 ms delay lets the main layout appear before any first-run dialog is shown. The
        // accent dialog opens only after the volume dialog is dismissed.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                if (AppConfig.firstRun)
                {
                    Dialog dialog = new VolumeDialog(MainActivity.this);
                    dialog.show();

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            new AccentSettingDialog(MainActivity.this).show();
                        }
                    });
                }
            }
        }, 500);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // While the drawer is open, the main menu is not inflated and the action bar title is not
        // reset.
        if (!drawerFragment.isDrawerOpen())
        {
            getMenuInflater().inflate(R.menu.main, menu);
            setupActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Releases bookDatabase before the stream volume is restored.
        bookDatabase.close();
        // restore the saved stream volume
        if (audioManager != null)
        {
            // Flag 0 restores the volume without showing the system volume UI.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // super.onKeyDown is skipped for the back key, so only the drawer and the two-press
            // exit logic handle it.
            if (drawerFragment.isDrawerOpen())
            {
                drawerFragment.closeDrawer();
            } else
            {
                handleBackPress();
            }
            return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // While an exit is pending, key-ups are consumed so they do not reach the default
        // handling.
        if (exitPending)
        {
            return true;
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasRemoved", false);

        checkVolume();
        // Pages are refreshed on each resume so progress changes made in other screens show up.
        pagerAdapter.refreshPages();

        // Re-run on each resume so a lesson opened in the study screen becomes the new last-read
        // link.
        updateLastRead();

        // The link color is chosen on each resume because night mode can change while this
        // activity is paused.
        if (AppConfig.nightMode)
        {
            lastReadView.setTextColor(getResources().getColor(R.color.text_night_color));
        } else
        {
            lastReadView.setTextColor(getResources().getColor(R.color.text_day_color));
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The rate dialog configuration is set before appLaunched and showIfNeeded, which use it.
        RateDialogHelper.Config config = new RateDialogHelper.Config(3, 10);
        config.setTitleRes(R.string.app_name);
        config.setMessageRes(R.string.rate_my_app_message);
        RateDialogHelper.setConfig(config);
        // Each time app is launched
        RateDialogHelper.appLaunched(this);
        // In a place where you want to show user a dialog if counter values was matched
        RateDialogHelper.showIfNeeded(this);
    }

    /**
     * The first press shows a toast and arms a 2-second window. A second press within that window
     * pauses the downloads, finishes the activity and ends the process.
     */
    private void handleBackPress()
    {
        if (!exitPending)
        {
            exitPending = true;

            Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();

            // Message 0 reaches exitHandler after 2000 ms and clears exitPending, which closes the
            // window for a second press.
            exitHandler.sendEmptyMessageDelayed(0, 2000);
        } else
        {
            // Only the exiting press pauses the downloads, so that their positions are saved.
            pagerAdapter.pauseAll();
            finish();
            // Ends the whole process after finish, so the app does not stay resident.
            System.exit(0);
        }
    }
}
