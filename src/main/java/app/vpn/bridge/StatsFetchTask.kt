/*
 * Runs an XrayStatsQuery for the given stats path on the IO dispatcher, then passes its result to
 * the callback, or reports STATS_ERROR with the exception message.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.withContext

class StatsFetchTask(
    private val statsPath: String,
    private val callback: MethodChannel.Result,
) {

    suspend fun invokeSuspend() = try {
        val stats = withContext(CoroutineDispatchers.io) { XrayStatsQuery(statsPath, null).invoke(this, null) }
        callback.success(stats)
    } catch (e: Exception) {
        callback.error("STATS_ERROR", "Failed to get stats: ${e.message}",null,)
    }
}
