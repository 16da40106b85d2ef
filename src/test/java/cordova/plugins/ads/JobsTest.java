/*
 * Runs each action of the TradPlus Cordova plugin the way the app does. Each test calls init to
 * start the SDK, drives actions through exec and then runs the main looper with idle or idleFor so
 * that the SDK's callbacks arrive. It reads the results from the Cb texts, from the views in the
 * ad container, and from the analytics log. Some tests call the listeners of TPReward.last or
 * TPInterstitial.last directly to fire an SDK callback at a chosen moment. The event listener is
 * registered before the actions whose events are checked.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.TPReward;

import cordova.plugins.ads.tradplus.TradPlusCordova;
import cordova.plugins.blocklaunchappad.BlockAutoLaunchAppAd;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** One test for each job of the plugin, run as the app runs it. */
public class JobsTest extends ExampleHost {
    /**
     * The fragment of a readystatechange event for a loaded unit. Checks search for the unit id
     * directly followed by it, so they rely on isReady coming right after adUnitId in the event
     * JSON.
     */
    private static final String READY = "\"isReady\":true";

    @Test
    public void initializeStartsTheSdkAndPreloadsTheUnits() throws Exception {
        // A DisableADS of "null" sets no launch rules. Both units in the Units map are preloaded
        // during init, which the replayed events below confirm.
        init("{RewardedVideo:'rv-1', Interstitial:'is-1'}", "null");
        assertEquals("app-1", TradPlusSdk.getAppId());
        // Neither the channel nor the wx id is in the init arguments, yet the test expects both to
        // be set once init has run.
        assertEquals("example-channel", SegmentUtils.getCustomMap().get("channel"));
        assertEquals("wx-example", GlobalTradPlus.getInstance().getWxAppId());
        // The listener is registered after the loads have finished, so these ready states can only
        // come from a replay of the current state.
        String events = exec("setADEventsListener", "[]").texts();
        assertTrue(events, events.contains("\"adUnitType\":\"RewardedVideo\",\"adUnitId\":\"rv-1\"," + READY));
        assertTrue(events, events.contains("\"adUnitType\":\"Interstitial\",\"adUnitId\":\"is-1\"," + READY));
        // A second adsPluginInit, even with an empty object, answers OK instead of failing.
        assertEquals("OK:\"OK\"", exec("adsPluginInit", "[{}]").texts());
    }

