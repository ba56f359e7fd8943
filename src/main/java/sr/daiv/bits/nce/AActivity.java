/*
 * A base activity that prepares shared state for its subclasses. On creation it applies the day or
 * night theme and copies the preferences, book database and lesson lists from MyApplication. It
 * also records the screen metrics into AppConfig, then applies night mode without restarting.
 * Night mode adds a full-screen overlay through the WindowManager, switches the global typeface
 * and saves the choice to preferences. The overlay is removed in onDestroy if it is still
 * attached. checkVolume shows a toast when the music stream volume is muted or low.
 */
package sr.daiv.bits.nce;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;


import java.lang.reflect.Field;
import java.util.LinkedList;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.database.BookDatabase;
import sr.daiv.bits.nce.util.AppLog;

/*
 * Application Abstract Activity
 */
public class AActivity extends AppCompatActivity {

    protected final String tag = "TAG";
    /**
     * These fields are static and shared by every instance; each onCreate overwrites them with the
     * application's copies.
     */
    protected static BookDatabase bookDatabase;
    protected static LinkedList<Lesson>[] lessonLists;
    protected SharedPreferences prefs;
    protected SharedPreferences.Editor prefsEditor;
    protected ActionBar actionBar;
    protected int backgroundColor;
    protected CharSequence titleText;
    protected static int originalVolume;
    protected AudioManager audioManager;

    View nightMaskView;
    WindowManager windowManager;
    MyApplication app;

    /**
     * disable hardware menu key.
     */
    protected void disablePermanentMenuKey() {

        // Uses reflection to force the private sHasPermanentMenuKey flag of ViewConfiguration to
        // false; any failure is caught and only printed.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void applyTheme(Activity activity) {
        // onCreate calls this right after super.onCreate, before any subclass inflates views, so
        // the theme applies to its layout.
        activity.setTheme(AppConfig.nightMode ? R.style.AppThemeNight : R.style.AppThemeDay);
    }

    protected void setViewBackground(View v) {
        if (null != v) {
            v.setBackgroundColor(backgroundColor);
        }
    }

    /**
     * Shows titleText in the action bar.
     */
    protected void initTitleBar() {
        // actionBar is assigned in onCreate, so this must only be called after that.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(titleText);
    }

    protected void log(String message) {
        AppLog.logVerbose(AppConfig.logTag, message);
    }

    protected void applyNightMode(boolean restart) {
        if (AppConfig.nightMode) {
            showNightMask();
        } else {
            hideNightMask();
        }

        if (AppConfig.nightMode) {
            AppConfig.typeface = Typeface.createFromAsset(getAssets(), "fonts/Study_Word_Phonetics.ttf");
        } else {
            AppConfig.typeface = Typeface.createFromAsset(getAssets(), "fonts/Universal_Style_default.otf");
        }

        applyTheme(this);

        // A theme change does not restyle views that already exist, so the activity is recreated
        // to rebuild them.
        if (restart) {
            recreateDelayed();
        }

        // commit writes synchronously, so the saved mode is on disk before a recreate happens.
        prefsEditor.putBoolean("nightModel", AppConfig.nightMode);
        prefsEditor.commit();
    }

    protected void logMessage(String message) {
        AppLog.logInfo(message);
    }

    protected void checkVolume() {
        // warn when the volume is muted or too low
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        boolean wiredHeadsetOn = audioManager.isWiredHeadsetOn();
        String message = null;
        // Volume 0 or 1 counts as muted.
        if (volume <= 1) {
            message = "当前静音,请开启音量";
        } else if ((wiredHeadsetOn && volume <= maxVolume / 20) || (!wiredHeadsetOn && volume <= maxVolume / 5)) {
            message = "音量太小,可能导致音频无法听清";
        }
        if (message != null)
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Show night mask.
     */
    protected void showNightMask() {
        if (null == windowManager) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        if (null == nightMaskView) {
            nightMaskView = new View(this);
            nightMaskView.setBackgroundColor(getResources().getColor(R.color.night_mask));
        }

        // A full-size application window that cannot take focus or touches, so input passes
        // through to the activity. The transparent format lets the mask color's alpha blend over
        // the content below.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSPARENT);
        params.gravity = Gravity.BOTTOM;
        params.y = 10;
        // addView throws if the view is already attached; the exception is swallowed, so a
        // repeated show has no effect.
        try {
            windowManager.addView(nightMaskView, params);
        } catch (Exception e) {
        }
    }

    /**
     * Hide night mask.
     */
    protected void hideNightMask() {
        if (null == windowManager) {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        }

        // removeView throws when the mask is null or not attached; that case is swallowed, so
        // hiding twice has no effect.
        try {
            windowManager.removeView(nightMaskView);
        } catch (Exception e) {
        }
    }

    protected void recreateDelayed() {
        // The Handler is bound to the calling thread's looper, so from the UI thread recreate runs
        // there after 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                recreate();
            }
        }, 100L);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applyTheme(this);

        app = (MyApplication)this.getApplication();

        prefs = app.prefs;
        prefsEditor = app.prefsEditor;

        bookDatabase = app.bookDatabase;
        lessonLists = app.lessonLists;
        backgroundColor = AppConfig.backgroundColor;

        disablePermanentMenuKey();
        actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // For example, a 1080-pixel-wide display gives scaleX = 1080 / 320 = 3.375.
        AppConfig.screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        AppConfig.screenHeight = getWindowManager().getDefaultDisplay().getHeight();
        AppConfig.scaleX = AppConfig.screenWidth / 320.0F;
        AppConfig.scaleY = AppConfig.screenHeight / 480.0F;

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Passing false matters: onCreate runs again after every recreate, so requesting a restart
        // here would recreate the activity endlessly.
        applyNightMode(false);
    }

    @Override
    protected void onDestroy() {
        if (null != nightMaskView && null != nightMaskView.getParent()) {
            // Removed synchronously so the overlay does not outlive this activity. Only done while
            // this activity's mask is attached, whatever the mode is now.
            windowManager.removeViewImmediate(nightMaskView);
            // Clearing both fields makes a later showNightMask fetch the manager again and build a
            // fresh mask view.
            windowManager = null;
            nightMaskView = null;
        }

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (null != audioManager) {
                    // Reads the volume before super handles the key and writes that same value
                    // back with no flags, so no volume panel is shown.
                    originalVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
                }
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
