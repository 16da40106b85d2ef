// Stand-in for the TradPlus ads SDK (not served by any registry).
package com.tradplus.ads.base;

public class GlobalTradPlus {
    private static final GlobalTradPlus sInstance = new GlobalTradPlus();
    private String mWxAppId;

    public static GlobalTradPlus getInstance() {
        return sInstance;
    }

    public void setWxAppId(String wxAppId) {
        mWxAppId = wxAppId;
    }

    public String getWxAppId() {
        return mWxAppId;
    }
}
