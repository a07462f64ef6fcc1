/*
 * Measures latency for a config by running PingLatencyTask on the IO dispatcher and forwarding its
 * result to the callback.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import io.flutter.plugin.common.MethodChannel
import com.garvovan.client.MainActivity
import kotlinx.coroutines.withContext

class PingTestTask (
    private val activity: MainActivity,
    private val configJson: String,
    private val callback: MethodChannel.Result,
) {

    suspend fun invokeSuspend() = try {
        val ping =
            withContext(CoroutineDispatchers.io) {
                PingLatencyTask(activity.applicationContext, configJson).invokeSuspend()
            }

        // PingLatencyTask returns null instead of throwing on most failures, so a missing latency
        // still arrives here through onSuccess.
        callback.success(ping)
    } catch (e: Exception) {
        callback.error("PING_FAILED", "Ping test failed: ${e.message}",null,)
    }
}
