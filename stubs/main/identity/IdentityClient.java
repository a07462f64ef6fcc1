/* Stand-in for the sign-in service's identity client: holds its context and options. */
package identity;

import android.content.Context;

public class IdentityClient {
    public final Context context;
    public final Object options;

    public IdentityClient(Context context, Object options) {
        this.context = context;
        this.options = options;
    }
}
