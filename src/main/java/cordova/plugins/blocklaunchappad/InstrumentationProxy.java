/*
 * Stands in for the app's Instrumentation and vetoes activity launches that match ad-blocking
 * rules, passing all other launches to the wrapped original. Each execStartActivity call runs
 * isQuickApp, which reads the JSON rule set held in ADPluginBase.disableADSJson: a platform list,
 * scheme prefixes, and per-entry scheme, host, path and params conditions. The platform compared
 * is the ad network of the last rewarded-video impression, which onImpression records into shared
 * static state. Every exit of isQuickApp also passes its verdict to ADPluginBase.resetForceReward.
 */
package cordova.plugins.blocklaunchappad;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.nowheregames.sdanalytics.CordovaAnalytics;

import cordova.plugins.ads.ADPluginBase;
import cordova.plugins.ads.ADPluginBase.ADN_ID;
import cordova.plugins.ads.ADPluginBase.IADAnalyticsListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instrumentation动态代理类
 */
public class InstrumentationProxy extends Instrumentation implements IADAnalyticsListener {

    private static final String TAG = "InstrumentationProxy";
    /**
     * The Instrumentation that was installed before this proxy. Non-blocked launches, and activity
     * creation above API 28, are delegated to it.
     */
    private Instrumentation mInstrumentation;

    public InstrumentationProxy(Instrumentation instrumentation) {
        mInstrumentation = instrumentation;
    }

    /**
     * Returns true if the query contains any listed substring. An empty or null query never
     * matches, and a JSONException while reading the list stops the scan with false.
     */
    private static boolean containsDecode(String params, JSONArray params_decode) {
        if(TextUtils.isEmpty(params)) {
            return false;
        }

        try {
            for(int i = 0; i < params_decode.length(); i++){
                if(params.contains(params_decode.getString(i))) {
                    return true;
                }
            }
        }catch (JSONException ignored){
        }

        return false;
    }

    /**
     * The wildcard "*" accepts any non-empty host. Otherwise the host must begin with the target,
     * so a target of "ad." matches "ad.example.com" but not "x.ad.example.com".
     */
    private static boolean isCorrectHost(String host, String target_host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        if(target_host.equals("*")) {
            return true;
        }

        if(host.startsWith(target_host)){
            return true;
        }

        return false;
    }

    /**
     * Unlike the host check, the path target may appear anywhere, so "/launch" matches
     * "/v1/launch/app". An empty path fails even against "*".
     */
    private static boolean isCorrectPath(String path, String target_path) {
        if(TextUtils.isEmpty(path)) {
            return false;
        }
        if(target_path.equals("*")) {
            return true;
        }

        if(path.contains(target_path)){
            return true;
        }

        return false;
    }

    /**
     * Every token must appear in the query, so "a=1,b=2" needs both. A "*" token returns true at
     * once, but only if the tokens before it passed: for ["a=1","*"], a query lacking "a=1" still
     * fails.
     */
    private static boolean isCorrectParams(String query, String[] target_params) {
        if(TextUtils.isEmpty(query)) {
            return false;
        }

        for(int i=0; i < target_params.length; i++){
            if(target_params[i].equals("*")) {
                return true;
            }

            if(!query.contains(target_params[i])){
                return false;
            }
        }

        return true;
    }

