// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown splash is a plain view in the container for SHOW_MS, then it closes.
package com.tradplus.ads.open.splash;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPSplash {
    /** The last one made, so that a test can play the network's other answers through its listener. */
    public static TPSplash last;
    public SplashAdListener listener;
    private final String mUnitId;
    private boolean mReady;

    public TPSplash(Context context, String unitId) {
        mUnitId = unitId;
        last = this;
    }

    public void setAdListener(SplashAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(ViewGroup container) {
        TradPlusSdk.load(mUnitId, info -> {
            mReady = true;
            if (listener != null) listener.onAdLoaded(info, null);
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd(ViewGroup container) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (!mReady) {
            TPAdError error = new TPAdError(TradPlusSdk.ERROR_NOT_READY, "not ready");
            TradPlusSdk.post(() -> listener, l -> l.onAdShowFailed(info, error), 0);
            return;
        }
        mReady = false;
        View splash = new View(container.getContext());
        splash.setBackgroundColor(Color.DKGRAY);
        container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        TradPlusSdk.post(() -> listener, l -> l.onAdImpression(info), 0);
        TradPlusSdk.post(() -> listener, l -> l.onAdClosed(info), TradPlusSdk.SHOW_MS);
    }
}
