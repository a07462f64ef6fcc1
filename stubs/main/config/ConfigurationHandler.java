/* Stand-in for the window library's configuration handler: its listener and an activity's state. */
package config;

import android.app.Activity;

import core.ActivityConfigListener;

public class ConfigurationHandler {
    public ActivityConfigListener listener;

    public Object stateFor(Activity activity) {
        return activity.getResources().getConfiguration();
    }
}
