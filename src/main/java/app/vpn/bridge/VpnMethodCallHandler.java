/*
 * Dispatches named method calls to the main activity, choosing one of three command sets by the
 * variant fixed at construction: 0 is tunnel control and diagnostics, 1 is APK install, and any
 * other value is tunnel and routing settings. Each branch reads its arguments from the call, then
 * either answers the result directly with success, error or notImplemented, or hands the result to
 * a launched coroutine task and returns without answering. Settings go through a new SettingsStore
 * over the application context on every call, so nothing is cached here between calls. The
 * startXray branch can park its arguments and the result on the activity while the system VPN
 * consent dialog is open.
 */
package app.vpn.bridge;

import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;

import com.garvovan.client.MainActivity;
import com.garvovan.client.TProxyService;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.collections.MapsKt;
import kotlin.coroutines.EmptyCoroutineContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import libXray.LibXray;

import kotlin.jvm.internal.Intrinsics;

public final class VpnMethodCallHandler implements MethodChannel.MethodCallHandler {
    /**
     * Selects the command set in onMethodCall: 0 for tunnel control, 1 for installApk, every other
     * value for settings and routing. One class therefore serves several handler registrations,
     * told apart only by this number.
     */
    public final int variant;
    /**
     * Target of every call's side effects: its scope runs the async tasks, its pending fields hold
     * a deferred start, and its application context backs each SettingsStore.
     */
    public final MainActivity activity;

    public VpnMethodCallHandler(MainActivity mainActivity, int variant) {
        this.variant = variant;
        this.activity = mainActivity;
    }

