/*
 * Starts Xray for a TProxyService from its stored config, logging progress and stopping the tunnel
 * if the start fails.
 */
package app.vpn.bridge

import app.vpn.coroutines.CoroutineDispatchers
import com.garvovan.client.TProxyService
import kotlinx.coroutines.withContext

class StartXrayTask (
    private val service: TProxyService,
) {

    suspend fun invokeSuspend(): Unit = try {
        // With no stored config the method returns quietly, without logging or stopping the
        // tunnel.
        val config = service.xrayConfig ?: return

        // The config holds server credentials, so only its size is logged.
        service.logInfo("Xray config loaded (${config.length} chars)")
        service.logInfo("Starting Xray with config...")

        val started =
            withContext(CoroutineDispatchers.io) { StartXrayVpnTask(service, config).invokeSuspend() }
        if (started) {
            service.logInfo("Xray started successfully")
        } else {
            service.logError("Failed to start Xray", null)
            // Throwing sends a false start into the catch below, so both failure paths end in
            // stopTunnel.
            throw Exception("Xray start failed")
        }
    } catch (e: Exception) {
        service.logError("Error starting Xray", e)
        service.stopTunnel()
    }
}
