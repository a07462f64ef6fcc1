/*
 * Sends Flutter method calls to a live MainActivity through Reply.send and checks each answer
 * against what LibXray reports. LibXray's state is cleared before the activity is set up, so every
 * test starts with Xray stopped.
 */
package com.garvovan.client;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import libXray.LibXray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class XrayChannelTest {
    MainActivity activity;

    @Before
    public void start() {
        LibXray.stopXray();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Sends at most one argument, and only when a key is given. It asserts that the call was
     * answered, so an unhandled method fails here rather than later on a null value.
     */
    Reply call(String method, String key, Object value) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        if (key != null) args.put(key, value);
        Reply reply = Reply.send(activity, 0, method, args);
        assertTrue(reply.answered);
        return reply;
    }

    static String config(int port) {
        return "{\"outbounds\":[{\"protocol\":\"vless\",\"settings\":{\"vnext\":[{\"address\":\"127.0.0.1\",\"port\":" + port + "}]}}]}";
    }

    @Test
    public void statusFollowsTheXrayStart() throws Exception {
        assertEquals("stopped", call("getXrayStatus", null, null).value);
        // runXray takes Base64 JSON naming a config file, so the test writes "{}" to a temp file
        // and passes its path.
        LibXray.runXray(java.util.Base64.getEncoder().encodeToString(
                ("{\"configPath\":\"" + writeConfig("{}") + "\"}").getBytes()));
        assertEquals("running", call("getXrayStatus", null, null).value);
    }

    String writeConfig(String text) throws Exception {
        java.io.File file = java.io.File.createTempFile("xray", ".json");
        java.nio.file.Files.writeString(file.toPath(), text);
        return file.getPath();
    }

    @Test
    public void versionIsTheOneLibXrayReports() throws Exception {
        assertEquals(LibXray.xrayVersion(), call("getVersion", null, null).value);
    }

    @Test
    public void pingAnswersALatencyOrNull() throws Exception {
        // While the socket is listening, the ping answers an Integer latency.
        try (ServerSocket server = new ServerSocket(0)) {
            assertTrue(call("pingConfig", "config", config(server.getLocalPort())).value instanceof Integer);
        }
        int closedPort;
        // The port is taken from a socket that is then closed, so the connect is refused. The
        // refusal is answered as a null value with no error code. A call with no config at all
        // gets INVALID_CONFIG.
        try (ServerSocket server = new ServerSocket(0)) {
            closedPort = server.getLocalPort();
        }
        Reply closed = call("pingConfig", "config", config(closedPort));
        assertNull(closed.errorCode);
        assertNull(closed.value);
        assertEquals("INVALID_CONFIG", call("pingConfig", null, null).errorCode);
    }

    @Test
    public void testConfigIsSkippedAndTrue() throws Exception {
        // testConfig answers true without checking the config, and logs "testConfig skipped" under
        // the XrayController tag.
        assertEquals(Boolean.TRUE, call("testConfig", "config", "{}").value);
        assertTrue(ShadowLog.getLogsForTag("XrayController").stream().anyMatch(l -> l.msg.equals("testConfig skipped")));
    }

    @Test
    public void statsAnswerForTheTagAsked() throws Exception {
        // The stats JSON carries the tag that was asked for, and an empty tag when none is given.
        assertTrue(((String) call("getStats", "tag", "proxy").value).contains("\"tag\":\"proxy\""));
        assertTrue(((String) call("getStats", null, null).value).contains("\"tag\":\"\""));
    }
}
