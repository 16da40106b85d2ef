package cordova.plugins.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.nowheregames.sdanalytics.CordovaAnalytics;
import com.tencent.bugly.crashreport.BuglyLog;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for an ad plugin. Subclasses supply SDK adapters through the create* methods, and this
 * class keeps per-placement caches, callbacks and ready-state events for JS.
 */
public abstract class ADPluginBase extends CordovaPlugin {
    private LinearLayout mADContainer=null;
    private LinearLayout mBannerContainer=null;
    private boolean mBannerNoMargin=false;
    private boolean mRewardedVideoAllowMultiplePreload =false;

    private boolean mBannerCacheDisabled=false;

    public final int MAX_NUM_PRELOADED_VIDEOS;
    private Map<String, Integer> mAdsSettingsFromConfig;
    private Map<String, String> mPluginPreferencesFromConfig;

    public ADPluginBase() {
        MAX_NUM_PRELOADED_VIDEOS =2;
    }

    /**
     * 调用此函数，可以设定该广告类型预加载一次，播放后，继续预加载多次。不调用此函数，只能预加载1次
     */
    protected void setRewardedVideoAllowMultiplePreload(){
        mRewardedVideoAllowMultiplePreload =true;
    }
    protected boolean rewardedVideoAllowMultiplePreload(){
        return mRewardedVideoAllowMultiplePreload;
    }

    /**
     * this will remove margin, just use full screen(including the bottom padding, which is rounded corner or software navigator bar)
     */
    protected void setBannerNoMargin(){ mBannerNoMargin=true;}

    /**
     * 禁用banner缓存（比如csj banner系列，不支持定时刷新。必须永远缓存住banner对象，然后展现、关闭banner时候，分别展现、隐藏原始banner
     */
    protected final void disableBannerCache(){ mBannerCacheDisabled=true;}
    //////////////////////////////////////////////////analytics
    public static JSONObject disableADSJson;
    /**
     * Static, so it is shared by all plugin instances. A listener added twice is notified
     * once.
     */
    private static Set<IADAnalyticsListener> sADAnalyticsListeners=new HashSet<>();
    public static void RegisterADAnalyticsListener(IADAnalyticsListener listener){
        sADAnalyticsListeners.add(listener);
    }
    public static void UnregisterADAnalyticsListener(IADAnalyticsListener listener){
        sADAnalyticsListeners.remove(listener);
    }

    protected static void NotifyImpression(ADN_ID adn , String placementID, ADN_ID adnReal , String placementIDReal ){
        for(IADAnalyticsListener listener:sADAnalyticsListeners){
            listener.onImpression(adn,placementID,adnReal,placementIDReal);
        }
    }

    protected static void NotifyImpression(ADN_ID adn , String placementID, ADN_ID adnReal , String placementIDReal ,String adType
                                         , double ecpm){
        for(IADAnalyticsListener listener:sADAnalyticsListeners){
            listener.onImpression(adn,placementID,adnReal,placementIDReal, adType, ecpm);
        }
    }

    protected static void NotifyClick(ADN_ID adn , String placementID, ADN_ID adnReal , String placementIDReal ){
        for(IADAnalyticsListener listener:sADAnalyticsListeners){
            listener.onClick(adn, placementID, adnReal, placementIDReal);
        }
    }

    static class ExecQueueItem {
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    }

    public enum ADN_ID {
        UNKNOWN,
        CSJ,
        PANGLE,
        TENCENT,
        BAIDU,
        KLEVIN,
        SIGMOB,
        KUAISHOU,
        MINTEGRAL,
        META,
        ADMOB,
        TAPTAP,
        ADX,
        CROSS_PROMOTION,
        HELIUM,
        CHARTBOOST,
        ONEWAY,
        VUNGLE,
        UNITYADS,
        IRONSOURCE,
        ADTIMING,
        APPLOVIN,
        TAPJOY,
        ADSCOPE,
        QUMENG,
        OPPO,
        ADMATE,
        INMOBI,
        TRADPLUS,
        TOPON,
        MIMO,
        GROMORE,
        TOBID,
    }

    public interface IADAnalyticsListener {
        void onImpression(ADN_ID adn , String placementID , ADN_ID adnReal , String placementIDReal);
        //和下面接口方法二选一即可
        void onImpression(ADN_ID adn , String placementID , ADN_ID adnReal , String placementIDReal ,String adType ,
                double ecpm);
        void onClick(ADN_ID adn , String placementID , ADN_ID adnReal , String placementIDReal);
    }

    /**
     * Static, so it outlives the instance. Set by onDestroy and consumed by the next onResume
     * to force a splash.
     */
    private static boolean mRestarted =false;

    private Queue<ExecQueueItem> mExecQueue;

    protected abstract void adsPluginInitialize();

    /**
     * Per-placement video state. At most one video is loading and one playing, and
     * loadedVideoList holds videos ready to play.
     */
    private static class VideoCacheItem extends ADCacheItemBase {
        Timer showTimeoutTimer;
        long playWaitTimeoutSettingInMS;

        RewardedVideoADBase playingVideo;
        RewardedVideoADBase loadingVideo;

        @Override
        String getADType() {
            return "RewardedVideo";
        }

        List<RewardedVideoADBase> loadedVideoList;

        List<CallbackContext> loadCallbacks;

        CallbackContext completeCallback;
        boolean playAfterLoaded;
        boolean rewarded;
        Date mPlayRequestTime;

        private VideoCacheItem(){
            loadedVideoList=new ArrayList<>();
            loadCallbacks=new ArrayList<>();
            playWaitTimeoutSettingInMS =0;
        }
    }
    private static class InterstitialCacheItem extends ADCacheItemBase {
        InterstitialADBase Interstitial;
        InterstitialADEventsHandler eventsHandler;
        boolean loaded;
        boolean loadingInProgress;
        boolean playAfterLoaded;
        boolean rewarded;
        boolean shown;
        JSONObject placementInfo;
        CallbackContext completeCallback;
        List<CallbackContext> loadCallbacks;
        @Override
        String getADType(){
            return "Interstitial";
        }
        private InterstitialCacheItem(){
            loadCallbacks=new ArrayList<>();
        }
    }

    /**
     * expireTime is null until a load succeeds. cacheTTL is in seconds.
     */
    private static class BannerCacheItem {
        String placementID;
        int cacheTTL;

        BannerADBase banner;
        BannerADEventsHandler eventsHandler;
        boolean loaded;
        boolean shown;//call show banner at least once
        boolean visible;
        boolean clicked;//is clicked on banner
        Date expireTime;

        CallbackContext completeCallback;

        BannerCacheItem(){
            cacheTTL =BANNER_AD_DEFAULT_EXPIRE_TIME;
            banner=null;
            eventsHandler=null;
            loaded=false;
            shown=false;
            visible=false;
            clicked=false;
            expireTime=null;
            completeCallback=null;
        }
    }
    private abstract static class ADCacheItemBase{
        ADPluginBase plugin;
        String placementID;
        boolean isNative;

        abstract String getADType();
    }
    /**
     * setParameters must run before Load or Show, because it supplies cordova, the placement
     * and the event handler.
     */
    private static class SDKADAdapterBase{
        protected ADPluginBase plugin;
        protected CordovaInterface cordova;
        protected String mPlacementID;
        protected String mUIName;
        private int mInstanceType;
        protected IADEventsHandler mCallback;

        SDKADAdapterBase(){
            mInstanceType = INSTANCE_TYPE_ONE_PER_LOAD;
        }
        public final void setParameters(final ADPluginBase plugin,String placementID,String uiName,IADEventsHandler callback){
            this.plugin=plugin;
            cordova=plugin.cordova;
            mPlacementID=placementID;
            mCallback=callback;
            mUIName=uiName;
        }

        protected final void setInstanceType(int instanceType) { mInstanceType = instanceType;}

        public final int getInstanceType(){ return mInstanceType;}
    }

    public interface IADEventsHandler {
        void onLoadSuccess();

        void onLoadFailed(int errCode, String errMsg);

        void onShowFailed(int errCode, String errMsg);

        void onShow();

        void onClick();

        void onClose(boolean completed);

        void onClose();
    }

    protected abstract BannerADBase createBanner();
    protected abstract RewardedVideoADBase createVideo();
    protected abstract InterstitialADBase createInterstitial();
    protected abstract NativeInterstitialADBase createNativeInterstitial();//如果返回null，将使用普通插屏

    protected abstract NativeADBase createNative();

    protected abstract SplashADBase createSplash();
    /**
     * ONE_PER_PLACEMENT adapters are reused after Dispose. The others are replaced after each
     * use.
     */
    public static final int INSTANCE_TYPE_ONE_PER_LOAD =0;
    public static final int INSTANCE_TYPE_ONE_PER_IMPRESSION =1;
    public static final int INSTANCE_TYPE_ONE_PER_PLACEMENT =2;

    public final static int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;

    public final static String EVENT_READY_STATE_CHANGE="readystatechange";
    //banner_show_method
    public final static int BANNER_AD_NOT_SUPPORTED=0;
    public final static int BANNER_AD_TYPE_SHOW=1;
    public final static int BANNER_AD_TYPE_VIEW=2;
    public final static int BANNER_AD_TYPE_DATA=3;
    /**
     * Hiding a SHOW_DISPOSE banner disposes it, so the next show loads a new one.
     */
    public final static int BANNER_AD_TYPE_SHOW_DISPOSE=4;
    protected abstract int getBannerADType();