    @Override // MethodChannel.MethodCallHandler
    public final void onMethodCall(final MethodCall call, MethodChannel.Result result) {
        MainActivity mainActivity = this.activity;
        // Every variant case ends in a break or return. Without them, control would fall through
        // into the next command set and run it on the same call.
        switch (variant) {
            case 0:
                Intrinsics.checkNotNullParameter(call, "call");
                String method = call.method;
                // A null method name cannot match any command, so it is answered with
                // notImplemented in the else branch.
                if (method != null) {
                    // Dispatch switches on the method name's String.hashCode and then confirms
                    // with equals. A different name that happens to share a case's hash fails the
                    // equals check and reaches the notImplemented after that case.
                    switch (method.hashCode()) {
                        case -2129167308:
                            if (method.equals("startXray")) {
                                // config is the only required argument. The notification texts,
                                // remark and client are passed on as given, null included.
                                String config = (String) call.argument("config");
                                final String title = (String) call.argument("notificationTitle");
                                final String message = (String) call.argument("notificationMessage");
                                final String stopAction = (String) call.argument("notificationStopAction");
                                final String remark = (String) call.argument("configRemark");
                                final String client = (String) call.argument("client");
                                if (config != null) {
                                    // VpnService.prepare returns an Intent only while the user has
                                    // not yet granted VPN consent. A null return means the tunnel
                                    // can start at once.
                                    Intent intentPrepare = VpnService.prepare(mainActivity);
                                    if (intentPrepare != null) {
                                        // The arguments and the result are parked on the activity
                                        // so the start can continue after the consent activity
                                        // returns. The result is not answered here; it stays in
                                        // pendingResult for the code that handles REQUEST_VPN.
                                        mainActivity.pendingConfig = config;
                                        mainActivity.pendingTitle = title;
                                        mainActivity.pendingMessage = message;
                                        mainActivity.pendingStopAction = stopAction;
                                        mainActivity.pendingRemark = remark;
                                        mainActivity.pendingClient = client;
                                        mainActivity.pendingResult = result;
                                        mainActivity.startActivityForResult(intentPrepare, mainActivity.REQUEST_VPN);
                                        mainActivity.logInfo("Requesting VPN permission");
                                    } else {
                                        // With consent already held, the service starts at once,
                                        // the pending notification fields are cleared so no values
                                        // from an earlier deferred start remain, and the call
                                        // answers true.
                                        mainActivity.startXrayService(config, title, message, stopAction, remark, client);
                                        mainActivity.pendingTitle = null;
                                        mainActivity.pendingMessage = null;
                                        mainActivity.pendingStopAction = null;
                                        mainActivity.pendingRemark = null;
                                        mainActivity.pendingClient = null;
                                        result.success(Boolean.TRUE);
                                    }
                                    break;
                                } else {
                                    result.error("INVALID_CONFIG", "Configuration is null", null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 339383124:
                            if (method.equals("pingConfig")) {
                                String config = (String) call.argument("config");
                                if (config != null) {
                                    // The ping runs in the activity's coroutine scope and
                                    // PingTestTask receives the result object. This handler
                                    // returns without answering it.
                                    BuildersKt.launch(mainActivity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new PingTestTask(mainActivity, config, result).invokeSuspend(continuation));
                                    break;
                                } else {
                                    result.error("INVALID_CONFIG", "Configuration is null", null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1264942708:
                            if (method.equals("testConfig")) {
                                String config = (String) call.argument("config");
                                if (config != null) {
                                    // Works the same way as pingConfig, but launches
                                    // ConnectivityTestTask. A null config answers INVALID_CONFIG
                                    // before anything is launched.
                                    BuildersKt.launch(mainActivity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> new ConnectivityTestTask(mainActivity, config, result).invokeSuspend(continuation));
                                    break;
                                } else {
                                    result.error("INVALID_CONFIG", "Configuration is null", null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1388468386:
                            if (method.equals("getVersion")) {
                                // version starts as "unknown", so a LibXray failure still answers
                                // success with that placeholder. The inner catch logs and swallows
                                // the library error, which leaves the outer catch only for
                                // failures while answering.
                                String version = "unknown";
                                try {
                                    try {
                                        String xrayVersion = LibXray.xrayVersion();
                                        Intrinsics.checkNotNull(xrayVersion);
                                        version = xrayVersion;
                                    } catch (Exception e) {
                                        AppLogger.INSTANCE.error(XrayState.appContext, "XrayController", "Failed to get version", e);
                                    }
                                    result.success(version);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to get version: " + e.getMessage();
                                    result.error("VERSION_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1714941908:
                            if (method.equals("stopXray")) {
                                try {
                                    // Stopping is a request sent to TProxyService with the stop
                                    // action, not a direct library call. Success therefore means
                                    // only that startService accepted the intent, not that the
                                    // tunnel has already stopped.
                                    Intent intent = new Intent(mainActivity, TProxyService.class);
                                    intent.setAction("com.garvovan.client.ACTION_STOP");
                                    mainActivity.startService(intent);
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Stop failed: " + e.getMessage();
                                    result.error("STOP_FAILED", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1753082682:
                            if (method.equals("getXrayStatus")) {
                                try {
                                    // status defaults to "stopped". Any Throwable from
                                    // LibXray.getXrayState is logged and reported as stopped
                                    // rather than as an error, so the caller only ever sees
                                    // running or stopped here.
                                    String status = "stopped";
                                    try {
                                        if (LibXray.getXrayState()) {
                                            status = "running";
                                        }
                                    } catch (Throwable error) {
                                        XrayState.logError("Error getting Xray status", error, null);
                                    }
                                    result.success(status);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Status check failed: " + e.getMessage();
                                    result.error("STATUS_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1965583081:
                            if (method.equals("getStats")) {
                                // A missing tag becomes the empty string, so StatsFetchTask never
                                // receives null. The task runs in the activity scope and gets the
                                // result to answer later.
                                String tag = (String) call.argument("tag");
                                if (tag == null) {
                                    tag = "";
                                }
                                StatsFetchTask task = new StatsFetchTask(tag, result);
                                BuildersKt.launch(mainActivity.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, continuation) -> task.invokeSuspend(continuation));
                                break;
                            } else {
                                result.notImplemented();
                                return;
                            }
                        default:
                            result.notImplemented();
                            break;
                    }
                    break;
                } else {
                    result.notImplemented();
                    return;
                }
            // Variant 1 accepts only installApk. A null or empty path fails with BAD_PATH before
            // installApkFile runs. Whatever installApkFile returns becomes the success value, and
            // any exception it throws becomes INSTALL_FAILED with its message.
            case 1:
                Intrinsics.checkNotNullParameter(call, "call");
                if (!Intrinsics.areEqual(call.method, "installApk")) {
                    result.notImplemented();
                    break;
                } else {
                    String path = (String) call.argument("path");
                    if (path != null && path.length() != 0) {
                        try {
                            result.success(mainActivity.installApkFile(path));
                        } catch (Exception e) {
                            result.error("INSTALL_FAILED", e.getMessage(), null);
                        }
                    } else {
                        result.error("BAD_PATH", "APK path is missing", null);
                    }
                    break;
                }
            // Every variant other than 0 and 1 lands here: the settings and routing commands
            // backed by SettingsStore.
            default:
                Intrinsics.checkNotNullParameter(call, "call");
                String methodName = call.method;
                if (methodName != null) {
                    switch (methodName.hashCode()) {
                        case -1674428530:
                            if (methodName.equals("setTunSettings")) {
                                try {
                                    Context applicationContext = mainActivity.getApplicationContext();
                                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                                    // Only the SharedPreferences held by SettingsStore are used
                                    // here; each key is written directly by name.
                                    SharedPreferences preferences = new SettingsStore(applicationContext).prefs;
                                    String primaryDns = (String) call.argument("primaryDns");
                                    if (primaryDns == null || StringsKt.isBlank(primaryDns)) {
                                        primaryDns = null;
                                    }
                                    if (primaryDns == null) {
                                        primaryDns = "1.1.1.1";
                                    }
                                    String secondaryDns = (String) call.argument("secondaryDns");
                                    if (secondaryDns == null || StringsKt.isBlank(secondaryDns)) {
                                        secondaryDns = null;
                                    }
                                    if (secondaryDns == null) {
                                        secondaryDns = "1.0.0.1";
                                    }
                                    // mtu may arrive as any Number and is truncated by intValue,
                                    // so 1400.9 becomes 1400. When mtu is absent, the stored MTU
                                    // (default 1500) is reused.
                                    Number number = (Number) call.argument("mtu");
                                    int mtu = number != null ? number.intValue() : preferences.getInt("tunnel_mtu", 1500);
                                    Boolean bool = (Boolean) call.argument("selectiveRouting");
                                    // When selectiveRouting is absent, the stored flag (default
                                    // false) is reused, so omitting it leaves the setting
                                    // unchanged.
                                    boolean selectiveRouting = bool != null ? bool.booleanValue() : preferences.getBoolean("selectiveRoutingEnabled", false);
                                    // Each key is written through its own edit().apply(), so the
                                    // writes are queued separately rather than as one commit. An
                                    // exception partway through leaves the earlier keys saved
                                    // while the call reports TUN_ERROR.
                                    preferences.edit().putString("primaryDns", primaryDns).apply();
                                    preferences.edit().putString("secondaryDns", secondaryDns).apply();
                                    // An MTU of zero or less is not stored, yet the call still
                                    // answers true. For example, mtu 0 keeps the previous
                                    // tunnel_mtu value.
                                    if (mtu > 0) {
                                        preferences.edit().putInt("tunnel_mtu", mtu).apply();
                                    }
                                    preferences.edit().putBoolean("selectiveRoutingEnabled", selectiveRouting).apply();
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to save TUN settings: " + e.getMessage();
                                    result.error("TUN_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case -1300427417:
                            if (methodName.equals("setAppRouting")) {
                                try {
                                    Context applicationContext = mainActivity.getApplicationContext();
                                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                                    SettingsStore settingsStore = new SettingsStore(applicationContext);
                                    // overrides is passed to setExcludedApps as given. A missing
                                    // map becomes an empty map rather than an error.
                                    Map map = (Map) call.argument("overrides");
                                    if (map == null) {
                                        map = MapsKt.emptyMap();
                                    }
                                    settingsStore.setExcludedApps(map);
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to save app routing: " + e.getMessage();
                                    result.error("APP_ROUTING_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case -816123319:
                            if (methodName.equals("getSiteRouting")) {
                                try {
                                    Context applicationContext = mainActivity.getApplicationContext();
                                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                                    // Each SiteRoutingEntry becomes a map with type, values and
                                    // mode keys, and the list is wrapped under "entries", the same
                                    // shape setSiteRouting reads.
                                    List<SiteRoutingEntry> siteRoutingRules = new SettingsStore(applicationContext).getSiteRoutingRules();
                                    int expectedSize = CollectionsKt.collectionSizeOrDefault(siteRoutingRules, 10);
                                    // Pre-sized from the rule count, because exactly one map is
                                    // added per rule.
                                    ArrayList arrayList = new ArrayList<>(expectedSize);
                                    Iterator<SiteRoutingEntry> it = siteRoutingRules.iterator();
                                    while (it.hasNext()) {
                                        SiteRoutingEntry entry = it.next();
                                        Pair pair = new Pair("type", entry.type);
                                        Pair pair2 = new Pair("values", entry.values);
                                        Pair pair3 = new Pair("mode", entry.mode);
                                        Pair[] pairArr = {pair, pair2, pair3};
                                        arrayList.add(MapsKt.mapOf(pairArr));
                                    }
                                    result.success(MapsKt.mapOf(new Pair("entries", arrayList)));
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to load site routing: " + e.getMessage();
                                    result.error("SITE_ROUTING_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 97307674:
                            if (methodName.equals("getTunSettings")) {
                                try {
                                    // The DNS values come from the SettingsStore getters. MTU and
                                    // selective routing are read directly from prefs with the same
                                    // defaults setTunSettings uses, 1500 and false.
                                    Pair[] pairArr = new Pair[4];
                                    Context applicationContext = mainActivity.getApplicationContext();
                                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                                    SettingsStore settingsStore = new SettingsStore(applicationContext);
                                    SharedPreferences preferences = settingsStore.prefs;
                                    pairArr[0] = new Pair<>("primaryDns", settingsStore.getPrimaryDns());
                                    pairArr[1] = new Pair<>("secondaryDns", settingsStore.getSecondaryDns());
                                    pairArr[2] = new Pair<>("mtu", Integer.valueOf(preferences.getInt("tunnel_mtu", 1500)));
                                    pairArr[3] = new Pair<>("selectiveRouting", Boolean.valueOf(preferences.getBoolean("selectiveRoutingEnabled", false)));
                                    result.success(MapsKt.mapOf(pairArr));
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to load TUN settings: " + e.getMessage();
                                    result.error("TUN_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case 1707107773:
                            if (methodName.equals("setSiteRouting")) {
                                // The store and the raw entries are obtained in a separate first
                                // try. A failure there and a failure while parsing both answer
                                // SITE_ROUTING_ERROR with the same message prefix.
                                SettingsStore settingsStore;
                                List entries;
                                try {
                                    Context applicationContext = mainActivity.getApplicationContext();
                                    Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                                    settingsStore = new SettingsStore(applicationContext);
                                    entries = (List) call.argument("entries");
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to save site routing: " + e.getMessage();
                                    result.error("SITE_ROUTING_ERROR", errorMessage, null);
                                    return;
                                }
                                if (entries == null) {
                                    entries = EmptyList.INSTANCE;
                                }
                                try {
                                    // Each element is cast to Map. A non-map element throws, the
                                    // catch answers SITE_ROUTING_ERROR, and nothing is saved,
                                    // because saving only happens after the loop.
                                    Iterable iterable = (Iterable) entries;
                                    ArrayList rules = new ArrayList();
                                    Iterator entryIterator = iterable.iterator();
                                    while (entryIterator.hasNext()) {
                                        Map entry = (Map) entryIterator.next();
                                        Object typeValue = entry.get("type");
                                        String mode = null;
                                        // An entry without a String type is dropped without any
                                        // error.
                                        String type = typeValue instanceof String ? (String) typeValue : null;
                                        SiteRoutingEntry siteRoutingEntry = null;
                                        if (type != null) {
                                            // type is lowercased with Locale.ROOT, so the stored
                                            // form does not depend on the device language.
                                            String lowerCase = type.toLowerCase(Locale.ROOT);
                                            Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
                                            Object valuesValue = entry.get("values");
                                            // values must be a List. Each element is converted
                                            // with toString and trimmed, null elements are
                                            // skipped, and empty strings are removed. For example,
                                            // [" a.com ", null, "  "] becomes ["a.com"].
                                            List values = valuesValue instanceof List ? (List) valuesValue : null;
                                            if (values != null) {
                                                Iterable rawValues = (Iterable) values;
                                                ArrayList trimmedValues = new ArrayList();
                                                Iterator valueIterator = rawValues.iterator();
                                                while (valueIterator.hasNext()) {
                                                    Object next = valueIterator.next();
                                                    String text;
                                                    String value = next != null && (text = next.toString()) != null ? StringsKt.trim(text).toString() : null;
                                                    if (value != null) {
                                                        trimmedValues.add(value);
                                                    }
                                                }
                                                ArrayList nonEmptyValues = new ArrayList();
                                                Iterator trimmedIterator = trimmedValues.iterator();
                                                while (trimmedIterator.hasNext()) {
                                                    Object element = trimmedIterator.next();
                                                    if (((String) element).length() > 0) {
                                                        nonEmptyValues.add(element);
                                                    }
                                                }
                                                values = nonEmptyValues;
                                            }
                                            if (values == null) {
                                                values = EmptyList.INSTANCE;
                                            }
                                            // An entry whose cleaned values are empty is dropped,
                                            // so every saved rule has at least one value.
                                            if (!values.isEmpty()) {
                                                Object modeValue = entry.get("mode");
                                                if (modeValue instanceof String) {
                                                    mode = (String) modeValue;
                                                }
                                                // A missing or non-String mode defaults to proxy. A
                                                // String mode is only lowercased and is not checked
                                                // against any known set.
                                                if (mode != null) {
                                                    mode = mode.toLowerCase(Locale.ROOT);
                                                    Intrinsics.checkNotNullExpressionValue(mode, "toLowerCase(...)");
                                                } else {
                                                    mode = "proxy";
                                                }
                                                siteRoutingEntry = new SiteRoutingEntry(lowerCase, mode, (List<String>) values);
                                            }
                                        }
                                        if (siteRoutingEntry != null) {
                                            rules.add(siteRoutingEntry);
                                        }
                                    }
                                    // The full cleaned list replaces the stored rules in a single
                                    // call, after every entry has been parsed.
                                    settingsStore.setSiteRoutingRules(rules);
                                    result.success(Boolean.TRUE);
                                    return;
                                } catch (Exception e) {
                                    final String errorMessage = "Failed to save site routing: " + e.getMessage();
                                    result.error("SITE_ROUTING_ERROR", errorMessage, null);
                                    return;
                                }
                            }
                            result.notImplemented();
                            return;
                        case -2074558629:
                            if (methodName.equals("getAppRouting")) {
                                // App listing is launched on the IO dispatcher rather than the
                                // activity scope. InstalledAppsCollector posts its answer back to
                                // the UI thread itself.
                                BuildersKt.launch(CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new InstalledAppsCollector(mainActivity, result, null));
                                return;
                            }
                            result.notImplemented();
                            return;
                        default:
                            result.notImplemented();
                            break;
                    }
                } else {
                    result.notImplemented();
                    return;
                }
                break;
        }
    }
}
