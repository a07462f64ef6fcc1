/*
 * State shared by the Xray tasks: the application context, whether the environment is prepared
 * and whether socket protection is registered, and the helpers they use to prepare the data
 * directory, log and read the ping reply.
 */
package app.vpn.bridge

import android.content.Context
import org.json.JSONObject

object XrayState {
    @JvmField var appContext: Context? = null
    @JvmField var initialized: Boolean = false
    @JvmField var protectRegistered: Boolean = false

    /** Creates the data directory that the start and ping payloads name (datDir). */
    @JvmStatic
    fun prepare(context: Context) {
        context.filesDir.mkdirs()
    }

    /** Copies the bundled geo data files into the data directory, skipping those already there. */
    @JvmStatic
    fun copyAssets(context: Context) {
        val assets = context.assets
        for (name in assets.list("")?.filter { it.endsWith(".dat") }.orEmpty()) {
            val target = java.io.File(context.filesDir, name)
            if (!target.exists()) assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }

    @JvmStatic
    fun log(context: Context?, message: String) = AppLogger.info(context ?: appContext, "XrayController", message)

    @JvmStatic
    fun logError(message: String, throwable: Throwable?, context: Context?) =
        AppLogger.error(context ?: appContext, "XrayController", message, throwable)

    /** The latency in ms from a decoded ping reply ({"success":true,"data":ms}), or null. */
    @JvmStatic
    fun parseLatency(reply: String): Int? = try {
        val json = JSONObject(reply)
        if (json.optBoolean("success", false)) json.optInt("data", -1).takeIf { it >= 0 } else null
    } catch (e: Exception) {
        null
    }
}
