/*
 * Shared state of sing-box's default-interface monitoring: the engine's listener, the system's
 * default network, the check that tells the listener which interface that network uses, and the
 * local DNS transport that resolves through the system.
 */
package vpn.singbox

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import libbox.InterfaceUpdateListener
import libbox.LocalDNSTransport
import platform.AppEnv
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

object InterfaceMonitorState {
    var listener: InterfaceUpdateListener? = null
    /** The system's default network: ConnectivityManager's active one. */
    val defaultNetwork: Network?
        get() = connectivity()?.activeNetwork

    private fun connectivity(): ConnectivityManager? =
        if (AppEnv.initialized) AppEnv.appContext.getSystemService(ConnectivityManager::class.java) else null

    /** Tells the listener the default interface's name and index, or none when there is no network. */
    fun checkDefaultInterfaceUpdate(network: Network?) {
        val listener = listener ?: return
        val cm = connectivity()
        val name = network?.let { cm?.getLinkProperties(it)?.interfaceName }
        if (name == null) {
            listener.updateDefaultInterface("", -1, false, false)
            return
        }
        val capabilities = cm?.getNetworkCapabilities(network)
        val index = java.net.NetworkInterface.getByName(name)?.index ?: -1
        val expensive = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) == false
        listener.updateDefaultInterface(name, index, expensive, false)
    }

    val localDnsTransport: LocalDNSTransport = object : LocalDNSTransport {
        override fun raw(): Boolean = false
        /** "ip4" answers IPv4 addresses only and "ip6" IPv6 only; any other network answers both. */
        override fun lookup(network: String, domain: String): String =
            InetAddress.getAllByName(domain).filter {
                when (network) {
                    "ip4" -> it is Inet4Address
                    "ip6" -> it is Inet6Address
                    else -> true
                }
            }.joinToString("\n") { it.hostAddress ?: "" }
    }
}
