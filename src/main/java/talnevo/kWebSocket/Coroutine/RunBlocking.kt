/*
 * Blocks the calling thread until the suspending block completes in the given context, passing
 * both straight to the kotlinx experimental runBlocking.
 */
package talnevo.kWebSocket.Coroutine

import kotlin.coroutines.experimental.CoroutineContext
import kotlinx.coroutines.experimental.CoroutineScope

fun runBlocking(context: CoroutineContext, block: suspend CoroutineScope.() -> Unit){
    kotlinx.coroutines.experimental.runBlocking(context, block)
}