    /**
     * Ad network name of the most recent rewarded-video impression, written by onImpression and
     * read by isQuickApp. It is static, so every proxy instance shares it, and it stays null until
     * the first such impression, which makes the platform check fail.
     */
    private static String adName = null;
    /**
     * Decides whether a launch is blocked. Checks run in order: no rule set, intent, data URI or
     * scheme means allow; then a listed platform blocks; then any forceScheme prefix blocks; then
     * the first condition whose scheme prefix, host, path and params all match decides. A missing
     * "forceScheme" or "condition" array throws JSONException and allows the launch.
     */
    public static boolean isQuickApp(Context who, Intent intent) {
        JSONObject disableAdsJson = ADPluginBase.disableADSJson;
        if(disableAdsJson == null){
            ADPluginBase.resetForceReward(false);
            return false;
        }

        String platform = adName;

        if(intent == null) {
            ADPluginBase.resetForceReward(false);
            return false;
        }

        Uri uri = intent.getData();
        if(uri == null) {
            ADPluginBase.resetForceReward(false);
            return false;
        }

        String scheme = intent.getScheme();
        String path = uri.getPath();
        String host = uri.getHost();
        String query = uri.getQuery();

        if(TextUtils.isEmpty(scheme)) {
            ADPluginBase.resetForceReward(false);
            return false;
        }

        // forceScheme
        // condition
        // forcePlatform
        try {
            JSONArray forceScheme = disableAdsJson.getJSONArray("forceScheme");
            JSONArray condition = disableAdsJson.getJSONArray("condition");

            // 强制禁用广告的平台
            if(isDisablePlatform(platform)) {
                ADPluginBase.resetForceReward(true);
                return true;
            }

            for(int i = 0; i < forceScheme.length(); i++){
                if(scheme.startsWith(forceScheme.getString(i))) {
                    ADPluginBase.resetForceReward(true);
                    return true;
                }
            }

            for(int i = 0; i < condition.length(); i++) {
                JSONObject condition_i = condition.getJSONObject(i);
                String target_scheme = condition_i.getString("scheme");
                String target_host = condition_i.getString("host");
                String target_path = condition_i.getString("path");
                String target_params_str = condition_i.getString("params");
                // split drops trailing empty strings, and a value with no comma gives a single
                // token.
                String[] target_params = target_params_str.split(",");

                if (scheme.startsWith(target_scheme)) {
                    if(!isCorrectHost(host, target_host)){
                        continue;
                    }

                    if (!isCorrectPath(path, target_path)) {
                        continue;
                    }

                    if (!isCorrectParams(query, target_params)) {
                        continue;
                    }

                    // 由于代码中存在加密过的url，所以需要对params做解码判断
                    JSONArray params_decode = condition_i.optJSONArray("params_decode");
                    // A non-empty params_decode list has the final say for this entry. A miss
                    // returns false without trying later conditions.
                    if(params_decode != null && params_decode.length() > 0 ) {
                        if (containsDecode(query, params_decode)) {
                            ADPluginBase.resetForceReward(true);
                            return true;
                        } else {
                            ADPluginBase.resetForceReward(false);
                            return false;
                        }
                    }

                    // The entry fully matched and has no decode list, so the launch is blocked.
                    ADPluginBase.resetForceReward(true);
                    return true;
                }
            }
        }catch (JSONException e){
            ADPluginBase.resetForceReward(false);
            return false;
        }

        ADPluginBase.resetForceReward(false);
        return false;
    }

    @Override
    public ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        // This stays null for a blocked launch and when reflection fails, so in both cases the
        // wrapped Instrumentation starts nothing.
        ActivityResult activityResult = null;

        try {
            ComponentName componentName = intent.getComponent();
            if(componentName != null) {
                Log.i(TAG, "execStartActivity() >>> componentName:" + componentName.getClassName() + " packageName:" + componentName.getPackageName());
            }

            Log.i(TAG, "execStartActivity() >>> who:" + who + " scheme:" + intent.getScheme());
            // Returning before the reflective call means the wrapped Instrumentation never sees
            // this intent.
            if(isQuickApp(who, intent)) {
                Log.i(TAG, "execStartActivity() >>> quick app");
                return activityResult;
            }

            // execStartActivity is hidden on Instrumentation, so it is looked up and invoked on
            // the wrapped original by reflection. A launch error, such as no activity for the
            // intent, goes on to the caller; other failures are logged and null is returned.
            Method execStartActivity = Instrumentation.class.getDeclaredMethod("execStartActivity", Context.class,
                    IBinder.class, IBinder.class, Activity.class,
                    Intent.class, int.class, Bundle.class);

            activityResult = (ActivityResult) execStartActivity.invoke(mInstrumentation, who, contextThread, token,
                    target, intent, requestCode, options);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        return activityResult;
    }

