// Stand-in for the Sigmob ads SDK (not served by any registry): the switches for the device data
// that the SDK may collect by itself; all on unless the app's controller turns them off.
package com.sigmob.windad;

public class WindCustomController {
    public boolean isCanUseLocation() {
        return true;
    }

    public boolean isCanUsePhoneState() {
        return true;
    }

    public boolean isCanUseAndroidId() {
        return true;
    }

    public boolean isCanUseAppList() {
        return true;
    }
}
