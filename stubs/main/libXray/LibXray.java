/*
 * Stand-in for libXray, the Xray core's Java binding. Requests and replies are Base64 JSON, as the
 * callers encode them. runXray reads the config file named in the payload; getXrayState tells
 * whether it runs; ping times a connection to the config's first outbound server.
 */
package libXray;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LibXray {
    private static volatile JSONObject running;
    public static DialerController dialerController;
    public static ListenerController listenerController;

    private static JSONObject decode(String base64) throws Exception {
        return new JSONObject(new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8));
    }

    private static String reply(boolean success, Object data, String error) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            if (data != null) json.put("data", data);
            if (error != null) json.put("error", error);
        } catch (Exception ignored) {
        }
        return Base64.getEncoder().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject readConfig(JSONObject request) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(request.getString("configPath"))), StandardCharsets.UTF_8));
    }

    public static String runXray(String base64Request) {
        try {
            // Only parses the config file and keeps it. No proxy core is started here, unlike
            // libXray, whose runXray launches Xray with that config.
            running = readConfig(decode(base64Request));
            return reply(true, null, null);
        } catch (Exception e) {
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    public static boolean getXrayState() {
        return running != null;
    }

    public static String stopXray() {
        running = null;
        return reply(true, null, null);
    }

    public static String xrayVersion() {
        return "25.0.0-stand-in";
    }

    public static String queryStats(String base64Request) {
        try {
            String tag = decode(base64Request).optString("tag", "");
            JSONObject stats = new JSONObject().put("tag", tag).put("uplink", 0).put("downlink", 0);
            return reply(running != null, stats, running != null ? null : "xray is not running");
        } catch (Exception e) {
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    /** Times a TCP connection to the first outbound's server, within the request's timeout (seconds). */
    public static String ping(String base64Request) {
        try {
            JSONObject request = decode(base64Request);
            JSONObject outbound = readConfig(request).getJSONArray("outbounds").getJSONObject(0);
            JSONObject settings = outbound.getJSONObject("settings");
            JSONArray servers = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers");
            JSONObject server = servers.getJSONObject(0);
            long started = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(server.getString("address"), server.getInt("port")),
                        request.optInt("timeout", 8) * 1000);
            }
            return reply(true, (System.nanoTime() - started) / 1_000_000L, null);
        } catch (Exception e) {
            return reply(false, null, String.valueOf(e.getMessage()));
        }
    }

    public static void touch() {}

    public static void registerDialerController(DialerController controller) {
        dialerController = controller;
    }

    public static void registerListenerController(ListenerController controller) {
        listenerController = controller;
    }
}
