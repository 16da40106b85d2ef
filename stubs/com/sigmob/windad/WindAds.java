// Stand-in for the Sigmob ads SDK (not served by any registry): holds the app's user-data controller.
package com.sigmob.windad;

public class WindAds {
    private static final WindAds sSharedAds = new WindAds();
    private WindCustomController mCustomController = new WindCustomController();

    public static WindAds sharedAds() {
        return sSharedAds;
    }

    public void setCustomController(WindCustomController customController) {
        mCustomController = customController;
    }
}
