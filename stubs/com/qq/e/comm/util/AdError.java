// Stand-in for the ad SDK's com.qq.e.comm.util.AdError, not the real library: only the members
// this app calls, written from its callers.
package com.qq.e.comm.util;

/**
 * Why no ad was shown: a code and a message.
 */
public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
