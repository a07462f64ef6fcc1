/*
 * Runs XrayConfigTester on the IO dispatcher with the application context and reports its result
 * to the callback, or reports TEST_FAILED with the exception message.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import io.flutter.plugin.common.MethodChannel
import com.garvovan.client.MainActivity
import kotlinx.coroutines.withContext

class ConnectivityTestTask(
    private val activity: MainActivity,
    private val config: String,
    private val callback: MethodChannel.Result,
) {

    suspend fun invokeSuspend() = try {
        val passed =
            withContext(CoroutineDispatchers.io) { XrayConfigTester(activity.applicationContext, null).invoke(this, null) }
        callback.success(passed)
    } catch (e: Exception) {
        callback.error("TEST_FAILED", "Test failed: ${e.message}",null,)
    }
}
