package com.garvovan.client;

import static org.robolectric.Shadows.shadowOf;

import X2.ContextOptions;
import Y2.MethodCall;
import android.os.Looper;

/** Records the answer to one method call, as the Dart side would receive it. */
final class Reply implements ContextOptions {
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
