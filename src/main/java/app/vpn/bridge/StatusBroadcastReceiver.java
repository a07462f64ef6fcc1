/*
 * Receives broadcasts on behalf of an activity and acts according to the variant. Variant 0
 * forwards the status text of a status-update broadcast to MainActivity for logging and display;
 * any other value finishes a WebViewActivity when the close action arrives.
 */
package app.vpn.bridge;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvovan.client.MainActivity;

import io.flutter.plugins.urllauncher.WebViewActivity;

import kotlin.jvm.internal.Intrinsics;

public final class StatusBroadcastReceiver extends BroadcastReceiver {
    public final int variant;
    public final Activity activity;

    /**
     * The activity is cast to the type its variant expects, so the activity passed in must match:
     * MainActivity for 0 and WebViewActivity otherwise.
     */
    public StatusBroadcastReceiver(Activity activity, int variant) {
        this.variant = variant;
        this.activity = activity;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        switch (variant) {
            case 0:
                // Both the intent and the status extra are null-checked. A broadcast with another
                // action or with no status is ignored.
                if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.garvovan.client.ACTION_STATUS_UPDATE")) {
                    String stringExtra = intent.getStringExtra("status");
                    if (stringExtra != null) {
                        ((MainActivity) activity).logInfo("Received VPN status broadcast: ".concat(stringExtra));
                        ((MainActivity) activity).updateStatus(stringExtra);
                        break;
                    }
                    break;
                }
                break;
            default:
                // Only the exact "close action" string finishes the activity; any other action is
                // ignored.
                if ("close action".equals(intent.getAction())) {
                    ((WebViewActivity) activity).finish();
                }
                break;
        }
    }
}
