// Stand-in for the ad SDK's com.qq.e.ads.splash.SplashAD, not the real library: there is no ad
// service, so every request answers "no ad". Only the members this app calls.
package com.qq.e.ads.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

/**
 * A splash ad request. Creating it asks for an ad; the stand-in answers at once with
 * listener.onNoAD, so the caller goes on as it does when no ad is available.
 */
public class SplashAD {
    /** Error code reported with every "no ad" answer. */
    public static final int NO_AD = 5004;

    public SplashAD(Activity activity, ViewGroup adContainer, View skipContainer, String appId,
                    String posId, SplashADListener listener, int fetchDelay) {
        listener.onNoAD(new AdError(NO_AD, "no ad (ad SDK stand-in)"));
    }
}
