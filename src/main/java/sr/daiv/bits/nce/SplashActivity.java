/*
 * Launch screen that loads a splash ad, then opens MainActivity. On API 23 and above it first
 * checks two runtime permissions and requests any missing ones, and the ad is fetched only once
 * both are granted; a refusal opens the app's system settings page and closes this screen.
 * canEnterMain coordinates the ad's end with the activity lifecycle: onPause clears it, onResume
 * sets it, and jumpIfReady leaves only when it is already set. When no ad arrives, onNoAD keeps
 * the screen up until minDisplayTime has passed since the request.
 */
package sr.daiv.bits.nce;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import sr.daiv.AppConfig;

public class SplashActivity extends Activity implements SplashADListener {

    /**
     * 是否可以跳转到主页面
     */
    public boolean canEnterMain = false;
    /**
     * Shown by the SDK as its skip control, and its text is rewritten on every countdown tick.
     */
    private TextView skipView;
    private TextView splashHolder;
    private ViewGroup adContainer;

    /**
     * In milliseconds, measured from requestTime, which fetchSplashAd records just before creating
     * the ad.
     */
    private int minDisplayTime = 2000;
    private long requestTime = 0;
    private SplashAD splashAd;
    /**
     * Bound to the main looper so the delayed jump to MainActivity runs on the UI thread;
     * onDestroy clears it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        adContainer = (ViewGroup) findViewById(R.id.splash_container);
        skipView = (TextView) findViewById(R.id.skip_view);
        splashHolder = (TextView) findViewById(R.id.splash_holder);

        /**
         * 如果targetSDKVersion >= 23，就要申请好权限。
         * 如果您的App没有适配到Android6.0（即targetSDKVersion < 23），那么只需要在这里直接调用fetchSplashAD接口。
         */
        if (Build.VERSION.SDK_INT >= 23) {
            checkAndRequestPermissions();
        } else {
            fetchSplashAd(this, adContainer, skipView, AppConfig.adAppId, AppConfig.splashPosId, this, 0);
        }




    }

    private void jumpToMain() {
        startActivity(new Intent(this, MainActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // finish() takes the splash screen off the back stack, so Back from MainActivity does not
        // return here.
        finish();
    }

    /**
     * 拉取开屏广告
     *
     * @param activity      展示广告的activity
     * @param adContainer   展示广告的大容器
     * @param skipContainer 自定义的跳过按钮
     * @param appId         应用ID
     * @param posId         广告位ID
     * @param adListener    广告状态监听器
     * @param fetchDelay    拉取广告的超时时长
     */
    private void fetchSplashAd(Activity activity, ViewGroup adContainer, View skipContainer,
                               String appId, String posId, SplashADListener adListener, int fetchDelay) {
        requestTime = System.currentTimeMillis();
        // Creating the SplashAD is the only call made here to start the load; its results come
        // back through the SplashADListener methods of this class.
        splashAd = new SplashAD(activity, adContainer, skipContainer, appId, posId, adListener, fetchDelay);
    }

    /**
     * 开屏页一定要禁止用户对返回按钮的使用
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed so the user cannot leave during the ad.
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_HOME)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1024 is the request code used in checkAndRequestPermissions; any other code or any
        // denial sends the user to the app's settings page and ends this activity.
        if (requestCode == 1024 && allPermissionsGranted(grantResults)) {
            fetchSplashAd(this, adContainer, skipView, AppConfig.adAppId, AppConfig.splashPosId, this, 0);
        } else {
            Toast.makeText(this, "应用缺少必要的权限！请点击\"权限\"，打开所需要的权限。", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * 是否所有权限都已授予
     */
    private boolean allPermissionsGranted(int[] grantResults) {
        boolean res = true;
        // Stops at the first denial; an empty array leaves the result true.
        for (int result : grantResults) {
            if (result == PackageManager.PERMISSION_DENIED) {
                res = false;
                break;
            }
        }
        return res;
    }

    /**
     * 动态申请权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void checkAndRequestPermissions() {
        List<String> lackedPermission = new ArrayList<String>();
        // Only READ_PHONE_STATE and WRITE_EXTERNAL_STORAGE are checked, and each missing one is
        // added to the request.
        if (!(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (!(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            lackedPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        // 权限都已经有了，那么直接调用SDK
        if (lackedPermission.size() == 0) {
            fetchSplashAd(this, adContainer, skipView, AppConfig.adAppId, AppConfig.splashPosId, this, 0);
        } else {
            // 请求所缺少的权限，在onRequestPermissionsResult中再看是否获得权限，如果获得权限就可以调用SDK，否则不要调用SDK。
            String[] requestPermissions = new String[lackedPermission.size()];
            lackedPermission.toArray(requestPermissions);
            requestPermissions(requestPermissions, 1024);
        }
    }

    /**
     * 可以跳转时进入主页面，否则标记为可跳转
     */
    private void jumpIfReady() {
        // If the activity is in the foreground (flag set by onResume) the jump happens now;
        // otherwise the flag is set so the next onResume performs it.
        if (this.canEnterMain) {
            this.jumpToMain();
        } else {
            this.canEnterMain = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: the ad is dismissed while the app is paused after an ad click, so onPause had
        // cleared the flag and jumpIfReady only set it; on return this check sees it set and
        // jumps. On the first resume the flag is still false, so nothing happens.
        if (this.canEnterMain) {
            jumpIfReady();
        }
        this.canEnterMain = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the flag makes an ad dismissal during the pause wait for the next onResume
        // instead of jumping while in the background.
        canEnterMain = false;
    }

    @Override
    public void onADClicked() {
        Log.i("AD_DEMO", "SplashADClicked");
    }

    @Override
    public void onADDismissed() {
        Log.i("AD_DEMO", "SplashADDismissed");
        jumpIfReady();
    }

    @Override
    public void onADExposure() {
        Log.i("AD_DEMO", "SplashADExposure");
    }

    @Override
    public void onADPresent() {
        Log.i("AD_DEMO", "SplashADPresent");
        splashHolder.setVisibility(View.INVISIBLE); // 广告展示后一定要把预设的开屏图片隐藏起来
    }

    @Override
    public void onADTick(long millisUntilFinished) {
        Log.i("AD_DEMO", "SplashADTick " + millisUntilFinished + "ms");
        // Rounds to whole seconds; 2600 ms left shows 3.
        skipView.setText(String.format("点击跳过 %d", Math.round(millisUntilFinished / 1000f)));
    }

    /**
     * 展示失败，或者开屏广告请求不到，延时后进入主页面
     *
     * @param adError
     */
    @Override
    public void onNoAD(AdError adError) {
        Log.i(
                "AD_DEMO",
                String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", adError.getErrorCode(),
                        adError.getErrorMsg())
        );

        // 为防止无广告时造成视觉上类似于"闪退"的情况，设定无广告时页面至少停留minDisplayTime毫秒
        long delta;
        // Example: if the request went out 800 ms ago, delta is 2000 - 800 = 1200 ms; at exactly
        // 2000 ms or later it is 0.
        long duration = System.currentTimeMillis() - requestTime;
        if (duration > minDisplayTime) {
            delta = 0;
        } else {
            delta = minDisplayTime - duration;
        }
        // onDestroy drops this pending jump if the activity is destroyed first.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                jumpToMain();
            }
        }, delta);
    }
}
