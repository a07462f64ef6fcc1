/*
 * Holds the application context once it is first set; the PlatformInterface callbacks read it.
 * toIpPrefix turns a libbox route prefix into the IpPrefix that VpnService.Builder takes.
 */
package platform

import android.content.Context
import android.net.IpPrefix
import app.vpn.bridge.ApiCompat
import java.net.InetAddress

object AppEnv {
    @JvmField var initialized: Boolean = false
    lateinit var appContext: Context
}

fun libbox.RoutePrefix.toIpPrefix(): IpPrefix =
    ApiCompat.newIpPrefix(InetAddress.getByName(address()), prefix())
