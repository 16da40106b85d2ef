// Stand-in for the TradPlus ads SDK (not served by any registry).
package com.tradplus.ads.base.util;

import java.util.Map;

public class SegmentUtils {
    private static Map<String, String> sCustomMap;

    public static void initCustomMap(Map<String, String> customMap) {
        sCustomMap = customMap;
    }

    public static Map<String, String> getCustomMap() {
        return sCustomMap;
    }
}
