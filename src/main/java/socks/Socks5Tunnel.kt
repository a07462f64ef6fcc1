/*
 * Runs hev-socks5-tunnel on the TUN: start writes its YAML config from the settings (the TUN's MTU,
 * the local SOCKS5 server) and starts the native tunnel on the TUN's descriptor; stop stops it.
 */
package socks

import android.os.ParcelFileDescriptor
import app.vpn.bridge.SettingsStore
import com.garvovan.client.TProxyService
import hev.htproxy.TProxyNative
import java.io.File

class Socks5Tunnel(private val service: TProxyService) {
    fun start(settings: SettingsStore, tun: ParcelFileDescriptor) {
        val mtu = settings.prefs.getInt("tunnel_mtu", 1500).takeIf { it > 0 } ?: 1500
        val address = settings.prefs.getString("socks_addr", "127.0.0.1") ?: "127.0.0.1"
        val port = settings.prefs.getInt("socks_port", 10808)
        val config = File(service.cacheDir, "tproxy.conf")
        config.writeText(
            """
            tunnel:
              mtu: $mtu
            socks5:
              port: $port
              address: '$address'
              udp: 'udp'
            misc:
              task-stack-size: 81920
            """.trimIndent()
        )
        service.logInfo("Starting hev-socks5-tunnel with MTU $mtu, SOCKS5 $address:$port")
        TProxyNative.TProxyStartService(config.absolutePath, tun.fd)
    }

    fun stop() {
        TProxyNative.TProxyStopService()
    }
}
