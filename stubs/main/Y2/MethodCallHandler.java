/* Stand-in for Flutter's MethodCallHandler: answers the calls that reach a method channel. */
package Y2;

import X2.ContextOptions;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ContextOptions result);
}
