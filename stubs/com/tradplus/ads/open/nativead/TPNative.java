// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown ad is drawn from the given layout and stays until the app removes it.
package com.tradplus.ads.open.nativead;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TPAdObject;

public class TPNative extends TPAdObject<NativeAdListener> {
    public TPNative(Context context, String unitId) {
        super(unitId);
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
    }

    public void setAdSize(int width, int height) {
    }

    public void loadAd() {
        load((l, info) -> l.onAdLoaded(info, null), NativeAdListener::onAdLoadFailed);
    }

    public void showAd(ViewGroup container, int layoutId) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (take((l, error) -> l.onAdShowFailed(error, info))) {
            if (layoutId != 0) {
                LayoutInflater.from(container.getContext()).inflate(layoutId, container);
            }
            post(l -> l.onAdImpression(info), 0);
        }
    }
}
