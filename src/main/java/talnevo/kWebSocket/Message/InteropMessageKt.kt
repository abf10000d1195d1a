package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer

fun buildInteropMessage(data: String): InteropMessage {
    return (InteropMessage(wrapMultiplateformBuffer(encode(data))))
}
