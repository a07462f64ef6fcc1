/*
 * Reads and writes the app's stored settings in one private SharedPreferences file: per-app
 * routing modes kept as a JSON object, site routing rules kept as a JSON array, and DNS and TUN
 * name strings with fixed defaults. Every getter and setter goes through the shared prefs field.
 * Readers and writers filter through the same three modes and through DOMAIN_TYPES, so rules are
 * cleaned the same way in both directions. Readers never throw: blank, missing or malformed JSON
 * gives an empty, unmodifiable collection. Writes use apply, so they are queued rather than
 * finished when a setter returns.
 */
package app.vpn.bridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists settings such as excluded apps, site routing rules, DNS servers and the TUN name.
 */
public final class SettingsStore {
    /**
     * Public, so other code can read or edit these keys directly without the filtering done here.
     */
    public final SharedPreferences prefs;

    public SettingsStore(Context context) {
        // Opened in private mode; every instance, from any Context, shares this one named file.
        prefs = context.getSharedPreferences("V2RayPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Stored per-app routing overrides (app -> "direct" | "proxy" | "block").
     */
    public final Map<String, String> getExcludedApps() {
        String raw = prefs.getString("excludedApps", "");
        // Trimmed so that content made only of whitespace counts as empty and skips parsing.
        String json = (raw == null ? "" : raw).trim();
        if (json.isEmpty()) return Collections.emptyMap();
        try {
            // LinkedHashMap keeps the key order that JSONObject.keys yields.
            Map<String, String> map = new LinkedHashMap<>();
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns the value into text and it is lowercased, so "PROXY" becomes
                // "proxy"; a missing value gives "" and falls to the default branch.
                String mode = obj.optString(key, "").toLowerCase(Locale.ROOT);
                switch (mode) {
                    case "direct":
                    case "block":
                    case "proxy":
                        map.put(key, mode);
                        break;
                    default:
                        break; // skip unknown modes
                }
            }
            return map;
        } catch (Exception e) {
            // Any parse failure discards the whole map rather than returning partial results.
            return Collections.emptyMap();
        }
    }

    /**
     * Only the three known modes are written, lowercased; for example {a=Proxy, b=tunnel} is
     * stored as {"a":"proxy"}. An empty map, or one where every mode is unknown, stores an empty
     * string, which the getter reads as no overrides.
     */
    public final void setExcludedApps(Map<String, String> modes) throws JSONException {
        if (modes.isEmpty()) {
            prefs.edit().putString("excludedApps", "").apply();
            return;
        }
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, String> entry : modes.entrySet()) {
            String mode = entry.getValue().toLowerCase(Locale.ROOT);
            switch (mode) {
                case "direct":
                case "block":
                case "proxy":
                    obj.put(entry.getKey(), mode);
                    break;
                default:
                    break;
            }
        }
        String json = obj.length() == 0 ? "" : obj.toString();
        prefs.edit().putString("excludedApps", json).apply();
    }

    /**
     * Stored site routing rules (list of {@link SiteRoutingEntry}).
     */
    public final List<SiteRoutingEntry> getSiteRoutingRules() {
        String raw = prefs.getString("siteRoutingRules", "");
        String json = raw != null ? raw.trim() : "";
        if (json.isEmpty()) return Collections.emptyList();
        try {
            JSONArray arr = new JSONArray(json);
            List<SiteRoutingEntry> list = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                // Elements that are not objects are skipped one at a time, so one bad element does
                // not lose the rest.
                JSONObject obj = arr.optJSONObject(i);
                if (obj == null) continue;
                String type = obj.optString("type", "").toLowerCase(Locale.ROOT);
                // After lowercasing, the type must be one of DOMAIN_TYPES; rules of any other type
                // are dropped entirely.
                if (!DOMAIN_TYPES.contains(type)) continue;
                // A missing mode defaults to proxy, and any unrecognised mode is also turned into
                // proxy when the entry is built below.
                String mode = obj.optString("mode", "proxy")
                        .toLowerCase(Locale.ROOT);
                JSONArray valuesArr = obj.optJSONArray("values");
                if (valuesArr == null) continue;
                List<String> values = new ArrayList<>();
                for (int j = 0; j < valuesArr.length(); j++) {
                    // Values are trimmed and blanks are removed, so [" ", "a.com "] keeps only
                    // "a.com"; a rule left with no values is dropped.
                    String value = valuesArr.optString(j, "").trim();
                    if (!value.isEmpty()) values.add(value);
                }
                if (values.isEmpty()) continue;
                list.add(new SiteRoutingEntry(type,
                        mode.equals("direct")
                                ? "direct"
                                : mode.equals("block")
                                        ? "block"
                                        : "proxy",
                        values));
            }
            return list;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }

    /**
     * Applies the same filtering as the getter before writing. When no rule survives, the key is
     * removed instead of storing an empty array, so the getter returns an empty list either way.
     */
    public final void setSiteRoutingRules(ArrayList<SiteRoutingEntry> entries) throws JSONException {
        if (entries.isEmpty()) {
            prefs.edit().remove("siteRoutingRules").apply();
            return;
        }
        JSONArray arr = new JSONArray();
        for (SiteRoutingEntry entry : entries) {
            String type = entry.type.toLowerCase(Locale.ROOT);
            if (!DOMAIN_TYPES.contains(type)) continue;
            List<String> values = new ArrayList<>();
            // values is declared as Object in SiteRoutingEntry, so it is cast back to an Iterable
            // of strings here.
            for (String value : entry.values) {
                String trimmed = value.trim();
                if (!trimmed.isEmpty()) values.add(trimmed);
            }
            if (values.isEmpty()) continue;
            String mode;
            String rawMode = entry.mode.toLowerCase(Locale.ROOT);
            switch (rawMode) {
                case "direct":
                    mode = "direct";
                    break;
                case "block":
                    mode = "block";
                    break;
                default:
                    mode = "proxy";
                    break;
            }
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("mode", mode);
            obj.put("values", new JSONArray(values));
            arr.put(obj);
        }
        if (arr.length() == 0) {
            prefs.edit().remove("siteRoutingRules").apply();
        } else {
            prefs.edit().putString("siteRoutingRules", arr.toString()).apply();
        }
    }

    /**
     * Each of these getters returns its fixed default when the key is absent, and the null check
     * returns the same default if getString yields null.
     */
    public final String getPrimaryDns() {
        String v = prefs.getString("primaryDns",
                "1.1.1.1");
        return v != null ? v : "1.1.1.1";
    }

    public final String getSecondaryDns() {
        String v = prefs.getString("secondaryDns",
                "1.0.0.1");
        return v != null ? v : "1.0.0.1";
    }

    public final String getDnsMode() {
        String v = prefs.getString("dnsMode",
                "system");
        return v != null ? v : "system";
    }

    /**
     * The stored TUN name is returned without any validation.
     */
    public final String getTunName() {
        String v = prefs.getString("tunName",
                "tun0");
        return v != null ? v : "tun0";
    }

    /**
     * Shared by the reader and the writer of site rules; a LinkedHashSet keeps the listed order.
     */
    public static final Set<String> DOMAIN_TYPES = new java.util.LinkedHashSet<>(java.util.Arrays.asList(
            "domain",
            "domain_suffix",
            "domain_keyword",
            "domain_regex"));
}
