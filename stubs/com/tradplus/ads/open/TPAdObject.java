// Stand-in for the TradPlus ads SDK (not served by any registry): what its ad objects share. The
// listener is a public field, so that a test can play the network's other answers through it.
package com.tradplus.ads.open;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.function.BiConsumer;
import java.util.function.Consumer;

public abstract class TPAdObject<L> {
    public L listener;
    protected final String mUnitId;
    private boolean mReady;

    protected TPAdObject(String unitId) {
        mUnitId = unitId;
    }

    public void setAdListener(L listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return mReady;
    }

    /** Loads one ad of the unit; the result goes to the listener that the object holds then. */
    protected void load(BiConsumer<L, TPAdInfo> onLoaded, BiConsumer<L, TPAdError> onFailed) {
        TradPlusSdk.load(mUnitId, info -> {
            mReady = true;
            if (listener != null) onLoaded.accept(listener, info);
        }, error -> {
            if (listener != null) onFailed.accept(listener, error);
        });
    }

    /** Takes the loaded ad to show it; without one, the show failure is posted and false returned. */
    protected boolean take(BiConsumer<L, TPAdError> onShowFailed) {
        if (!mReady) {
            TPAdError error = new TPAdError(TradPlusSdk.ERROR_NOT_READY, "not ready");
            post(l -> onShowFailed.accept(l, error), 0);
            return false;
        }
        mReady = false;
        return true;
    }

    protected void post(Consumer<L> event, long delayMs) {
        TradPlusSdk.post(() -> listener, event, delayMs);
    }
}
