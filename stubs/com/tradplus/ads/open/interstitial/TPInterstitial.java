// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown ad stays for SHOW_MS, then closes.
package com.tradplus.ads.open.interstitial;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TPAdObject;
import com.tradplus.ads.open.TradPlusSdk;

public class TPInterstitial extends TPAdObject<InterstitialAdListener> {
    /** The last one made, so that a test can reach it. */
    public static TPInterstitial last;

    public TPInterstitial(Context context, String unitId) {
        super(unitId);
        last = this;
    }

    public void loadAd() {
        load(InterstitialAdListener::onAdLoaded, InterstitialAdListener::onAdFailed);
    }

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (take((l, error) -> l.onAdVideoError(info, error))) {
            post(l -> l.onAdImpression(info), 0);
            post(l -> l.onAdClosed(info), TradPlusSdk.SHOW_MS);
        }
    }
}
