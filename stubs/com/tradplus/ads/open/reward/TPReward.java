// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown ad plays for SHOW_MS, then rewards and closes.
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;

public class TPReward {
    /** The last one made, so that a test can play the network's other answers through its listener. */
    public static TPReward last;
    public RewardAdListener listener;
    private final String mUnitId;
    private boolean mReady;

    public TPReward(Context context, String unitId) {
        mUnitId = unitId;
        last = this;
    }

    public void setAdListener(RewardAdListener listener) {
        this.listener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
    }

    public void loadAd() {
        TradPlusSdk.load(mUnitId, info -> {
            mReady = true;
            if (listener != null) listener.onAdLoaded(info);
        }, error -> {
            if (listener != null) listener.onAdFailed(error);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (!mReady) {
            TPAdError error = new TPAdError(TradPlusSdk.ERROR_NOT_READY, "not ready");
            TradPlusSdk.post(() -> listener, l -> l.onAdVideoError(info, error), 0);
            return;
        }
        mReady = false;
        TradPlusSdk.post(() -> listener, l -> {
            l.onAdImpression(info);
            l.onAdVideoStart(info);
        }, 0);
        TradPlusSdk.post(() -> listener, l -> {
            l.onAdReward(info);
            l.onAdVideoEnd(info);
            l.onAdClosed(info);
        }, TradPlusSdk.SHOW_MS);
    }
}
