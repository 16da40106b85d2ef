// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown ad is drawn from the given layout and stays until the app removes it.
package com.tradplus.ads.open.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;

public class TPNative {
    /** The last one made, so that a test can play the network's other answers through its listener. */
    public static TPNative last;
    public NativeAdListener listener;
    private final String mUnitId;
    private boolean mReady;

    public TPNative(Context context, String unitId) {
        mUnitId = unitId;
        last = this;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
    }

    public void setAdSize(int width, int height) {
    }

    public void loadAd() {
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

    public void showAd(ViewGroup container, int layoutId) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (!mReady) {
            TPAdError error = new TPAdError(TradPlusSdk.ERROR_NOT_READY, "not ready");
            TradPlusSdk.post(() -> listener, l -> l.onAdShowFailed(error, info), 0);
            return;
        }
        mReady = false;
        if (layoutId != 0) {
            LayoutInflater.from(container.getContext()).inflate(layoutId, container);
        }
        TradPlusSdk.post(() -> listener, l -> l.onAdImpression(info), 0);
    }
}
