/* Stand-in for the sign-in service's initializer: records the context it was run with. */
package init;

import android.content.Context;

public final class Initializer {
    public static Context initialized;

    public static void initialize(Context context) {
        initialized = context;
    }
}
