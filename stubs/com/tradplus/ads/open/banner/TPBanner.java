// Stand-in for the TradPlus ads SDK (not served by any registry).
// A shown banner is a plain view inside this layout and stays until onDestroy.
package com.tradplus.ads.open.banner;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;

public class TPBanner extends FrameLayout {
    public BannerAdListener listener;
    private String mUnitId;
    private boolean mReady;
    private boolean mAutoShow = true;

    public TPBanner(Context context) {
        super(context);
    }

    public void setAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void closeAutoShow() {
        mAutoShow = false;
    }

    public void loadAd(String unitId) {
        mUnitId = unitId;
        TradPlusSdk.load(unitId, info -> {
            mReady = true;
            if (listener != null) listener.onAdLoaded(info);
            if (mAutoShow) showAd();
        }, error -> {
            if (listener != null) listener.onAdLoadFailed(error);
        });
    }

    public boolean isReady() {
        return mReady;
    }

    public void showAd() {
        TPAdInfo info = new TPAdInfo(mUnitId);
        if (!mReady) {
            TPAdError error = new TPAdError(TradPlusSdk.ERROR_NOT_READY, "not ready");
            TradPlusSdk.post(() -> listener, l -> l.onAdShowFailed(error, info), 0);
            return;
        }
        View creative = new View(getContext());
        creative.setBackgroundColor(Color.LTGRAY);
        removeAllViews();
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        TradPlusSdk.post(() -> listener, l -> l.onAdImpression(info), 0);
    }

    public void onDestroy() {
        listener = null;
        mReady = false;
        removeAllViews();
    }
}
