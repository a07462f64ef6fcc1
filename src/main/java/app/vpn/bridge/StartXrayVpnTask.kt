/*
 * Starts the Xray core for a VPN session. It initializes the shared XrayState if needed and
 * registers socket protection once when the context is a VpnService. It then writes the config to
 * a temporary cache file and calls LibXray.runXray with a Base64-encoded JSON payload naming that
 * file and the data directory. The decoded reply is parsed as JSON, and its success flag becomes
 * the result. Every Throwable, not just Exception, is turned into false, and the temporary file is
 * deleted in all cases.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import app.vpn.util.FileUtils
import android.content.Context
import android.net.VpnService
import java.io.File
import java.util.Base64
import kotlinx.coroutines.withContext
import libXray.LibXray
import org.json.JSONObject

class StartXrayVpnTask (
    private val context: Context,
    private val configJson: String,
) {

    /**
     * Returns true only when the decoded start reply carries success set to true; a missing flag
     * counts as false.
     */
    suspend fun invokeSuspend(): Boolean {
        XrayState.appContext = context.applicationContext
        var tempConfig: File? = null

        try {
            if (!XrayState.initialized) {
                withContext(CoroutineDispatchers.io) { XrayInitializer(context, null).invoke(this, null) }
            }

            val appContext = if (context != null) context else XrayState.appContext
            AppLogger.info(appContext, "XrayController", "Starting Xray with JSON config")

            // Let LibXray protect its sockets through the VpnService so they bypass the tunnel.
            if (!XrayState.protectRegistered) {
                (context as? VpnService)?.let { vpn ->
                    try {
                        val controller = ProtectController(3, vpn)
                        LibXray.registerDialerController(controller)
                        LibXray.registerListenerController(controller)
                        // The flag is set only after both registrations succeed, so a failed
                        // registration is retried on the next start, while a successful one is
                        // never repeated.
                        XrayState.protectRegistered = true
                        AppLogger.info(
                            vpn,
                            "XrayController",
                            "Registered VpnService protect controller for LibXray",
                        )
                    } catch (e: Exception) {
                        AppLogger.error(vpn, "XrayController", "Failed to register dialer controller", e)
                    }
                }
            }

            // A context that is not a VpnService skips registration above and leaves the flag
            // unset, but the start still goes ahead.
            val tempFile = File.createTempFile("xray_config", ".json", context.cacheDir)
            tempConfig = tempFile
            FileUtils.write(tempFile, configJson)

            val startPayload = JSONObject().apply {
                put("configPath", tempFile.absolutePath)
                put("datDir", context.filesDir.absolutePath)
            }.toString()

            val encodedStart =
                Base64.getEncoder().encodeToString(startPayload.toByteArray(Charsets.UTF_8))

            val startResultRaw = LibXray.runXray(encodedStart)

            val decodedResult =
                String(Base64.getDecoder().decode(startResultRaw), Charsets.UTF_8)

            AppLogger.info(context, "XrayController", "Xray start result: $decodedResult")

            val parsed = JSONObject(decodedResult)
            // A reply that is not valid JSON throws here and ends up as false in the catch below.
            val success = parsed.optBoolean("success", false)
            val error = parsed.optString("error", "")

            if (success) {
                AppLogger.info(context, "XrayController", "Xray started successfully")
            } else {
                AppLogger.error(context, "XrayController", "Xray failed to start: $error", null)
            }

            return success
        } catch (e: Throwable) {
            val appContext = if (context != null) context else XrayState.appContext
            AppLogger.error(appContext, "XrayController", "Failed to start Xray", e)
            return false
        } finally {
            // The file is removed even after a successful start, once runXray has returned.
            tempConfig?.delete()
        }
    }
}
