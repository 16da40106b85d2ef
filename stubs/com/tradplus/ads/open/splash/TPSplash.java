// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown splash is a plain view in the container for SHOW_MS, then it closes.
package com.tradplus.ads.open.splash;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TPAdObject;
import com.tradplus.ads.open.TradPlusSdk;

public class TPSplash extends TPAdObject<SplashAdListener> {
    public TPSplash(Context context, String unitId) {
        super(unitId);
    }

    public void loadAd(ViewGroup container) {
        load((l, info) -> l.onAdLoaded(info, null), SplashAdListener::onAdLoadFailed);
    }

    public void showAd(ViewGroup container) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (take((l, error) -> l.onAdShowFailed(info, error))) {
            View splash = new View(container.getContext());
            splash.setBackgroundColor(Color.DKGRAY);
            container.addView(splash, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            post(l -> l.onAdImpression(info), 0);
            post(l -> l.onAdClosed(info), TradPlusSdk.SHOW_MS);
        }
    }
}
