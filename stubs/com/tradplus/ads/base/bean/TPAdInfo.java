// Stand-in for the TradPlus ads SDK (not served by any registry): what the network tells of an ad.
package com.tradplus.ads.base.bean;

public class TPAdInfo {
    public String tpAdUnitId;
    public String adSourcePlacementId = "";
    public String adSourceName = "";
    public String adSourceId = "";
    public String adNetworkId = "";
    public String ecpm = "0";
    public String ecpmcny = "0";
    public String ecpmPrecision = "";
    public String isoCode = "";

    public TPAdInfo(String unitId) {
        tpAdUnitId = unitId;
    }
}
