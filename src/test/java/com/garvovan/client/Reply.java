package com.garvovan.client;

import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodCall;
import android.os.Looper;

/** Records the answer to one method call, as the Dart side would receive it. */
final class Reply implements MethodChannel.Result {
    Object value;
    String errorCode;
    boolean answered;
    boolean notImplemented;

    @Override public void success(Object result) { value = result; answered = true; }
    @Override public void error(String code, String message, Object details) { errorCode = code; value = message; answered = true; }
    @Override public void notImplemented() { notImplemented = true; answered = true; }

    /** Sends one call on the activity's channel and runs the main looper until it is answered. */
    static Reply send(MainActivity activity, int channel, String method, Object arguments) throws InterruptedException {
        Reply reply = new Reply();
        activity.getChannels().get(channel).send(new MethodCall(method, arguments), reply);
        for (int i = 0; i < 250 && !reply.answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!reply.answered) Thread.sleep(20);
        }
        return reply;
    }
}
