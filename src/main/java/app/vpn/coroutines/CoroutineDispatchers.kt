/*
 * The dispatcher that the bridge tasks run their blocking LibXray calls on.
 */
package app.vpn.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object CoroutineDispatchers {
    val io: CoroutineDispatcher get() = Dispatchers.IO
}
