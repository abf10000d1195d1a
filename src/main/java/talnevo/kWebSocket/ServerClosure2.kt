package talnevo.kWebSocket

import kotlinx.coroutines.experimental.CoroutineScope

fun ServerClosure2(): suspend CoroutineScope.() -> Unit = {}
