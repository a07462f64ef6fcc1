/*
 * Answers a stored result with an error when run; InstalledAppsCollector posts it through
 * runOnUiThread. Which constructor is used fixes the error family: the (reply, error) form sends
 * an app-routing load error, and the (error, reply) form maps scanner exceptions to fixed
 * messages.
 */
package app.vpn.bridge;

import dev.steenbakker.mobile_scanner.AlreadyStartedException;
import dev.steenbakker.mobile_scanner.CameraSetupException;
import dev.steenbakker.mobile_scanner.NoCameraException;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReplyTask implements Runnable {
    /**
     * Set only by the constructors: 0 from (reply, error) and 1 from (error, reply). Argument
     * order alone picks the behaviour.
     */
    public final int variant;
    public final MethodChannel.Result reply;
    public final Exception error;

    public ErrorReplyTask(MethodChannel.Result reply, Exception exc) {
        this.variant = 0;
        this.reply = reply;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (variant) {
            case 0:
                // The exception's message is appended to a fixed prefix under APP_ROUTING_ERROR.
                reply.error("APP_ROUTING_ERROR", "Failed to load app routing: " + error.getMessage(), null);
                break;
            default:
                // Checks run in order, and any other exception type gets the generic unknown-error
                // message.
                if (error instanceof AlreadyStartedException) {
                    reply.error("MobileScanner", "Called start() while already started", null);
                } else if (error instanceof CameraSetupException) {
                    reply.error("MobileScanner", "Error occurred when setting up camera!", null);
                } else if (error instanceof NoCameraException) {
                    reply.error("MobileScanner", "No camera found or failed to open camera!", null);
                } else {
                    reply.error("MobileScanner", "Unknown error occurred.", null);
                }
                break;
        }
    }

    public ErrorReplyTask(Exception exc, MethodChannel.Result reply) {
        this.variant = 1;
        this.error = exc;
        this.reply = reply;
    }
}
