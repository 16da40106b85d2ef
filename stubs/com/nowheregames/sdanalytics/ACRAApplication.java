// Replacement for the analytics library com.nowheregames.sdanalytics, which no registry serves.
package com.nowheregames.sdanalytics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ACRAApplication {
    /** The app's channel: its manifest meta-data "channel", empty when it declares none. */
    public static String getChannelName(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object channel = info.metaData.get("channel");
                if (channel != null) {
                    return channel.toString();
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return "";
    }
}
