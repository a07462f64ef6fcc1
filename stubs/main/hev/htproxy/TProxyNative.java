/*
 * Stand-in for the hev-socks5-tunnel native library's entry points: start reads the config it is
 * given (a missing one is refused) and records the TUN descriptor; stop ends it.
 */
package hev.htproxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class TProxyNative {
    public static String config;
    public static int tunFd = -1;

    public static void TProxyStartService(String configPath, int fd) {
        try {
            config = new String(Files.readAllBytes(new File(configPath).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("hev-socks5-tunnel: cannot read config " + configPath, e);
        }
        tunFd = fd;
    }

    public static void TProxyStopService() {
        config = null;
        tunFd = -1;
    }
}
