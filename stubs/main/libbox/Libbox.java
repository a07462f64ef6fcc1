/*
 * Stand-in for libbox, sing-box's Java binding: setup, setLocale and redirectStderr record what
 * they are given; newService parses the config and refuses one that isn't JSON.
 */
package libbox;

import org.json.JSONObject;

public final class Libbox {
    public static SetupOptions setupOptions;
    public static int setupCount;
    public static String locale;
    public static String stderrPath;

    public static void setup(SetupOptions options) {
        setupOptions = options;
        setupCount++;
    }

    public static void setLocale(String value) {
        locale = value;
    }

    public static void redirectStderr(String path) {
        stderrPath = path;
    }

    public static BoxService newService(String config, PlatformInterface platform) throws Exception {
        return new BoxService(new JSONObject(config), platform);
    }
}
