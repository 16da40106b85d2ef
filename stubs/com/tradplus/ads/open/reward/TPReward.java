// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown ad plays for SHOW_MS, then rewards and closes.
package com.tradplus.ads.open.reward;

import android.app.Activity;
import android.content.Context;

import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TPAdObject;
import com.tradplus.ads.open.TradPlusSdk;

public class TPReward extends TPAdObject<RewardAdListener> {
    /** The last one made, so that a test can reach it. */
    public static TPReward last;

    public TPReward(Context context, String unitId) {
        super(unitId);
        last = this;
    }

    public void setAllAdLoadListener(LoadAdEveryLayerListener listener) {
    }

    public void loadAd() {
        load(RewardAdListener::onAdLoaded, RewardAdListener::onAdFailed);
    }

    public void showAd(Activity activity, String sceneId) {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (!take((l, error) -> l.onAdVideoError(info, error))) {
            return;
        }
        post(l -> {
            l.onAdImpression(info);
            l.onAdVideoStart(info);
        }, 0);
        post(l -> {
            l.onAdReward(info);
            l.onAdVideoEnd(info);
            l.onAdClosed(info);
        }, TradPlusSdk.SHOW_MS);
    }
}
