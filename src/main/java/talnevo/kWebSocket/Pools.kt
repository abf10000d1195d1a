/*
 * Shared coroutine dispatchers: an eight-thread processing pool and a two-thread pool named
 * Watchers.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.CoroutineDispatcher
import kotlinx.coroutines.experimental.newFixedThreadPoolContext

object Pools {
    val processPool: CoroutineDispatcher = newFixedThreadPoolContext(8, "ProcessPool")
    val watchersPool: CoroutineDispatcher = newFixedThreadPoolContext(2, "Watchers")
}
