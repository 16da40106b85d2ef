// Stand-in for the TradPlus ads SDK (not served by any registry).
package com.tradplus.ads.base.bean;

public class TPAdError {
    private final int mErrorCode;
    private final String mErrorMsg;

    public TPAdError(int errorCode, String errorMsg) {
        mErrorCode = errorCode;
        mErrorMsg = errorMsg;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMsg() {
        return mErrorMsg;
    }
}
