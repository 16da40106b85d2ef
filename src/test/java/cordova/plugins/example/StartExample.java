package cordova.plugins.example;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.tradplus.ads.open.TradPlusSdk;

import cordova.plugins.ads.ExampleHost;

import org.apache.cordova.ExposedJsApi;
import org.junit.Test;

/**
 * The README's start command: starts the plugins in the example host, then sends adsPluginInit and
 * a rewarded-video playAD through the web view's JS bridge, as cordova.exec does, and prints every
 * message that the bridge hands back to JS.
 */
public class StartExample extends ExampleHost {
    @Test
    public void run() throws Exception {
        WebView view = (WebView) webView.getView();
        ExposedJsApi bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
        JsPromptResult secretAnswer = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "file:///android_asset/www/index.html", "", "gap_init:0", secretAnswer);
        int secret = Integer.parseInt(secretAnswer.getStringResult());
        System.out.println("plugins loaded: " + webView.getPluginManager().getPlugin("TradPlusCordova").getClass().getName()
                + ", " + webView.getPluginManager().getPlugin("BlockAutoLaunchAppAd").getClass().getName());
        send(bridge, secret, "adsPluginInit", "[{\"Init\":{\"tradplus_app_id\":\"example-app\"},\"Units\":{\"RewardedVideo\":\"example-rewarded\"}}]");
        idle();
        System.out.println("TradPlus SDK (stand-in) started with app id " + TradPlusSdk.getAppId());
        send(bridge, secret, "setADEventsListener", "[]");
        send(bridge, secret, "playAD", "[\"example-rewarded\",{\"timeout\":30}]");
        for (int step = 0; step < 4; step++) {
            idleFor(TradPlusSdk.SHOW_MS / 2);
            print(bridge.retrieveJsMessages(secret, false));
        }
    }

    private static int sCallbackId = 0;

    private static void send(ExposedJsApi bridge, int secret, String action, String args) throws Exception {
        String callbackId = "TradPlusCordova" + (++sCallbackId);
        System.out.println("JS -> " + action + " " + args + " (callback " + callbackId + ")");
        print(bridge.exec(secret, "TradPlusCordova", action, callbackId, args));
    }

    /** The bridge's messages are "length payload" pairs; each payload is printed on a line. */
    private static void print(String messages) {
        while (messages != null && !messages.isEmpty()) {
            int space = messages.indexOf(' ');
            int end = space + 1 + Integer.parseInt(messages.substring(0, space));
            System.out.println("JS <- " + messages.substring(space + 1, end));
            messages = messages.substring(end);
        }
    }
}
