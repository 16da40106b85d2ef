package cordova.plugins.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tradplus.ads.open.banner.TPBanner;

import cordova.plugins.ads.tradplus.TradPlusCordova;
import cordova.plugins.example.MainActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example host as Android starts an app: the ActivityThread of the process is current,
 * then the CordovaActivity comes up and its PluginManager loads the plugins from config.xml.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ExampleHost {
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected CordovaWebView webView;
    protected TradPlusCordova plugin;
    private Instrumentation mOriginal;

    @Before
    public void startHost() throws Exception {
        ActivityThread thread = (ActivityThread) RuntimeEnvironment.getActivityThread();
        Field current = ActivityThread.class.getDeclaredField("sCurrentActivityThread");
        current.setAccessible(true);
        current.set(null, thread);
        mOriginal = thread.getInstrumentation();
        start();
    }

    /** Starts the app's activity, as the launcher does. */
    protected void start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Field appView = CordovaActivity.class.getDeclaredField("appView");
        appView.setAccessible(true);
        webView = (CordovaWebView) appView.get(activity);
        plugin = (TradPlusCordova) webView.getPluginManager().getPlugin("TradPlusCordova");
    }

    /** Puts the process's own Instrumentation back, which Robolectric finishes through. */
    @After
    public void restoreInstrumentation() throws Exception {
        Field instrumentation = ActivityThread.class.getDeclaredField("mInstrumentation");
        instrumentation.setAccessible(true);
        instrumentation.set(RuntimeEnvironment.getActivityThread(), mOriginal);
    }

    /** A JS callback: keeps every result that the plugin sends to it. */
    public static class Cb extends CallbackContext {
        public final List<PluginResult> results = new CopyOnWriteArrayList<>();

        public Cb() {
            super("cb", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        /** "OK:message" or "ERROR:message" for each result so far; an event's parts joined by spaces. */
        public String texts() {
            StringBuilder sb = new StringBuilder();
            for (PluginResult r : results) {
                sb.append(sb.length() == 0 ? "" : ",")
                        .append(r.getStatus() == PluginResult.Status.OK.ordinal() ? "OK:" : "ERROR:");
                if (r.getMessageType() == PluginResult.MESSAGE_TYPE_MULTIPART) {
                    for (int i = 0; i < r.getMultipartMessagesSize(); i++) {
                        sb.append(i == 0 ? "" : " ").append(r.getMultipartMessage(i).getMessage());
                    }
                } else {
                    sb.append(r.getMessage());
                }
            }
            return sb.toString();
        }
    }

    protected Cb exec(String action, String args) throws JSONException {
        Cb cb = new Cb();
        plugin.execute(action, new JSONArray(args), cb);
        return cb;
    }

    /** The layer that the plugin adds over the web view for its ads. */
    protected ViewGroup adContainer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
    }

    /** The banner in the ad container, null when none shows. */
    protected TPBanner findBanner() {
        ViewGroup container = adContainer();
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof TPBanner) {
                return (TPBanner) container.getChildAt(i);
            }
        }
        return null;
    }

    /** showBanner (bannerType 1) run until the banner is ready; the banner shown, null when none. */
    protected TPBanner showBanner(String unitId, int cacheTTL) throws JSONException {
        exec("showBanner", "[{adUnitId:'" + unitId + "', cacheTTL:" + cacheTTL + ", bannerType:1}]");
        idle();
        idleFor(100);
        return findBanner();
    }

    protected View viewWithTag(String tag) {
        return activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** adsPluginInit with the given Units (and optional DisableADS) JSON, run until the SDK is up. */
    protected void init(String units, String disableAds) throws JSONException {
        exec("adsPluginInit", "[{Init:{tradplus_app_id:'app-1'}, Units:" + units + ", DisableADS:" + disableAds + "}]");
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds, while other threads (Glide's loads) go on. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            idle();
        }
    }
}
