/*
 * Builds a sing-box JSON configuration from the stored settings and runs it as a BoxService on
 * behalf of the owning VPN service. start reads the MTU, the local SOCKS endpoint and the per-app
 * and per-site routing choices, and works out which extra outbounds and route rules are needed. It
 * then closes any earlier service and performs the one-time Libbox setup. Next it replaces the
 * log-tail job, launches a StatusMonitor, and finally creates and starts the new BoxService. The
 * fields service, monitorJob and monitoring are shared by start, stop and stopMonitoring, and
 * libboxInitialized is shared by every instance in the process.
 */
package vpn.singbox;

import androidx.core.content.ContextCompat;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;

import platform.AppEnv;

import app.vpn.bridge.AppLogger;
import app.vpn.bridge.SettingsStore;
import app.vpn.bridge.SiteRoutingEntry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.garvovan.client.TProxyService;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import libbox.BoxService;
import libbox.Libbox;
import libbox.SetupOptions;

public final class SingBoxTunnel {
    // Libbox.setup must only run once per process.
    public static final AtomicBoolean libboxInitialized = new AtomicBoolean(false);
    /**
     * Owning VPN service; it supplies the files directory, serves as the Context for setup and is
     * passed to Libbox.newService.
     */
    public final TProxyService vpnService;
    /**
     * Scope that the log-tail job is launched in; it is created once per tunnel and reused across
     * restarts.
     */
    public final CoroutineScope scope;
    /**
     * Current log-tail job, or null; it is released and cleared before a new one is assigned, and
     * on every failure or stop path.
     */
    public Job monitorJob;
    /**
     * Running BoxService; it is assigned only after start() succeeds and is nulled by stop.
     */
    public BoxService service;
    /**
     * When true, the next stopMonitoring call launches a ShutdownJob; that call also resets the
     * flag.
     */
    public boolean monitoring;

