/* Stand-in for Flutter's method-call reply (MethodChannel.Result): the Dart side's answer to a call. */
package X2;

public interface ContextOptions {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
