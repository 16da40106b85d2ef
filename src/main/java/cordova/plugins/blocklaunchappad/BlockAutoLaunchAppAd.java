/*
 * Installs a proxy Instrumentation into the running process when the Cordova plugin starts, so
 * that later activity launches pass through the proxy's checks. It reads the process's
 * ActivityThread singleton by reflection, wraps its current Instrumentation, registers the wrapper
 * for ad analytics callbacks and writes it back in place of the original.
 */
package cordova.plugins.blocklaunchappad;

import android.app.Instrumentation;

import cordova.plugins.ads.ADPluginBase;

import java.lang.reflect.Field;

import org.apache.cordova.CordovaPlugin;

public class BlockAutoLaunchAppAd extends CordovaPlugin {

    @Override
    public void pluginInitialize() {
        super.pluginInitialize();
        hookStartActivity();
    }

    // Hook Instrumentation，阻断广告video落地页的一键启动功能
    public static void hookStartActivity() {
        try {
            // 获取ActivityThread对象
            Class<?> ActivityThread = Class.forName("android.app.ActivityThread");
            Field f = ActivityThread.getDeclaredField("sCurrentActivityThread");
            f.setAccessible(true);
            // The field is static, so it is read with a null receiver. These are hidden framework
            // fields, and a missing one lands in the catch blocks below, which leaves the original
            // Instrumentation in place.
            Object ActivityThreadObj = f.get(null);
            // 获取原始的Instrumentation对象
            Field fInstrumentation = ActivityThread.getDeclaredField("mInstrumentation");
            fInstrumentation.setAccessible(true);
            Instrumentation instrumentation = (Instrumentation) fInstrumentation.get(ActivityThreadObj);
            // 生成代理对象
            InstrumentationProxy proxy = new InstrumentationProxy(instrumentation);
            // The proxy is registered as an ad analytics listener before the swap, so its
            // impression callback can record the platform name that its launch check reads.
            ADPluginBase.RegisterADAnalyticsListener(proxy);
            // 替换系统原始的Instrumentation
            fInstrumentation.set(ActivityThreadObj, proxy);

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

}
