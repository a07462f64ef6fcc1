/*
 * Runs the device VPN as an Android foreground service that starts an in-process Xray core and
 * then feeds TUN traffic to it through one of two tunnel engines. The engine is chosen from the
 * start intent: with hev-socks5-tunnel, setupVpnTunnel builds the TUN itself and hands its
 * descriptor to Socks5Tunnel; with sing-box, startSingBoxFlow starts SingBoxTunnel, and the
 * PlatformInterface callbacks here (openTun, socket protection, interface listing, uid lookups,
 * Wi-Fi and certificate queries) serve that library. Both paths wait for Xray before starting the
 * tunnel. The running flag, vpnInterface and the tunnel fields are shared state set during start
 * and cleared once by stopTunnel, which ACTION_STOP, onDestroy and onRevoke all reach. Status
 * changes are broadcast to this app only.
 */
package com.garvovan.client

import adapters.ListIteratorAdapter
import app.vpn.bridge.AppLogger
import app.vpn.bridge.XrayState
import app.vpn.bridge.SettingsStore
import app.vpn.bridge.StartXrayTask
import app.vpn.bridge.StopXrayTask
import iterators.IteratorStringIterator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import libXray.LibXray
import libbox.InterfaceUpdateListener
import libbox.LocalDNSTransport
import libbox.NetworkInterfaceIterator
import libbox.PlatformInterface
import libbox.StringIterator
import libbox.TunOptions
import libbox.WIFIState
import platform.AppEnv
import platform.toIpPrefix
import socks.Socks5Tunnel
import vpn.singbox.InterfaceMonitorState
import vpn.singbox.SingBoxTunnel
import android.Manifest
import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.ProxyInfo
import android.net.VpnService
import android.net.wifi.WifiManager
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.system.OsConstants
import android.util.Log
import androidx.core.content.ContextCompat
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import java.io.IOException

class TProxyService : VpnService(), PlatformInterface {
    /**
     * Keeps the TUN descriptor open for as long as the tunnel runs; openTun or setupVpnTunnel set
     * it, and stopTunnel closes and clears it.
     */
    var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Set to true once a start has begun, so repeated ACTION_START intents only refresh the
     * notification; stopTunnel flips it back with getAndSet so teardown runs once.
     */
    val running = AtomicBoolean(false)
    var xrayConfig: String? = null
    var proxyConfig: SettingsStore? = null
    var notificationTitle: String? = null
    var notificationMessage: String? = null
    var notificationStop: String? = null
    var notificationRemark: String? = null
    /**
     * Chooses the start and stop path: "sing-box" (any case) selects SingBoxTunnel; any other
     * value selects the hev-socks5-tunnel path.
     */
    var proxyClient: String = "hev-socks5-tunnel"

    var socksTunnel: Socks5Tunnel? = null
    var singBoxTunnel: SingBoxTunnel? = null

    /**
     * Xray start and stop tasks run here, off the thread that calls onStartCommand.
     */
    val serviceScope = CoroutineScope(Dispatchers.Default)

    /**
     * Sends the status string ("running" or "stopped") to this app; setPackage limits delivery to
     * receivers inside packageName. A failure to send is only logged.
     */
    fun broadcastStatus(status: String) {
        try {
            val intent = Intent(ACTION_STATUS_UPDATE)
            intent.setPackage(packageName)
            intent.putExtra(EXTRA_STATUS, status)
            sendBroadcast(intent)
            logInfo("Broadcasted status: $status")
        } catch (e: Exception) {
            logError("Failed to broadcast status: $status", e)
        }
    }

    fun logInfo(message: String) {
        AppLogger.info(this, "TProxyService", message)
    }

