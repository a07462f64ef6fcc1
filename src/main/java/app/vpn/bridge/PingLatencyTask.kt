/*
 * Measures round-trip latency through an Xray config. It writes the config to a temporary file,
 * passes LibXray a Base64-encoded JSON request naming that file, and parses the decoded reply with
 * XrayState.parseLatency. XrayState is shared with StartXrayVpnTask: both record the application
 * context and run XrayInitializer when it is not yet initialized. Any exception yields null, and
 * the temporary file is always deleted.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import app.vpn.util.FileUtils
import android.content.Context
import java.io.File
import java.util.Base64
import kotlinx.coroutines.withContext
import libXray.LibXray
import org.json.JSONObject

class PingLatencyTask(
    private val context: Context,
    private val configJson: String,
) {

    /**
     * Returns the latency in milliseconds, or null when the reply has no parsable latency or any
     * step throws.
     */
    suspend fun invokeSuspend(): Int? {
        XrayState.appContext = context.applicationContext
        var tempConfig: File? = null

        try {
            if (!XrayState.initialized) {
                withContext(CoroutineDispatchers.io) { XrayInitializer(context, null).invoke(this, null) }
            }

            XrayState.log(context, "Pinging Xray config")

            val tempFile = File.createTempFile("xray_ping_config", ".json", context.cacheDir)
            tempConfig = tempFile
            FileUtils.write(tempFile, configJson)

            val pingPayload = JSONObject().apply {
                put("configPath", tempFile.absolutePath)
                put("datDir", context.filesDir.absolutePath)
                put("timeout", 8)
                put("url", "https://www.google.com/generate_204")
                put("proxy", "socks5://127.0.0.1:10808")
            }.toString()

            // LibXray.ping takes and returns Base64 text here, so the UTF-8 payload is encoded
            // before the call and the reply is decoded after it.
            val encodedPing =
                Base64.getEncoder().encodeToString(pingPayload.toByteArray(Charsets.UTF_8))

            val pingResponse = LibXray.ping(encodedPing)

            val decodedPing =
                String(Base64.getDecoder().decode(pingResponse), Charsets.UTF_8)

            XrayState.log(context, "Ping result: $decodedPing")
            val latency = XrayState.parseLatency(decodedPing)
            if (latency == null) {
                AppLogger.warn(context, "XrayController", "Unable to parse latency from ping result")
            } else {
                XrayState.log(context, "Parsed latency: $latency ms")
            }
            return latency
        } catch (e: Exception) {
            AppLogger.error(context, "XrayController", "Ping test failed", e)
            return null
        } finally {
            tempConfig?.delete()
        }
    }
}
