/*
 * Robolectric tests of downloading a unit from the home screen's NCE1 list, against a local
 * BookServer started once for the class. Before each test the unpacked units and the private cache
 * are cleared, the application is restarted as a repeat start, and MainActivity is opened. Taps on
 * a row then drive prompts, a spinner and the cover image, which the helpers read. BookServer.hold
 * is a latch that keeps the server from answering, so the in-progress state can be observed, and
 * bytesServed counts what the server sent. Downloads and unzips run off the main thread, so checks
 * poll through waitFor, which also idles the main looper.
 */
package sr.daiv.bits.nce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import bookserver.UnitZips;
import sr.daiv.AppConfig;
import sr.daiv.bits.nce.database.BookDatabase;
import sr.daiv.bits.nce.database.DownloadDao;
import sr.daiv.bits.nce.download.BookDownloader;
import sr.daiv.bits.nce.util.BookAssets;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /** The unit of row 0 on the NCE1 page, as BookListAdapter names it, and its download record key. */
    private static final String UNIT = "NCE1_1_24";
    /**
     * Download records are keyed by this URL together with BOOK_ID, so progress saved by a test is
     * found again when the download starts.
     */
    private static final String REMOTE_URL = BookAssets.remoteBookPrefix + UNIT + ".hj";
    private static final int BOOK_ID = 1124;
    /** BookDownloader downloads with three threads. */
    private static final int THREADS = 3;

    /**
     * Static because the server starts in a class-level hook;
     * failedUnzipOrDownloadSaysSoAndOffersTheUnitAgain replaces it after restarting the server.
     */
    private static String serverUrl;
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ListView list;

    @BeforeClass
    public static void startServer() throws Exception {
        serverUrl = BookServer.start();
        // The address is published as a system property as well as through
        // BookAssets.localServerUrl.
        System.setProperty("nce.bookServer", serverUrl);
    }

    @Before
    public void openHome() throws Exception {
        // Reset before every test because failedConnectionSaysSo points the app at a closed port.
        BookAssets.localServerUrl = serverUrl;
        clearDisk();
        // The application was made before the disk was cleared: start it again, as a later start,
        // so that the first-run dialogs and the drawer's introduction stay out of the way.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("appStartTime", 1).putBoolean("navigation_drawer_learned", true).commit();
        ((MyApplication) app).onCreate();
        // Zeroed for each test so byte counts cover only this test's requests.
        BookServer.bytesServed.set(0);
        main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        list = main.findViewById(R.id.booklist);
    }

    @After
    public void release() throws Exception {
        // Releases any server thread still waiting on the latch, so a failed test does not leave
        // it blocked for the next test.
        if (BookServer.hold != null) {
            BookServer.hold.countDown();
            BookServer.hold = null;
        }
        BookAssets.localServerUrl = serverUrl;
        clearDisk();
    }

    /** Removes the unpacked units and the downloaded zips and part files. */
    private static void clearDisk() throws Exception {
        TestUnits.clear();
        // listFiles returns null when the directory is missing, so that case is treated as empty.
        // The directory is then made again for the next download.
        File[] parts = new File(AppConfig.privateCacheDir).listFiles();
        for (File f : parts == null ? new File[0] : parts) {
            f.delete();
        }
        new File(AppConfig.privateCacheDir).mkdirs();
    }

    @Test
    public void tapDownloadsUnitAfterSizePromptAndImportsIt() throws Exception {
        // The server waits on this latch, which keeps the download in progress until the latch is
        // counted down.
        BookServer.hold = new CountDownLatch(1);
        tap(0);
        AlertDialog prompt = awaitDialog();
        // The prompt gives the unit's size in megabytes with two decimals before anything is
        // fetched.
        assertEquals("下载第1册第1本(0.04MB)？", shadowOf(prompt).getMessage().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> wheel(0).getVisibility() == View.VISIBLE);
        // a single back press only warns: the download goes on
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Counted down only after the back press, so the press lands while the download is still
        // running.
        BookServer.hold.countDown();
        waitFor(() -> isDownloaded(0));
        assertEquals(View.INVISIBLE, wheel(0).getVisibility());
        assertUnitOnDisk();
        // After the import, both the zip and the part file are gone from the private cache.
        assertEquals(0, new File(AppConfig.privateCacheDir).list().length);
        // loadBooks()[0] holds the NCE1 records; the first one's status becomes 1 once its unit is
        // imported.
        assertEquals(1, new BookDatabase(app).loadBooks()[0].get(0).getStatus());
    }

    @Test
    public void downloadResumesFromSavedPositions() throws Exception {
        byte[] zip = UnitZips.unitZip(UNIT + ".zip");
        // Ceiling division, the same split the downloader uses. A 30001-byte zip gives (30001 + 2)
        // / 3 = 10001 bytes per block, and the last block holds 30001 - 2 * 10001 = 9999.
        int block = (zip.length + THREADS - 1) / THREADS;
        // thread 3's block is already complete
        int[] done = {4000, 9000, zip.length - 2 * block};
        // Keys are thread numbers 1 to 3; values are the bytes each thread has written from the
        // start of its block.
        Map<Integer, Integer> positions = new HashMap<>();
        // The part file is sized to the whole zip, and each thread's finished prefix is written at
        // its block's offset, as the downloader would have left it.
        try (RandomAccessFile part = new RandomAccessFile(new File(AppConfig.privateCacheDir, UNIT + ".hj.tmp"), "rw")) {
            part.setLength(zip.length);
            for (int i = 0; i < THREADS; i++) {
                part.seek(i * block);
                part.write(zip, i * block, done[i]);
                positions.put(i + 1, done[i]);
            }
        }
        new DownloadDao(app, THREADS).saveProgress(REMOTE_URL, positions, BOOK_ID);

        tap(0);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> isDownloaded(0));
        // Only the unfinished parts of the first two blocks should be requested. Since the third
        // block is complete, the server should send exactly this many bytes.
        int missing = zip.length - done[0] - done[1] - done[2];
        waitFor(() -> BookServer.bytesServed.get() == missing);
        assertUnitOnDisk();
        // Saved positions are dropped once the download completes.
        assertTrue(new DownloadDao(app, THREADS).getProgress(REMOTE_URL, BOOK_ID).isEmpty());
    }

    @Test
    public void tapWhileDownloadingOffersToCancelIt() throws Exception {
        BookServer.hold = new CountDownLatch(1);
        tap(0);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File part = new File(AppConfig.privateCacheDir, UNIT + ".hj.tmp");
        // Waiting for the part file as well makes sure the threads have started before the cancel.
        waitFor(() -> wheel(0).getVisibility() == View.VISIBLE && part.exists());
        tap(0);
        // The cancel question appears right away on the tap, so no waiting is needed here.
        AlertDialog cancel = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("第1册第1本下载中,确定中止？", shadowOf(cancel).getMessage().toString());
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> wheel(0).getVisibility() == View.INVISIBLE);
        // Letting the server answer again lets the stopped threads finish their requests and clean
        // up.
        BookServer.hold.countDown();
        // the part file and the saved positions are dropped once the threads stop
        waitFor(() -> !part.exists());
        assertTrue(new DownloadDao(app, THREADS).getProgress(REMOTE_URL, BOOK_ID).isEmpty());
        assertFalse(isDownloaded(0));
        // The unit folder is never created for a cancelled download.
        assertFalse(new File(AppConfig.cacheDir, "NCE1").exists());
    }

    @Test
    public void sizePromptUnderACommaLocaleCanBeDeclined() throws Exception {
        Locale before = Locale.getDefault();
        // Even under a locale that writes decimals with a comma, the prompt must still show a
        // point.
        Locale.setDefault(Locale.GERMANY);
        try {
            tap(0);
            AlertDialog prompt = awaitDialog();
            assertEquals("下载第1册第1本(0.04MB)？", shadowOf(prompt).getMessage().toString());
            prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        } finally {
            Locale.setDefault(before);
        }
        // the download thread stops waiting for an answer
        waitFor(() -> Thread.getAllStackTraces().values().stream().noneMatch(frames -> Arrays.stream(frames)
                .anyMatch(f -> f.getClassName().equals(BookDownloader.class.getName()))));
        // Declining fetches nothing and leaves the cover unchanged.
        assertFalse(isDownloaded(0));
        assertEquals(0, BookServer.bytesServed.get());
    }

    @Test
    public void failedUnzipOrDownloadSaysSoAndOffersTheUnitAgain() throws Exception {
        // a cut zip on disk: the unit goes back to not downloaded and the zip is dropped
        File zip = new File(AppConfig.privateCacheDir, UNIT + ".hj");
        byte[] whole = UnitZips.unitZip(UNIT + ".zip");
        // Writing only the first half of the zip leaves a file that exists but fails to unzip.
        Files.write(zip.toPath(), Arrays.copyOf(whole, whole.length / 2));
        tap(0);
        // A zip already on disk is imported without a prompt, so no dialog is answered here.
        waitFor(() -> !zip.exists() && wheel(0).getVisibility() == View.INVISIBLE);
        assertFalse(isDownloaded(0));

        // the server goes away during the download
        BookServer.hold = new CountDownLatch(1);
        tap(0);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> wheel(0).getVisibility() == View.VISIBLE);
        // Stopping the server while the latch holds the request makes the running download fail.
        BookServer.stop();
        waitFor(() -> app.getString(R.string.downloadFailed).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> wheel(0).getVisibility() == View.INVISIBLE);

        // The latch is cleared so the new server answers at once.
        BookServer.hold = null;
        serverUrl = BookServer.start();
        System.setProperty("nce.bookServer", serverUrl);
        BookAssets.localServerUrl = serverUrl;
        // Without this reset, awaitDialog would return the earlier, already answered prompt
        // immediately.
        ShadowAlertDialog.reset();
        tap(0);
        awaitDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> isDownloaded(0));
        assertUnitOnDisk();
    }

    @Test
    public void zipOnDiskAndWifiNeedNoPrompt() throws Exception {
        // a zip already on disk is imported at once, without a request
        Files.write(new File(AppConfig.privateCacheDir, UNIT + ".hj").toPath(), UnitZips.unitZip(UNIT + ".zip"));
        // No prompt and no request: fileExisted is shown and the zip on disk is imported.
        tap(0);
        assertEquals(app.getString(R.string.fileExisted), ShadowToast.getTextOfLatestToast());
        waitFor(() -> isDownloaded(0));
        assertUnitOnDisk();
        assertEquals(0, BookServer.bytesServed.get());

        // on wifi the download starts without the size prompt
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Making a connected Wi-Fi network the active network causes the downloader to skip the
        // size prompt.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        tap(1);
        waitFor(() -> isDownloaded(1));
        // The latest dialog stays null because none was shown in either part of this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("(当前wifi连接)开始下载第1册第2本.", ShadowToast.getTextOfLatestToast());
        // A lesson file of row 1's unit is on disk after its download.
        assertTrue(new File(AppConfig.cacheDir, "NCE1/NCE1024.mp3").exists());
    }

    @Test
    public void failedConnectionSaysSo() throws Exception {
        int port;
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there,
        // so the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        BookAssets.localServerUrl = "http://127.0.0.1:" + port + "/";
        tap(0);
        waitFor(() -> app.getString(R.string.connectFailed).equals(ShadowToast.getTextOfLatestToast()));
        // The connection fails before any size is known, so no prompt is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(isDownloaded(0));
    }

    private View row(int position) {
        // ListView children cover only the visible rows, so the position is shifted by the first
        // visible one.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private void tap(int position) {
        row(position).performClick();
        // Idling runs the work the click posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View wheel(int position) {
        return row(position).findViewById(R.id.nce_pw_spinner);
    }

    private boolean isDownloaded(int position) {
        ImageView cover = row(position).findViewById(R.id.nce_book);
        // A downloaded unit shows the bg_book cover; a unit not on disk shows bg_book_undone.
        return shadowOf(cover.getDrawable()).getCreatedFromResId() == R.drawable.bg_book;
    }

    private AlertDialog awaitDialog() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The download and unzip threads post to the main looper: idle it until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about ten seconds, before the final assert fails the test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** NCE1 unit 1: NCE1001..NCE1012, .dat and .mp3, plain and am_. */
    private static void assertUnitOnDisk() {
        // 12 lessons times two extensions times the plain and am_ variants gives 48 files.
        assertEquals(48, new File(AppConfig.cacheDir, "NCE1").list().length);
        assertTrue(new File(AppConfig.cacheDir, "NCE1/NCE1001.dat").length() > 0);
        // The exact byte length of the file shows the mp3 was unpacked whole.
        assertEquals(383 * 417, new File(AppConfig.cacheDir, "NCE1/am_NCE1012.mp3").length());
    }
}
