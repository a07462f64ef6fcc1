/*
 * Stand-in for Flutter's MethodChannel and the Dart side behind it: the app registers a handler
 * and invokes methods toward Dart; the Dart side's part sends calls in through send and listens
 * to what the app invokes through setDartListener.
 */
package io.flutter.plugin.common;

public final class MethodChannel {
    /** The Dart side's answer to a call. */
    public interface Result {
        void success(Object result);

        void error(String code, String message, Object details);

        void notImplemented();
    }

    /** Answers the calls that reach a method channel. */
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public final String name;
    private MethodCallHandler handler;
    private MethodCallHandler dartListener;

    public MethodChannel(String name) {
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        this.handler = handler;
    }

    /** A call from the app toward the Dart side. */
    public void invokeMethod(String method, Object arguments) {
        if (dartListener != null) dartListener.onMethodCall(new MethodCall(method, arguments), null);
    }

    /** The Dart side's part: a call into the app's handler; false when none is registered. */
    public boolean send(MethodCall call, Result reply) {
        if (handler == null) return false;
        handler.onMethodCall(call, reply);
        return true;
    }

    /** The Dart side's part: receives what the app invokes. */
    public void setDartListener(MethodCallHandler listener) {
        this.dartListener = listener;
    }
}
