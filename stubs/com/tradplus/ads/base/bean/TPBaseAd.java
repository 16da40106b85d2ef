// Stand-in for the TradPlus ads SDK (not served by any registry).
package com.tradplus.ads.base.bean;

public class TPBaseAd {
}
