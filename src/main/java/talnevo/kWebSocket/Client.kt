/*
 * Serves one WebSocket connection. Its first reads are gathered into the HTTP opening request and
 * answered with the upgrade response. The socket's read handler is then swapped, so later bytes go
 * to a RawMessageBuffer. notifyNewTokens handles each decoded message: it answers pings itself,
 * answers a close and shuts the socket, and hands everything else to the server's listeners. Every
 * outgoing frame, the handshake answer included, goes through write under the socket's lock.
 */
package talnevo.kWebSocket

import kotlin.coroutines.experimental.EmptyCoroutineContext

import talnevo.SHA1.sha1
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Coroutine.runBlocking
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Message.Message
import talnevo.kWebSocket.Message.Sendable
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getBinaryOpCode

class Client(
        private val socket: ClientSocket,
        private val server: Server
) {
    private var request = ""

    init {
        socket.handleRead {
            handleHandshake(it)
        }
    }

    private fun handleHandshake(buf: MultiplateformBuffer) {
        request += decode(buf.toArray())
        // The opening request ends with an empty line
        if (!request.contains("\r\n\r\n")) {
            return
        }
        val headers = mutableMapOf<String, String>()
        for (line in request.split("\r\n")) {
            // Names are trimmed and lower-cased, so any case matches. The limit of 2 keeps colons
            // inside values, and lines with no colon, such as the request line, are skipped.
            val parts = line.split(":", limit = 2)
            if (parts.size == 2) {
                headers[parts[0].trim().lowercase()] = parts[1].trim()
            }
        }
        val key = headers["sec-websocket-key"]
        // Without a key the socket closes with no reply at all.
        if (key == null) {
            socket.close()
            return
        }
        var response = "HTTP/1.1 101 Switching Protocols\r\n" +
                "Upgrade: websocket\r\n" +
                "Connection: Upgrade\r\n" +
                "Sec-WebSocket-Accept: " + sha1(key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11") + "\r\n"
        // "chat, superchat" gives [chat, superchat]. The configured protocol is granted only if it
        // appears in that list.
        val offered = headers["sec-websocket-protocol"]?.split(",")?.map { it.trim() } ?: emptyList()
        if (Config.protocol != "" && Config.protocol in offered) {
            response += "Sec-WebSocket-Protocol: " + Config.protocol + "\r\n"
        }
        write(wrapMultiplateformBuffer(encode(response + "\r\n")))

        val rawMessageBuffer = RawMessageBuffer(this)
        // Swaps the handler: the next reads carry frames
        socket.handleRead {
            // Any decoding error, such as a reserved opcode, closes only this connection.
            try {
                rawMessageBuffer.addRaw(it)
                socket.bufSize = rawMessageBuffer.nextBufferSize()
            } catch (e: Exception) {
                socket.close()
            }
        }
        // Listeners hear of the connection only once the frame handler is in place.
        server.dispatchConnectionEvent(this)
    }

    fun notifyNewTokens(message: Message) {
        when (message.opcode) {
            OpCode.PING -> {
                // A pong is the ping's frame with the other opcode
                val pong = message.toBytes()
                // 0x80 is the final-frame bit, added to the pong opcode; the ping's length and
                // payload stay as they were. setCursor(0) rewinds so the write starts at the
                // frame's first byte.
                pong.putByte((0x80 + getBinaryOpCode(OpCode.PONG)).toByte())
                pong.setCursor(0)
                write(pong)
            }
            OpCode.CONNECTION_CLOSED -> {
                // The close is answered before listeners hear of it and before the socket shuts.
                send(buildCloseToken(null))
                server.dispatchEvent(Event(this, message))
                socket.close()
            }
            else -> server.dispatchEvent(Event(this, message))
        }
    }

    fun send(message: Sendable) {
        write(message.toBytes())
    }

    // One frame at a time, whole, in the order of the calls
    private fun write(data: MultiplateformBuffer) {
        synchronized(socket) {
            // runBlocking makes write return only after the suspending socket write ends, so the
            // lock covers the whole frame.
            runBlocking(EmptyCoroutineContext) {
                socket.write(data)
            }
        }
    }
}
