/*
 * Answers a stored reply with success when run; callers post it through runOnUiThread.
 */
package app.vpn.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class SuccessReplyTask implements Runnable {
    public final MethodChannel.Result reply;
    public final int variant;
    public final Object value;

    public SuccessReplyTask(MethodChannel.Result reply, int variant, Object value) {
        this.reply = reply;
        this.variant = variant;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        reply.success(value);
    }
}
