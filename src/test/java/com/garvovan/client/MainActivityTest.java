/*
 * Robolectric tests that drive MainActivity as the Dart side would. call sends a MethodCall on a
 * channel by its list index (0 control, 1 install, 2 settings), idles the main looper once so the
 * activity's main-thread task can answer, and returns the recorded Reply. ShadowVpnService's
 * prepare result decides whether startXray goes straight to the service or first opens a consent
 * activity, whose result the test feeds back. The settings tests store values and read them back
 * to see how the activity cleans them. The status test broadcasts an update and checks that it
 * reaches channel 0's listener.
 */
package com.garvovan.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import io.flutter.plugin.common.MethodCall;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    MainActivity activity;
    /**
     * The arguments of each method the activity invokes toward Dart on channel 0, in order.
     */
    final List<Object> statuses = new ArrayList<>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getChannels().get(0).setDartListener((call, r) -> statuses.add(call.arguments));
    }

    static Map<String, Object> args(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        // Keys and values alternate: args("mtu", 0) gives {mtu=0}, and an odd count throws on the
        // last key.
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }

    Reply call(int channel, String method, Map<String, Object> arguments) {
        Reply reply = new Reply();
        assertTrue(activity.getChannels().get(channel).send(new MethodCall(method, arguments), reply));
        // The looper is idled once, so only answers queued by then are seen; Reply.send idles
        // repeatedly for answers that come later.
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Test
    public void startXrayWithConsentStartsTheServiceWithItsExtras() {
        // A null prepare result means consent is already held.
        ShadowVpnService.setPrepareResult(null);
        // Dart argument names map to extras: notificationTitle to notification_title, configRemark
        // to notification_remark and client to proxy_client.
        Reply reply = call(0, "startXray", args("config", "{}", "notificationTitle", "T", "configRemark", "R", "client", "sing-box"));
        assertEquals(Boolean.TRUE, reply.value);
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals("com.garvovan.client.ACTION_START", intent.getAction());
        assertEquals("{}", intent.getStringExtra("xray_config"));
        assertEquals("T", intent.getStringExtra("notification_title"));
        assertEquals("R", intent.getStringExtra("notification_remark"));
        assertEquals("sing-box", intent.getStringExtra("proxy_client"));
    }

    @Test
    public void startXrayWithoutConsentAsksAndAnswersAfterTheResult() {
        ShadowVpnService.setPrepareResult(new Intent("consent"));
        Reply reply = call(0, "startXray", args("config", "{}"));
        // The reply stays open while the consent activity runs.
        assertFalse(reply.answered);
        assertEquals("consent", shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // Delivers the dialog's result to onActivityResult, which starts the parked config and
        // answers the held reply.
        shadowOf(activity).receiveResult(new Intent("consent"), Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, reply.value);
        assertEquals("{}", shadowOf(activity).getNextStartedService().getStringExtra("xray_config"));
        assertNull(activity.pendingResult);

        Reply refused = call(0, "startXray", args("config", "{}"));
        // A cancelled dialog answers with an error code and starts no service.
        shadowOf(activity).receiveResult(new Intent("consent"), Activity.RESULT_CANCELED, null);
        assertNotNull(refused.errorCode);
        assertNull(shadowOf(activity).getNextStartedService());
    }

    @Test
    public void startXrayWithoutConfigIsInvalid() {
        assertEquals("INVALID_CONFIG", call(0, "startXray", args()).errorCode);
        assertTrue(call(0, "noSuchMethod", args()).notImplemented);
    }

    @Test
    public void stopXraySendsTheStopAction() {
        assertEquals(Boolean.TRUE, call(0, "stopXray", args()).value);
        assertEquals("com.garvovan.client.ACTION_STOP", shadowOf(activity).getNextStartedService().getAction());
    }

    @Test
    public void tunSettingsAreStoredAndRead() {
        call(2, "setTunSettings", args("primaryDns", " ", "secondaryDns", "9.9.9.9", "mtu", 1400.9, "selectiveRouting", true));
        assertEquals(args("primaryDns", "1.1.1.1", "secondaryDns", "9.9.9.9", "mtu", 1400, "selectiveRouting", true),
                call(2, "getTunSettings", args()).value);
        // An mtu of 0 leaves the stored 1400 in place.
        call(2, "setTunSettings", args("mtu", 0));
        assertEquals(1400, ((Map<?, ?>) call(2, "getTunSettings", args()).value).get("mtu"));
    }

    @Test
    public void appRoutingListsInstalledAppsWithTheirModes() throws Exception {
        // The apps are installed out of name order, so the sorted check fails if the list is not
        // sorted by name.
        for (String[] app : new String[][] {{"b.pkg", "Zeta"}, {"a.pkg", "Alpha"}}) {
            PackageInfo info = new PackageInfo();
            info.packageName = app[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = app[0];
            info.applicationInfo.nonLocalizedLabel = app[1];
            shadowOf(activity.getPackageManager()).installPackage(info);
        }
        // Mode names are matched without regard to case; the test reads "Direct" back as "direct"
        // and "tunnel" as "proxy".
        call(2, "setAppRouting", args("overrides", args("a.pkg", "Direct", "b.pkg", "tunnel")));
        Reply reply = Reply.send(activity, 2, "getAppRouting", null);
        List<?> apps = (List<?>) ((Map<?, ?>) reply.value).get("apps");
        List<String> names = new ArrayList<>();
        for (Object app : apps) names.add((String) ((Map<?, ?>) app).get("appName"));
        List<String> sorted = new ArrayList<>(names);
        sorted.sort(null);
        assertEquals(sorted, names);
        // The direct app is reported as selected and the proxied one is not.
        Map<?, ?> alpha = (Map<?, ?>) apps.get(names.indexOf("Alpha"));
        assertEquals("direct", alpha.get("mode"));
        assertEquals(true, alpha.get("selected"));
        assertTrue(((byte[]) alpha.get("icon")).length > 0);
        Map<?, ?> zeta = (Map<?, ?>) apps.get(names.indexOf("Zeta"));
        assertEquals(false, zeta.get("selected"));
        assertEquals("proxy", zeta.get("mode"));
    }

    @Test
    public void siteRoutingIsCleanedStoredAndRead() {
        // Types and modes come back lowercased and values trimmed, with null and blank values
        // dropped; the ip_cidr entry, which has no mode, and the block entry, whose only value is
        // blank, are both left out.
        call(2, "setSiteRouting", args("entries", Arrays.asList(
                args("type", "Domain_Suffix", "values", Arrays.asList(" a.com ", null, "  "), "mode", "DIRECT"),
                args("type", "ip_cidr", "values", Arrays.asList("1.1.1.1/32")),
                args("type", "domain", "values", Arrays.asList(" "), "mode", "block"))));
        List<?> entries = (List<?>) ((Map<?, ?>) call(2, "getSiteRouting", args()).value).get("entries");
        assertEquals(Arrays.asList(args("type", "domain_suffix", "values", Arrays.asList("a.com"), "mode", "direct")), entries);
    }

    @Test
    public void installApkChecksThePathAndStartsTheInstaller() throws Exception {
        assertEquals("BAD_PATH", call(1, "installApk", args()).errorCode);
        assertEquals("INSTALL_FAILED", call(1, "installApk", args("path", "/no/such.apk")).errorCode);
        File apk = new File(activity.getFilesDir(), "update.apk");
        // An empty file is enough, since only the file's existence is checked before the installer
        // is started.
        apk.createNewFile();
        assertEquals(Boolean.TRUE, call(1, "installApk", args("path", apk.getPath())).value);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }

    @Test
    public void statusBroadcastReachesTheDartSide() {
        // The broadcast is scoped to the app's package so the not-exported receiver accepts it;
        // idling delivers it, and its status is forwarded to channel 0.
        activity.sendBroadcast(new Intent("com.garvovan.client.ACTION_STATUS_UPDATE")
                .setPackage(activity.getPackageName()).putExtra("status", "running"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("running"), statuses);
    }
}
