/*
 * Boots the whole app from the launcher activity the manifest declares, with native graphics, and
 * writes its output instead of asserting anything. It waits for the splash to start its next
 * activity, then opens that activity with a visible window. For each ViewPager page it prints the
 * action-bar title and the on-screen texts, and finally it draws page one into
 * target/main-screen.png. The book server is started once per class, before the app is built.
 */
package sr.daiv.bits.nce;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import bookserver.BookServer;

/**
 * The start command (README): Robolectric hosts the app and starts it from its launcher, with the
 * book server stand-in running, prints what the main screen shows and saves a screenshot of it.
 * Run it with: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @BeforeClass
    public static void startBookServer() throws Exception {
        // The property is set before any activity exists, so the app can read the address of the
        // book server that BookServer.start() returned.
        System.setProperty("nce.bookServer", BookServer.start());
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the user grants the permissions the splash asks for
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Resolving the launch intent from the package means the test follows whatever activity
        // the manifest marks as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        Intent next;
        // Looper time advances in 100 ms steps until the splash starts something. There is no
        // limit, so a splash that never starts another activity keeps the test running.
        while ((next = shadowOf(app).getNextStartedActivity()) == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("splash: " + splash.getClass().getSimpleName() + " -> " + next.getComponent().getShortClassName());
        // visible() attaches the window so that views are measured and laid out. printTexts needs
        // real positions, and the screenshot needs a non-zero size.
        AppCompatActivity main = (AppCompatActivity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("action bar: " + main.getSupportActionBar().getTitle());
        View root = main.getWindow().getDecorView();
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            // Pages are switched without smooth scrolling, and the idle lets the new page lay out
            // before its texts are printed.
            pager.setCurrentItem(page, false);
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("page " + (page + 1) + ":");
            printTexts(root);
        }
        // Going back to page one before drawing makes the screenshot show the first tab.
        pager.setCurrentItem(0, false);
        shadowOf(Looper.getMainLooper()).idle();
        // The bitmap matches the decor view's laid-out size in full ARGB colour. PNG is lossless,
        // so the quality value of 100 has no effect on the output.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips any subtree that is hidden or has no area on screen, so
     * only the current page's texts are printed. Newlines become " / " so each text stays on one
     * output line.
     */
    private static void printTexts(View v) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText().toString().replace("\n", " / "));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
