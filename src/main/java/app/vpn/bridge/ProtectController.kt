/*
 * libXray's dialer and listener controller: each socket that Xray opens is protected through the
 * VpnService, so its traffic bypasses the tunnel.
 */
package app.vpn.bridge

import android.net.VpnService
import libXray.DialerController
import libXray.ListenerController

class ProtectController(private val kind: Int, private val vpn: VpnService) : DialerController, ListenerController {
    override fun protectFd(fd: Long): Boolean = vpn.protect(fd.toInt())
}
