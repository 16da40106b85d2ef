// Stand-in for the TradPlus ads SDK (not served by any registry).
package com.tradplus.ads.open;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

public interface LoadAdEveryLayerListener {
    void onAdStartLoad(String unitId);

    void oneLayerLoadStart(TPAdInfo info);

    void onBiddingStart(TPAdInfo info);

    void onBiddingEnd(TPAdInfo info, TPAdError error);

    void oneLayerLoadFailed(TPAdError error, TPAdInfo info);

    void oneLayerLoaded(TPAdInfo info);

    void onAdAllLoaded(boolean loaded);

    void onAdIsLoading(String unitId);
}
