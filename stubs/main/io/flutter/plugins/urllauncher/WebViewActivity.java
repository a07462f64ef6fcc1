/* Stand-in for the url_launcher plug-in's in-app web view: it closes on the "close action" broadcast. */
package io.flutter.plugins.urllauncher;

import android.app.Activity;
import android.content.IntentFilter;
import android.os.Bundle;

import app.vpn.bridge.StatusBroadcastReceiver;

public class WebViewActivity extends Activity {
    private final StatusBroadcastReceiver closeReceiver = new StatusBroadcastReceiver(this, 1);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver(closeReceiver, new IntentFilter("close action"), RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
