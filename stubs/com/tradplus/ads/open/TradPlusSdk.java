// Stand-in for the TradPlus ads SDK (not served by any registry): a plain network that fills every
// request once started. Callbacks come on the main thread.
package com.tradplus.ads.open;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class TradPlusSdk {
    /** How long an ad stays on screen before the stand-in's video ends or its close comes. */
    public static final long SHOW_MS = 3000;

    public interface TradPlusInitListener {
        void onInitSuccess();
    }

    private static final int ERROR_NOT_STARTED = 2;
    public static final int ERROR_NOT_READY = 3;
    private static TradPlusInitListener sInitListener;
    private static String sAppId;

    public static void setAuthUID(Context context, boolean auth) {
    }

    public static void setTradPlusInitListener(TradPlusInitListener listener) {
        sInitListener = listener;
    }

    public static void initSdk(Context context, String appId) {
        if (appId == null || appId.isEmpty()) {
            return;
        }
        post(() -> sInitListener, l -> {
            sAppId = appId;
            l.onInitSuccess();
        }, 0);
    }

    /** The app id the SDK was started with, null before. */
    public static String getAppId() {
        return sAppId;
    }

    /** Posts the event to the listener that the supplier gives when it is due; a null one drops it. */
    public static <L> void post(Supplier<L> listener, Consumer<L> event, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            L l = listener.get();
            if (l != null) {
                event.accept(l);
            }
        }, delayMs);
    }

    /** Loads one ad of the unit: the load result is posted to onLoaded or onFailed. */
    public static void load(String unitId, Consumer<TPAdInfo> onLoaded, Consumer<TPAdError> onFailed) {
        if (sAppId == null) {
            TPAdError error = new TPAdError(ERROR_NOT_STARTED, "sdk not initialized");
            new Handler(Looper.getMainLooper()).post(() -> onFailed.accept(error));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> onLoaded.accept(new TPAdInfo(unitId)));
        }
    }
}
