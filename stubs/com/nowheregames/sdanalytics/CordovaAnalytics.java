// Replacement for the analytics library com.nowheregames.sdanalytics, which no registry serves:
// each report is written, with all its values, as one line on the Android log under the tag
// "CordovaAnalytics".
package com.nowheregames.sdanalytics;

import android.content.Context;
import android.util.Log;

public class CordovaAnalytics {
    public static final String TAG = "CordovaAnalytics";
    public static final String ADType_RewardedVideo = "RewardedVideo";
    public static final String ADType_Interstitial = "Interstitial";
    public static final String ADType_Banner = "Banner";
    public static final String ADType_Splash = "Splash";

    public static void ReportADImpression(Context context, String adType, String adSourceName, String adSourcePlacementId,
                                          String adNetworkName, String placementId, String isoCode) {
        Log.i(TAG, "ad_impression adType=" + adType + " adSourceName=" + adSourceName + " adSourcePlacementId=" + adSourcePlacementId
                + " adNetwork=" + adNetworkName + " placementId=" + placementId + " isoCode=" + isoCode);
    }

    public static void ReportADImpressionWithAccurateEcpm(Context context, String adType, String adSourceName, String adSourcePlacementId,
                                                          String adNetworkName, String placementId, String isoCode, String currency, double ecpm) {
        Log.i(TAG, "ad_impression adType=" + adType + " adSourceName=" + adSourceName + " adSourcePlacementId=" + adSourcePlacementId
                + " adNetwork=" + adNetworkName + " placementId=" + placementId + " isoCode=" + isoCode
                + " currency=" + currency + " ecpm=" + ecpm);
    }

    public static void ReportADCacheEfficiency(Context context, boolean cacheHit, String adType, String pluginName, String placementId) {
        Log.i(TAG, "ad_cache_efficiency cacheHit=" + cacheHit + " adType=" + adType + " plugin=" + pluginName + " placementId=" + placementId);
    }

    public static void ReportADResult(Context context, String adType, String pluginName, String placementId, boolean result, long playTimeMs) {
        Log.i(TAG, "ad_result adType=" + adType + " plugin=" + pluginName + " placementId=" + placementId
                + " result=" + result + " playTimeMs=" + playTimeMs);
    }
}
