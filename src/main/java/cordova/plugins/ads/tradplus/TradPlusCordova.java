/*
 * Connects the TradPlus ad SDK to the ADPluginBase framework: it starts the SDK and supplies one
 * wrapper per ad format (splash, banner, rewarded video, interstitial, native interstitial).
 * Startup sets a channel segment map, registers an init listener and optionally sets the WeChat
 * app id and starts GroMore, all before initSdk runs. Once init completes, the listener sets up
 * the Sigmob user-data controller and then calls OnInitSuccess. Each wrapper turns SDK listener
 * callbacks into mCallback events and sends impressions and clicks through NotifyImpression and
 * NotifyClick. Those two methods map network ids and error codes through the static tables built
 * in the class initializer.
 */
package cordova.plugins.ads.tradplus;

import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nowheregames.sdanalytics.ACRAApplication;
import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.tradplus.ads.base.GlobalTradPlus;
import com.tradplus.ads.base.bean.TPAdError;
import com.tradplus.ads.base.bean.TPAdInfo;
import com.tradplus.ads.base.bean.TPBaseAd;
import com.tradplus.ads.base.util.SegmentUtils;
import com.tradplus.ads.open.LoadAdEveryLayerListener;
import com.tradplus.ads.open.TradPlusSdk;
import com.tradplus.ads.open.banner.BannerAdListener;
import com.tradplus.ads.open.banner.TPBanner;
import com.tradplus.ads.open.interstitial.InterstitialAdListener;
import com.tradplus.ads.open.interstitial.TPInterstitial;
import com.tradplus.ads.open.nativead.NativeAdListener;
import com.tradplus.ads.open.nativead.TPNative;
import com.tradplus.ads.open.reward.RewardAdListener;
import com.tradplus.ads.open.reward.TPReward;
import com.tradplus.ads.open.splash.SplashAdListener;
import com.tradplus.ads.open.splash.TPSplash;

