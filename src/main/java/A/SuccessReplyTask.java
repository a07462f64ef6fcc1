/*
 * Answers a stored reply with success when run; callers post it through runOnUiThread.
 */
package A;

import X2.ContextOptions;

public final class SuccessReplyTask implements Runnable {
    public final ContextOptions reply;
    public final int variant;
    public final Object value;

    public SuccessReplyTask(ContextOptions reply, int variant, Object value) {
        this.reply = reply;
        this.variant = variant;
        this.value = value;
    }

    @Override // java.lang.Runnable
    public final void run() {
        reply.success(value);
    }
}
