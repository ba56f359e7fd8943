// Stand-in for the ad SDK's com.qq.e.ads.splash.SplashADListener, not the real library: only the
// members this app calls, written from its callers.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

/**
 * Receives the state of a splash ad. The stand-in only ever calls onNoAD.
 */
public interface SplashADListener {
    void onADClicked();

    void onADDismissed();

    void onADExposure();

    void onADPresent();

    void onADTick(long millisUntilFinished);

    void onNoAD(AdError adError);
}
