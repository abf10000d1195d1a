/*
 * Reads a raw frame's first byte: the high bit (the WebSocket FIN bit) marks a final frame, and
 * close, ping or pong opcodes mark control frames.
 */
package talnevo.kWebSocket.Message.Utils

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

fun isUnipartMessage(message: MultiplateformBuffer): Boolean =
        ((message[0].toInt() and 0x80) == 0x80)

fun isControlFrame(message: MultiplateformBuffer): Boolean {
    val op = getOpcode(message[0])
    return op == OpCode.CONNECTION_CLOSED || op == OpCode.PING || op == OpCode.PONG
}
