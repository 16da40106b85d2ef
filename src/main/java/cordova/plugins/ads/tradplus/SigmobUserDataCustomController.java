package cordova.plugins.ads.tradplus;

import com.sigmob.windad.WindAds;
import com.sigmob.windad.WindCustomController;

/**
 * The app's own user-data controller for the Sigmob network that TradPlus mediates: Sigmob may not
 * collect location, phone state, Android ID or the list of installed apps by itself.
 */
class SigmobUserDataCustomController extends WindCustomController {
    static void init(TradPlusCordova plugin) {
        WindAds.sharedAds().setCustomController(new SigmobUserDataCustomController());
    }

    @Override
    public boolean isCanUseLocation() {
        return false;
    }

    @Override
    public boolean isCanUsePhoneState() {
        return false;
    }

    @Override
    public boolean isCanUseAndroidId() {
        return false;
    }

    @Override
    public boolean isCanUseAppList() {
        return false;
    }
}
