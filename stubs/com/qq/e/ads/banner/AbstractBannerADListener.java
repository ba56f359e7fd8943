// Stand-in for the ad SDK's com.qq.e.ads.banner.AbstractBannerADListener, not the real library:
// only the members this app calls.
package com.qq.e.ads.banner;

import com.qq.e.comm.util.AdError;

/**
 * Receives the result of BannerView.loadAD. The stand-in only ever calls onNoAD.
 */
public abstract class AbstractBannerADListener {
    public abstract void onADReceiv();

    public abstract void onNoAD(AdError error);
}