    fun logError(message: String, throwable: Throwable?) {
        AppLogger.error(this, "TProxyService", message, throwable)
    }

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * Called for sockets the engine opens; protect(fd) keeps that socket's traffic off the VPN so
     * it does not loop back into the TUN. Failure is logged, not thrown.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        runCatching { protect(fd) }.onFailure {
            AppLogger.warn(this, "TProxyService", "protect($fd) failed: ${it.message}")
        }
    }
    /**
     * Builds and establishes the TUN from the engine's options and returns the raw descriptor; the
     * ParcelFileDescriptor is kept in vpnInterface so the fd stays valid and stopTunnel can close
     * it.
     */
    override fun openTun(options: TunOptions): Int {
        // prepare returns a non-null consent intent when the user has not granted VPN permission,
        // so the TUN cannot be built.
        if (prepare(this@TProxyService) != null) {
            error("android: missing vpn permission")
        }

        // A non-positive MTU from the options falls back to 1500, e.g. mtu 0 gives 1500 and mtu
        // 9000 stays 9000.
        val builder = Builder()
            .setSession(proxyConfig?.tunName ?: "sing-box")
            .setMtu(options.mtu.takeIf { it > 0 } ?: 1500)
            .setBlocking(false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        val inet4Address = options.inet4Address
        while (inet4Address.hasNext()) {
            val prefix = inet4Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }
        val inet6Address = options.inet6Address
        while (inet6Address.hasNext()) {
            val prefix = inet6Address.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // DNS servers, routes and per-app rules are applied only when the engine asks for auto
        // routing; fallback DNS addresses are used when no settings object is present.
        if (options.autoRoute) {
            builder.addDnsServer(proxyConfig?.primaryDns ?: "1.1.1.1")
            builder.addDnsServer(proxyConfig?.secondaryDns ?: "1.0.0.1")

            // API 33 and later support IpPrefix routes and excludeRoute, so explicit routes and
            // exclusions are passed as prefixes; with no explicit route but an address of that
            // family present, a default route for that family is added.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val inet4RouteAddress = options.inet4RouteAddress
                if (inet4RouteAddress.hasNext()) {
                    while (inet4RouteAddress.hasNext()) {
                        builder.addRoute(inet4RouteAddress.next().toIpPrefix())
                    }
                } else if (options.inet4Address.hasNext()) {
                    builder.addRoute("0.0.0.0", 0)
                }
                val inet6RouteAddress = options.inet6RouteAddress
                if (inet6RouteAddress.hasNext()) {
                    while (inet6RouteAddress.hasNext()) {
                        builder.addRoute(inet6RouteAddress.next().toIpPrefix())
                    }
                } else if (options.inet6Address.hasNext()) {
                    builder.addRoute("::", 0)
                }
                val inet4RouteExcludeAddress = options.inet4RouteExcludeAddress
                while (inet4RouteExcludeAddress.hasNext()) {
                    builder.excludeRoute(inet4RouteExcludeAddress.next().toIpPrefix())
                }
                val inet6RouteExcludeAddress = options.inet6RouteExcludeAddress
                while (inet6RouteExcludeAddress.hasNext()) {
                    builder.excludeRoute(inet6RouteExcludeAddress.next().toIpPrefix())
                }
            } else {
                // Before API 33, only the precomputed route ranges are added, as address and
                // prefix pairs, with no exclusions.
                val inet4RouteRange = options.inet4RouteRange
                if (inet4RouteRange.hasNext()) {
                    while (inet4RouteRange.hasNext()) {
                        val route = inet4RouteRange.next()
                        builder.addRoute(route.address(), route.prefix())
                    }
                }
                val inet6RouteRange = options.inet6RouteRange
                if (inet6RouteRange.hasNext()) {
                    while (inet6RouteRange.hasNext()) {
                        val route = inet6RouteRange.next()
                        builder.addRoute(route.address(), route.prefix())
                    }
                }
            }

            // An include list turns the VPN into an allow-list, so this app is added too; each add
            // is wrapped because Builder throws for unknown packages or when allowed and
            // disallowed lists are mixed, and one bad entry must not abort openTun.
            val includePackage = options.includePackage
            if (includePackage.hasNext()) {
                while (includePackage.hasNext()) {
                    runCatching { builder.addAllowedApplication(includePackage.next()) }
                }
                runCatching { builder.addAllowedApplication(packageName) }
            }
            val excludePackage = options.excludePackage
            while (excludePackage.hasNext()) {
                runCatching { builder.addDisallowedApplication(excludePackage.next()) }
            }
        }

        // Keeps this app's own sockets out of the tunnel in every mode; when an allow-list is
        // already set, Builder rejects this call and runCatching swallows it.
        runCatching { builder.addDisallowedApplication(packageName) }

        // setHttpProxy exists from API 29. The bypass iterator is drained into a list because
        // ProxyInfo needs a List; a null iterator gives an empty list.
        if (options.isHTTPProxyEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val bypassDomains = options.httpProxyBypassDomain?.let { iterator ->
                buildList {
                    while (iterator.hasNext()) {
                        add(iterator.next())
                    }
                }
            } ?: emptyList()
            runCatching {
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy(
                        options.httpProxyServer,
                        options.httpProxyServerPort,
                        bypassDomains
                    )
                )
            }
        }

        // establish returns null when consent is missing or was revoked, which is turned into an
        // error for the engine.
        vpnInterface = builder.establish()
            ?: error("android: the application is not prepared or is revoked")
        return vpnInterface!!.fd
    }
    /**
     * Forwards engine log lines to the app log, dropping blank ones.
     */
    override fun writeLog(message: String) {
        if (!message.isNullOrBlank()) logInfo(message)
    }
    /**
     * Below API 29 getConnectionOwnerUid is unavailable, so the engine is told to read connection
     * owners from procfs instead.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
    /**
     * Asks the system which uid owns a connection. The system answers -1 when no owner is found,
     * which is turned into an error; every failure is logged and rethrown so the engine sees it.
     */
    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        return try {
            if (!AppEnv.initialized) error("AppEnv not initialized")
            val cm = AppEnv.appContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val src = InetSocketAddress(sourceAddress, sourcePort)
            val dst = InetSocketAddress(destinationAddress, destinationPort)
            val uid = cm.getConnectionOwnerUid(ipProtocol, src, dst)
            if (uid == -1) error("android: connection owner not found")
            uid
        } catch (e: Exception) {
            Log.e("PlatformInterface", "getConnectionOwnerUid", e)
            e.printStackTrace(System.err)
            throw e
        }
    }
    /**
     * A shared uid can map to several packages; only the first one returned is used, and an empty
     * or null result is an error.
     */
    override fun packageNameByUid(uid: Int): String {
        if (!AppEnv.initialized) error("AppEnv not initialized")
        val pm = AppEnv.appContext.packageManager
        val packages = pm.getPackagesForUid(uid)
        if (packages.isNullOrEmpty()) error("android: package not found")
        return packages[0]
    }
    /**
     * API 33 and later need the PackageInfoFlags overload; older releases use the int-flags form.
     * An unknown package becomes the engine-facing "package not found" error.
     */
    override fun uidByPackageName(packageName: String): Int {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (!AppEnv.initialized) error("AppEnv not initialized")
                AppEnv.appContext.packageManager
                    .getPackageUid(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                if (!AppEnv.initialized) error("AppEnv not initialized")
                @Suppress("DEPRECATION")
                AppEnv.appContext.packageManager.getPackageUid(packageName, 0)
            }
        } catch (_: PackageManager.NameNotFoundException) {
            error("android: package not found")
        }
    }
    /**
     * Stores the engine's listener in the shared InterfaceMonitorState, then runs its check
     * against the stored default network.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        InterfaceMonitorState.listener = listener
        InterfaceMonitorState.checkDefaultInterfaceUpdate(InterfaceMonitorState.defaultNetwork)
    }
    /**
     * Clears the shared listener before running the same check.
     */
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        InterfaceMonitorState.listener = null
        InterfaceMonitorState.checkDefaultInterfaceUpdate(InterfaceMonitorState.defaultNetwork)
    }
    /**
     * Lists each Android Network the engine can use, joined by interface name to
     * java.net.NetworkInterface for index, MTU, addresses and flags. A network is skipped when its
     * link properties, capabilities or matching interface is missing.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        if (!AppEnv.initialized) error("AppEnv not initialized")
        val connectivityManager = AppEnv.appContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.allNetworks
        val networkInterfaces = java.net.NetworkInterface.getNetworkInterfaces()
        val interfaces = Collections.list(networkInterfaces)
        val result = mutableListOf<libbox.NetworkInterface>()
        for (network in network) {
            if (!AppEnv.initialized) error("AppEnv not initialized")
            val list = connectivityManager.getLinkProperties(network) ?: continue
            if (!AppEnv.initialized) error("AppEnv not initialized")
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: continue
            val interfaceName = list.interfaceName
            val netInt = interfaces.find { it.name == interfaceName } ?: continue
            @Suppress("DEPRECATION")
            val boxInterface = libbox.NetworkInterface().apply {
                this.name = interfaceName
                dnsServer = IteratorStringIterator(list.dnsServers.mapNotNull { it.hostAddress }.iterator())
                // libbox interface type codes: 0 Wi-Fi, 1 cellular, 2 ethernet, 3 other
                type = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                    else -> 3
                }
                index = netInt.index
                runCatching { mtu = netInt.mtu }.onFailure {
                    Log.e("PlatformInterface", "failed to get mtu for interface $name", it)
                }
                addresses = IteratorStringIterator(netInt.interfaceAddresses.map {
                    if (it.address is Inet6Address) {
                        "${InetAddress.getByAddress(it.address.address).hostAddress}/${it.networkPrefixLength}"
                    } else {
                        "${it.address.hostAddress}/${it.networkPrefixLength}"
                    }
                }.iterator())
                var flags = 0
                // A network with internet capability is reported as up and running; the other
                // flags come from the Java interface, and a failed multicast query counts as
                // unsupported.
                if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                    flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
                }
                if (netInt.isLoopback) {
                    flags = flags or OsConstants.IFF_LOOPBACK
                }
                if (netInt.isPointToPoint) {
                    flags = flags or OsConstants.IFF_POINTOPOINT
                }
                if (runCatching { netInt.supportsMulticast() }.getOrDefault(false)) {
                    flags = flags or OsConstants.IFF_MULTICAST
                }
                this.flags = flags
                // Metered is the inverse of NOT_METERED, so a network that lacks that capability
                // counts as metered.
                metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            }

            result.add(boxInterface)
        }
        return ListIteratorAdapter(result.iterator())
    }
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun clearDNSCache() {}
    @SuppressLint("MissingPermission")
    override fun readWIFIState(): WIFIState? {
        if (!AppEnv.initialized) error("AppEnv not initialized")
        val context = AppEnv.appContext
        var wifiState: WIFIState? = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
            @Suppress("DEPRECATION")
            try {
                val manager = context.getSystemService(WIFI_SERVICE) as WifiManager
                val info = manager.connectionInfo
                if (info != null) {
                    var name = info.ssid
                    if (name == "<unknown ssid>") {
                        wifiState = WIFIState("", "")
                    } else {
                        // WifiManager wraps UTF-8 SSIDs in quotes, so "\"Home\"" becomes "Home";
                        // unquoted names are kept as returned.
                        if (name.startsWith("\"") && name.endsWith("\"")) {
                            name = name.substring(1, name.length - 1)
                        }
                        wifiState = WIFIState(name, info.bssid)
                    }
                }
            } catch (_: SecurityException) {
            }
        }
        return wifiState
    }
    /**
     * Reads every CA in AndroidCAStore and turns each DER encoding into a PEM block. The basic
     * encoder emits the base64 as one unwrapped line between the BEGIN and END markers.
     */
    override fun systemCertificates(): StringIterator {
        val certificates = mutableListOf<String>()
        val keyStore = KeyStore.getInstance("AndroidCAStore")
        keyStore.load(null, null)
        val aliases = keyStore.aliases()
        while (aliases.hasMoreElements()) {
            val cert = keyStore.getCertificate(aliases.nextElement())
            val encoded = Base64.getEncoder().encodeToString(cert.encoded)
            certificates.add("-----BEGIN CERTIFICATE-----\n$encoded\n-----END CERTIFICATE-----")
        }
        return IteratorStringIterator(certificates.iterator())
    }

    companion object {
        /**
         * Loads the native tunnel library when the class is first used; a failure is only logged,
         * so the class still loads.
         */
        init {
            try {
                System.loadLibrary("hev-socks5-tunnel")
                AppLogger.info(null, "TProxyService", "hev-socks5-tunnel loaded successfully")
            } catch (e: UnsatisfiedLinkError) {
                AppLogger.error(null, "TProxyService", "Failed to load hev-socks5-tunnel", e)
            }
        }

        const val STATE_UNSET = 0

        private const val ACTION_START = "com.garvovan.client.ACTION_START"
        private const val ACTION_STOP = "com.garvovan.client.ACTION_STOP"
        private const val ACTION_STATUS_UPDATE = "com.garvovan.client.ACTION_STATUS_UPDATE"
        private const val EXTRA_STATUS = "status"
        private const val EXTRA_XRAY_CONFIG = "xray_config"
        private const val EXTRA_PROXY_CLIENT = "proxy_client"
        private const val EXTRA_NOTIFICATION_TITLE = "notification_title"
        private const val EXTRA_NOTIFICATION_MESSAGE = "notification_message"
        private const val EXTRA_NOTIFICATION_STOP = "notification_stop"
        private const val EXTRA_NOTIFICATION_REMARK = "notification_remark"
        /**
         * Preference key for the MTU that setupVpnTunnel reads; a missing or non-positive value
         * gives 1500.
         */
        private const val KEY_TUNNEL_MTU = "tunnel_mtu"
        private const val NOTIFICATION_ID = 1
        private const val NOTIFICATION_CHANNEL_ID = "tproxy_service"

        /**
         * Blocks the caller while polling Xray every 150 ms for up to 8000 ms, returning true on
         * the first "running" answer, or false at the deadline (about 53 polls). An exception from
         * getXrayState is reported and counts as "stopped" for that poll.
         */
        fun waitForXray(service: TProxyService): Boolean {
            val started = SystemClock.elapsedRealtime()
            val timeoutMs = 8000L
            while (SystemClock.elapsedRealtime() - started < timeoutMs) {
                try {
                    val status = try {
                        if (LibXray.getXrayState()) "running" else "stopped"
                    } catch (t: Throwable) {
                        XrayState.logError("Error getting Xray status", t, null)
                        "stopped"
                    }
                    if (status == "running") {
                        service.logInfo("Xray is running; proceeding")
                        return true
                    }
                } catch (_: Exception) {
                    // ignore
                }
                try { Thread.sleep(150) } catch (_: InterruptedException) {}
            }
            return false
        }
    }

    /**
     * The hev-socks5-tunnel path builds a fixed TUN from saved settings, goes foreground, starts
     * Xray, waits for it, and then starts Socks5Tunnel on the TUN. Each failure broadcasts
     * "stopped" and calls stopSelf.
     */
    fun setupVpnTunnel() {
        logInfo("Setting up VPN tunnel...")

        // Nothing is built when proxyConfig is null; vpnInterface then stays null and the failure
        // branch below runs.
        proxyConfig?.let { config ->
            val builder = Builder()
            val vpnMtu = config.prefs.getInt(KEY_TUNNEL_MTU, 1500).takeIf { it > 0 } ?: 1500
            logInfo("Using VPN MTU: $vpnMtu")
            builder.apply {
                setMtu(vpnMtu)
                setSession(config.tunName)

                // IPv4
                addAddress("10.10.10.10", 30)
                addRoute("0.0.0.0", 0)

                // IPv6
                addAddress("fc00::1", 128)
                addRoute("::", 0)

                // Blank DNS settings fall back to the fixed pair, so the TUN always has two
                // resolvers.
                val dns1 = config.primaryDns.ifBlank { "1.1.1.1" }
                val dns2 = config.secondaryDns.ifBlank { "1.0.0.1" }
                addDnsServer(dns1)
                addDnsServer(dns2)

                // Excluding this app keeps its own connections, Xray's included, out of the TUN it
                // is serving.
                try {
                    addDisallowedApplication(packageName)
                } catch (e: Exception) {
                    logError("Error adding disallowed application", e)
                }
            }
            vpnInterface = builder.establish()
        }

        if (vpnInterface != null) {
            logInfo("VPN interface established successfully")
            // Set before the later steps so that a stopSelf from any failure leads through
            // onDestroy to stopTunnel, which then sees a running service and closes the TUN.
            running.set(true)
            logInfo("Starting foreground service...")
            startForeground(NOTIFICATION_ID, buildNotification())
            Thread.sleep(500)
            logInfo("Starting Xray...")
            try {
                // Xray starts on serviceScope; readiness is checked by waitForXray, not by this
                // launch.
                serviceScope.launch { StartXrayTask(this@TProxyService).invokeSuspend() }
            } catch (t: Throwable) {
                logError("Xray start crashed", t)
                broadcastStatus("stopped")
                stopSelf()
                return
            }
            if (!waitForXray(this@TProxyService)) {
                logError("Xray not ready within timeout; aborting start", null)
                broadcastStatus("stopped")
                stopSelf()
                return
            }
            logInfo("Starting SOCKS5 tunnel...")
            // Socks5Tunnel receives the settings and the TUN descriptor; if vpnInterface was
            // cleared meanwhile, the method returns without broadcasting.
            val config = proxyConfig ?: SettingsStore(this@TProxyService)
            val fd = vpnInterface ?: return
            try {
                val tunnel = Socks5Tunnel(this@TProxyService).also {
                    it.start(config, fd)
                }
                socksTunnel = tunnel
            } catch (t: Throwable) {
                logError("SOCKS5 tunnel start crashed", t)
                broadcastStatus("stopped")
                stopSelf()
                return
            }
            broadcastStatus("running")
            logInfo("=== TPROXY SERVICE STARTED SUCCESSFULLY ===")
        } else {
            logError("Failed to establish VPN interface", null)
            broadcastStatus("stopped")
            stopSelf()
        }
    }

    /**
     * The sing-box path goes foreground and waits for Xray without building a TUN itself. It then
     * starts SingBoxTunnel with this service, which implements PlatformInterface.
     */
    fun startSingBoxFlow() {
        logInfo("Starting sing-box flow")
        running.set(true)
        startForeground(NOTIFICATION_ID, buildNotification())

        // Start Xray first
        logInfo("Starting Xray...")
        serviceScope.launch { StartXrayTask(this@TProxyService).invokeSuspend() }
        if (!waitForXray(this@TProxyService)) {
            logError("Xray not ready within timeout; aborting start", null)
            broadcastStatus("stopped")
            stopSelf()
            return
        }

        val config = proxyConfig ?: SettingsStore(this@TProxyService)
        try {
            singBoxTunnel = SingBoxTunnel(this).also { it.start(config) }
            broadcastStatus("running")
            logInfo("=== SING-BOX FLOW STARTED SUCCESSFULLY ===")
        } catch (t: Throwable) {
            logError("Failed to start sing-box tunnel", t)
            broadcastStatus("stopped")
            stopSelf()
        }
    }

    /**
     * Only ACTION_START with an Xray config starts anything; any other action, or none, stops the
     * service with START_NOT_STICKY.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logInfo("TProxy service starting")
        
        when (intent?.action) {
            ACTION_START -> {
                xrayConfig = intent.getStringExtra(EXTRA_XRAY_CONFIG)
                // A missing proxy client falls back to the hev-socks5-tunnel path.
                proxyClient = intent.getStringExtra(EXTRA_PROXY_CLIENT) ?: "hev-socks5-tunnel"

                if (xrayConfig != null) {
                    notificationTitle = intent.getStringExtra(EXTRA_NOTIFICATION_TITLE)
                    notificationMessage = intent.getStringExtra(EXTRA_NOTIFICATION_MESSAGE)
                    notificationStop = intent.getStringExtra(EXTRA_NOTIFICATION_STOP)
                    notificationRemark = intent.getStringExtra(EXTRA_NOTIFICATION_REMARK)

                    // On a repeat start while running, the new notification text is shown, but the
                    // tunnel and config are not restarted.
                    if (!running.get()) {
                        try {
                            val appCtx = applicationContext
                            // The app context is stored once in AppEnv; the PlatformInterface
                            // callbacks above fail with "AppEnv not initialized" until this runs.
                            if (!AppEnv.initialized) {
                                AppEnv.appContext = appCtx.applicationContext
                                AppEnv.initialized = true
                            }
                            proxyConfig = SettingsStore(this@TProxyService)

                            if (proxyClient.equals("sing-box", ignoreCase = true)) {
                                startSingBoxFlow()
                            } else {
                                setupVpnTunnel()
                            }
                        } catch (t: Throwable) {
                            logError("Failed to start TProxy service", t)
                            broadcastStatus("stopped")
                            stopSelf()
                        }
                    } else {
                        AppLogger.warn(this, "TProxyService", "Service is already running")
                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.notify(NOTIFICATION_ID, buildNotification())
                    }
                    // START_STICKY is returned whenever a config was supplied, including after a
                    // failed start.
                    return START_STICKY
                } else {
                    logError("No Xray config provided", null)
                    stopSelf()
                    return START_NOT_STICKY
                }
            }
            
            ACTION_STOP -> {
                stopTunnel()
                return START_NOT_STICKY
            }
            
            else -> {
                // Unknown or missing action
                stopSelf()
                return START_NOT_STICKY
            }
        }
    }

    /**
     * Creates the low-importance silent channel on API 26 and later, then builds an ongoing
     * notification whose action sends ACTION_STOP back to this service.
     */
    fun buildNotification(): Notification {
        // Ensure channel exists on Android O+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val ch = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            )
            ch.setSound(null, null)
            ch.enableVibration(false)
            ch.setShowBadge(false)
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(ch)
        }

        val stopIntent = Intent(this, TProxyService::class.java).apply {
            action = ACTION_STOP
        }
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE
        // is required on recent Android releases.
        val stopPendingIntent = PendingIntent.getService(
            this, 0, stopIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Non-blank remark wins over title, which wins over the app label, and the message falls
        // back to that result. For example, with remark "", title "Server A" and no message, the
        // content title is "Server A". The stop label defaults to "Disconnect".
        val defaultTitle = applicationInfo.loadLabel(packageManager).toString()
        val title = notificationRemark?.takeIf { it.isNotBlank() }
            ?: (notificationTitle?.takeIf { it.isNotBlank() } ?: defaultTitle)
        val message = notificationMessage?.takeIf { it.isNotBlank() } ?: title
        val stopLabel = notificationStop?.takeIf { it.isNotBlank() } ?: "Disconnect"

        return Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(Notification.BigTextStyle())
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setOngoing(true)
            .addAction(android.R.drawable.ic_media_pause, stopLabel, stopPendingIntent)
            .build()
    }

    /**
     * Tears down only on the call that flips running from true to false; later calls from
     * onDestroy or onRevoke just broadcast "stopped" again.
     */
    fun stopTunnel() {
        if (!running.getAndSet(false)) {
            // Already stopped, ensure broadcast consistency
            broadcastStatus("stopped")
            return
        }

        // Clear cached notification parameters
        notificationTitle = null
        notificationMessage = null
        notificationStop = null
        notificationRemark = null

        // Leaves the foreground state and removes the ongoing notification.
        stopForeground(true)

        // Stops whichever engine proxyClient selected; errors are logged and the field is cleared
        // either way.
        if (proxyClient.equals("sing-box", ignoreCase = true)) {
            try {
                singBoxTunnel?.stop()
            } catch (e: Exception) {
                logError("Error stopping sing-box tunnel", e)
            } finally {
                singBoxTunnel = null
            }
        } else {
            // Stop tunnel first, then Xray, then close TUN
            try {
                socksTunnel?.stop()
            } catch (e: Exception) {
                logError("Error stopping TProxy", e)
            } finally {
                socksTunnel = null
            }
        }

        // Xray is stopped asynchronously on serviceScope, so closing the TUN below does not wait
        // for it.
        serviceScope.launch { StopXrayTask(this@TProxyService).invokeSuspend() }
        
        try {
            // Closing the descriptor tears down the VPN interface; an IOException is logged and
            // the field is still cleared.
            vpnInterface?.close()
        } catch (e: IOException) {
            logError("Error closing VPN interface", e)
        }
        vpnInterface = null
        
        logInfo("TProxy service stopped")
        broadcastStatus("stopped")
    }

    /**
     * The DNS transport is the one held in the shared InterfaceMonitorState.
     */
    override fun localDNSTransport(): LocalDNSTransport = InterfaceMonitorState.localDnsTransport

    override fun onDestroy() {
        super.onDestroy()
        stopTunnel()
    }

    /**
     * Called when the user revokes VPN permission or another VPN takes over; the tunnel is torn
     * down before the base class handles it.
     */
    override fun onRevoke() {
        stopTunnel()
        super.onRevoke()
    }

    /**
     * Engine notifications are only logged by title, never shown to the user.
     */
    override fun sendNotification(notification: libbox.Notification) {
        AppLogger.info(this, "TProxyService", "sing-box notification: ${notification.title}")
    }
}
