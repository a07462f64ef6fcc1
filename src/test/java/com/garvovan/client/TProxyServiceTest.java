/*
 * Runs TProxyService under Robolectric, starting and stopping it with intents and checking what it
 * leaves behind. Its effects are read from static fields: LibXray's running state,
 * TProxyNative.config and tunFd, BoxService.current, and the builder arguments kept in
 * ShadowVpnBuilder.last. Those fields outlive a single test, so each test sets or resets the ones
 * it asserts on. Status broadcasts pile up on the application's shadow, so statuses() returns the
 * whole ordered history of a test rather than the latest value. The last test calls the service's
 * platform callbacks directly, without starting a tunnel.
 */
package com.garvovan.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import app.vpn.bridge.XrayState;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import hev.htproxy.TProxyNative;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import libXray.LibXray;
import libbox.BoxService;
import libbox.Libbox;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import java.time.Duration;
import libbox.TunOptions;
import libbox.RoutePrefix;
import libbox.WIFIState;
import org.robolectric.shadows.ShadowVpnService;
import shadows.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class TProxyServiceTest {
    /**
     * Smallest Xray config that parses: a single freedom outbound. It is used wherever a test
     * needs a valid config but does not care about routing.
     */
    static final String CONFIG = "{\"outbounds\":[{\"protocol\":\"freedom\"}]}";
    Application app;

    @Before
    public void reset() {
        app = RuntimeEnvironment.getApplication();
        // LibXray keeps its running config in a static field that survives from one test to the
        // next. Clearing it here keeps a start from an earlier test out of getXrayState checks.
        LibXray.stopXray();
        // With a null prepare result, VpnService.prepare reports that VPN consent is already
        // granted, so the service can go straight to building the interface.
        ShadowVpnService.setPrepareResult(null);
    }

    /**
     * Polls every 20 ms for at most 250 rounds, about five seconds, for work the service finishes
     * on other threads. The final assertTrue makes a condition that never came true fail the test
     * instead of passing silently.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(condition.getAsBoolean());
    }

    /**
     * A null client leaves the proxy_client extra null, and the service then takes the
     * hev-socks5-tunnel path seen in the first test. "sing-box" selects the libbox path instead. A
     * null config is used to test refusal.
     */
    Intent startIntent(String config, String client) {
        return new Intent(app, TProxyService.class).setAction("com.garvovan.client.ACTION_START")
                .putExtra("xray_config", config).putExtra("notification_title", "Server A")
                .putExtra("notification_stop", "Stop").putExtra("proxy_client", client);
    }

    /**
     * Collects the status extra of every ACTION_STATUS_UPDATE broadcast sent so far, in send
     * order. Because the list is cumulative, an assertion on it also proves that no extra status
     * was sent.
     */
    List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.garvovan.client.ACTION_STATUS_UPDATE".equals(intent.getAction())) statuses.add(intent.getStringExtra("status"));
        }
        return statuses;
    }

    @Test
    public void hevTunnelStartsAndStops() throws Exception {
        app.getSharedPreferences("V2RayPrefs", 0).edit().putInt("tunnel_mtu", 0).putString("primaryDns", " ").commit();
        ServiceController<TProxyService> controller = Robolectric.buildService(TProxyService.class, startIntent(CONFIG, null)).create().startCommand(0, 1);
        TProxyService service = controller.get();
        assertTrue(LibXray.getXrayState());
        assertTrue(XrayState.initialized);
        // Expects that no xray_config file is left in the cache directory once the core has read
        // it.
        assertEquals(0, service.getCacheDir().list((dir, name) -> name.startsWith("xray_config")).length);
        assertEquals(List.of("1.1.1.1", "1.0.0.1"), ShadowVpnBuilder.last.dnsServers);
        // The app's own package is kept out of the VPN, so its traffic does not loop back through
        // the tunnel.
        assertEquals(List.of(app.getPackageName()), ShadowVpnBuilder.last.disallowedApplications);
        assertTrue(TProxyNative.config.contains("mtu: 1500"));
        assertTrue(TProxyNative.config.contains("port: 10808"));
        // The descriptor handed to TProxyStartService must be the one the VPN interface holds.
        assertEquals(service.getVpnInterface().getFd(), TProxyNative.tunFd);
        assertEquals(List.of("running"), statuses());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Server A", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());

        // A second start while the tunnel is already running must not broadcast another "running".
        service.onStartCommand(startIntent(CONFIG, null).putExtra("notification_remark", "Remark"), 0, 2);
        assertEquals(List.of("running"), statuses());

        // A stop intent must close the interface and clear the native config at once. The Xray
        // stop finishes later, hence the await. The onRevoke call that follows adds a second
        // "stopped", which gives three statuses in all.
        service.onStartCommand(new Intent(app, TProxyService.class).setAction("com.garvovan.client.ACTION_STOP"), 0, 3);
        assertNull(service.getVpnInterface());
        assertNull(TProxyNative.config);
        await(() -> !LibXray.getXrayState());
        service.onRevoke();
        assertEquals(List.of("running", "stopped", "stopped"), statuses());
    }

    @Test
    public void startWithoutConfigOrActionStopsTheService() {
        // A start with no xray_config extra, and an intent with no action at all, must both end in
        // stopSelf.
        TProxyService service = Robolectric.buildService(TProxyService.class).create().get();
        service.onStartCommand(startIntent(null, null), 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        TProxyService other = Robolectric.buildService(TProxyService.class).create().get();
        other.onStartCommand(new Intent(), 0, 1);
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    @Test
    public void singBoxTunnelStartsThroughLibbox() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("V2RayPrefs", 0);
        // excludedApps maps a package to a mode (a to direct, b to proxy, c to block).
        // siteRoutingRules adds one domain_suffix rule that sends example.com direct.
        prefs.edit().putBoolean("selectiveRoutingEnabled", true)
                .putString("excludedApps", "{\"a\":\"direct\",\"b\":\"proxy\",\"c\":\"block\"}")
                .putString("siteRoutingRules", "[{\"type\":\"domain_suffix\",\"mode\":\"direct\",\"values\":[\"example.com\"]}]").commit();
        TProxyService service = Robolectric.buildService(TProxyService.class, startIntent(CONFIG, "sing-box")).create().startCommand(0, 1).get();
        assertEquals(List.of("running"), statuses());
        JSONObject config = BoxService.current.config;
        JSONArray outbounds = config.getJSONArray("outbounds");
        // The outbounds must come in the fixed order socks-out, block, direct-out.
        assertEquals("socks-out", outbounds.getJSONObject(0).getString("tag"));
        assertEquals("block", outbounds.getJSONObject(1).getString("tag"));
        assertEquals("direct-out", outbounds.getJSONObject(2).getString("tag"));
        JSONArray rules = config.getJSONObject("route").getJSONArray("rules");
        // The expected rule order is: the site rule at index 0, the block app c at 1, the direct
        // app a at 2, and a socks-out rule at 3. Anything else falls to the final outbound,
        // direct-out.
        assertEquals("example.com", rules.getJSONObject(0).getJSONArray("domain_suffix").getString(0));
        assertEquals("c", rules.getJSONObject(1).getJSONArray("package_name").getString(0));
        assertEquals("a", rules.getJSONObject(2).getJSONArray("package_name").getString(0));
        assertEquals("socks-out", rules.getJSONObject(3).getString("outbound"));
        assertEquals("direct-out", config.getJSONObject("route").getString("final"));
        // These are the fixed TUN addresses the sing-box path gives the builder, one IPv4 /30 and
        // one IPv6 /128.
        assertEquals(List.of("10.10.10.10/30", "fc00::1/128"), ShadowVpnBuilder.last.addresses);
        assertEquals(service.getVpnInterface().getFd(), BoxService.current.tunFd);
        // The "sing-box started" line is logged off the test thread, so the test waits for it.
        await(() -> ShadowLog.getLogsForTag("sing-box").stream().anyMatch(l -> l.msg.contains("sing-box started")));

        // The instance is kept before stopping so that its running flag can still be read
        // afterwards.
        BoxService box = BoxService.current;
        service.onStartCommand(new Intent(app, TProxyService.class).setAction("com.garvovan.client.ACTION_STOP"), 0, 2);
        assertFalse(box.running);
        await(() -> !LibXray.getXrayState());
        assertEquals(List.of("running", "stopped"), statuses());
        // A single start must run Libbox's setup exactly once.
        assertEquals(1, Libbox.setupCount);
    }

    @Test
    public void refusedConfigsStopTheService() throws Exception {
        // Moves Robolectric's system clock forward one second every 50 ms of real time. Any wait
        // the service measures on that clock while handling the refused config therefore ends
        // quickly. The finally block interrupts the thread so it cannot outlive the test.
        Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                try { Thread.sleep(50); } catch (InterruptedException e) { return; }
            }
        });
        clock.start();
        try {
            TProxyService service = Robolectric.buildService(TProxyService.class, startIntent("not json", null)).create().startCommand(0, 1).get();
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertFalse(statuses().contains("running"));
        } finally {
            clock.interrupt();
        }
        // The socks address carries an unbalanced quote, so building the sing-box service fails.
        // The service must stop itself and log "Failed to create sing-box service" under the
        // SingBoxTunnel tag.
        app.getSharedPreferences("V2RayPrefs", 0).edit().putString("socks_addr", "\"bad").commit();
        TProxyService boxService = Robolectric.buildService(TProxyService.class, startIntent(CONFIG, "sing-box")).create().startCommand(0, 1).get();
        assertTrue(shadowOf(boxService).isStoppedBySelf());
        assertFalse(statuses().contains("running"));
        assertTrue(ShadowLog.getLogsForTag("SingBoxTunnel").stream().anyMatch(l -> l.msg.equals("Failed to create sing-box service")));
    }

    @Test
    public void platformCallbacksAnswerAsLibboxExpects() throws Exception {
        TProxyService service = Robolectric.buildService(TProxyService.class).create().get();
        // The service stops itself here, but the object stays usable for calling the platform
        // callbacks directly. AppEnv is filled in by hand because no tunnel was started.
        service.onStartCommand(startIntent(null, null), 0, 1);
        platform.AppEnv.appContext = app;
        platform.AppEnv.initialized = true;
        TunOptions options = new TunOptions();
        options.autoRoute = true;
        options.inet4.add(new RoutePrefix("172.19.0.1", 30));
        android.content.pm.PackageInfo example = new android.content.pm.PackageInfo();
        example.packageName = "org.example";
        shadowOf(app.getPackageManager()).installPackage(example);
        // Of the two included packages only org.example is installed. The expected allowed list
        // keeps it, drops not.installed and adds the app's own package.
        options.includePackages.add("org.example");
        options.includePackages.add("not.installed");
        assertTrue(service.openTun(options) >= 0);
        assertEquals(List.of("172.19.0.1/30"), ShadowVpnBuilder.last.addresses);
        assertEquals(List.of("org.example", app.getPackageName()), ShadowVpnBuilder.last.allowedApplications);
        assertEquals(List.of(), ShadowVpnBuilder.last.disallowedApplications);
        assertEquals(List.of("0.0.0.0/0"), ShadowVpnBuilder.last.routes);
        try {
            // An unknown uid and an unknown package name must both throw IllegalStateException
            // with the same message.
            service.packageNameByUid(99999);
            fail();
        } catch (IllegalStateException e) {
            assertEquals("android: package not found", e.getMessage());
        }
        try {
            service.uidByPackageName("no.such.package");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("android: package not found", e.getMessage());
        }
        assertEquals(app.getPackageName(), service.packageNameByUid(service.uidByPackageName(app.getPackageName())));
        // A blank log line is dropped and a non-blank one is logged once under the TProxyService
        // tag.
        service.writeLog(" ");
        service.writeLog("engine line");
        assertEquals(1, ShadowLog.getLogsForTag("TProxyService").stream().filter(l -> l.msg.equals("engine line")).count());
        libbox.NetworkInterfaceIterator interfaces = service.getInterfaces();
        while (interfaces.hasNext()) assertNotNull(interfaces.next().name);
        try {
            service.systemCertificates();
            fail();
        } catch (Exception e) {
            assertTrue(e instanceof java.security.KeyStoreException);
            // the JVM under Robolectric has no AndroidCAStore
        }
        // The active network's link properties name the interface "lo". Starting the monitor must
        // call the listener at once with that name and its real index, as in "lo#1". After the
        // close, no further call is made.
        android.net.ConnectivityManager cm = app.getSystemService(android.net.ConnectivityManager.class);
        android.net.LinkProperties link = new android.net.LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), link);
        List<String> defaults = new ArrayList<>();
        libbox.InterfaceUpdateListener listener = (name, index, expensive, constrained) -> defaults.add(name + "#" + index);
        service.startDefaultInterfaceMonitor(listener);
        service.closeDefaultInterfaceMonitor(listener);
        assertEquals(List.of("lo#" + java.net.NetworkInterface.getByName("lo").getIndex()), defaults);
        // With no active default network, the listener gets an empty name and index -1, which
        // gives "#-1".
        shadowOf(cm).setDefaultNetworkActive(false);
        service.startDefaultInterfaceMonitor(listener);
        assertEquals("#-1", defaults.get(1));
        assertFalse(service.localDNSTransport().raw());
        // An ip4 lookup of an IPv4 literal returns it unchanged. An ip6 lookup of that same
        // literal gives an empty string. An ip6 lookup of "::1" comes back in Java's expanded
        // form, 0:0:0:0:0:0:0:1.
        assertEquals("127.0.0.1", service.localDNSTransport().lookup("ip4", "127.0.0.1"));
        assertEquals("", service.localDNSTransport().lookup("ip6", "127.0.0.1"));
        assertEquals("0:0:0:0:0:0:0:1", service.localDNSTransport().lookup("ip6", "::1"));
        // Reading the SSID requires ACCESS_WIFI_STATE, so the permission is granted before the
        // connection info is set.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_WIFI_STATE);
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE))
                .setConnectionInfo(wifi("Home"));
        assertEquals("Home", service.readWIFIState().ssid);
    }

    /**
     * Builds a WifiInfo through Robolectric's shadow, because the public class has no setter for
     * the SSID.
     */
    static android.net.wifi.WifiInfo wifi(String ssid) {
        android.net.wifi.WifiInfo info = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        return info;
    }
}
