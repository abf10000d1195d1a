package talnevo.kWebSocket.Message.Builder

import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * A null reason yields a close frame with no payload; a non-null one is sent as its UTF-8 bytes
 * after the status code 1000 (normal closure).
 */
fun buildCloseToken(reason: String?): UnipartMessage {
    val message = UnipartMessage(OpCode.CONNECTION_CLOSED)

    reason?.let {
        message.add(wrapMultiplateformBuffer(byteArrayOf(0x03, 0xE8.toByte()) + encode(it)))
    }

    return message
}

fun buildTextMessage(text: String): UnipartMessage {
    val message = UnipartMessage(OpCode.TEXT)
    message.add(text)
    return message
}
