/*
 * Answers a stored result with an error when run; InstalledAppsCollector posts it through
 * runOnUiThread. Which constructor is used fixes the error family: the (reply, error) form sends
 * an app-routing load error, and the (error, reply) form maps scanner exceptions to fixed
 * messages.
 */
package app.vpn.bridge;

import A.StringUtils;

import J2.AlreadyStartedException;
import J2.CameraSetupException;
import J2.NoCameraException;

import X2.ContextOptions;

public final class ErrorReplyTask implements Runnable {
    /**
     * Set only by the constructors: 0 from (reply, error) and 1 from (error, reply). Argument
     * order alone picks the behaviour.
     */
    public final int variant;
    public final ContextOptions reply;
    public final Exception error;

    public ErrorReplyTask(ContextOptions contextOptions, Exception exc) {
        this.variant = 0;
        this.reply = contextOptions;
        this.error = exc;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int variant = this.variant;
        ContextOptions contextOptions = this.reply;
        Exception exc = this.error;
        switch (variant) {
            case 0:
                // The exception's message is appended to a fixed prefix under APP_ROUTING_ERROR.
                contextOptions.error("APP_ROUTING_ERROR", StringUtils.concat("Failed to load app routing: ", exc.getMessage()), null);
                break;
            default:
                // Checks run in order, and any other exception type gets the generic unknown-error
                // message.
                if (exc instanceof AlreadyStartedException) {
                    contextOptions.error("MobileScanner", "Called start() while already started", null);
                } else if (exc instanceof CameraSetupException) {
                    contextOptions.error("MobileScanner", "Error occurred when setting up camera!", null);
                } else if (exc instanceof NoCameraException) {
                    contextOptions.error("MobileScanner", "No camera found or failed to open camera!", null);
                } else {
                    contextOptions.error("MobileScanner", "Unknown error occurred.", null);
                }
                break;
        }
    }

    public ErrorReplyTask(Exception exc, ContextOptions contextOptions) {
        this.variant = 1;
        this.error = exc;
        this.reply = contextOptions;
    }
}
