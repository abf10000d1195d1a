/*
 * Maps WebSocket frame opcode numbers to OpCode entries and back, with both functions using the
 * same six pairs.
 */
package talnevo.kWebSocket.OpCode.Utils

import talnevo.kWebSocket.OpCode.OpCode

/**
 * Only the low four bits count, so header flag bits are ignored: 0x81 gives 1, TEXT. Values 3–7
 * and 11–15 throw.
 */
fun getOpcode(raw: Byte) = when (raw.toInt() and 0b1111) {
    0 -> OpCode.STREAM
    1 -> OpCode.TEXT
    2 -> OpCode.BINARY
    8 -> OpCode.CONNECTION_CLOSED
    9 -> OpCode.PING
    10 -> OpCode.PONG
    else -> throw Exception("Unknown operation code")
}

fun getBinaryOpCode(op: OpCode) = when (op) {
    OpCode.STREAM -> 0.toByte()
    OpCode.TEXT -> 1.toByte()
    OpCode.BINARY -> 2.toByte()
    OpCode.CONNECTION_CLOSED -> 8.toByte()
    OpCode.PING -> 9.toByte()
    OpCode.PONG -> 10.toByte()
}