    @Test
    public void setPlacementsAfterInitPreloadsAtOnce() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        // adsSetUnitIDs after init starts the load at once. The idle lets the load result arrive
        // before the check.
        exec("adsSetUnitIDs", "[{RewardedVideo:'rv-2'}]");
        idle();
        assertTrue(events.texts(), events.texts().contains("\"adUnitId\":\"rv-2\"," + READY));
    }

    @Test
    public void preloadVideoAnswersOnceLoaded() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        Cb cb = exec("preloadVideo", "['rv-1']");
        // Nothing is answered until the looper runs, because the load completes through
        // main-looper callbacks.
        assertEquals("", cb.texts());
        idle();
        assertEquals("OK:\"OK\"", cb.texts());
        assertTrue(events.texts().contains("\"adUnitId\":\"rv-1\"," + READY));
    }

    @Test
    public void playVideoAnswersSuccessWhenClosedAfterTheReward() throws Exception {
        init("{}", "null");
        // The timeout is in seconds, as the 3-second case in RulesTest shows. The call stays
        // unanswered while the ad plays.
        Cb cb = exec("playAD", "['rv-1', {timeout: 30}]");
        idle();
        assertEquals("", cb.texts());
        // Advancing by TradPlusSdk.SHOW_MS lets the video reach its reward and close, and only
        // then is the call answered OK.
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals("OK:\"OK\"", cb.texts());
    }

    @Test
    public void preloadInterstitialAnswersOnceLoaded() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        Cb cb = exec("preloadInterstitialAd", "[{adUnitId:'is-1'}]");
        idle();
        assertEquals("OK:\"OK\"", cb.texts());
        assertTrue(events.texts().contains("\"adUnitType\":\"Interstitial\",\"adUnitId\":\"is-1\"," + READY));
    }

    @Test
    public void showInterstitialAnswersOnCloseAndReloads() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        Cb cb = exec("interstitialAd", "[{adUnitId:'is-1'}]");
        idle();
        assertEquals("", cb.texts());
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals("OK:\"OK\"", cb.texts());
        // The reload after close is delayed, so 3000 ms must pass before the unit reports ready
        // again.
        idleFor(3000);
        assertTrue(events.texts().contains("\"adUnitId\":\"is-1\"," + READY));
    }

    @Test
    public void nativeInterstitialShowsButtonsAndClosesOnItsButton() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        // nativeAdUnitId selects the native interstitial. The first button carries data 'go' and
        // close:true; the second has only text.
        Cb cb = exec("interstitialAd", "[{nativeAdUnitId:'ni-1', buttons:[{text:'Play', data:'go', close:true}, {text:'More'}]}]");
        idle();
        // The content container holds exactly one view, the rendered ad.
        ViewGroup content = (ViewGroup) viewWithTag("NativeADContentContainer");
        assertEquals(1, content.getChildCount());
        // The first button's text goes to btnPromotionText and the second's to btnLinkText.
        TextView promotion = (TextView) viewWithTag("btnPromotionText");
        assertEquals("Play", promotion.getText().toString());
        assertEquals("More", ((TextView) viewWithTag("btnLinkText")).getText().toString());
        View debug = viewWithTag("txtDebugInfo");
        // The loop checks that the debug text is still hidden before each tap, so nine taps on
        // txtContactSupport are not enough and the tenth reveals it.
        for (int tap = 1; tap <= 10; tap++) {
            assertEquals(View.GONE, debug.getVisibility());
            viewWithTag("txtContactSupport").performClick();
        }
        assertEquals(View.VISIBLE, debug.getVisibility());
        // The debug text begins with the network tag and the unit id.
        assertTrue(((TextView) debug).getText().toString().startsWith("[trad]ni-1"));
        // Clicking the close:true button sends a uiclick event with that button's data, hides the
        // ad container and answers the pending interstitialAd call OK.
        promotion.performClick();
        idle();
        assertTrue(events.texts(), events.texts().endsWith("OK:\"uiclick\" \"go\""));
        assertEquals(View.GONE, adContainer().getVisibility());
        assertEquals("OK:\"OK\"", cb.texts());
    }

    @Test
    public void bannerShowsAtTheBottomOfTheAdContainerAndHides() throws Exception {
        init("{}", "null");
        // cacheTTL 60 keeps the banner for reuse; RulesTest shows reuse against a cacheTTL of 0.
        TPBanner banner = showBanner("bn-1", 60);
        assertNotNull(banner);
        // The banner is a direct child of the ad container and has one child view, the loaded ad.
        assertEquals(adContainer(), banner.getParent());
        assertEquals(1, banner.getChildCount());
        exec("hideBanner", "[]");
        idle();
        assertNull(findBanner());
    }

    @Test
    public void nativeBannerShowsNothing() throws Exception {
        init("{}", "null");
        // bannerType 2 asks for a native banner; nothing is added to the container, even after the
        // same waits as bannerType 1.
        exec("showBanner", "[{adUnitId:'nb-1', bannerType:2}]");
        idle();
        idleFor(100);
        assertNull(findBanner());
    }

    @Test
    public void splashShowsInTheAdContainerAtInit() throws Exception {
        init("{}", "null");
        // The splash unit set here has no visible effect in this run. It is only shown after the
        // activity is destroyed and started again.
        exec("updateSplashUnitID", "['sp-1', 300]");
        // Destroying and restarting the activity does what a relaunch does, so init below runs
        // against a new web view and plugin.
        controller.pause().stop().destroy();
        start();
        init("{}", "null");
        // Right after init the splash is the single view in the container, and it is gone once its
        // show time has passed.
        assertEquals(1, adContainer().getChildCount());
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals(0, adContainer().getChildCount());
    }

    @Test
    public void loadNativeAdAnswersNotSupported() throws Exception {
        init("{}", "null");
        // The stock plugin answers loadNativeAD with an error.
        assertEquals("ERROR:\"native ad not supported\"", exec("loadNativeAD", "['nt-1']").texts());
    }

    @Test
    public void nativeAdEventsReachTheLoadedAd() throws Exception {
        List<String> calls = new ArrayList<>();
        // Replaces the plugin with one whose createNative returns an ad that succeeds as soon as
        // it is loaded and records show and click notifications with the placement id.
        plugin = new TradPlusCordova() {
            @Override
            protected NativeADBase createNative() {
                return new NativeADBase() {
                    @Override
                    protected void Load() {
                        // The success is reported synchronously, so loadNativeAD below is answered
                        // without any idle.
                        mCallback.onLoadSuccess();
                    }

                    @Override
                    protected void notifyADShow() {
                        calls.add("show " + mPlacementID);
                    }

                    @Override
                    protected void notifyADClick() {
                        calls.add("click " + mPlacementID);
                    }

                    @Override
                    protected void notifyADClose() {
                    }
                };
            }
        };
        // Adding the instance to the PluginManager initializes it with the host's web view, which
        // exec needs, since exec goes through the plugin field reassigned above.
        webView.getPluginManager().addService(new PluginEntry("NativeAds", plugin));
        init("{}", "null");
        assertEquals("OK:\"OK\"", exec("loadNativeAD", "['nt-1']").texts());
        exec("onNativeShow", "['nt-1']");
        exec("onNativeClick", "['nt-1']");
        // No ad was loaded for nt-2, so this click reaches nothing and the expected list has only
        // the two nt-1 calls.
        exec("onNativeClick", "['nt-2']");
        assertEquals("[show nt-1, click nt-1]", calls.toString());
    }

    @Test
    public void eventListenerGetsReadyStatesReplayedAndLaterChanges() throws Exception {
        init("{RewardedVideo:'rv-1'}", "null");
        Cb events = exec("setADEventsListener", "[]");
        // The first result is exactly the replayed state of the preloaded unit, with no other
        // events before it.
        assertEquals("OK:\"readystatechange\" {\"adUnitType\":\"RewardedVideo\",\"adUnitId\":\"rv-1\"," + READY + "}",
                events.texts());
        // Playing consumes the cached video, so the unit's state changes to not ready.
        exec("playAD", "['rv-1']");
        assertTrue(events.texts().endsWith("\"adUnitId\":\"rv-1\",\"isReady\":false}"));
        // The listener result keeps the callback open so that later events can still be sent
        // through it.
        assertTrue(events.results.get(0).getKeepCallback());
    }

    @Test
    public void unknownActionIsAnErrorAndNotHandled() throws Exception {
        init("{}", "null");
        Cb cb = new Cb();
        // An unknown action returns false from execute and also sends an error to the callback.
        assertFalse(plugin.execute("nope", new JSONArray(), cb));
        assertEquals("ERROR:\"action [nope] not supported\"", cb.texts());
    }

    @Test
    public void callsBeforeInitRunInOrderOnceTheSdkIsUp() throws Exception {
        Cb cb = new Cb();
        // Before init, execute accepts any action and returns true while holding the call back.
        assertTrue(plugin.execute("first", new JSONArray(), cb));
        assertTrue(plugin.execute("second", new JSONArray(), cb));
        idle();
        // Running the looper does not release the held calls; only a finished init does.
        assertEquals("", cb.texts());
        init("{}", "null");
        // Once the SDK is up, the held calls run in the order they were made.
        assertEquals("ERROR:\"action [first] not supported\",ERROR:\"action [second] not supported\"", cb.texts());
    }

    @Test
    public void pageReloadDropsTheListenerAndHidesTheBanner() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        assertNotNull(showBanner("bn-1", 60));
        // onReset happens on a page reload; it removes the shown banner and drops the registered
        // listener.
        webView.getPluginManager().onReset();
        idle();
        assertNull(findBanner());
        exec("preloadVideo", "['rv-1']");
        idle();
        // The preload still happens, but the old listener receives no event for it.
        assertEquals("", events.texts());
    }

    @Test
    public void blockedAdLaunchDoesNotStartAndCountsTheVideoAsRewarded() throws Exception {
        // forceScheme 'market' with no conditions marks market links as launches to block.
        init("{RewardedVideo:'rv-1'}", "{forceScheme:['market'], condition:[]}");
        Cb cb = exec("playAD", "['rv-1', {timeout: 30}]");
        idle();
        // The https launch goes through, and the market launch is blocked.
        startFromApp("https://example.org/");
        startFromApp("market://details?id=other.app");
        // The video is closed without a reward callback, yet the call is answered OK, so the
        // blocked launch counted as the reward.
        TPReward.last.listener.onAdClosed(new TPAdInfo("rv-1"));
        assertEquals("OK:\"OK\"", cb.texts());
        // The process's own Instrumentation is put back before reading which activities were
        // started.
        restoreInstrumentation();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the https intent was started; the market intent never reached the application.
        assertEquals("https", started.getScheme());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // checkActivities(true) makes intents without a handler throw. With the hook installed
        // again, that failure still reaches the caller instead of being absorbed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BlockAutoLaunchAppAd.hookStartActivity();
        assertThrows(ActivityNotFoundException.class, () -> startFromApp("nohandler://x"));
    }

    @Test
    public void impressionAndClickReachRegisteredListeners() throws Exception {
        List<String> seen = new ArrayList<>();
        // Only the six-argument onImpression records anything; the four-argument form is left
        // empty.
        ADPluginBase.IADAnalyticsListener listener = new ADPluginBase.IADAnalyticsListener() {
            @Override
            public void onImpression(ADPluginBase.ADN_ID adn, String sub, ADPluginBase.ADN_ID real, String realSub) {
            }

            @Override
            public void onImpression(ADPluginBase.ADN_ID adn, String sub, ADPluginBase.ADN_ID real, String realSub,
                                     String adType, double price) {
                seen.add("impression " + adn + " " + adType + " " + real + " " + realSub);
            }

            @Override
            public void onClick(ADPluginBase.ADN_ID adn, String sub, ADPluginBase.ADN_ID real, String realSub) {
                seen.add("click " + adn);
            }
        };
        // The listener is registered before init so that it sees the interstitial's impression.
        ADPluginBase.RegisterADAnalyticsListener(listener);
        init("{}", "null");
        exec("interstitialAd", "[{adUnitId:'is-1'}]");
        idle();
        TPAdInfo info = new TPAdInfo("is-1");
        // The expected output shows this click, with network id 21, reported as SIGMOB.
        info.adNetworkId = "21";
        TPInterstitial.last.listener.onAdClicked(info);
        // After unregistering, the second click is not recorded, so the list has a single click.
        ADPluginBase.UnregisterADAnalyticsListener(listener);
        TPInterstitial.last.listener.onAdClicked(info);
        assertEquals("[impression UNKNOWN Interstitial TRADPLUS is-1, click SIGMOB]", seen.toString());
    }

    @Test
    public void shownAdsAreReported() throws Exception {
        init("{RewardedVideo:'rv-1'}", "null");
        exec("playAD", "['rv-1', {timeout: 30}]");
        idle();
        exec("interstitialAd", "[{adUnitId:'is-1'}]");
        idle();
        TPAdInfo info = new TPAdInfo("is-1");
        info.ecpmPrecision = "exact";
        info.ecpm = "12.5";
        TPInterstitial.last.listener.onAdImpression(info);
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CordovaAnalytics")) {
            // The play time varies from run to run, so it is replaced by N before the comparison.
            lines.add(item.msg.replaceAll("playTimeMs=\\d+", "playTimeMs=N"));
        }
        // The expected output shows a cache hit, a result and an impression for the preloaded
        // video, and two interstitial impressions. Only the second, sent with ecpmPrecision
        // "exact", adds currency and ecpm.
        assertEquals("[ad_cache_efficiency cacheHit=true adType=RewardedVideo plugin=tradplus placementId=rv-1, "
                + "ad_result adType=RewardedVideo plugin=tradplus placementId=rv-1 result=true playTimeMs=N, "
                + "ad_impression adType=RewardedVideo adSourceName= adSourcePlacementId= adNetwork=tradplus placementId=rv-1 isoCode=, "
                + "ad_impression adType=Interstitial adSourceName= adSourcePlacementId= adNetwork=tradplus placementId=is-1 isoCode=, "
                + "ad_impression adType=Interstitial adSourceName= adSourcePlacementId= adNetwork=tradplus placementId=is-1 isoCode= currency=CNY ecpm=12.5]",
                lines.toString());
    }

    @Test
    public void nativeAdRendererFillsTheItemLayout() throws Exception {
        // A real 4x4 PNG in the cache directory gives the renderer a local path to load for both
        // images.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ADPluginBase.NativeADRenderer renderer = new ADPluginBase.NativeADRenderer();
        // AD_LAYOUT_IMAGE shows the single ad image and hides the image list container.
        ViewGroup view = renderer.createView(activity, ADPluginBase.NativeADRenderer.AD_LAYOUT_IMAGE);
        activity.setContentView(view);
        assertEquals(View.VISIBLE, renderer.getAdImage().getVisibility());
        assertEquals(View.GONE, renderer.getImageListContainer().getVisibility());
        renderer.setTitle("Title");
        renderer.setDesc("Desc");
        renderer.setCTAText("Install");
        assertEquals("Title", renderer.getTitle().getText().toString());
        assertEquals(View.VISIBLE, renderer.getDesc().getVisibility());
        assertEquals("Install", renderer.getCTAButton().getText().toString());
        renderer.setADImageURL(png.getPath());
        renderer.setAppLogoURL(png.getPath());
        // The images load on other threads, so the test polls and advances the main looper by 16
        // ms each round until both drawables are bitmaps.
        waitFor(() -> {
            idleFor(16);
            return renderer.getAdImage().getDrawable() instanceof BitmapDrawable
                    && renderer.getAdLogo().getDrawable() instanceof BitmapDrawable;
        });
    }

    private void startFromApp(String uri) {
        // NEW_TASK is required because the intent is started from the application context and not
        // from an activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        RuntimeEnvironment.getApplication().startActivity(intent);
    }
}
