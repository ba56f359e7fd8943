/*
 * Drives TransWebViewActivity under Robolectric: each test starts it with a word extra and reads
 * back what its WebView loaded through the shadow. The dictionary URL depends on the static
 * AppConfig.translatorIndex. The back key is sent as a down/up pair to check that page history is
 * walked before the activity finishes.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sr.daiv.AppConfig;

/** Translating a word: the words tab opens TransWebViewActivity with the tapped word. */
@RunWith(RobolectricTestRunner.class)
public class TranslateTest {

    @After
    public void tearDown() {
        // AppConfig.translatorIndex is static and outlives a test, so it goes back to 0; the back
        // test relies on that when it expects the Bing URL.
        AppConfig.translatorIndex = 0;
    }

    private static TransWebViewActivity open(String word) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransWebViewActivity.class).putExtra("word", word);
        // setup() runs create, start and resume, so the page has already been requested when this
        // returns.
        return Robolectric.buildActivity(TransWebViewActivity.class, intent).setup().get();
    }

    private static String loaded(TransWebViewActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void back(TransWebViewActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void chosenDictionaryGetsTheWordWithItsSpacesJoined() {
        // the translator choice of the drawer (kept under "translatorproducer")
        AppConfig.translatorIndex = 0;
        // Each dictionary joins the words its own way: index 0 puts them in a query with '+', 1 in
        // a query with %20, and 2 in the path with %20.
        assertEquals("http://cn.bing.com/dict/search?q=went+out", loaded(open("went out")));
        AppConfig.translatorIndex = 1;
        assertEquals("http://m.youdao.com/dict?q=went%20out", loaded(open("went out")));
        AppConfig.translatorIndex = 2;
        assertEquals("http://m.dict.cn/a%20red%20umbrella", loaded(open("a red umbrella")));
        assertEquals("http://m.dict.cn/rain", loaded(open("rain")));
    }

    @Test
    public void backWalksThePageHistoryBeforeClosing() {
        TransWebViewActivity a = open("rain");
        WebView web = a.findViewById(R.id.webview);
        // the pages enter the web view's history as they load (the shadow keeps it only so)
        shadowOf(web).pushEntryToHistory(loaded(a));
        // a link followed inside the page
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://cn.bing.com/dict/search?q=fall");
        assertEquals("http://cn.bing.com/dict/search?q=fall", loaded(a));
        shadowOf(web).pushEntryToHistory(loaded(a));
        // With two entries in the history, the first back goes back one page instead of closing.
        back(a);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertEquals("http://cn.bing.com/dict/search?q=rain", web.getUrl());
        assertFalse(a.isFinishing());
        // Only the first page is left now, so back closes the activity.
        back(a);
        assertTrue(a.isFinishing());
    }
}
