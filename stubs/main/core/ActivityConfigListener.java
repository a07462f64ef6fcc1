/* Stand-in for the window library's listener of an activity's state. */
package core;

import android.app.Activity;

public interface ActivityConfigListener {
    void onChanged(Activity activity, Object state);
}
