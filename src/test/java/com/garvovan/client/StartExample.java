package com.garvovan.client;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

/**
 * The README's start: does the Dart side's part. It starts MainActivity, sends startXray with the
 * config file and client given as -Dconfig and -Dclient, runs the service start that Android was
 * asked for, and prints each reply and each status, then getXrayStatus, getStats, pingConfig and
 * stopXray, whose stop goes to the same service, and getXrayStatus once more.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    MainActivity activity;
    TProxyService service;

    Object call(String method, Map<String, Object> args) throws InterruptedException {
        Reply reply = Reply.send(activity, 0, method, args);
        Object answer = reply.errorCode != null ? reply.errorCode + ": " + reply.value : reply.value;
        System.out.println(method + " -> " + answer);
        return answer;
    }

    void runStartedService() {
        Intent intent = shadowOf(activity).getNextStartedService();
        if (intent != null && service == null) service = Robolectric.buildService(TProxyService.class, intent).create().startCommand(0, 1).get();
        else if (intent != null) service.onStartCommand(intent, 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.getChannels().get(0).setDartListener((call, r) -> System.out.println("status <- " + call.arguments));
        String config = new String(Files.readAllBytes(Paths.get(System.getProperty("config"))));
        Map<String, Object> args = new HashMap<>();
        args.put("config", config);
        args.put("client", System.getProperty("client", "hev-socks5-tunnel"));
        args.put("notificationTitle", "Example");
        call("startXray", args);
        runStartedService();
        call("getXrayStatus", null);
        Map<String, Object> stats = new HashMap<>();
        stats.put("tag", "proxy");
        call("getStats", stats);
        call("pingConfig", args);
        call("stopXray", null);
        runStartedService();
        // The service stops Xray on its own scope, after the reply; the status waits for that.
        for (int i = 0; i < 250 && libXray.LibXray.getXrayState(); i++) Thread.sleep(20);
        call("getXrayStatus", null);
    }
}