    public SingBoxTunnel(TProxyService vpnService) {
        this.vpnService = vpnService;
        this.scope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());
    }

    public final void start(SettingsStore settings) throws Exception {
        String logPath = new File(this.vpnService.getFilesDir(), "garvovan.log").getAbsolutePath();
        // The defaults apply only when the key was never stored: MTU 1500 and SOCKS port 10808.
        int mtu = settings.prefs.getInt("tunnel_mtu", 1500);
        int socksPort = settings.prefs.getInt("socks_port", 10808);
        SharedPreferences prefs = settings.prefs;
        String socksAddr = "127.0.0.1";
        String storedAddr = prefs.getString("socks_addr", "127.0.0.1");
        // A stored null value would otherwise reach the config as the literal text null, so the
        // loopback default is kept.
        if (storedAddr != null) {
            socksAddr = storedAddr;
        }
        Map excludedApps = settings.getExcludedApps();
        List siteRoutingRules = settings.getSiteRoutingRules();
        LinkedHashMap directApps = new LinkedHashMap<>();
        // Splits the per-app map into three package sets by the value each app is tagged with. An
        // app tagged anything other than direct, block or proxy gets no package rule and falls
        // through to the final outbound.
        for (Map.Entry entry : (Set<Map.Entry>) excludedApps.entrySet()) {
            if (Intrinsics.areEqual(entry.getValue(), "direct")) {
                directApps.put(entry.getKey(), entry.getValue());
            }
        }
        Collection directPackages = directApps.keySet();
        LinkedHashMap blockApps = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) excludedApps.entrySet()) {
            if (Intrinsics.areEqual(entry.getValue(), "block")) {
                blockApps.put(entry.getKey(), entry.getValue());
            }
        }
        Collection blockPackages = blockApps.keySet();
        LinkedHashMap proxyApps = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) excludedApps.entrySet()) {
            if (Intrinsics.areEqual(entry.getValue(), "proxy")) {
                proxyApps.put(entry.getKey(), entry.getValue());
            }
        }
        Collection proxyPackages = proxyApps.keySet();
        // With selective routing on, unmatched traffic goes out directly and only proxy-tagged
        // apps and sites use the SOCKS outbound. With it off, everything goes to SOCKS except
        // direct and block rules.
        boolean selectiveRouting = settings.prefs.getBoolean("selectiveRoutingEnabled", false);

        // A block outbound is only needed when some app or site rule uses it.
        boolean needsBlock = !blockPackages.isEmpty();
        if (!needsBlock) {
            for (SiteRoutingEntry rule : (List<SiteRoutingEntry>) siteRoutingRules) {
                if (rule.mode.equalsIgnoreCase("block")) {
                    needsBlock = true;
                    break;
                }
            }
        }
        // Selective routing always needs direct-out, because it becomes the final outbound.
        boolean needsDirect = selectiveRouting || !directPackages.isEmpty();
        if (!needsDirect) {
            for (SiteRoutingEntry rule : (List<SiteRoutingEntry>) siteRoutingRules) {
                if (rule.mode.equalsIgnoreCase("direct")) {
                    needsDirect = true;
                    break;
                }
            }
        }

        StringBuilder sb = new StringBuilder();
        // Each fragment begins with a comma because it is appended after the socks outbound in the
        // outbounds array. With both needed, the array reads socks-out, block, direct-out.
        if (needsBlock) {
            sb.append(",\n    {\n      \"type\": \"block\",\n      \"tag\": \"block\"\n    }");
        }
        if (needsDirect) {
            sb.append(",\n    {\n      \"type\": \"direct\",\n      \"tag\": \"direct-out\"\n    }");
        }
        String extraOutbounds = sb.toString();
        ArrayList routeRules = new ArrayList<>();
        for (SiteRoutingEntry rule : (List<SiteRoutingEntry>) siteRoutingRules) {
            // Type and mode are compared in lower case, so a rule of type Domain_Suffix with mode
            // DIRECT becomes a domain_suffix match that is sent to direct-out.
            String ruleType = rule.type.toLowerCase(Locale.ROOT);
            Iterable values = rule.values;
            ArrayList trimmedValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(values, 10));
            for (String value : (Iterable<String>) values) {
                trimmedValues.add(StringsKt.trim(value).toString());
            }
            ArrayList nonEmptyValues = new ArrayList<>();
            for (Object next : trimmedValues) {
                if (((String) next).length() > 0) {
                    nonEmptyValues.add(next);
                }
            }
            // A rule whose values are all empty after cleanup is dropped, so no rule with an empty
            // match list is emitted.
            if (!nonEmptyValues.isEmpty()) {
                String matchKey;
                switch (ruleType) {
                    case "domain_keyword":
                        matchKey = "domain_keyword";
                        break;
                    case "domain":
                        matchKey = "domain";
                        break;
                    case "domain_regex":
                        matchKey = "domain_regex";
                        break;
                    case "domain_suffix":
                        matchKey = "domain_suffix";
                        break;
                    // Any other rule type is skipped without a route rule, so it has no effect.
                    default:
                        continue;
                }
                String ruleMode = rule.mode.toLowerCase(Locale.ROOT);
                String outboundTag;
                switch (ruleMode) {
                    case "direct":
                        outboundTag = "direct-out";
                        break;
                    case "block":
                        outboundTag = "block";
                        break;
                    case "proxy":
                        // Proxy site rules matter only in selective mode. Otherwise the final
                        // outbound is already socks-out and the rule would change nothing.
                        if (!selectiveRouting) {
                            continue;
                        }
                        outboundTag = "socks-out";
                        break;
                    default:
                        continue;
                }
                routeRules.add(StringsKt.trimIndent("\n{\n  \"inbound\": [\"tun-in\"],\n  \"" + matchKey + "\": [" + CollectionsKt.joinToString(nonEmptyValues, ", ", "", "", -1, "...", new RuleFormatter(1)) + "],\n  \"outbound\": \"" + outboundTag + "\"\n}"));
            }
        }
        // The order of the rules matters because sing-box uses the first rule that matches. Site
        // rules come first, then the package rules in the order block, direct, proxy. A site rule
        // therefore overrides an app's own tag.
        if (!blockPackages.isEmpty()) {
            routeRules.add(StringsKt.trimIndent("\n{\n  \"inbound\": [\"tun-in\"],\n  \"package_name\": [" + CollectionsKt.joinToString(blockPackages, ", ", "", "", -1, "...", new RuleFormatter(2)) + "],\n  \"outbound\": \"block\"\n}"));
        }
        if (!directPackages.isEmpty()) {
            routeRules.add(StringsKt.trimIndent("\n{\n  \"inbound\": [\"tun-in\"],\n  \"package_name\": [" + CollectionsKt.joinToString(directPackages, ", ", "", "", -1, "...", new RuleFormatter(3)) + "],\n  \"outbound\": \"direct-out\"\n}"));
        }
        if (selectiveRouting && !proxyPackages.isEmpty()) {
            routeRules.add(StringsKt.trimIndent("\n{\n  \"inbound\": [\"tun-in\"],\n  \"package_name\": [" + CollectionsKt.joinToString(proxyPackages, ", ", "", "", -1, "...", new RuleFormatter(4)) + "],\n  \"outbound\": \"socks-out\"\n}"));
        }
        String finalOutbound = selectiveRouting ? "direct-out" : "socks-out";
        // The catch-all rule goes last and repeats the final outbound, so it only takes traffic
        // that no earlier rule matched.
        routeRules.add(StringsKt.trimIndent("\n{\n  \"inbound\": [\"tun-in\"],\n  \"outbound\": \"" + finalOutbound + "\"\n}"));
        // The log output path is the same file that the log-tail job reads later in start.
        String config = StringsKt.trimIndent("\n{\n  \"log\": {\n    \"level\": \"debug\",\n    \"output\": \"" + logPath + "\",\n    \"timestamp\": true\n  },\n   \"inbounds\": [\n     {\n       \"type\": \"tun\",\n       \"tag\": \"tun-in\",\n       \"mtu\": " + mtu + ",\n       \"address\": [\"10.10.10.10/30\", \"fc00::1/128\"],\n       \"auto_route\": true,\n       \"stack\": \"gvisor\",\n       \"sniff\": true,\n       \"sniff_override_destination\": true\n     }\n   ],\n   \"outbounds\": [\n     {\n       \"type\": \"socks\",\n       \"server\": \"" + socksAddr + "\",\n       \"server_port\": " + socksPort + ",\n       \"tag\": \"socks-out\"\n     }" + extraOutbounds + "\n   ],\n  \"route\": {\n    \"rules\": [\n" + CollectionsKt.joinToString(routeRules, ",\n", "", "", -1, "...", new RuleFormatter(5)) + "\n    ],\n    \"auto_detect_interface\": true,\n    \"override_android_vpn\": true,\n    \"final\": \"" + finalOutbound + "\"\n  }\n}\n        ");
        AppLogger.INSTANCE.info(this.vpnService, "SingBoxTunnel", "Sing-box config:\n" + config);
        // Any earlier service and monitor job are torn down before a new one is created, so two
        // services never run at once.
        stop();
        Context context = this.vpnService;
        // AppEnv.appContext is given the application context only the first time, guarded by
        // AppEnv.initialized.
        if (!AppEnv.initialized) {
            AppEnv.appContext = context.getApplicationContext();
            AppEnv.initialized = true;
        }
        AtomicBoolean initialized = libboxInitialized;
        // Double-checked locking: the flag is checked again inside the lock so that concurrent
        // starts run setup only once.
        if (!initialized.get()) {
            synchronized (initialized) {
                if (!initialized.get()) {
                    File filesDir = context.getFilesDir();
                    File workingDir = context.getExternalFilesDir(null);
                    // getExternalFilesDir can return null when external storage is unavailable;
                    // the internal files directory is used instead.
                    if (workingDir == null) {
                        workingDir = filesDir;
                    }
                    File cacheDir = context.getCacheDir();
                    // The directories are created before their paths are handed to Libbox.
                    filesDir.mkdirs();
                    workingDir.mkdirs();
                    cacheDir.mkdirs();
                    SetupOptions options = new SetupOptions();
                    options.setBasePath(filesDir.getAbsolutePath());
                    options.setWorkingPath(workingDir.getAbsolutePath());
                    options.setTempPath(cacheDir.getAbsolutePath());
                    options.setFixAndroidStack(true);
                    options.setIsTVOS(false);
                    try {
                        String languageTag = Locale.getDefault().toLanguageTag();
                        Libbox.setLocale(StringsKt.substringBefore(languageTag, "-", languageTag));
                    } catch (Throwable e) {
                    }
                    Throwable setupError = null;
                    try {
                        Libbox.setup(options);
                    } catch (Throwable e) {
                        setupError = e;
                    }
                    // A setup failure is only logged. The flag is still set below, so setup is not
                    // retried in this process and service creation goes ahead anyway.
                    if (setupError != null) {
                        AppLogger.warn(context, "SingBoxTunnel", "Libbox.setup failed: " + setupError.getMessage());
                    }
                    try {
                        Libbox.redirectStderr(new File(workingDir, "singbox-stderr.log").getPath());
                    } catch (Throwable e) {
                    }
                    libboxInitialized.set(true);
                }
            }
        }
        // Releases the previous log-tail job so only one is attached to this tunnel.
        Job job = this.monitorJob;
        if (job != null) {
            job.cancel(null);
        }
        this.monitorJob = null;
        File logFile = new File(this.vpnService.getFilesDir(), "garvovan.log");
        this.monitorJob = BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new LogTailer(logFile, this, null));
        BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new StatusMonitor(this, null));
        BoxService newService;
        // If creation fails, the monitoring started above is undone and the exception is rethrown.
        // The service field stays null because stop already cleared it.
        try {
            newService = Libbox.newService(config, this.vpnService);
        } catch (Exception e) {
            AppLogger.INSTANCE.error(this.vpnService, "SingBoxTunnel", "Failed to create sing-box service", e);
            stopMonitoring();
            Job job2 = this.monitorJob;
            if (job2 != null) {
                job2.cancel(null);
            }
            this.monitorJob = null;
            throw e;
        }
        // A missing location permission only produces a warning; startup goes ahead without it.
        if (newService.needWIFIState() && ContextCompat.checkSelfPermission(this.vpnService, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
            AppLogger.warn(this.vpnService, "SingBoxTunnel", "sing-box requested Wi-Fi state but location permission is missing; continuing without it");
        }
        try {
            newService.start();
            // The service is stored only after a successful start, so stop never sees a
            // half-started service.
            this.service = newService;
            AppLogger.INSTANCE.log(this.vpnService, "INFO", "SingBoxTunnel", "sing-box service started", null);
        } catch (Exception e) {
            AppLogger.INSTANCE.error(this.vpnService, "SingBoxTunnel", "Failed to start sing-box service", e);
            try {
                // newService was never assigned to the field, so stop would not close it; it is
                // closed here before rethrowing, and errors from closing are not allowed to mask
                // the start failure.
                newService.close();
            } catch (Throwable closeError) {
            }
            stopMonitoring();
            Job job3 = this.monitorJob;
            if (job3 != null) {
                job3.cancel(null);
            }
            this.monitorJob = null;
            throw e;
        }
    }

    /**
     * Can be called repeatedly or before any start. With no service, nothing is closed and no
     * warning is logged.
     */
    public final void stop() {
        Throwable th = null;
        try {
            BoxService boxService = this.service;
            if (boxService != null) {
                boxService.close();
            }
        } catch (Throwable e) {
            th = e;
        }
        // A failed close is only logged. The field is still cleared and monitoring is still torn
        // down.
        if (th != null) {
            AppLogger.warn(this.vpnService, "SingBoxTunnel", "Error closing sing-box: " + th.getMessage());
        }
        this.service = null;
        stopMonitoring();
        Job job = this.monitorJob;
        if (job != null) {
            job.cancel(null);
        }
        this.monitorJob = null;
    }

    /**
     * Monitoring is torn down at most once per setting of the flag, because the flag is reset
     * right after the ShutdownJob is launched.
     */
    public final void stopMonitoring() {
        if (this.monitoring) {
            BuildersKt.launch(this.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ShutdownJob(this, null));
            this.monitoring = false;
        }
    }
}
