package cordova.plugins.example;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The example host's activity, as cordova-android's app template writes it. */
public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