    /**
     * Compares names by exact, case-sensitive equality, so "ks" matches but "KS" does not. A
     * missing "forcePlatform" key, or a null or empty platform, yields false.
     */
    private static boolean isDisablePlatform(String platform) {
        JSONObject disableAdsJson = ADPluginBase.disableADSJson;

        try {
            JSONArray forcePlatform = disableAdsJson.getJSONArray("forcePlatform");
            if( forcePlatform == null || forcePlatform.length() <= 0 ){
                return false;
            }

            if(TextUtils.isEmpty(platform)){
                return false;
            }

            for(int i = 0; i < forcePlatform.length(); i ++ ) {
                if(forcePlatform.getString(i).equals(platform)){
                    return true;
                }
            }
        }catch (JSONException e) {
        }

        return false;
    }


    // 适配低版本Instrumentation接口
    @Override
    public Activity newActivity(ClassLoader cl, String className, Intent intent)
            throws InstantiationException, IllegalAccessException,
            ClassNotFoundException {
        // Above API 28, creation goes to the wrapped Instrumentation. At 28 and below, the base
        // class implementation is used instead.
        if (Build.VERSION.SDK_INT > 28) {
            return this.mInstrumentation.newActivity(cl, className, intent);
        }
        return super.newActivity(cl, className, intent);
    }

    @Override
    public void onImpression(ADN_ID adn_id, String adn_sub_id, ADN_ID real_adn_id, String real_adn_sub_id, String ad_type, double ecpm) {
        // Only rewarded-video impressions update adName. Other ad types leave the last rewarded
        // platform in place.
        if (CordovaAnalytics.ADType_RewardedVideo.equals(ad_type)) {
            adName = GetAdnType(adn_id);
        }
    }

    @Override
    public void onClick(ADN_ID adn_id, String adn_sub_id, ADN_ID real_adn_id, String real_adn_sub_id) {
    }

    /**
     * Short name for each known network, filled once in the static block below and unmodifiable
     * afterwards.
     */
    private static final Map<ADN_ID, String> ADN_ID_MAP;
    /**
     * Mapped networks use their table name. UNKNOWN becomes an empty string, which
     * isDisablePlatform treats as no platform. Any other network falls back to its enum name in
     * lowercase.
     */
    private static String GetAdnType(ADN_ID adn_id) {
        String mediation = ADN_ID_MAP.get(adn_id);
        if (mediation != null) {return mediation;}
        if (ADN_ID.UNKNOWN == adn_id) return "";
        else return adn_id.name().toLowerCase();
    }

    @Override
    public void onImpression(ADN_ID adn_id, String adn_sub_id, ADN_ID real_adn_id, String real_adn_sub_id) {
    }

    static {
        // The names stored here are the exact strings that forcePlatform entries must use to
        // match.
        Map<ADN_ID, String> map = new ArrayMap<>();
        map.put(ADN_ID.CSJ, "csj");
        map.put(ADN_ID.PANGLE, "pangle");
        map.put(ADN_ID.TENCENT, "tencent");
        map.put(ADN_ID.BAIDU, "baidu");
        map.put(ADN_ID.KLEVIN, "klevin");
        map.put(ADN_ID.SIGMOB, "sigmob");
        map.put(ADN_ID.KUAISHOU, "ks");
        map.put(ADN_ID.MINTEGRAL, "mtg");
        map.put(ADN_ID.META, "meta");
        map.put(ADN_ID.ADMOB, "admob");
        map.put(ADN_ID.TAPTAP, "taptap");
        map.put(ADN_ID.ADX, "adx");
        map.put(ADN_ID.CROSS_PROMOTION, "cp");
        map.put(ADN_ID.HELIUM, "helium");
        map.put(ADN_ID.CHARTBOOST, "chartboost");
        map.put(ADN_ID.ONEWAY, "oneway");
        map.put(ADN_ID.VUNGLE, "vungle");
        map.put(ADN_ID.UNITYADS, "unity");
        map.put(ADN_ID.IRONSOURCE, "ironsource");
        map.put(ADN_ID.ADTIMING, "adtiming");
        map.put(ADN_ID.APPLOVIN, "applovin");
        map.put(ADN_ID.TAPJOY, "tarjoy");
        map.put(ADN_ID.ADSCOPE, "adscope");
        map.put(ADN_ID.QUMENG, "qumeng");
        map.put(ADN_ID.OPPO, "oppo");
        map.put(ADN_ID.ADMATE, "admate");
        map.put(ADN_ID.INMOBI, "inmobi");
        ADN_ID_MAP = Collections.unmodifiableMap(map);
    }
}
