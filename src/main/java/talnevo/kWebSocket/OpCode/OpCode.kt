/*
 * The kinds of frame a message can have, data and control alike.
 */
package talnevo.kWebSocket.OpCode

enum class OpCode {
    STREAM, TEXT, BINARY, CONNECTION_CLOSED, PING, PONG
}
