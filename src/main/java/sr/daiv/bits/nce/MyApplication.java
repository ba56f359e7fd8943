/*
 * Prepares process-wide state when the app starts. It copies saved preferences into its own fields
 * and into AppConfig, and counts launches to flag the first run. It also picks a typeface by night
 * mode, sets the music stream volume from the saved value, and opens the book database, creating
 * the lesson lists when the first one is empty. The book and line maps start empty here.
 */
package sr.daiv.bits.nce;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import sr.daiv.AppConfig;
import sr.daiv.bits.nce.book.BookDataLoader;
import sr.daiv.bits.nce.book.Lesson;
import sr.daiv.bits.nce.database.BookDatabase;

public class MyApplication extends Application
{
    /**
     * Holds the launch count after this launch. The first launch stores 1.
     */
    public static int launchCount;

    public HashMap<Integer, BookDataLoader> books;
    public HashMap<Integer, BookDataLoader> altBooks;
    public BookDataLoader currentBook;
    public HashMap<Integer, List<String>> lineMap;
    public HashMap<Integer, List<String>> lineMapSecond;

    public BookDatabase bookDatabase;
    protected LinkedList<Lesson>[] lessonLists;

    public int bilingualMode;
    public boolean firstIn;
    public SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    public Typeface typeface;

    private static MyApplication instance;
    public String accentSet = "am";

    @Override
    public void onCreate()
    {
        super.onCreate();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        // Read here but replaced below, because the first run is decided from the launch count.
        firstIn = prefs.getBoolean("firstIn", false);
        launchCount = prefs.getInt("appStartTime", 0);
        bilingualMode = prefs.getInt("isBilingual", 0);
        accentSet = prefs.getString("accentSet", "am");
        AppConfig.nightMode = prefs.getBoolean("nightModel", false);
        AppConfig.accent = accentSet;
        AppConfig.translatorIndex = prefs.getInt("translatorproducer", 0);

        // A run is the first only when no launch has been counted yet, meaning the stored count is
        // 0.
        if (launchCount == 0)
        {
            firstIn = true;
        } else
        {
            firstIn = false;
        }

        AppConfig.firstRun = firstIn;
        launchCount++;

        prefsEditor.putBoolean("firstIn", firstIn);
        prefsEditor.putInt("appStartTime", launchCount);
        // commit writes the launch count and first-run flag synchronously before the rest of
        // startup.
        prefsEditor.commit();

        // The typeface is chosen once here, from the night-mode preference read above.
        if (AppConfig.nightMode)
        {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Study_Word_Phonetics.ttf");
        } else
        {
            typeface = Typeface.createFromAsset(getAssets(), "fonts/Universal_Style_default.otf");
        }

        AppConfig.typeface = typeface;

        books = new HashMap<Integer, BookDataLoader>();
        altBooks = new HashMap<Integer, BookDataLoader>();

        lineMap = new HashMap<>();
        lineMapSecond = new HashMap<>();

        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        int maxStreamVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With no saved volume, the stream's maximum is used, so a first launch sets music to full
        // volume.
        int maxStreamPrefsVolume = prefs.getInt("currentVolume", maxStreamVolume);

        // Flag 0 sets the volume without showing the system volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxStreamPrefsVolume, 0);

        bookDatabase = new BookDatabase(this);
        // refreshStatus runs before loadBooks so the lists are loaded from the updated status.
        bookDatabase.refreshStatus();
        lessonLists = bookDatabase.loadBooks();

        // An empty first list means the books were never set up, so initBooks creates them and
        // returns fresh lists.
        if (lessonLists[0].size() == 0)
        {
            lessonLists = bookDatabase.initBooks();
        }

        // The primary color is the default until the user picks a background color.
        AppConfig.backgroundColor = prefs.getInt("backgroundColor", getResources().getColor(R.color.colorPrimary));

        instance = this;
    }
}
