/*
 * Stand-in for libbox's BoxService: start builds TunOptions from the config's tun inbound, opens
 * the TUN through the platform and writes its log lines to the config's log.output file; close
 * stops it.
 */
package libbox;

import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    public static BoxService current;
    public final JSONObject config;
    public final PlatformInterface platform;
    public int tunFd = -1;
    public boolean running;

    public BoxService(JSONObject config, PlatformInterface platform) {
        this.config = config;
        this.platform = platform;
    }

    /** True when a route rule matches on Wi-Fi names. */
    public boolean needWIFIState() {
        String route = config.optJSONObject("route") != null ? config.optJSONObject("route").toString() : "";
        return route.contains("wifi_ssid") || route.contains("wifi_bssid");
    }

    /**
     * Unlike libbox, whose start runs a whole sing-box instance, this stub only opens one TUN for
     * each tun inbound through the platform and writes log lines, so no traffic is handled.
     */
    public void start() throws Exception {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (!"tun".equals(inbound.optString("type"))) continue;
            TunOptions options = new TunOptions();
            options.mtu = inbound.optInt("mtu", 0);
            options.autoRoute = inbound.optBoolean("auto_route", false);
            JSONArray addresses = inbound.optJSONArray("address");
            for (int j = 0; addresses != null && j < addresses.length(); j++) {
                String[] parts = addresses.getString(j).split("/");
                RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
                (parts[0].contains(":") ? options.inet6 : options.inet4).add(prefix);
            }
            tunFd = platform.openTun(options);
            log("inbound/tun[" + inbound.optString("tag") + "]: started at fd " + tunFd);
        }
        running = true;
        current = this;
        log("sing-box started");
    }

    /**
     * Unlike libbox, whose close shuts down the instance and its TUN, this stub leaves tunFd and
     * the opened TUN untouched.
     */
    public void close() throws IOException {
        if (running) log("sing-box closed");
        running = false;
        if (current == this) current = null;
    }

    private void log(String line) throws IOException {
        JSONObject log = config.optJSONObject("log");
        String output = log != null ? log.optString("output", "") : "";
        if (output.isEmpty()) return;
        try (FileWriter writer = new FileWriter(output, true)) {
            writer.write("INFO " + line + "\n");
        }
    }
}
