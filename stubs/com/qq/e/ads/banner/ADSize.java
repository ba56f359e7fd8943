// Stand-in for the ad SDK's com.qq.e.ads.banner.ADSize, not the real library: only the members
// this app calls.
package com.qq.e.ads.banner;

/**
 * Size of a banner ad.
 */
public enum ADSize {
    BANNER
}
