/*
 * Stops Xray on the IO dispatcher through XrayStopper and logs the outcome on the service;
 * failures are logged and never rethrown.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import com.garvovan.client.TProxyService
import kotlinx.coroutines.withContext

class StopXrayTask (
    private val service: TProxyService,
) {

    suspend fun invokeSuspend() = try {
        withContext(CoroutineDispatchers.io) { XrayStopper(2, null).invoke(this, null) }
        service.logInfo("Xray stopped")
    } catch (e: Exception) {
        service.logError("Error stopping Xray", e)
    }
}
