/*
 * Checks the rules and error paths under the plugin's jobs: SDK error mapping, play timeouts and
 * refusals, reloads of stale ads, banner reuse and cooldown, the splash on resume, DisableADS
 * launch matching through InstrumentationProxy.isQuickApp, the one-plugin init rule of
 * MultiPluginCoordinator, and unit removal. Several tests call the listener of TPReward.last or
 * TPInterstitial.last directly, or detach it, to make an SDK event happen at a chosen point.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.reward.TPReward;

import cordova.plugins.ads.tradplus.TradPlusCordova;
import cordova.plugins.blocklaunchappad.InstrumentationProxy;

import org.apache.cordova.PluginEntry;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends ExampleHost {

    @Test
    public void tradPlusLoadErrorsAreMappedAndLateLoadsIgnored() throws Exception {
        init("{}", "null");
        Cb quota = exec("preloadVideo", "['rv-1']");
        // TradPlus error 4 is answered as -2 and error 7 as -3.
        TPReward.last.listener.onAdFailed(new TPAdError(4, "quota"));
        Cb other = exec("preloadVideo", "['rv-1']");
        TPReward.last.listener.onAdFailed(new TPAdError(7, "no fill"));
        // The idle lets the SDK's own pending loads finish. Each callback still holds only its
        // error and the unit stays not ready, so a load that ends after its failure was reported
        // is ignored.
        idle();
        assertEquals("ERROR:-2", quota.texts());
        assertEquals("ERROR:-3", other.texts());
        assertTrue(exec("setADEventsListener", "[]").texts().endsWith("\"isReady\":false}"));
        Cb cached = exec("preloadVideo", "['rv-1']");
        // Error 8 is answered as success.
        TPReward.last.listener.onAdFailed(new TPAdError(8, "no need to load again"));
        assertEquals("OK:\"OK\"", cached.texts());
    }

    @Test
    public void playWaitsForTheConfiguredTimeoutThenGivesUp() throws Exception {
        init("{}", "null");
        // Without options, a no-fill failure answers the play at once with -3.
        Cb failed = exec("playAD", "['rv-1']");
        TPReward.last.listener.onAdFailed(new TPAdError(7, "no fill"));
        idle();
        assertEquals("ERROR:-3", failed.texts());
        Cb cb = exec("playAD", "['rv-1', {timeout: 3}]");
        Thread.sleep(1500);
        assertEquals("", cb.texts());
        // The loop only sleeps and never runs the looper. The -1 answer therefore comes from a
        // timer running on wall-clock time, about 3 s after the call.
        long end = System.currentTimeMillis() + 10000;
        while (cb.results.isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("ERROR:-1", cb.texts());
    }

    @Test
    public void secondPlayWhileOneWaitsIsRefused() throws Exception {
        init("{}", "null");
        Cb first = exec("playAD", "['rv-1', {timeout: 30}]");
        // While the first play is waiting, a second play of the same unit is refused at once with
        // -3, and the first still completes.
        assertEquals("ERROR:-3", exec("playAD", "['rv-1', {timeout: 30}]").texts());
        idle();
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals("OK:\"OK\"", first.texts());
    }

    @Test
    public void expiredCachedVideoIsReloadedAndPlayed() throws Exception {
        init("{RewardedVideo:'rv-1'}", "null");
        TPReward stale = TPReward.last;
        // Detaching the listener and then showing the ad uses up the cached video without the
        // plugin being told, which leaves a stale cache.
        stale.listener = null;
        stale.showAd(null, "");
        Cb cb = exec("playAD", "['rv-1', {timeout: 30}]");
        idle();
        // The play notices the stale ad and creates a new TPReward for the load.
        assertNotSame(stale, TPReward.last);
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals("OK:\"OK\"", cb.texts());
    }

    @Test
    public void videoClosedBeforeTheRewardIsCanceled() throws Exception {
        init("{RewardedVideo:'rv-1'}", "null");
        Cb cb = exec("playAD", "['rv-1', {timeout: 30}]");
        idle();
        // The video closes without a reward first, so the play is answered -4.
        TPReward.last.listener.onAdClosed(new TPAdInfo("rv-1"));
        assertEquals("ERROR:-4", cb.texts());
    }

    @Test
    public void interstitialLoadFailureIsAnsweredAndReloaded() throws Exception {
        init("{}", "null");
        Cb events = exec("setADEventsListener", "[]");
        Cb cb = exec("preloadInterstitialAd", "[{adUnitId:'is-1'}]");
        Cb play = exec("interstitialAd", "[{adUnitId:'is-1'}]");
        // A single failure answers both the waiting preload and the waiting show with -2.
        TPInterstitial.last.listener.onAdFailed(new TPAdError(4, "quota"));
        idle();
        assertEquals("ERROR:-2", cb.texts());
        assertEquals("ERROR:-2", play.texts());
        // After the failure, a reload follows 3000 ms later.
        idleFor(3000);
        assertTrue(events.texts().contains("\"adUnitId\":\"is-1\",\"isReady\":true"));
    }

    @Test
    public void interstitialThatWentStaleFailsToShowAndIsReloaded() throws Exception {
        init("{Interstitial:'is-1'}", "null");
        // The cached interstitial is used up silently, so the next show fails with -5 and a reload
        // follows.
        TPInterstitial.last.listener = null;
        TPInterstitial.last.showAd(null, "");
        Cb events = exec("setADEventsListener", "[]");
        Cb cb = exec("interstitialAd", "[{adUnitId:'is-1'}]");
        idle();
        assertEquals("ERROR:-5", cb.texts());
        idleFor(3000);
        assertTrue(events.texts().endsWith("\"adUnitId\":\"is-1\",\"isReady\":true}"));
    }

    @Test
    public void bannerIsReusedUntilItsCacheExpires() throws Exception {
        init("{}", "null");
        TPBanner kept = showBanner("bn-1", 60);
        exec("hideBanner", "[]");
        assertSame(kept, showBanner("bn-1", 60));
        exec("hideBanner", "[]");
        // With cacheTTL 0, every showBanner builds a new banner, whereas with 60 the same instance
        // comes back.
        TPBanner expiring = showBanner("bn-2", 0);
        exec("hideBanner", "[]");
        assertNotSame(expiring, showBanner("bn-2", 0));
    }

    @Test
    public void noBannerShowsDuringTheCooldownAfterDismissal() throws Exception {
        init("{}", "null");
        // After the user closes a banner, the 30-unit cooldown keeps the next showBanner from
        // adding anything.
        plugin.setBannerCooldown(30);
        showBanner("bn-1", 60).listener.onAdClosed(new TPAdInfo("bn-1"));
        exec("hideBanner", "[]");
        assertNull(showBanner("bn-1", 60));
    }

    @Test
    public void splashOnResumeFollowsTheIntervalRestartsAndTheTenSecondWindow() throws Exception {
        init("{}", "null");
        assertEquals(0, pauseAndResume());
        exec("updateSplashUnitID", "['sp-1', 300]");
        // A resume right after a splash unit is set shows nothing.
        assertEquals(0, pauseAndResume());
        // An empty unit with interval -1 shows nothing either.
        exec("updateSplashUnitID", "['', -1]");
        assertEquals(0, pauseAndResume());
        exec("updateSplashUnitID", "['sp-1', 300]");
        // After the PluginManager's onDestroy, the next resume does show the splash, which goes
        // away after its show time.
        webView.getPluginManager().onDestroy();
        assertEquals(1, pauseAndResume());
        idleFor(TradPlusSdk.SHOW_MS);
        assertEquals(0, adContainer().getChildCount());
        // Interval -1 stops the splash on resume even with a unit set.
        exec("updateSplashUnitID", "['sp-1', -1]");
        assertEquals(0, pauseAndResume());
    }

    /** The number of views in the ad container once the app is back. */
    private int pauseAndResume() {
        controller.pause().resume();
        // The idle lets a splash that the resume triggers be added before the count is taken.
        idle();
        return adContainer().getChildCount();
    }

    @Test
    public void launchRulesOfDisableAds() throws Exception {
        // The launch rules are held in a static field; with none set, nothing counts as an ad
        // launch.
        ADPluginBase.disableADSJson = null;
        assertFalse(quickApp("market://details"));
        // forceScheme 'mark' matches market links, so the scheme test is not exact equality. Each
        // condition matches on scheme, host, path and params, and params_decode adds a check on
        // values in the query.
        ADPluginBase.disableADSJson = new JSONObject("{forceScheme:['mark'], forcePlatform:['sigmob'], condition:["
                + "{scheme:'app', host:'ad', path:'/land', params:'a=1,*'},"
                + "{scheme:'star', host:'*', path:'*', params:'*', params_decode:[]},"
                + "{scheme:'dec', host:'*', path:'*', params:'x=secret', params_decode:['secret']},"
                + "{scheme:'nod', host:'*', path:'*', params:'*', params_decode:['nope']}]}");
        assertTrue(quickApp("market://details"));
        // Host 'ad' and path '/land' match 'adhost' and '/landing'. Params 'a=1,*' needs a=1 in
        // the query, so a different host, a different path or a missing a=1 each fail.
        assertTrue(quickApp("app://adhost/landing?a=1&b=2"));
        assertFalse(quickApp("app://other/landing?a=1"));
        assertFalse(quickApp("app://adhost/home?a=1"));
        assertFalse(quickApp("app://adhost/landing?b=2"));
        assertTrue(quickApp("star://h/p?q"));
        // Wildcards still need a hierarchical URI with a query, so an opaque URI or a URI without
        // a query fails.
        assertFalse(quickApp("star:opaque"));
        assertFalse(quickApp("star://h/p"));
        assertTrue(quickApp("dec://h/p?x=secret"));
        // The listed decode value 'nope' does not occur in the query, so the match fails.
        assertFalse(quickApp("nod://h/p?q"));
        assertFalse(quickApp("https://example.org/?q"));
        // The proxy is used here only as an analytics listener; its impressions update what the
        // rules act on.
        InstrumentationProxy proxy = new InstrumentationProxy(null);
        proxy.onImpression(ADPluginBase.ADN_ID.SIGMOB, "", ADPluginBase.ADN_ID.TRADPLUS, "", "RewardedVideo", 0);
        // After an impression from a network in forcePlatform, even a plain https link counts as
        // an ad launch.
        assertTrue(quickApp("https://example.org/?q"));
        proxy.onImpression(ADPluginBase.ADN_ID.UNKNOWN, "", ADPluginBase.ADN_ID.TRADPLUS, "", "RewardedVideo", 0);
        // An impression from another network clears that state again.
        assertFalse(quickApp("https://example.org/?q"));
    }

    @Test
    public void initFromASecondAdPluginIsRefused() throws Exception {
        init("{}", "null");
        // A second plugin instance with a different name stands for another ad plugin in the same
        // app.
        TradPlusCordova other = new TradPlusCordova() {
            @Override
            protected String getPluginName() {
                return "other";
            }
        };
        webView.getPluginManager().addService(new PluginEntry("OtherAds", other));
        Cb cb = new Cb();
        other.execute("adsPluginInit", new JSONArray("[{Init:{tradplus_app_id:'app-2'}}]"), cb);
        // The first plugin name to start the SDK wins, so this init is refused with -1 and the app
        // id stays app-1.
        assertEquals("ERROR:-1", cb.texts());
        assertEquals("app-1", TradPlusSdk.getAppId());
    }

    @Test
    public void unitSetToFalseIsRemoved() throws Exception {
        init("{NativeInterstitial:'ni-1', Interstitial:'is-1'}", "null");
        Cb events = exec("setADEventsListener", "[]");
        // While NativeInterstitial is set, Interstitial is-1 is not preloaded.
        assertFalse(events.texts().contains("is-1"));
        // Setting a unit to false removes it, and is-1 is then loaded.
        exec("adsSetUnitIDs", "[{NativeInterstitial:false}]");
        idle();
        assertTrue(events.texts().contains("\"adUnitId\":\"is-1\",\"isReady\":true"));
    }

    private boolean quickApp(String uri) {
        // Builds a VIEW intent for the URI and asks the proxy whether it counts as an ad launch
        // under the current rules.
        return InstrumentationProxy.isQuickApp(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }
}
