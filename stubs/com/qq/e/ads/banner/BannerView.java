// Stand-in for the ad SDK's com.qq.e.ads.banner.BannerView, not the real library: there is no ad
// service, so loadAD always answers "no ad" and the view stays empty. Only the members this app
// calls.
package com.qq.e.ads.banner;

import android.app.Activity;
import android.widget.FrameLayout;

import com.qq.e.comm.util.AdError;

/**
 * An empty banner view. It has no content, so it takes no space where it is added.
 */
public class BannerView extends FrameLayout {
    /** Error code reported with every "no ad" answer. */
    public static final int NO_AD = 5004;

    private AbstractBannerADListener listener;

    public BannerView(Activity activity, ADSize size, String appId, String posId) {
        super(activity);
    }

    /** Rotation interval in seconds; no ads are shown, so there is nothing to rotate. */
    public void setRefresh(int seconds) {
    }

    public void setADListener(AbstractBannerADListener listener) {
        this.listener = listener;
    }

    /** Asks for an ad: the listener (if set) is told at once that there is none. */
    public void loadAD() {
        if (listener != null) {
            listener.onNoAD(new AdError(NO_AD, "no ad (ad SDK stand-in)"));
        }
    }

    /** Releases the banner: the listener is dropped and gets no further calls. */
    public void destroy() {
        listener = null;
    }
}
