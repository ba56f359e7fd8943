/*
 * Process-wide settings and shared state, held as public static fields that other classes read and
 * write directly: identifiers, storage paths under external storage, display metrics, theme and
 * font, and the current lesson selection. AActivity fills in the screen size, scale factors and
 * typeface when it is created. A static initializer fills the dictionary URL map once, when the
 * class loads.
 */
package sr.daiv;

import android.graphics.Typeface;
import android.os.Environment;

import java.util.HashMap;

import sr.daiv.bits.nce.book.AnsweredExercise;

/**
 * Application configurations.
 */
public class AppConfig {

    public static String ownerKey = "0248sampleowner0248";

    public static String ownerName = "sampleowner";

    public static String secondaryKey = "otherowner";

    /**
     * Log Tag.
     */
    public static String logTag = "debug";

    public static boolean enabled = true;

    /**
     * Copied from enabled once, at class initialization, so later changes to enabled do not carry
     * over to this field.
     */
    public static boolean autoEnabled = enabled;

    public static String adAppId = "YOUR_AD_APP_ID";

    public static String splashPosId = "YOUR_AD_ID_SECOND";
    public static String adIdThird = "YOUR_AD_ID_THIRD";
    public static String adIdFourth = "YOUR_AD_ID_FOURTH";
    public static String bannerPosId = "YOUR_BANNER_POS_ID";

    /**
     * Private cache directory.
     */
    public static String privateCacheDir = Environment.getExternalStorageDirectory().getPath() + "/bits/._nce";

    /**
     * Cache directory.
     */
    public static String cacheDir = Environment.getExternalStorageDirectory().getPath() + "/bits/nce";

    /**
     * Default background color of the activities.
     */
    public static int backgroundColor;

    public static int translatorIndex;

    public static String accent = "am";

    public static String currentNce = "";
    public static String currentLessonName = "";
    public static String currentArticleName = "";

    /**
     * Null until some code assigns it.
     */
    public static AnsweredExercise selectedWrongExercise;

    /**
     * The screen pixels and their scale against a 320x480 screen.
     */
    public static int screenWidth;
    /**
     * Zero until AActivity.onCreate reads the default display.
     */
    public static int screenHeight;
    /**
     * Set to screenWidth / 320.0F, so a 720-pixel-wide screen gives 2.25; scaleY likewise divides
     * by 480.
     */
    public static float scaleX;
    public static float scaleY;

    /**
     * Starts true on every process start because it is not loaded from preferences here.
     */
    public static boolean firstRun = true;

    /**
     * night mode enabled or not.
     */
    public static boolean nightMode = false;

    /**
     * global font.
     */
    public static Typeface typeface = null;

    // dictionary search urls keyed by dictionary name.
    public static HashMap<String, String> dictionaryUrls = new HashMap<>();

    /**
     * These three values serve as the keys of dictionaryUrls, so changing one changes the key used
     * for lookup.
     */
    public static String dictKeyFirst = "必应";
    public static String dictKeySecond = "有道";
    public static String dictKeyThird = "词海";

    static {
        // Each URL template contains the literal token {@word@} at the point where the search term
        // belongs.
        dictionaryUrls.put(dictKeyFirst, "http://cn.bing.com/dict/search?q={@word@}");
        dictionaryUrls.put(dictKeySecond, "http://m.youdao.com/dict?q={@word@}");
        dictionaryUrls.put(dictKeyThird, "http://m.dict.cn/{@word@}");
    }

}
