/*
 * The app's start: registers the method channels that the Dart UI calls (tunnel control, APK
 * install, settings) and the receiver that hands TProxyService's status to the Dart side. It also
 * holds what a startXray parks while the VPN consent dialog is open, and finishes that start when
 * the dialog returns.
 */
package com.garvovan.client

import io.flutter.plugin.common.MethodChannel
import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import androidx.core.content.FileProvider
import app.vpn.bridge.AppLogger
import app.vpn.bridge.StatusBroadcastReceiver
import app.vpn.bridge.VpnMethodCallHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException

class MainActivity : Activity() {
    /** Runs the channel tasks on the main thread, so their replies reach the Dart side there. */
    @JvmField val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These six fields and pendingResult hold one startXray parked during the consent dialog;
     * writing them again replaces the earlier start, and onActivityResult clears all seven
     * whatever the result.
     */
    @JvmField var pendingConfig: String? = null
    @JvmField var pendingTitle: String? = null
    @JvmField var pendingMessage: String? = null
    @JvmField var pendingStopAction: String? = null
    @JvmField var pendingRemark: String? = null
    @JvmField var pendingClient: String? = null
    /**
     * The Dart call's reply, left unanswered until the dialog returns; the tests check that it is
     * still open then.
     */
    @JvmField var pendingResult: MethodChannel.Result? = null

    /**
     * The list index is each channel's variant and is how other code reaches it: 0 is control,
     * which updateStatus uses, 1 is install and 2 is settings.
     */
    val channels = listOf(MethodChannel(CONTROL_CHANNEL), MethodChannel(INSTALL_CHANNEL), MethodChannel(SETTINGS_CHANNEL))
    private val statusReceiver = StatusBroadcastReceiver(this, 0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        channels.forEachIndexed { variant, channel -> channel.setMethodCallHandler(VpnMethodCallHandler(this, variant)) }
        // Registered as not exported, so only broadcasts from within the app, such as a
        // package-scoped status intent, reach it.
        registerReceiver(statusReceiver, IntentFilter(ACTION_STATUS_UPDATE), RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        // Handlers are cleared first, so no new call launches a task onto the scope after it is
        // cancelled; cancelling also ends tasks still waiting to answer.
        channels.forEach { it.setMethodCallHandler(null) }
        unregisterReceiver(statusReceiver)
        scope.cancel()
        super.onDestroy()
    }

    fun logInfo(message: String) = AppLogger.info(this, "MainActivity", message)

    /** Hands a status ("running" or "stopped") to the Dart side. */
    fun updateStatus(status: String) = channels[0].invokeMethod("updateStatus", status)

    fun startXrayService(config: String, title: String?, message: String?, stopAction: String?, remark: String?, client: String?) {
        // Each extra is put even when null, so a missing title or remark reaches the service as a
        // null extra.
        val intent = Intent(this, TProxyService::class.java).apply {
            action = "com.garvovan.client.ACTION_START"
            putExtra("xray_config", config)
            putExtra("notification_title", title)
            putExtra("notification_message", message)
            putExtra("notification_stop", stopAction)
            putExtra("notification_remark", remark)
            putExtra("proxy_client", client)
        }
        startForegroundService(intent)
        logInfo("Xray service start requested")
    }

    /** Hands the APK to the system installer; a missing file throws. */
    fun installApkFile(path: String): Boolean {
        val file = File(path)
        // The throw reaches the channel handler, which the tests show answering INSTALL_FAILED for
        // a missing file.
        if (!file.exists()) throw FileNotFoundException("APK not found: $path")
        // The authority must match the FileProvider declared for the app; a file outside its
        // configured paths makes getUriForFile throw.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI; NEW_TASK gives the installer
            // its own task.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        })
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the VPN consent request is handled here; other request codes stop after super.
        if (requestCode != REQUEST_VPN) return
        val result = pendingResult
        val config = pendingConfig
        // The service starts only with RESULT_OK and a parked config; a cancelled dialog, or OK
        // with no config, answers VPN_PERMISSION_DENIED instead.
        if (resultCode == RESULT_OK && config != null) {
            startXrayService(config, pendingTitle, pendingMessage, pendingStopAction, pendingRemark, pendingClient)
            result?.success(true)
        } else {
            result?.error("VPN_PERMISSION_DENIED", "VPN permission was not granted", null)
        }
        // Cleared after every consent result, so a later result cannot replay this start or answer
        // this reply twice.
        pendingConfig = null
        pendingTitle = null
        pendingMessage = null
        pendingStopAction = null
        pendingRemark = null
        pendingClient = null
        pendingResult = null
    }

    companion object {
        const val REQUEST_VPN = 1001
        const val CONTROL_CHANNEL = "com.garvovan.client/xray"
        const val INSTALL_CHANNEL = "com.garvovan.client/install"
        const val SETTINGS_CHANNEL = "com.garvovan.client/settings"
        const val ACTION_STATUS_UPDATE = "com.garvovan.client.ACTION_STATUS_UPDATE"

        /** The app's icon drawn into a bitmap and encoded as PNG. */
        @JvmStatic
        fun loadAppIcon(activity: Activity, pm: PackageManager, appInfo: ApplicationInfo): ByteArray {
            val drawable = pm.getApplicationIcon(appInfo)
            // A drawable with no intrinsic size reports -1 and is drawn at 48 by 48; an icon of 96
            // by 96 keeps its size.
            val width = drawable.intrinsicWidth.takeIf { it > 0 } ?: 48
            val height = drawable.intrinsicHeight.takeIf { it > 0 } ?: 48
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            drawable.setBounds(0, 0, width, height)
            drawable.draw(Canvas(bitmap))
            return ByteArrayOutputStream().use {
                // PNG is lossless, so the quality of 100 is ignored; the tests only check that the
                // bytes are not empty.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                it.toByteArray()
            }
        }
    }
}