import cordova.plugins.ads.ADPluginBase;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TradPlusCordova extends ADPluginBase {
    public static final String ADNetworkName = "tradplus";
    private static final String TAG = "TradPlusCordova";
    /**
     * Keys are the adNetworkId strings reported in TPAdInfo. convertADNID turns any id missing
     * from this table into ADN_ID.UNKNOWN, so a new network still reports instead of failing.
     */
    private static final Map<String, ADPluginBase.ADN_ID> ADN_ID_MAP;
    /**
     * Maps SDK error codes to plugin error codes. convertErrorCode sends any code not listed here
     * to AD_ERROR_CODE_ERROR.
     */
    private static final Map<Integer, Integer> ERROR_CODE_MAP;
    /**
     * The splash wrapper only logs this SDK error code and the rewarded wrapper reports it as a
     * load success. The banner and interstitial wrappers pass it through convertErrorCode, where
     * it becomes AD_ERROR_CODE_ERROR because 8 is not in ERROR_CODE_MAP.
     */
    private static final int TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN = 8;
    /**
     * Guard that keeps SigmobUserDataCustomController.init to one run per plugin instance, even if
     * the init listener fires more than once.
     */
    private Boolean mSigmobUserDataCustomControllerInitialized = false;

    static {
        // Both tables are filled once here and then wrapped unmodifiable, so lookups never see
        // them change at runtime.
        Map<String, ADPluginBase.ADN_ID> map = new ArrayMap<>();
        map.put("1",ADN_ID.META);
        map.put("2",ADN_ID.ADMOB);
        map.put("16",ADN_ID.TENCENT);
        map.put("17",ADN_ID.CSJ);
        map.put("18",ADN_ID.MINTEGRAL);
        map.put("19",ADN_ID.PANGLE);
        map.put("20",ADN_ID.KUAISHOU);
        map.put("21",ADN_ID.SIGMOB);
        map.put("27",ADN_ID.CROSS_PROMOTION);
        map.put("40",ADN_ID.ADX);
        map.put("43",ADN_ID.BAIDU);
        map.put("44",ADN_ID.KLEVIN);
        map.put("63",ADN_ID.TAPTAP);
        ADN_ID_MAP = Collections.unmodifiableMap(map);

        Map<Integer, Integer> errorMap = new ArrayMap<>();
        errorMap.put(1,0);
        // Entry 1 maps to 0 rather than an error constant, and entry 4 maps to the quota-limit
        // code, so callers can tell quota exhaustion apart from a generic failure.
        errorMap.put(4,AD_ERROR_CODE_QUOTA_LIMIT);
        ERROR_CODE_MAP = Collections.unmodifiableMap(errorMap);
    }

    @Override
    protected void adsPluginInitialize() {
        if(canInitializeExclusively() == false)
            return;
        String appId = getPluginPreference("tradplus_app_id");

        // The channel name from ACRAApplication is handed to SegmentUtils.initCustomMap before
        // init, so it is in place for the SDK's segment settings.
        HashMap<String, String> complete_map = new HashMap<String, String>();
        complete_map.put("channel", ACRAApplication.getChannelName(cordova.getContext()));

        SegmentUtils.initCustomMap(complete_map);
        TradPlusSdk.setAuthUID(cordova.getContext(), true);
        // The listener is registered before initSdk so the completion callback has a target. The
        // Sigmob setup runs first, so it is done before OnInitSuccess lets the framework load ads.
        TradPlusSdk.setTradPlusInitListener(()->{
            customSigmobBeforeLoad();

            OnInitSuccess();
        });
        // The WeChat app id is optional: when the wechatappid preference is absent, getString
        // returns the null default and GlobalTradPlus is left unchanged.
        String wxAppId = webView.getPreferences().getString("wechatappid",null);
        if(wxAppId != null)
            GlobalTradPlus.getInstance().setWxAppId(wxAppId);
        // GroMore is set up before initSdk, and silently skipped when its adapter class cannot be
        // loaded.
        customGromore();
        TradPlusSdk.initSdk(cordova.getContext(), appId);
    }

    /**
     * Reports an impression with the actual network from convertADNID, TRADPLUS as the mediation
     * layer, and the CNY eCPM converted with Double.valueOf.
     */
    protected static void NotifyImpression(TPAdInfo info,String adType){
        ADPluginBase.NotifyImpression(
                convertADNID(info),
                info.adSourcePlacementId,
                ADN_ID.TRADPLUS,
                info.tpAdUnitId,
                adType,
                Double.valueOf(info.ecpmcny));
    }

    /**
     * Click counterpart of NotifyImpression: the same network mapping, without type or revenue.
     */
    protected static void NotifyClick(TPAdInfo info){
        ADPluginBase.NotifyClick(
                convertADNID(info),
                info.adSourcePlacementId,
                ADN_ID.TRADPLUS,
                info.tpAdUnitId);
    }

    /**
     * The flag is set before init is called, so a second call made while init is running also
     * returns early.
     */
    public void customSigmobBeforeLoad() {
        if (mSigmobUserDataCustomControllerInitialized) {
            return;
        }

        mSigmobUserDataCustomControllerInitialized = true;

        SigmobUserDataCustomController.init(this);
    }

    // Initializes the GroMore adapter through reflection when it is bundled
    private void customGromore() {
        // Any exception, including ClassNotFoundException when the GroMore adapter is not
        // packaged, is caught and ignored, so the app starts without it. Only a static getInstance
        // is invoked. The instance then gets initSDKwithMixCSJ with the app context and the
        // gm_app_id preference.
        try {
            Class<?> initManagerClass = Class.forName("com.gm.mediation.adapters.InitManager");
            Method getInstance = initManagerClass.getDeclaredMethod("getInstance");
            if (Modifier.isStatic(getInstance.getModifiers())) {
                Object initManager = getInstance.invoke(null);

                Method initSDK = initManagerClass.getMethod("initSDKwithMixCSJ", Context.class, String.class);

                String gromoreAppId = getPluginPreference("gm_app_id");
                initSDK.invoke(initManager, cordova.getContext(), gromoreAppId);
            }
        }catch (Exception e){
        }
    }

    @Override
    protected ADPluginBase.RewardedVideoADBase createVideo() {
        return new TradRewardedVideo();
    }
    @Override
    protected ADPluginBase.BannerADBase createBanner() {
        return new TradBanner();
    }
    @Override
    protected ADPluginBase.InterstitialADBase createInterstitial() {
        return new TradInterstitial();
    }
    @Override
    protected ADPluginBase.NativeADBase createNative() {
        // This plugin provides no plain native wrapper; native ads are served only through
        // createNativeInterstitial.
        return null;
    }
    @Override
    protected ADPluginBase.NativeInterstitialADBase createNativeInterstitial() {
        return new TradNativeInterstitial();
    }
    @Override
    protected ADPluginBase.SplashADBase createSplash() {return new TradSplash();}
    @Override
    protected int getBannerADType() {
        // The framework receives the banner as a View through TradBanner.getBannerView, rather
        // than having the SDK place it.
        return BANNER_AD_TYPE_VIEW;
    }
    @Override
    protected String getPluginName() {
        return "tradplus";
    }
    public void onReset(){
        super.onReset();
    }

    /**
     * Example: adNetworkId "19" gives ADN_ID.PANGLE, and "99" gives ADN_ID.UNKNOWN.
     */
    private static ADN_ID convertADNID(TPAdInfo info){
        ADN_ID id = ADN_ID_MAP.get(info.adNetworkId);
        return id != null ? id : ADN_ID.UNKNOWN;
    }
    /**
     * Example: error code 4 returns AD_ERROR_CODE_QUOTA_LIMIT, 1 returns 0, and 8 or any other
     * unlisted code returns AD_ERROR_CODE_ERROR.
     */
    private static int convertErrorCode(TPAdError error){
        Integer c = ERROR_CODE_MAP.get(error.getErrorCode());
        return c == null ?  AD_ERROR_CODE_ERROR :  c;
    }
    /**
     * Splash ads have no separate Load step: Show loads on demand and shows as soon as the ad
     * arrives. The TPSplash object is kept across shows, and Dispose preloads the next ad.
     */
    private static class TradSplash extends ADPluginBase.SplashADBase {
        TPSplash mAD;

        @Override
        protected void Show(final ViewGroup container) {
            // The TPSplash is created once for this placement; later Show calls reuse it.
            if(mAD == null) {
                mAD = new TPSplash(cordova.getActivity(), mPlacementID);
            }
            // A new listener is attached on every Show. It replaces the old one and captures the
            // current container, so close and show target the container passed in this call.
            mAD.setAdListener(new SplashAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo, TPBaseAd tpBaseAd) {
                    // The ad is shown inside the load callback, so a cold Show needs no second
                    // call from the framework.
                    mAD.showAd(container);
                }

                @Override
                public void onAdLoadFailed(TPAdError tpAdError) {
                    if(tpAdError.getErrorCode()==TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN)
                        Log.d(TAG, "onAdLoadFailed: no need to load again");
                    else {
                        mCallback.onLoadFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                    }
                }

                @Override
                public void onAdShowFailed(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                    mCallback.onShowFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }


                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    // Views are removed from the container before onClose, so the framework gets
                    // the container back empty.
                    container.removeAllViews();
                    mCallback.onClose();
                }
                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    mCallback.onClick();
                    NotifyClick(tpAdInfo);
                }
                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    super.onAdImpression(tpAdInfo);
                    // With exact precision, the ecpm string goes through Double.parseDouble and is
                    // reported in CNY. Any other precision is reported without revenue.
                    if("exact".equals(tpAdInfo.ecpmPrecision))
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode,
                                "CNY",
                                Double.parseDouble(tpAdInfo.ecpm));
                    else
                        CordovaAnalytics.ReportADImpression(cordova.getContext(),
                                CordovaAnalytics.ADType_Splash,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode);
                    NotifyImpression(tpAdInfo,CordovaAnalytics.ADType_Splash);
                }
            });
            // If the preload started in Dispose has finished, the ad shows at once. Otherwise
            // loadAd starts a load and onAdLoaded shows it.
            if(mAD.isReady())
                mAD.showAd(container);
            else
                mAD.loadAd(null);
        }

        @Override
        protected void Dispose() {
            mAD.setAdListener(null);
            // After 1000 ms a Timer thread calls loadAd, so a later Show can find the ad ready.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mAD.loadAd(null);
                }
            }, 1000);
        }
    }
    /**
     * Each Load builds a new TPBanner, sized and placed here and shown only after it reports
     * ready. The instance type keeps one wrapper per placement.
     */
    private static class TradBanner extends ADPluginBase.BannerADBase{
        private TPBanner mBanner;
        /**
         * Never reset, so only the first onAdLoaded this wrapper receives starts the readiness
         * poll; later SDK refreshes do not start it again.
         */
        private boolean mOnLoadedCalled = false;
        TradBanner(){
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }
        @Override
        protected void Load() {
            mBanner = new TPBanner(cordova.getActivity());
            // Example on a 1080x2340 screen: width 972, height 234 and left margin (1080-972)/2 =
            // 54, which centres the banner at the bottom.
            DisplayMetrics displayMetrics = cordova.getContext().getResources().getDisplayMetrics();
            // 将宽度设置为屏幕宽度的90%
            int newWidth = (int) (displayMetrics.widthPixels * 0.9);
            // 将高度设置为屏幕高度的10%
            int newHeight = (int) (displayMetrics.heightPixels * 0.1);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(newWidth, newHeight);
            layoutParams.gravity = Gravity.BOTTOM;
            // 设置左右边距，使其居中显示
            int margin = (displayMetrics.widthPixels - newWidth) / 2;
            layoutParams.leftMargin = margin;
            mBanner.setLayoutParams(layoutParams);
            mBanner.setAdListener(new BannerAdListener() {
                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo) {
                    super.onAdLoaded(tpAdInfo);
                    if(!mOnLoadedCalled) {
                        mOnLoadedCalled = true;
                        // The first readiness check runs 100 ms after load. The Handler is created
                        // on the thread that delivers onAdLoaded.
                        new Handler().postDelayed(() -> {
                            waitForReadyAfterLoaded();
                        }, 100);
                    }
                }

                // Polls every 100 ms until the banner reports ready, then reports success and
                // shows it; Dispose ends the poll. new Handler() binds to the calling thread's
                // looper, so this must run on a looper thread.
                private void waitForReadyAfterLoaded(){
                    if(mBanner == null) {
                        return;
                    }
                    if(mBanner.isReady()) {
                        // Success is reported before showAd, so the framework learns of the load
                        // before the banner appears.
                        mCallback.onLoadSuccess();
                        mBanner.showAd();
                    }
                    else {
                        new Handler().postDelayed(() -> {waitForReadyAfterLoaded();}, 100);
                    }
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    super.onAdClicked(tpAdInfo);
                    mCallback.onClick();
                    NotifyClick(tpAdInfo);
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    super.onAdImpression(tpAdInfo);
                    NotifyImpression(tpAdInfo,CordovaAnalytics.ADType_Banner);
                }

                @Override
                public void onAdShowFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                    super.onAdShowFailed(tpAdError, tpAdInfo);
                    mCallback.onShowFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }

                @Override
                public void onAdLoadFailed(TPAdError tpAdError) {
                    super.onAdLoadFailed(tpAdError);
                    mCallback.onLoadFailed(convertErrorCode(tpAdError), tpAdError.getErrorMsg());
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    super.onAdClosed(tpAdInfo);
                    mCallback.onClose();
                }

                @Override
                public void onBannerRefreshed() {
                    super.onBannerRefreshed();
                }
            });
            // Turns off the SDK's show-on-load, so the banner appears only through the readiness
            // poll or Show.
            mBanner.closeAutoShow();
            mBanner.loadAd(mPlacementID);
        }

        @Override
        protected void Show() {
            // Needs a completed Load; mBanner is null after Dispose.
            mBanner.showAd();
        }
        @Override
        protected View getBannerView(){
            return mBanner;
        }

        @Override
        protected boolean hasOnShowEvent() {
            return false;
        }

        @Override
        protected void Dispose() {
            if(mBanner != null){
                // The banner is destroyed and the field set to null, which the readiness poll
                // checks before it touches the banner.
                mBanner.onDestroy();
                mBanner = null;
            }
        }
    }

    /**
     * The wrapper is its own RewardAdListener. One TPReward per placement is kept across loads,
     * and the reward flag collects the outcome of each show.
     */
    private static class TradRewardedVideo extends ADPluginBase.RewardedVideoADBase implements RewardAdListener {
        /**
         * Set by onAdReward and passed to onClose, so the framework sees whether a reward was
         * earned before the ad closed; Dispose clears it.
         */
        private boolean hasReward = false;
        private TPReward mReward = null;
        TradRewardedVideo(){
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
        }

        @Override
        protected void Load() {
            // The SDK object and both listeners are created only on the first Load; later loads
            // reuse them.
            if(mReward == null) {
                mReward = new TPReward(cordova.getActivity(), mPlacementID);
                mReward.setAdListener(this);

                // The per-layer listener only logs each layer's start, source name and failure
                // message; it sends nothing to mCallback.
                mReward.setAllAdLoadListener(new LoadAdEveryLayerListener() {
                    @Override
                    public void onAdStartLoad(String s) {
                        Log.d(TAG,s);
                    }

                    @Override
                    public void oneLayerLoadStart(TPAdInfo tpAdInfo) {
                        Log.d(TAG,tpAdInfo.adSourceName);
                    }

                    @Override
                    public void onBiddingStart(TPAdInfo tpAdInfo) {

                    }

                    @Override
                    public void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError) {

                    }

                    @Override
                    public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                        Log.d(TAG,tpAdError.getErrorMsg());
                    }

                    @Override
                    public void oneLayerLoaded(TPAdInfo tpAdInfo) {
                        Log.d(TAG,tpAdInfo.adSourceName);
                    }

                    @Override
                    public void onAdAllLoaded(boolean flag) {

                    }

                    @Override
                    public void onAdIsLoading(String s) {

                    }
                });
            }

            // An ad that is already loaded is reported as a success at once, with no new request.
            if(mReward.isReady())
                mCallback.onLoadSuccess();
            else
                mReward.loadAd();
        }
        @Override
        protected void Show() {
            // mUIName is passed to showAd as the second argument. If no ad is ready, the show
            // fails with the reload-required code instead of calling the SDK.
            if(mReward.isReady())
                mReward.showAd(cordova.getActivity(), mUIName);
            else
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD,"not ready");
        }
        @Override
        protected void Dispose() {
            // Only the reward flag is reset; mReward stays for the next Load.
            hasReward = false;
        }
        @Override
        public void onAdLoaded(TPAdInfo tpAdInfo) {
            mCallback.onLoadSuccess();
        }
        @Override
        public void onAdImpression(TPAdInfo tpAdInfo) {
            // onShow is sent on impression, before the revenue report, so the framework marks the
            // ad shown even when reporting fails.
            mCallback.onShow();
            if("exact".equals(tpAdInfo.ecpmPrecision))
                CordovaAnalytics.ReportADImpressionWithAccurateEcpm(cordova.getContext(),
                        CordovaAnalytics.ADType_RewardedVideo,
                        tpAdInfo.adSourceName,
                        tpAdInfo.adSourcePlacementId,
                        ADNetworkName,
                        mPlacementID,
                        tpAdInfo.isoCode,
                        "CNY",
                        Double.parseDouble(tpAdInfo.ecpm));
            else
            CordovaAnalytics.ReportADImpression(cordova.getContext(),
                    CordovaAnalytics.ADType_RewardedVideo,
                    tpAdInfo.adSourceName,
                    tpAdInfo.adSourcePlacementId,
                    ADNetworkName,
                    mPlacementID,
                    tpAdInfo.isoCode);
            NotifyImpression(tpAdInfo,CordovaAnalytics.ADType_RewardedVideo);
        }
        @Override
        public void onAdFailed(TPAdError tpAdError) {
            // code == 8 表示手头仍有可用的广告，按加载成功处理
            if(tpAdError.getErrorCode()==TRAD_ERROR_CODE_NO_NEED_TO_LOAD_AGAIN)
                mCallback.onLoadSuccess();
            else
                mCallback.onLoadFailed(convertErrorCode(tpAdError),tpAdError.getErrorMsg());
        }
        @Override
        public void onAdClicked(TPAdInfo tpAdInfo) {
            mCallback.onClick();
            NotifyClick(tpAdInfo);
        }
        @Override
        public void onAdClosed(TPAdInfo tpAdInfo) {
            // Reports true only if onAdReward fired since the last Dispose.
            mCallback.onClose(hasReward);
        }
        @Override
        public void onAdReward(TPAdInfo tpAdInfo) {
            hasReward = true;
        }
        @Override
        public void onAdVideoStart(TPAdInfo tpAdInfo) {
        }
        @Override
        public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
            // A playback error is reported as a show failure, not a load failure.
            mCallback.onShowFailed(convertErrorCode(tpAdError),tpAdError.getErrorMsg());
        }
        @Override
        public void onAdVideoEnd(TPAdInfo tpAdInfo) {
        }
    }
    /**
     * A new TPInterstitial and listener are created on every Load, and the previous object is
     * dropped. Show plays the ad only if it is ready. Dispose does nothing.
     */
    private static class TradInterstitial extends ADPluginBase.InterstitialADBase {
        TPInterstitial mAD;

        @Override
        protected void Load() {
            mAD = new TPInterstitial(cordova.getActivity(),mPlacementID);

            mAD.setAdListener(new InterstitialAdListener() {

                @Override
                public void onAdLoaded(TPAdInfo tpAdInfo) {
                    // Load success comes only from this callback; Load never checks isReady before
                    // requesting.
                    mCallback.onLoadSuccess();
                }

                @Override
                public void onAdFailed(TPAdError tpAdError) {
                    mCallback.onLoadFailed(convertErrorCode(tpAdError),tpAdError.getErrorMsg());
                }

                @Override
                public void onAdImpression(TPAdInfo tpAdInfo) {
                    mCallback.onShow();
                    if("exact".equals(tpAdInfo.ecpmPrecision))
                        CordovaAnalytics.ReportADImpressionWithAccurateEcpm(cordova.getContext(),
                                CordovaAnalytics.ADType_Interstitial,
                                tpAdInfo.adSourceName,
                                tpAdInfo.adSourcePlacementId,
                                ADNetworkName,
                                mPlacementID,
                                tpAdInfo.isoCode,
                                "CNY",
                                Double.parseDouble(tpAdInfo.ecpm));
                    else
                    CordovaAnalytics.ReportADImpression(cordova.getContext(),
                            CordovaAnalytics.ADType_Interstitial,
                            tpAdInfo.adSourceName,
                            tpAdInfo.adSourcePlacementId,
                            ADNetworkName,
                            mPlacementID,
                            tpAdInfo.isoCode);
                    NotifyImpression(tpAdInfo,CordovaAnalytics.ADType_Interstitial);
                }

                @Override
                public void onAdClicked(TPAdInfo tpAdInfo) {
                    mCallback.onClick();
                    NotifyClick(tpAdInfo);
                }

                @Override
                public void onAdClosed(TPAdInfo tpAdInfo) {
                    mCallback.onClose();
                }

                @Override
                public void onAdVideoStart(TPAdInfo tpAdInfo) {

                }

                @Override
                public void onAdVideoError(TPAdInfo tpAdInfo, TPAdError tpAdError) {
                    mCallback.onShowFailed(convertErrorCode(tpAdError),tpAdError.getErrorMsg());
                }

                @Override
                public void onAdVideoEnd(TPAdInfo tpAdInfo) {

                }
            });
            mAD.loadAd();
        }

        @Override
        protected void Show() {
            if(mAD.isReady())
                mAD.showAd(cordova.getActivity(),"");
            else
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD,"needs reload");
        }
        @Override
        protected void Dispose() {
        }
    }

    /**
     * One TPNative per wrapper is built on the first Load and sized to the container's maximum.
     * Show inflates it into GetNativeViewContainer using a layout resource found by name.
     */
    private static class TradNativeInterstitial extends ADPluginBase.NativeInterstitialADBase {
        TPNative tpNative = null;
        /**
         * Cache for the layout resource id, where 0 means not yet looked up. getIdentifier returns
         * 0 when the name is absent, so the lookup then runs again on each Show.
         */
        int tradNativeADLayoutId = 0;
        @Override
        protected void Load() {
            // The instance type is set on every Load, not in a constructor as in the banner and
            // rewarded wrappers.
            setInstanceType(INSTANCE_TYPE_ONE_PER_PLACEMENT);
            if (tpNative==null) {
                tpNative = new TPNative(cordova.getContext(), mPlacementID);

                tpNative.setAdListener(new NativeAdListener() {
                    @Override
                    public void onAdLoaded(TPAdInfo adInfo, TPBaseAd ad) {
                        // Readiness is logged now and again 1 ms later as a diagnostic only.
                        // onLoadSuccess is sent whether or not isReady was true.
                        boolean isReady = tpNative.isReady();
                        String ready = isReady ? "Ready" : "NOT ready!!!!";
                        Log.d(TAG,"native ad load:[" + adInfo.adSourceName + "]"+adInfo.adSourcePlacementId + " | " + ready);
                        if (isReady) {
                            new Handler().postDelayed(()->{
                                String ready1 = tpNative.isReady() ? "Ready" : "NOT ready!!!!";
                                Log.d(TAG,"native ad load(after 1ms):[" + adInfo.adSourceName + "]"+adInfo.adSourcePlacementId + " | " + ready1);
                            },1);
                        }
                        mCallback.onLoadSuccess();
                    }

                    @Override
                    public void onAdLoadFailed(TPAdError tpAdError) {
                        // Load and show failures here always use AD_ERROR_CODE_ERROR, without
                        // convertErrorCode, so quota errors are not told apart for this format.
                        mCallback.onLoadFailed(AD_ERROR_CODE_ERROR,tpAdError.getErrorMsg());
                    }

                    @Override
                    public void onAdImpression(TPAdInfo adInfo) {
                        Log.d(TAG,"native ad onAdImpression:[" + adInfo.adSourceName + "]"+adInfo.adSourcePlacementId);
                        mCallback.onShow();
                        // Native impressions are reported with the interstitial ad type.
                        NotifyImpression(adInfo,CordovaAnalytics.ADType_Interstitial);
                        // Debug text takes the form "[trad]<unit id>", then a new line and
                        // "[<source name>]<source id>"; Dispose clears it.
                        String debugText = "[trad]"+adInfo.tpAdUnitId;
                        debugText += "\n[" + adInfo.adSourceName + "]" + adInfo.adSourceId;
                        setDebugText(debugText);
                    }
                    @Override
                    public void onAdShowFailed(TPAdError tpAdError, TPAdInfo adInfo) {
                        mCallback.onShowFailed(AD_ERROR_CODE_ERROR,tpAdError.getErrorMsg());
                    }

                    @Override
                    public void onAdClicked(TPAdInfo adInfo) {
                        mCallback.onClick();
                        NotifyClick(adInfo);
                    }

                    @Override
                    public void onAdClosed(TPAdInfo adInfo) {
                        mCallback.onClose();
                    }
                });

                tpNative.setAllAdLoadListener(new LoadAdEveryLayerListener() {
                    @Override
                    public void onAdStartLoad(String s) {}
                    @Override
                    public void oneLayerLoadStart(TPAdInfo tpAdInfo) {}
                    @Override
                    public void onBiddingStart(TPAdInfo tpAdInfo) {}
                    @Override
                    public void onBiddingEnd(TPAdInfo tpAdInfo, TPAdError tpAdError) {}
                    @Override
                    public void oneLayerLoadFailed(TPAdError tpAdError, TPAdInfo tpAdInfo) {
                        Log.e(TAG, "[oneLayerLoadFailed]:" + tpAdError.getErrorMsg());
                    }
                    @Override
                    public void oneLayerLoaded(TPAdInfo tpAdInfo) {}
                    @Override
                    public void onAdAllLoaded(boolean flag) {}
                    @Override
                    public void onAdIsLoading(String s) {}
                });
                // The size is read once, when tpNative is created, so later changes to the
                // container's maximum size do not reach the SDK.
                Size size = getNativeViewContainerMaxSize();

                tpNative.setAdSize(size.getWidth(), size.getHeight());
            }
            // A still-ready ad is reported as loaded without requesting another one.
            if(tpNative.isReady())
                mCallback.onLoadSuccess();
            else
                tpNative.loadAd();
        }
        @Override
        protected void Show() {
            // If no ad is ready, the show fails with the reload code and GetNativeViewContainer is
            // never called.
            if(!tpNative.isReady())
            {
                mCallback.onShowFailed(AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD,"ad is not ready when show");
                return;
            }

            ViewGroup container = GetNativeViewContainer();
            if(0 == tradNativeADLayoutId){
                // Looks up the tp_native_ad_list_item layout by name in the application package,
                // through the application context's resources.
                tradNativeADLayoutId = cordova.getContext().getApplicationContext().getResources().getIdentifier("tp_native_ad_list_item","layout",cordova.getContext().getApplicationContext().getPackageName());
            }

            tpNative.showAd(container, tradNativeADLayoutId);
        }
        @Override
        protected void Dispose() {
            // Only the debug text is cleared; tpNative and its listeners are kept for the next
            // Load.
            setDebugText("");
        }
    }

}