    public abstract class NativeADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void notifyADShow();

        protected abstract void notifyADClick();

        protected abstract void notifyADClose();
    }

    /**
     * 开屏广告的基类
     */
    public abstract static class SplashADBase extends SDKADAdapterBase{
        protected abstract void Show(final ViewGroup parent);

        protected abstract void Dispose();
    }

    public abstract static class RewardedVideoADBase extends SDKADAdapterBase {
        public RewardedVideoADBase(){
            forceReward=false;
        }
        public boolean forceReward;

        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        public int getSortScore(){
            return 0;
        }
    }

    public abstract static class InterstitialADBase extends SDKADAdapterBase {
        protected abstract void Load();

        protected abstract void Show();

        protected void ShowInternal(JSONObject options){
            Show();
        }
        protected abstract void Dispose();
    }

    public abstract static class NativeInterstitialADBase extends InterstitialADBase {
        JSONObject showOptions;
        int debug_click_count;
        private String mDebugText;
        ViewGroup mNativeADRootViewGroup;
        ViewGroup mNativeInterstitialContentContainer;

        @Override
        protected void ShowInternal(JSONObject options){
            showOptions=options;
            debug_click_count=0;
            Show();
        }

        /**
         * 返回当前最大可用的广告容器尺寸（dp），由子类扣掉Video中间显示控制栏等因素的空间
         * @return width maybe greater than height
         */
        protected Size getNativeViewContainerMaxSize(){
            Context context=cordova.getContext();
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            float dp_rate = dm.density;
            // Width is in dp, taken from the decor view's measured width, minus 82 dp. For
            // example, 412 dp gives 330×400.
            int width=(int) (cordova.getActivity().getWindow().getDecorView().getMeasuredWidth()/ dp_rate);
            return new Size (width-60-20-2,400);
        }

        /**
         * Hides the whole ad container, not only the content.
         */
        protected void close(){
            mNativeInterstitialContentContainer.removeAllViews();
            plugin.GetADContainer().setVisibility(View.GONE);
            mCallback.onClose();
        }
        protected NativeADRenderer GetNativeViewRenderer(){ return new NativeADRenderer();}

        protected ViewGroup GetNativeViewContainer(){
            ViewGroup contentHolder=plugin.GetADContainer();
            TextView btnPromotionText;
            TextView btnPromotionTextEdge;
            TextView btnLinkText;
            TextView buttons[][];
            TextView txtContactSupport ;
            if(mNativeADRootViewGroup ==null) {
                int viewID=cordova.getContext().getApplicationContext().getResources().getIdentifier("simdoll_native_interstitial_container", "layout", cordova.getContext().getApplicationContext().getPackageName());
                // inflate with a non-null root attaches the layout to contentHolder and
                // returns contentHolder itself. Tag lookups therefore search the whole ad
                // container.
                mNativeADRootViewGroup = (ViewGroup)LayoutInflater.from(cordova.getContext()).inflate(viewID,contentHolder);
                mNativeInterstitialContentContainer = Util.getViewGroupByTag(mNativeADRootViewGroup,"NativeADContentContainer");
                View closeBtn = Util.getViewByTag(mNativeADRootViewGroup, "NativeADCloseButton");//close button
                if(closeBtn!=null) {
                    closeBtn.setClickable(true);
                    closeBtn.setFocusable(true);
                    closeBtn.setOnClickListener(view -> close());
                }
            }
            // These tags must exist in the layout, because the views are used without null
            // checks.
            btnPromotionText = (TextView) Util.getViewByTag(mNativeADRootViewGroup,"btnPromotionText");//按钮文本(双行)
            btnPromotionTextEdge = (TextView) Util.getViewByTag(mNativeADRootViewGroup,"btnPromotionTextEdge");//按钮文本(双行)描边
            btnLinkText = (TextView) Util.getViewByTag(mNativeADRootViewGroup,"btnLinkText");//按钮文本(一行)
            txtContactSupport = (TextView) Util.getViewByTag(mNativeADRootViewGroup,"txtContactSupport");//联系客服文本

            // Row 0 is two stacked views, the text and an outlined copy of it. Row 1 is a
            // single link view. Both rows get the same text.
            buttons= new TextView[][]{{btnPromotionText, btnPromotionTextEdge}, {btnLinkText}};
            btnPromotionTextEdge.getPaint().setStrokeWidth(5f);
            btnPromotionTextEdge.getPaint().setStyle(Paint.Style.STROKE);
            // Every row is reset to hidden on each call, so buttons from a previous show do
            // not carry over.
            btnPromotionText.setVisibility(View.GONE);
            btnPromotionText.setFocusable(true);
            btnPromotionTextEdge.setVisibility(View.GONE);
            btnLinkText.setVisibility(View.GONE);
            btnLinkText.setFocusable(false);
            if(showOptions!=null) {
                JSONArray buttonsArray = showOptions.optJSONArray("buttons");
                if (buttonsArray != null) {
                    // Only the first two entries are read. JSONArray.isNull is true for an
                    // index past the end, so a shorter array hides the missing rows.
                    for (int nRow = 0; nRow < 2; nRow++) {
                        String buttonText=null;
                        View.OnClickListener buttonClickListener = null;
                        boolean buttonExist = false;
                        if (!buttonsArray.isNull(nRow)) {
                            JSONObject buttonOptions = buttonsArray.optJSONObject(nRow);
                            buttonText = buttonOptions.optString("text");
                            boolean autoClose = buttonOptions.optBoolean("close", false);

                            if (buttonOptions.has("data")) {
                                Object data = buttonOptions.opt("data");
                                buttonClickListener = view -> {
                                    // The data is forwarded only if it is a String, JSONObject
                                    // or JSONArray (see raiseADEvent). Other types send the event
                                    // name alone.
                                    plugin.raiseADEvent("uiclick", data);
                                    if(autoClose) {
                                        close();
                                    }
                                };
                            }
                            buttonExist = true;
                        }
                        TextView row[] = buttons[nRow];//one row button

                        boolean isFirstItem = true;
                        for (TextView txt : row) {
                            int visible = View.GONE;
                            if (buttonExist) {
                                visible = View.VISIBLE;
                            }
                            txt.setVisibility(visible);
                            if (buttonExist) {
                                txt.setText(buttonText);
                            }
                            // Only the first view of a row gets the click listener. A row
                            // without "data" is made non-clickable.
                            if (isFirstItem) {
                                txt.setClickable(buttonClickListener != null);
                                txt.setOnClickListener(buttonClickListener);
                                isFirstItem = false;
                            }
                        }
                    }
                }
            }

            txtContactSupport.setOnClickListener((view)->{
                // Exactly the tenth tap reveals the debug text. ShowInternal resets the count
                // for each show.
                debug_click_count++;
                if(debug_click_count==10){
                    TextView txtDebugInfo = (TextView) Util.getViewByTag(mNativeADRootViewGroup,"txtDebugInfo");
                    if(txtDebugInfo!=null){
                        txtDebugInfo.setVisibility(View.VISIBLE);
                    }
                }
            });
            setDebugText(mDebugText);
            contentHolder.setVisibility(View.VISIBLE);
            return mNativeInterstitialContentContainer;
        }

        /**
         * The text is kept, so text set before the view is inflated is applied in
         * GetNativeViewContainer.
         */
        protected void setDebugText(String debugText){
            if(debugText==null){
                debugText="";
            }
            mDebugText=debugText;
            if(mNativeADRootViewGroup !=null){
                TextView txtDebugInfo=(TextView) Util.getViewByTag(mNativeADRootViewGroup,"txtDebugInfo");
                if(txtDebugInfo!=null){
                    txtDebugInfo.setText(debugText);
                }else{
                    Log.d("ADPluginBase", "setDebugText: txtDebugInfo is null");
                }
            }else {
                Log.d("ADPluginBase", "setDebugText: mNativeADRootViewGroup is null");
            }
        }

        protected static class NativeInterstitialADInfo{
            public String appName;
            public String appDesc;
        }
    }

    public abstract static class BannerADBase  extends SDKADAdapterBase {
        protected ViewGroup mBannerContainer;
        /**
         * Calling this records that the adapter placed its view in the shared container.
         */
        protected ViewGroup GetBannerContainer(){
            mContainerUsed=true;
            return mBannerContainer;
        }
        protected abstract void Load();

        protected abstract void Show();

        protected abstract void Dispose();

        protected abstract boolean hasOnShowEvent();//for listeners, if it has removed OnShowEvent, make sure onShow event in listener still fired

        protected abstract View getBannerView();
        private boolean mContainerUsed = false;
        public boolean containerUsed(){
            return mContainerUsed;
        }
    }

    public static class NativeADRenderer {
        public static final int AD_LAYOUT_IMAGE = 0x01;
        public static final int AD_LAYOUT_VIDEO = 0x02;
        public static final int AD_LAYOUT_IMAGE_LIST = 0x03;

        ImageView adImage;
        FrameLayout adVideoContainer;
        LinearLayout adImageListContainer;
        ImageView[] adImageListItems;
        TextView txtTitle;
        TextView txtDesc;
        Button btnCTA;
        ImageView adLogo;
        ImageView adNetworkLogo;
        ViewGroup adBannerZone;
        ViewGroup mADView;

        private static boolean sGlideTagIdSet=false;

        NativeADRenderer() {

        }

        public ViewGroup createView(Context context,int style){//创建广告视图
            int viewID=context.getApplicationContext().getResources().getIdentifier("simdoll_native_interstitial_ad_item", "layout", context.getApplicationContext().getPackageName());
            mADView= (ViewGroup)LayoutInflater.from(context).inflate(viewID,null);
            // The views are found by their plain tags, where Glide 4.8 would keep its
            // requests too, so before its first request Glide gets a key of its own: this
            // layout's resource id, which no other tag uses.
            if(!sGlideTagIdSet){
                sGlideTagIdSet=true;
                ViewTarget.setTagId(viewID);
            }
            adBannerZone=Util.getViewGroupByTag(mADView,"adBanner");
            txtTitle=Util.getTextViewByTag(mADView,"txtTitle");
            txtDesc=Util.getTextViewByTag(mADView,"txtDesc");
            btnCTA=Util.getButtonByTag(mADView,"CTAButton");
            adLogo=Util.getImageViewByTag(mADView,"appLogo");
            adNetworkLogo=Util.getImageViewByTag(mADView,"adNetworkLogo");

            adImage=Util.getImageViewByTag(mADView,"appImage");
            adVideoContainer=(FrameLayout)Util.getViewByTag(mADView,"adVideoContainer");
            adImageListContainer=(LinearLayout)Util.getViewByTag(mADView,"imageListContainer");
            List<View> imageListViews= Util.getViewsByTag(adImageListContainer,"imageListItem");
            adImageListItems=new ImageView[imageListViews.size()];
            for(int i=0;i<imageListViews.size();i++){
                adImageListItems[i]=(ImageView)imageListViews.get(i);
            }
            // Any other style leaves all three media areas hidden.
            switch (style){
                case AD_LAYOUT_IMAGE:
                    adImage.setVisibility(View.VISIBLE);
                    break;
                case AD_LAYOUT_VIDEO:
                    adVideoContainer.setVisibility(View.VISIBLE);
                    break;
                case AD_LAYOUT_IMAGE_LIST:
                    adImageListContainer.setVisibility(View.VISIBLE);
                    break;
            }
            return mADView;
        }
        public void setAppLogoURL(String url){
            Glide.with(mADView).load(url).into(adLogo);
        }
        public void setTitle(String s){
            txtTitle.setText(s);
        }
        public void setDesc(String s){
            txtDesc.setText(s);
            txtDesc.setVisibility(View.VISIBLE);
        }
        public void setADImageURL(String url){
            Glide.with(mADView).load(url).into(adImage);
        }
        public void setADImageListURL(int index,String url){
            Glide.with(mADView).load(url).into(getImageListImage(index));
        }
        public void showADImage(){
            adImage.setVisibility(View.VISIBLE);
        }
        public void hideADImage(){
            adImage.setVisibility(View.INVISIBLE);
        }
        public void setCTAText(String s){
            btnCTA.setText(s);
        }
        public void setADLogo(Bitmap logo){
            adNetworkLogo.setImageBitmap(logo);
            adNetworkLogo.setVisibility(View.VISIBLE);
        }

        public TextView getTitle(){
            return txtTitle;
        }

        public TextView getDesc(){
            return txtDesc;
        }

        public ImageView getAdLogo(){
            return adLogo;
        }

        public View getADBannerZone(){
            return adBannerZone;
        }

        public ImageView getAdImage(){
            return adImage;
        }
        public LinearLayout getImageListContainer(){
            return adImageListContainer;
        }

        /**
         * index must be below the number of imageListItem views in the layout.
         */
        public ImageView getImageListImage(int index){
            return adImageListItems[index];
        }
        public Button getCTAButton(){
            return btnCTA;
        }

        public ViewGroup getVideoContainer(){
            adVideoContainer.setVisibility(View.VISIBLE);
            return adVideoContainer;
        }
    }
    protected final void OnInitSuccess(){
        //先尝试显示开屏广告
        cordova.getActivity().runOnUiThread(()-> {
            TryShowSplashAD(()->{
                // Queued JS calls are replayed only after the splash ends, fails or is
                // unsupported. With no stored splash ID, TryShowSplashAD runs this callback at once.
                if(mExecQueue !=null){
                    InvokeNextQueuedExecItem();
                }
            });
        });
        // A repeated OnInitSuccess tries the splash again but starts preloading only once.
        if(mSDKInitialized) {
            return;
        }
        mSDKInitialized=true;
        beginPreloadADs();
    }
    private void beginPreloadADs(){
        String videoPlacementID = mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_RewardedVideo);
        if(videoPlacementID !=null) {
            PreloadVideo(videoPlacementID, null, null, 0);
        }
        // The NativeInterstitial placement is preferred when the adapter supports native
        // interstitials. Otherwise the plain Interstitial placement is used.
        String interstitialPlacementID = mCurrentPlacementIDsMap.get("NativeInterstitial");
        if(interstitialPlacementID!=null && supportsNativeInterstitial()){
            JSONObject options= new JSONObject();
            try {
                options.put("nativeAdUnitId",interstitialPlacementID);
            } catch (JSONException ignored) {
            }
            PreloadInterstitialAd(options,null,null);
        }else {
            interstitialPlacementID = mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_Interstitial);
            if(interstitialPlacementID!=null) {
                JSONObject options= new JSONObject();
                try {
                    options.put("adUnitId",interstitialPlacementID);
                } catch (JSONException ignored) {
                }
                PreloadInterstitialAd(options,null,null);
            }
        }
    }

    /**
     * Replays one queued call per Handler post, in arrival order. mSDKInitialized must already
     * be true, otherwise execute would queue each call again. Exceptions are swallowed so one bad
     * call does not stop the rest.
     */
    private void InvokeNextQueuedExecItem(){
        ExecQueueItem item =mExecQueue.poll();
        if(item==null){
            mExecQueue =null;
            return;
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    execute(item.action,item.args,item.callbackContext);
                }catch (Exception ignored){}
                InvokeNextQueuedExecItem();
            }
        });
    }
    //non per ads

    abstract protected String getPluginName();


    private Map<String,String> mCurrentPlacementIDsMap;
    private Map<String,InterstitialCacheItem> mInterstitialCache= new ArrayMap<>();
    private Map<String,BannerCacheItem> mBannerCache= new ArrayMap<>();
    private Map<String,VideoCacheItem> mVideoCache= new ArrayMap<>();
    private Map<String, SplashADBase> mSplashCache= new ArrayMap<>();
    private Map<String, NativeADBase> mNativeCache= new ArrayMap<>();
    private String mBannerPlacementID;

    private static final String TAG="ADPluginBase";

    /**
     * 5*60 = 300 s of background time before a splash on resume, unless updateSplashUnitID
     * stores another value.
     */
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL =5*60;

    /**
     * Sent to JS callbacks as integers. Success uses 0 or no code.
     */
    public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET =-1;
    public static final int AD_ERROR_CODE_QUOTA_LIMIT =-2;
    public static final int AD_ERROR_CODE_ERROR =-3;
    public static final int AD_ERROR_CODE_USER_CANCELED =-4;
    public static final int AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD =-5;

    private boolean mSDKInitializeInvoked=false;
    private boolean mSDKInitialized=false;
    private static RewardedVideoADBase playingVideo;

    /**
     * Each launch decision of BlockAutoLaunchAppAd: a blocked launch during a rewarded video makes
     * its close a rewarded one, an allowed launch clears that. Nothing happens when no video plays.
     */
    public static void resetForceReward(boolean forceReward){
        RewardedVideoADBase video=playingVideo;
        if(video!=null){
            video.forceReward=forceReward;
        }
    }

    private Date mPauseTime=null;
    private void ShowNativeBanner(String placementID,String uiName){
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {

            }

            @Override
            public void onLoadFailed(String errMsg) {

            }
        });
    }

    private interface INativeADLoadedEvents{
        void onLoadSuccess(NativeADBase ad);
        void onLoadFailed(String errMsg);
    }

    /**
     * Writing null through putString removes the key. An empty ID therefore disables the
     * splash, because TryShowSplashAD finds no ID.
     */
    private void updateSplashUnitID(String splashUnitID, int bgShowIntervalTime){
        String keySplashUnitID = "ads_splash_unit_id_" + getPluginName();
        String keySplashBgInterval = "ads_splash_bg_interval_" + getPluginName();
        SharedPreferences configFile = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        if(splashUnitID == null) splashUnitID = "";
        SharedPreferences.Editor editor = configFile.edit().putString(keySplashUnitID, splashUnitID.isEmpty() ? null : splashUnitID).putInt(keySplashBgInterval, bgShowIntervalTime);
        editor.apply();
    }

    private void loadNativeAD(String placementID, String uiName, INativeADLoadedEvents callback) {
        NativeADBase ad = createNative();
        if (ad == null) {
            callback.onLoadFailed("native ad not supported");
        } else {
            ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
                @Override
                public void onLoadSuccess() {
                    callback.onLoadSuccess(ad);
                }

                @Override
                public void onLoadFailed(int errCode, String errMsg) {
                    callback.onLoadFailed(errMsg);
                }

                @Override
                public void onShowFailed(int errCode, String errMsg) {

                }

                @Override
                public void onShow() {

                }

                @Override
                public void onClick() { }

                @Override
                public void onClose(boolean completed) {

                }

                @Override
                public void onClose() {

                }
            });
            ad.Load();
        }
    }
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        mPauseTime =new Date();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mRestarted =true;
    }

    private long mPopADCloseTime =0;
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if(!mSDKInitialized){
            return;
        }
        int seconds=0;
        if(mPauseTime!=null) {
            Date now=new Date();
            seconds = (int) ((now.getTime() - mPauseTime.getTime()) / 1000);
            // A resume within 10 s of a splash closing shows no splash. mPopADCloseTime starts
            // at 0, so this never blocks before the first splash.
            int sinceADClosed=(int)((now.getTime()- mPopADCloseTime)/1000);
            if(sinceADClosed<10){
                return;
            }
        }
        int bgShowSplashThreshold = PreferenceManager.getDefaultSharedPreferences(cordova.getContext()).getInt(
            "ads_splash_bg_interval_" + getPluginName()
            , ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
        // Shows the splash after a restart or a background stay longer than the stored
        // interval. For example, with the default 300 s, a 301 s pause shows it.
        if(mRestarted|| seconds >bgShowSplashThreshold) {
            mRestarted =false;
            TryShowSplashAD(()->{

            });
        }
    }

    private void TryShowSplashAD(Runnable callback){
        String KeySplashUnitID="ads_splash_unit_id_"+getPluginName();
        String splashUnitID = PreferenceManager.getDefaultSharedPreferences(cordova.getContext())
                .getString(KeySplashUnitID, null);
        if (splashUnitID == null) {
            callback.run();
            return;
        }

        SplashADBase splashAD = mSplashCache.get(splashUnitID);
        if (splashAD == null) {
            splashAD = createSplash();
        }

        if (splashAD == null) {//not supported
            callback.run();
            return;
        }
        // Only ONE_PER_PLACEMENT splash adapters are cached. Cached ones are still disposed
        // after each close.
        if( splashAD.getInstanceType() == INSTANCE_TYPE_ONE_PER_PLACEMENT){
            mSplashCache.put(splashUnitID,splashAD);
        }
        SplashADBase splash=splashAD;
        // A fresh handler is bound on every show, so a cached adapter reports to the current
        // callback.
        splashAD.setParameters(this, splashUnitID, null, new IADEventsHandler() {
            boolean mClicked=false;
            @Override
            public void onLoadFailed(int errCode, String errMsg) {
                callback.run();
                splash.Dispose();
            }

            @Override
            public void onShowFailed(int errCode, String errMsg) {
                callback.run();
                splash.Dispose();
            }

            @Override
            public void onLoadSuccess() {

            }
            @Override
            public void onShow() {

            }
            @Override
            public void onClick() {
                mClicked =true;
            }

            @Override
            public void onClose(boolean completed) {
                callback.run();
                splash.Dispose();
                // Recorded for the 10 s resume window in onResume.
                mPopADCloseTime =new Date().getTime();
            }
            @Override
            public void onClose() {
                onClose(mClicked);
            }
        });
        // An exception from Show is only logged, and the callback is not run in that case.
        try {
            splashAD.Show(GetADContainer());
        }catch (Exception e){
            LOG.e(TAG,e.getLocalizedMessage());
        }
    }

    /**
     * The constructor does not set plugin. The caller must assign it before any event arrives,
     * as ShowBanner does.
     */
    private static class BannerADEventsHandler implements IADEventsHandler {
        ADPluginBase plugin;CordovaInterface cordova;
        BannerCacheItem item;int mBannerShowMethod;
        View mBannerView;LinearLayout mBannerContainer;

        public BannerADEventsHandler(CordovaInterface cordova,BannerCacheItem item, LinearLayout mBannerContainer,int mBannerShowMethod) {
            this.cordova=cordova;
            this.item=item;
            this.mBannerShowMethod=mBannerShowMethod;
            this.mBannerContainer=mBannerContainer;
        }
        boolean mClicked =false;
        @Override
        public void onLoadSuccess(){
            item.loaded=true;
            item.expireTime=new Date();
            // Expiry is the load time plus cacheTTL seconds. For example, a TTL of 60 expires
            // 60000 ms after load.
            item.expireTime.setTime(item.expireTime.getTime()+item.cacheTTL*1000);
            // A load that finishes after HideBanner is not shown.
            if(item.visible) {
                showBanner(mBannerContainer);
            }
        }

        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            disposeBanner();
        }
        @Override
        public void onShow() {
            item.shown =true;
            // With the banner cache disabled, expiry is set to 0. The next ShowBanner then
            // treats the banner as expired and disposes it before loading a new one.
            if(plugin.mBannerCacheDisabled){
                item.expireTime.setTime(0);
            }
        }
        @Override
        public void onClick() {
            mClicked =true;
        }

        @Override
        public void onClose(boolean completed) {
            plugin.onBannerDismissed();
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }
        private void ShowBanner_Show(){
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if(item.banner !=null) {
                        try {
                            mBannerContainer.setVisibility(View.VISIBLE);
                            item.banner.Show();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // Adapters without their own show event get onShow from here, so
                        // item.shown is still set.
                        if(!item.banner.hasOnShowEvent()){
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }
        private void ShowBanner_View(LinearLayout mBannerContainer){
            mBannerView = item.banner.getBannerView();
            if(mBannerView ==null){
                Log.e(TAG,"banner view is null when invoke showBanner");
            } else {
                String pluginName = plugin.getClass().getSimpleName();
                this.mBannerContainer = mBannerContainer;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBannerView.setVisibility(View.VISIBLE);
                        // Layout depends on the plugin class name. The second named plugin
                        // gets a box 90% wide and 10% high. For example, 1080 px wide gives 972 px
                        // with a 54 px left margin.
                        if("TradPlusCordova".equals(pluginName)) {
                            BannerADEventsHandler.this.mBannerContainer.addView(mBannerView);
                        } else if("TopOnCordova".equals(pluginName)){
                            DisplayMetrics display = cordova.getContext().getResources().getDisplayMetrics();
                            int defaultBannerWidth = (int) (display.widthPixels * 0.9);
                            int defaultBannerHeight = (int) (display.heightPixels * 0.1);
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(defaultBannerWidth, defaultBannerHeight);
                            layoutParams.gravity = Gravity.BOTTOM;
                            layoutParams.leftMargin = (display.widthPixels - defaultBannerWidth)/2;
                            BannerADEventsHandler.this.mBannerContainer.addView(mBannerView,layoutParams);
                        } else {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
                            BannerADEventsHandler.this.mBannerContainer.addView(mBannerView, layoutParams);
                        }
                        if(!item.banner.hasOnShowEvent()){
                            item.eventsHandler.onShow();
                        }
                    }
                });
            }
        }
        public void showBanner(LinearLayout mBannerContainer) {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                case BANNER_AD_TYPE_SHOW:
                    ShowBanner_Show();
                    break;
                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(mBannerContainer);
                    break;
                default:
                    // BANNER_AD_TYPE_DATA and BANNER_AD_NOT_SUPPORTED throw here.
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        public void hideBanner() {
            switch (mBannerShowMethod) {
                case BANNER_AD_TYPE_SHOW_DISPOSE:
                case BANNER_AD_TYPE_SHOW:
                    hideBanner_show(mBannerShowMethod);
                    break;
                case BANNER_AD_TYPE_VIEW:
                    hideBanner_view();
                    break;
                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }
        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mBannerView !=null&& BannerADEventsHandler.this.mBannerContainer !=null){
                        BannerADEventsHandler.this.mBannerContainer.removeView(mBannerView);
                        mBannerView =null;
                        BannerADEventsHandler.this.mBannerContainer =null;
                    }
                }
            });
        }
        private void hideBanner_show(final int showType) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (showType==BANNER_AD_TYPE_SHOW){
                        mBannerContainer.setVisibility(View.GONE);
                    }else if(showType==BANNER_AD_TYPE_SHOW_DISPOSE){
                        if(item.banner!=null){
                            item.banner.Dispose();
                            item.banner =null;
                            disposeBanner();
                        }
                    }
                }
            });
        }

        /**
         * Hides before disposing and clears every state flag. A null expireTime skips the
         * expiry check in ShowBanner.
         */
        void disposeBanner(){
            if(item.banner!=null){
                hideBanner();
                item.banner.Dispose();
                item.banner =null;
            }
            item.shown =false;
            item.loaded=false;
            item.visible=false;
            item.expireTime=null;
        }

        @Override
        public void onShowFailed(int errCode, String errMsg) {

        }
    }

    private ViewGroup GetBannerContainer(){
        if(mBannerContainer!=null){
            return mBannerContainer;
        }
        LinearLayout adContainer=GetADContainer();
        LinearLayout.LayoutParams layoutparams= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        LinearLayout bannerContainer = new LinearLayout(cordova.getContext());
        int cornerSize = 0; // API 23 ++ ,将矩形的 bottom  padding 大小,用低版本的兼容

        // Bottom padding is the rounded corner radius on API 31+ and the stable bottom inset
        // on API 23–30. Below API 23 it stays 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            WindowInsets rootWindowInsets = adContainer.getRootWindowInsets();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                 RoundedCorner roundedCorner = rootWindowInsets.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
                 if (roundedCorner != null) {
                     cornerSize = roundedCorner.getRadius();
                 }
            } else{
                 cornerSize = rootWindowInsets.getStableInsetBottom();
            }
        }

        adContainer.addView(bannerContainer,layoutparams);
        mBannerContainer =bannerContainer;
        if(!mBannerNoMargin) {//keep the banner clear of the rounded corner / navigation bar
            // The padding is applied to the whole ad container, not just the banner.
            adContainer.setPadding(0, 0, 0, cornerSize);
        }
        return mBannerContainer;
    }

	/**
	 * One handler per adapter binding. It is invalidated on close so late events from an old
	 * binding are ignored.
	 */
	private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG="InterstitialADEventsHandler";
        private boolean mInvalided;
        protected boolean mClicked;
        private InterstitialCacheItem mItem;
        public InterstitialADEventsHandler(InterstitialCacheItem item){
            mInvalided =false;
            mClicked =false;
            mItem=item;
        }

        public void invalidate(){
            mInvalided =true;
        }
        @Override
        public void onLoadSuccess() {
            if(mInvalided){
                LOG.w(TAG,"onLoadSuccess invoked after invalidated!");
                return;
            }
            if(mItem.loaded){
                LOG.e(TAG,"onLoadSuccess invoked more than once!");
                return;
            }
            if(!mItem.loadingInProgress){
                LOG.e(TAG,"onLoadSuccess invoked more than once???");
                return;
            }
            mItem.loadingInProgress =false;
            mItem.loaded =true;
            // The list is swapped before callbacks run, so callbacks added meanwhile wait for
            // the next load.
            if(!mItem.loadCallbacks.isEmpty()){
                List<CallbackContext> list=mItem.loadCallbacks;
                mItem.loadCallbacks=new ArrayList<>();
                for(CallbackContext callback:list){
                    callback.success();
                }
            }
            // A pending play shows at once and skips the ready event. Otherwise listeners are
            // told the placement is ready.
            if(mItem.playAfterLoaded){
                mItem.shown =true;
                mItem.Interstitial.ShowInternal(mItem.placementInfo);
            }else{
                mItem.plugin.raiseReadyStateChange(mItem,true);
            }
        }
        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if(mInvalided){
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }
            mItem.loadingInProgress =false;
            CloseADWithError(errCode,errMsg);
        }
        @Override
        public void onShow(){
            if(mInvalided){
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
        }
        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if(mInvalided){
                LOG.w(TAG,"onShowFailed invoked after invalidated!");
                return;
            }
            CloseADWithError(errCode,errMsg);
        }

        @Override
        public void onClick(){
            mClicked =true;
        }
        @Override
        public void onClose(boolean completed) {
            LOG.d(TAG,"onClose");
            if(mInvalided){
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }
            CloseADWithError(0, null);
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        private void CloseADWithError(int errCode,String errMsg){
            // Posting defers the reset until after the adapter's callback has returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errCode,errMsg);
                }
            });
        }

        private void CloseADWithError_posted(int errCode,String errMsg){
            // A loaded item means a play request, so completeCallback is resolved. Before
            // loading, the waiting load callbacks and a waiting play request are rejected instead.
            // errCode 0 means a normal close and resolves with success.
            if(mItem.loaded){
                if(mItem.completeCallback !=null){
                    if(errCode==0){
                        mItem.completeCallback.success();
                    }else{
                        mItem.completeCallback.error(errCode);
                    }
                }
            }else{
                if(mItem.completeCallback !=null&&errCode!=0){
                    mItem.completeCallback.error(errCode);
                }
                if(!mItem.loadCallbacks.isEmpty()){
                    List<CallbackContext> list=mItem.loadCallbacks;
                    mItem.loadCallbacks =new ArrayList<>();
                    for(CallbackContext callback:list){
                        if(errCode==0){
                            callback.success();
                        }else{
                            callback.error(errCode);
                        }
                    }
                }
            }
            // ONE_PER_PLACEMENT adapters are kept and rebound to a new handler, so callbacks
            // from the old binding are ignored. Other adapters are dropped and recreated on the
            // next preload.
            if(mItem.Interstitial!=null) {
                mItem.Interstitial.Dispose();
                boolean onePerPlacement=mItem.Interstitial.getInstanceType()==INSTANCE_TYPE_ONE_PER_PLACEMENT;
                mItem.eventsHandler.invalidate();
                mItem.eventsHandler = null;
                if(!onePerPlacement) {
                    mItem.Interstitial = null;
                }else{
                    mItem.eventsHandler = new InterstitialADEventsHandler(mItem);
                    mItem.Interstitial.setParameters(mItem.plugin,mItem.placementID,null,mItem.eventsHandler);
                }
            }
            mItem.loadingInProgress =false;
            mItem.loaded=false;
            mItem.playAfterLoaded=false;
            mItem.shown=false;
            mItem.rewarded=false;
            mItem.completeCallback=null;
            mItem.loadCallbacks.clear();
            //try again after 3 seconds delay to avoid quick infinite loop(no errCodes)
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The reload runs after normal closes as well as failures. It uses the last
                    // options given for this placement and runs on the main thread.
                    mItem.plugin.PreloadInterstitialAd(mItem.placementInfo,null,null);
                }
            },3000);
        }
	}
    //creates an instance of Interstitial object
    //uses requestCallbackContext==null to determine which branch
    //uses loadedCallbackContext==null &&playAfterLoaded to determine which branch
    private void PreloadInterstitialAd(JSONObject options,final CallbackContext requestCallbackContext,final CallbackContext loadedCallbackContext){
        String placementID = null;
        boolean isNativeInterstitial=false;
        // nativeAdUnitId is used as a native placement only if supported. If it is
        // unsupported, its value stays the placement for a plain interstitial unless adUnitId is
        // also given.
        if(options.has("nativeAdUnitId")){
            placementID = options.optString("nativeAdUnitId");
            isNativeInterstitial=supportsNativeInterstitial();
        }
        if(!isNativeInterstitial&&options.has("adUnitId")){
            placementID = options.optString("adUnitId");
        }
        InterstitialCacheItem item = mInterstitialCache.get(placementID);
        if (item == null) {
            item = new InterstitialCacheItem();
            item.plugin = this;
            item.placementID = placementID;
            item.isNative=isNativeInterstitial;
            item.loaded = false;
            item.playAfterLoaded = false;
            item.shown = false;
            item.rewarded = false;
            item.Interstitial = null;
            mInterstitialCache.put(placementID, item);
        }

        // The last options given are kept. They are passed to ShowInternal and reused by the
        // automatic reload.
        item.placementInfo = options;

        if (requestCallbackContext != null) {
            item.loadCallbacks.add(requestCallbackContext);
        }
        if (loadedCallbackContext != null) {
            // A new play request replaces any earlier completeCallback.
            item.playAfterLoaded = true;
            item.completeCallback = loadedCallbackContext;
        }
        if (item.Interstitial == null) {
            item.eventsHandler = new InterstitialADEventsHandler(item);
            if(isNativeInterstitial){
                item.Interstitial = createNativeInterstitial();
            }else {
                item.Interstitial = createInterstitial();
            }
            if (item.Interstitial==null) {//not supported
                // An unsupported adapter fails through the handler. This rejects the waiting
                // callbacks and schedules another attempt 3 s later.
                item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR,"createInterstitial failed");
                return;
            }
            item.Interstitial.setParameters(this,placementID,null,item.eventsHandler);
        }

        if (!item.loaded && !item.loadingInProgress) {
            item.loadingInProgress = true;
            item.Interstitial.Load();
        } else {
            // Already loaded and not yet shown: the ready state is withdrawn and the ad is
            // shown at once.
            if (item.loaded && !item.shown && item.playAfterLoaded) {
                raiseReadyStateChange(item, false);
                item.shown = true;
                item.Interstitial.ShowInternal(options);
            }
        }
    }

    private boolean supportsNativeInterstitialTested=false;
    private boolean supportsNativeInterstitialResult=false;

    private boolean supportsNativeInterstitial() {
        if(supportsNativeInterstitialTested) {
            return supportsNativeInterstitialResult;
        }
        // Probed once by creating an instance and discarding it. The result is cached for the
        // plugin's lifetime.
        supportsNativeInterstitialTested=true;
        NativeInterstitialADBase adBase=createNativeInterstitial();
        supportsNativeInterstitialResult=adBase!=null;
        return supportsNativeInterstitialResult;
    }

    //creates an instance of Video object
    //uses requestCallbackContext==null to determine which branch
    //uses loadedCallbackContext==null to determine which branch
    private void PreloadVideo(String placementID, final CallbackContext requestCallbackContext, final CallbackContext loadedCallbackContext, long playWaitTimeoutSetting) {
        boolean showRequested=loadedCallbackContext!=null;
        boolean cacheHit=false;
        // Only null falls back to the default rewarded video placement. An empty string is
        // used as given.
        if(placementID==null) {
            placementID= mCurrentPlacementIDsMap.get(CordovaAnalytics.ADType_RewardedVideo);
        }
        if(placementID==null){
            if(loadedCallbackContext !=null) {
                loadedCallbackContext.error(AD_ERROR_CODE_ERROR);
            }
            if(requestCallbackContext!=null) {
                requestCallbackContext.error(AD_ERROR_CODE_ERROR);
            }
            return;
        }
        VideoCacheItem item = mVideoCache.get(placementID);
        // A second play request is rejected while one is still waiting to load or a video is
        // playing.
        if(showRequested && item !=null&&(item.playAfterLoaded||item.playingVideo!=null)) {
            loadedCallbackContext.error(AD_ERROR_CODE_ERROR);
            return;
        }
        if (item == null) {
            item = new VideoCacheItem();
            item.plugin = this;
            item.placementID = placementID;
            item.playAfterLoaded = false;
            item.rewarded = false;
            item.playingVideo=null;
            item.loadingVideo=null;
            mVideoCache.put(placementID, item);
        }
        if (requestCallbackContext != null) {
            item.loadCallbacks.add(requestCallbackContext);
            // If a video is already waiting, the load callback resolves at once. Otherwise it
            // waits for the next load result.
            if(!item.loadedVideoList.isEmpty()) {//already loaded, resolve right away
                invokeVideoLoadCallbacks(item,  0, null);
            }
        }
        if (showRequested) {
            item.playWaitTimeoutSettingInMS =playWaitTimeoutSetting;
            item.playAfterLoaded = true;
            item.completeCallback = loadedCallbackContext;
            item.mPlayRequestTime = new Date();
            RewardedVideoADBase video= pickBestVideoForPlay(item);
            if(video!=null){
                cacheHit=true;
                showLoadedVideo(item,video);
            }else{
                preloadNextVideo(item);
                // The wait timer is armed only when nothing is cached. A timeout of 0 fires at
                // once, and a negative one makes Timer.schedule throw.
                SetupLoadTimer(item, item.playWaitTimeoutSettingInMS);
            }
            CordovaAnalytics.ReportADCacheEfficiency(cordova.getContext(),cacheHit,CordovaAnalytics.ADType_RewardedVideo,getPluginName(),placementID);
        } else {
            preloadNextVideo(item);
        }
    }
    private void preloadNextVideo(VideoCacheItem item) {
        if(item.loadingVideo !=null){
            return;
        }
        int totalCount=item.loadedVideoList.size()+ (item.playingVideo==null?0:1);
        if(totalCount>0 && !rewardedVideoAllowMultiplePreload()){//不允许同时预加载多个，且队列中已经有视频时，不继续预加载
            return;
        }
        if (item.loadedVideoList.size()>=MAX_NUM_PRELOADED_VIDEOS) {
            return;
        }
        VideoADEventsHandler handler = new VideoADEventsHandler(item);
        RewardedVideoADBase video = createVideo();
        // A null adapter still goes through onLoadFailed. loadingVideo and mVideo are both
        // null there, so the failure path clears state and rejects waiting callbacks.
        item.loadingVideo= video;
        if (video == null) {
            handler.onLoadFailed(AD_ERROR_CODE_ERROR,"video ad not supported");
            return;
        }
        // mVideo must be set before Load, because every handler event passes it to the plugin.
        handler.mVideo = video;
        video.setParameters(this,item.placementID,null,handler);
        video.Load();
    }

    private void invokeVideoLoadCallbacks(VideoCacheItem item,int errCode,String errMsg){
                if(!item.loadCallbacks.isEmpty()) {
                    List<CallbackContext> list =  item.loadCallbacks;
                    item.loadCallbacks = new ArrayList<>();
                    for (CallbackContext callback : list) {
                        if (errCode == 0) {
                            callback.success();
                        } else {
                            callback.error(errCode);
                        }
                    }
                }
    }
    private void invokeVideoCompleteCallback(VideoCacheItem item, int errCode, String errMsg){
                if(item.completeCallback!=null){
                    CallbackContext callback= item.completeCallback;
                    item.completeCallback =null;
                    if (errCode == 0) {
                        callback.success();
                    } else {
                        callback.error(errCode);
                    }
                }
    }

    private void onVideoLoadedSuccess(VideoCacheItem item,RewardedVideoADBase video){
        // Only the adapter recorded as loadingVideo is accepted. A late success from a replaced
        // or failed load is logged and dropped.
        if(item.loadingVideo==video && video!=null) {
            item.loadingVideo=null;
            // The ready event fires only when the list changes between empty and non-empty. For
            // example, if a pending play takes the new video at once, pickBestVideoForPlay has
            // already raised false and the list is empty again, so nothing more is sent.
            boolean oldIsEmpty=item.loadedVideoList.isEmpty();
            item.loadedVideoList.add(video);
            invokeVideoLoadCallbacks(item, 0, null);
            if (item.playAfterLoaded) {
                RewardedVideoADBase videoToPlay = pickBestVideoForPlay(item);
                if (videoToPlay != null) {
                    showLoadedVideo(item, videoToPlay);
                } else {
                    BuglyLog.e(TAG,"[onVideoLoadedSuccess] cannot find loaded video for play");
                }

            }
            boolean newIsEmpty = item.loadedVideoList.isEmpty();
            if(oldIsEmpty != newIsEmpty){
                raiseReadyStateChange(item,!newIsEmpty);
            }
            if (item.loadedVideoList.size() < MAX_NUM_PRELOADED_VIDEOS) {
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                preloadNextVideo(item);
                            }
                        }, 5000);
            }
        }else{
            BuglyLog.e(TAG,"[onVideoLoadedSuccess]state error");
        }
    }
    private void onVideoLoadedFailed(VideoCacheItem item,RewardedVideoADBase video,int errCode,String errMsg){
        if(item.loadingVideo!=video){
            BuglyLog.e(TAG,"[onVideoLoadedFailed]state error");
        }
        item.loadingVideo=null;
        invokeVideoLoadCallbacks(item,errCode,errMsg);
        // A pending play with nothing loaded fails with the load error, and its show timeout
        // timer is cancelled so it cannot reject a later play request.
        if(item.playAfterLoaded && item.loadedVideoList.isEmpty()) {//play after load ,but not able to cancel this
            CancelLoadTimer(item);
            item.playAfterLoaded =false;
            invokeVideoCompleteCallback(item, errCode, errMsg);
        }
    }

    protected void onVideoShowFailed(VideoCacheItem item,RewardedVideoADBase video,int errCode,String errMsg){
        if(item.playingVideo!=video){
            BuglyLog.e(TAG,"[onVideoShowFailed]state error");
            return;
        }
        item.playingVideo=null;
        video.Dispose();
        boolean retryLoadOnFail = AD_ERROR_CODE_EXPIRED_REQUIRE_RELOAD == errCode;
        if (!item.loadedVideoList.isEmpty()) {
            RewardedVideoADBase video_to_play=pickBestVideoForPlay(item);
            if(video_to_play!=null){
                showLoadedVideo(item, video_to_play);
            }else if(retryLoadOnFail){
                RetryLoadAndShowNewVideo(item);
            }else {
                invokeVideoCompleteCallback(item, errCode, errMsg);
                ReportVideoPlayResult(item, false);
            }
        }else if(retryLoadOnFail){
            // EXPIRED_REQUIRE_RELOAD with nothing cached loads a fresh video and plays it when
            // ready.
            RetryLoadAndShowNewVideo(item);
        }else {
            invokeVideoCompleteCallback(item, errCode, errMsg);
            ReportVideoPlayResult(item, false);
        }
    }

	//if pre-load failed(not played) on this event, we must try once more
    private void RetryLoadAndShowNewVideo(VideoCacheItem item){
        item.playAfterLoaded = true;
        preloadNextVideo(item);
    }
    protected void onVideoShowCompleted(VideoCacheItem item,RewardedVideoADBase video,boolean completed){
        if (item.playingVideo != video) {
            BuglyLog.e(TAG, "[onVideoShowCompleted]state error");
            return;
        }
        item.playingVideo = null;
        video.Dispose();
        // A ONE_PER_PLACEMENT adapter is reloaded as the same object 1 s after
        // Dispose with a fresh handler. loadingVideo is set at once so preloadNextVideo does not
        // start a second load in the gap.
        if(INSTANCE_TYPE_ONE_PER_PLACEMENT==video.getInstanceType()) {
            item.loadingVideo=video;
            new Timer().schedule(
                    new TimerTask() {
                @Override
                public void run() {
                    VideoADEventsHandler handler = new VideoADEventsHandler(item);
                    handler.mVideo = item.loadingVideo;
                    video.setParameters(item.plugin, item.placementID, null, handler);
                    video.Load();
                }
            },1000);
        }
        if (completed) {
            invokeVideoCompleteCallback(item, 0, null);
        } else {
            invokeVideoCompleteCallback(item, AD_ERROR_CODE_USER_CANCELED, "user canceled");
        }
    }

    private void showLoadedVideo(VideoCacheItem item, RewardedVideoADBase video_to_play) {
        // If a video is already playing, this one goes back into the list instead of being
        // shown.
        if(item.playingVideo!=null){
            BuglyLog.e(TAG,"[showLoadedVideo] playingVideo is not null");
            item.loadedVideoList.add(video_to_play);
            return;
        }
        CancelLoadTimer(item);
        video_to_play.forceReward=false;
        // playAfterLoaded is cleared before Show, so a later load success does not start a
        // second play.
        item.playAfterLoaded =false;
        item.playingVideo=video_to_play;
        video_to_play.Show();
        preloadNextVideo(item);
    }
    private RewardedVideoADBase pickBestVideoForPlay(VideoCacheItem item) {
        if(item.loadedVideoList.isEmpty()){
            return null;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            // Sorts ascending, so the lowest getSortScore plays first. Below API 24 the order
            // of loading is kept.
            item.loadedVideoList.sort((video1, video2) -> video1.getSortScore() - video2.getSortScore());
        }
        RewardedVideoADBase video =item.loadedVideoList.remove(0);
        if(item.loadedVideoList.isEmpty()){
            raiseReadyStateChange(item,false);
        }
        return video;
    }
    private void SetupLoadTimer(VideoCacheItem item, long playWaitTimeoutSettingInMS) {
        item.showTimeoutTimer=new Timer();
        item.showTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // This runs on the Timer thread. The request is rejected with
                // NOT_AVAILABLE_YET only if it is still waiting.
                item.showTimeoutTimer =null;
                if(item.playAfterLoaded){
                    item.playAfterLoaded =false;
                    CallbackContext callback= item.completeCallback;
                    item.completeCallback =null;
                    callback.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                    ReportVideoPlayResult(item, false);
                }
            }
        },playWaitTimeoutSettingInMS);
    }

    private void CancelLoadTimer(VideoCacheItem item) {
        if(item !=null) {
            if (item.showTimeoutTimer != null) {
                item.showTimeoutTimer.cancel();
                item.showTimeoutTimer =null;
            }
        }
    }

    protected void ReportVideoPlayResult(VideoCacheItem item,boolean adResult) {
        // mPlayRequestTime is cleared after reporting, so each play request is reported at
        // most once.
        if(item.mPlayRequestTime!=null){
            long playTime = new Date().getTime() - item.mPlayRequestTime.getTime();
            CordovaAnalytics.ReportADResult(item.plugin.cordova.getContext(),CordovaAnalytics.ADType_RewardedVideo, item.plugin.getPluginName(), item.placementID,adResult,playTime);
            item.mPlayRequestTime=null;
        }
    }

    /**
     * One handler per load. mVideo is assigned by the caller after construction.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG="VideoADEventsHandler";
        private boolean mInvalided;
        private RewardedVideoADBase mVideo;
        private boolean mClicked;
        private VideoCacheItem mItem;
        private boolean mLoaded;
        public VideoADEventsHandler(VideoCacheItem item){
            mInvalided =false;
            mClicked =false;
            mLoaded=false;
            mItem=item;
        }
        public void invalidate(){
            mInvalided =true;
        }
        @Override
        public void onLoadSuccess() {
            if(mInvalided){
                LOG.w(TAG,"onLoadSuccess invoked after invalidated!");
                return;
            }
            if(mLoaded){
                LOG.e(TAG,"onLoadSuccess invoked more than once!");
                return;
            }
            mLoaded=true;
            mItem.plugin.onVideoLoadedSuccess(mItem,mVideo);
        }
        @Override
        public void onLoadFailed(int errCode, String errMsg) {
            if(mInvalided){
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }
            // After a failure the handler ignores any later callback from the same adapter.
            invalidate();
            mItem.plugin.onVideoLoadedFailed(mItem,mVideo,errCode,errMsg);
        }

        @Override
        public void onShow() {
            if(mInvalided){
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
            playingVideo=mVideo;
            mItem.plugin.ReportVideoPlayResult(mItem, true);
        }
        @Override
        public void onShowFailed(int errCode, String errMsg) {
            if(mInvalided){
                LOG.w(TAG,"onShowFailed invoked after invalidated!");
                return;
            }
            invalidate();
            mItem.plugin.onVideoShowFailed(mItem,mVideo,errCode,errMsg);
        }

        @Override
        public void onClick() {
            mClicked =true;
        }
        @Override
        public void onClose(boolean completed) {
            LOG.d(TAG,"onClose");
            // The static playingVideo is cleared even for an invalidated handler.
            playingVideo=null;
            if(mInvalided){
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }
            // Reaching this point means the handler was not invalidated, so the close is final
            // for this binding and is passed on.
            if(INSTANCE_TYPE_ONE_PER_IMPRESSION== mVideo.getInstanceType()&& mVideo.getInstanceType()==INSTANCE_TYPE_ONE_PER_LOAD){
                invalidate();
            }
            // forceReward turns any close into a completed one, and it is reset so it applies
            // once.
            if(mVideo.forceReward){
                mVideo.forceReward = false;
                completed = true;
            }
            mItem.plugin.onVideoShowCompleted(mItem, mVideo, completed);
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }
    }

    /**
     * Created once as a full-screen layer over the activity content. Every ad view is placed
     * inside it.
     */
    private LinearLayout GetADContainer(){
        if(mADContainer!=null){
            return mADContainer;
        }
        LinearLayout.LayoutParams layoutparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout adContainer =new LinearLayout(cordova.getContext());
        layoutparams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        mADContainer =adContainer;
        cordova.getActivity().addContentView(adContainer, layoutparams);
        return mADContainer;
    }

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Before init, every action except adsPluginInit is queued and returns true without
        // answering its callback. The queue is replayed after the splash step in OnInitSuccess.
        if(!mSDKInitialized && !"adsPluginInit".equals(action)){
            if(mExecQueue ==null){
                mExecQueue =new ArrayDeque<>();
            }
            ExecQueueItem item=new ExecQueueItem();
            item.action=action;
            item.args=args;
            item.callbackContext=callbackContext;
            mExecQueue.add(item);
            return true;
        }
        switch (action) {
            case "preloadVideo": {
                final String placementID = args.optString(0);
                cordova.getActivity().runOnUiThread(() -> PreloadVideo(placementID, callbackContext, null,0));
                //retain callbackContext
                break;
            }
            case "playAD": {//play video now
                final String placementID = args.optString(0);
                long timeout=12*1000;
                JSONObject options=args.optJSONObject(1);
                if(options!=null) {
                    // The timeout is given in seconds with a default of 12. For example, 5
                    // becomes 5000 ms. The config value applies only when no options object is
                    // passed.
                    timeout=options.optLong("timeout",12)*1000;
                }else {
                    if(mAdsSettingsFromConfig.containsKey("REWARDED_VIDEO_SHOW_TIMEOUT")){
                        Integer val= mAdsSettingsFromConfig.get("REWARDED_VIDEO_SHOW_TIMEOUT");
                        if(val!=null){
                            timeout=val*1000;
                        }
                    }
                }
                final long finalTimeout = timeout;
                cordova.getActivity().runOnUiThread(()-> ShowVideo(placementID, callbackContext, finalTimeout));
                //retain callbackContext
                break;
            }
            case "showBanner": {
                final JSONObject bannerJSON = args.getJSONObject(0);
                final String placementId = bannerJSON.getString("adUnitId");
                final int cacheTTL=bannerJSON.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType = bannerJSON.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                String uiName=bannerJSON.optString("uiName",null);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While a cooldown is set, showBanner is ignored until its time
                        // passes. The time is set when a banner is dismissed; for example, a
                        // cooldown of 30 gives 30000 ms after dismissal.
                        if(0==mBannerCooldown||
                                System.currentTimeMillis()>mNextBannerCooldownTime) {
                            // Only SHOW and VIEW bannerType values from JS are acted on. VIEW
                            // goes to the native loader, not to getBannerADType.
                            if (BANNER_AD_TYPE_SHOW ==bannerType){
                                ShowBanner(placementId, cacheTTL, uiName);
                            }else if(BANNER_AD_TYPE_VIEW ==bannerType){
                                ShowNativeBanner(placementId,uiName);
                            }
                        }
                    }
                });
                break;
            }
            case "hideBanner": {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This hides the placement last passed to showBanner.
                        HideBanner(mBannerPlacementID);
                    }
                });
                break;
            }

            case "interstitialAd": {
                final JSONObject options = args.getJSONObject(0);
                cordova.getActivity().runOnUiThread(()-> PreloadInterstitialAd(options,null,callbackContext));
                //retain callbackContext
                break;
            }

            case "preloadInterstitialAd": {
                final JSONObject options = args.getJSONObject(0);
                cordova.getActivity().runOnUiThread(()-> PreloadInterstitialAd(options,callbackContext,null));
                //retain callbackContext
                break;
            }
            case "updateSplashUnitID": {
                // Runs on the plugin thread. The interval defaults to 300 s.
                updateSplashUnitID(args.getString(0), args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL));
                break;
            }
            case "loadNativeAD": {
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID,callbackContext);
                    }
                });
                break;
            }
            case "onNativeClick": case "onNativeShow":{
                onNativeEvent(action,args);
                break;
            }
            case "setADEventsListener":
                setADEventsListener(callbackContext);
                break;
            case "adsPluginInit":
                ads_plugin_init_from_javascript(args,callbackContext);
                break;
            case "adsSetUnitIDs": {
                ads_plugin_set_placementIDs_from_javascript(args.getJSONObject(0), callbackContext);
                break;
            }
            default: {
                callbackContext.error("action [" + action + "] not supported");
                // Returning false lets Cordova report the action as invalid, in addition to
                // the error already sent.
                return false;//not handled
            }
        }
        return true;
    }

    private void loadNativeAD(String placementID, CallbackContext callbackContext) {
        loadNativeAD(placementID, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
                mNativeCache.put(placementID, ad);
                callbackContext.success();
            }

            @Override
            public void onLoadFailed(String errMsg) {
                callbackContext.error(errMsg);
            }
        });
    }

    private void onNativeEvent(String action, JSONArray args) {
        NativeADBase ad = mNativeCache.get(args.optString(0));
        if (ad == null) {
            return;
        }
        if ("onNativeShow".equals(action)) {
            ad.notifyADShow();
        } else {
            ad.notifyADClick();
        }
    }

    public void setBannerCooldown(long mBannerCooldown) {
        this.mBannerCooldown = mBannerCooldown;
    }

    private long mBannerCooldown=0;
    private long mNextBannerCooldownTime=0;
    protected void onBannerDismissed() {
        if (mBannerCooldown>0) {
            mNextBannerCooldownTime=System.currentTimeMillis()+mBannerCooldown*1000;
        }
    }

    /**
     * Replaces any earlier listener. It then replays the current ready state of every cached
     * placement so a late listener catches up.
     */
    void setADEventsListener(CallbackContext callbackContext) {
        if(mADEventsListener!=null){
            Log.e(TAG,"[setADEventsListener] invoked more than once!");
        }
        mADEventsListener=callbackContext;

        for(VideoCacheItem item:mVideoCache.values()){
            raiseReadyStateChange(item,!item.loadedVideoList.isEmpty());
        }

        for(InterstitialCacheItem item:mInterstitialCache.values()){
            // An interstitial counts as ready only while loaded and not yet shown.
            raiseReadyStateChange(item, item.loaded && !item.shown);
        }
    }

    private JSONObject createParameters(ADCacheItemBase item) throws JSONException {
        JSONObject parameters=new JSONObject();
        parameters.put("adUnitType",item.getADType());
        parameters.put("adUnitId",item.placementID);
        return parameters;
    }

    private void raiseReadyStateChange(ADCacheItemBase item, boolean isReady) {
        try {
            JSONObject parameters=createParameters(item);
            parameters.put("isReady",isReady);
            raiseADEvent(EVENT_READY_STATE_CHANGE,parameters);
        }catch (JSONException ignored){
        }
    }
    private void raiseADEvent(String name,Object data) {
        if(mADEventsListener==null){
            return;
        }
        // Sends [name] or [name, data]. Data whose exact class is not String, JSONObject or
        // JSONArray is dropped.
        List<PluginResult> results=new ArrayList<>();
        PluginResult result=new PluginResult(PluginResult.Status.OK,name);
        results.add(result);
        if(data!=null){
            Class aClass = data.getClass();
            PluginResult.Status status = PluginResult.Status.OK;
            if(aClass.equals(String.class)){
                result = new PluginResult(status, (String)data);
            }else if(aClass.equals(JSONObject.class)) {
                result = new PluginResult(status, (JSONObject)data);
            }else if(aClass.equals(JSONArray.class)) {
                result = new PluginResult(status, (JSONArray) data);
            }else{
                result=null;
            }
            if(result!=null){
                results.add(result);
            }
        }

        result=new PluginResult(PluginResult.Status.OK, results);
        // The callback is kept open so the same listener receives every later event.
        result.setKeepCallback(true); // Keep callback
        mADEventsListener.sendPluginResult(result);
    }

    private CallbackContext mADEventsListener;
    void ShowBanner(String placementID, int cacheTTL, String uiName) {
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            item = new BannerCacheItem();
            // cacheTTL is taken only when the placement is first seen. Later calls keep the
            // first value.
            item.placementID = placementID;
            item.cacheTTL =cacheTTL;
            mBannerCache.put(placementID, item);
        }
        mBannerPlacementID=placementID;
        // A banner already marked visible is not shown again.
        if (item.visible) {
            return;
        }
        if (item.expireTime != null) {
            Date now = new Date();
            if (now.getTime() >= item.expireTime.getTime()) {//cache expired
                // A non-null expireTime implies a handler exists, because it is set only on
                // load success.
                item.eventsHandler.disposeBanner();
                Log.d(TAG,"banner expired,dispose old one");
            }
        }
        // Visible is set before loading, so onLoadSuccess shows the banner when the load
        // finishes.
        item.visible = true;
        if (item.banner == null) {
            item.eventsHandler = new BannerADEventsHandler(cordova,item,GetADContainer(),getBannerADType());
            item.eventsHandler.plugin=this;
            try{
                BannerADBase Banner=createBanner();
                if(Banner==null) {
                    item.visible = false;
                    return;
                }
                // The adapter gets the banner sub-container, while the handler works with the
                // full ad container.
                Banner.mBannerContainer= GetBannerContainer();
                item.banner = Banner;
                item.banner.setParameters(this,placementID,uiName,item.eventsHandler);
                item.banner.Load();
                Log.d(TAG,"load new banner");
            }catch (Exception e){
                item.visible = false;
                item.banner = null;
                return;
            }
        } else {
            // If the cached banner is still loading, nothing happens here and onLoadSuccess
            // shows it.
            if (item.loaded) {
                item.eventsHandler.showBanner(GetADContainer());
            }
        }
    }

    void ShowVideo(String placementID, CallbackContext callbackContext, long playWaitTimeoutInMS){
        PreloadVideo(placementID,null,callbackContext, playWaitTimeoutInMS);
    }

    void HideBanner(String placementID) {
        // A null, unknown or already hidden placement is a no-op.
        if (placementID==null) {
            return;
        }
        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            return;
        }
        if (!item.visible) {
            return;
        }
        item.visible = false;
        item.eventsHandler.hideBanner();
    }
    @Override
    public void onReset() {
        super.onReset();
        // On page reload, queued calls and the JS listener are dropped and the banner is
        // hidden.
        mExecQueue =null;
        mADEventsListener =null;
        HideBanner(mBannerPlacementID);
    }

    @Override
    protected final void pluginInitialize() {
        super.pluginInitialize();
        mCurrentPlacementIDsMap =new HashMap<>();
        mAdsSettingsFromConfig =new HashMap<>();
        if(preferences.contains("REWARDED_VIDEO_SHOW_TIMEOUT")){
            mAdsSettingsFromConfig.put("REWARDED_VIDEO_SHOW_TIMEOUT",preferences.getInteger("REWARDED_VIDEO_SHOW_TIMEOUT",12));
        }
    }

    protected final boolean canInitializeExclusively(){
        return MultiPluginCoordinator.trySetCurrentStartedPluginName(getPluginName());
    }
    private void ads_plugin_init_from_javascript(JSONArray args,CallbackContext callbackContext) throws JSONException {
        // Only one ad plugin may initialize. The others get NOT_AVAILABLE_YET.
        if(!canInitializeExclusively()){
            callbackContext.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
            return;
        }
        // Repeat init calls succeed at once without reinitializing.
        if(mSDKInitializeInvoked){
            callbackContext.success();
            return;
        }
        mSDKInitializeInvoked=true;
        JSONObject info=args.getJSONObject(0);
        JSONObject initEntry = info.optJSONObject("Init");
        JSONObject unitIDs = info.optJSONObject("Units");

        //process ads_ON_OFF
        disableADSJson = info.optJSONObject("DisableADS");

        if(initEntry != null){
            mPluginPreferencesFromConfig =new HashMap<>();
            Iterator<String> keys = initEntry.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as strings and override config.xml preferences of the same
                // name (see getPluginPreference).
                String prefVal=initEntry.getString(key);
                mPluginPreferencesFromConfig.put(key,prefVal);
            }
        }
        adsPluginInitialize();
        if(unitIDs!=null){
            ads_plugin_set_placementIDs_from_javascript(unitIDs, null);
        }
    }

    private void ads_plugin_set_placementIDs_from_javascript(JSONObject unitIDs, CallbackContext callbackContext) throws JSONException {
        if(unitIDs != null){
            Iterator<String> keys = unitIDs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // A value of false, or the string "false", removes the placement. Any other
                // value is stored as its string form.
                boolean adUnitEnabled= unitIDs.optBoolean(key,true);
                if(!adUnitEnabled){
                    mCurrentPlacementIDsMap.remove(key);
                    continue;
                }
                String adUnitID=unitIDs.getString(key);
                mCurrentPlacementIDsMap.put(key,adUnitID);
            }
        }
        // After init, changed placements start preloading at once.
        if(mSDKInitialized){
            beginPreloadADs();
        }
    }

    /**
     * Init-entry values take precedence. This returns null if neither the Init entry nor
     * config.xml has the key.
     */
    protected String getPluginPreference(String key){
        if(mPluginPreferencesFromConfig!=null){
            String value=mPluginPreferencesFromConfig.get(key);
            if(value!=null){
                return value;
            }
        }
        return webView.getPreferences().getString(key,null);
    }


}
