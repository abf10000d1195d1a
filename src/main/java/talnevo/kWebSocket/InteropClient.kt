/*
 * Reads length-prefixed frames from one interop socket and hands each payload to the server as an
 * InteropEvent on the process pool. Incoming bytes collect in inputBuffer until a whole frame is
 * present. Outgoing messages queue in toSendQueue so that only one socket write runs at a time.
 * After each write the message is removed and the next one starts.
 */
package talnevo.kWebSocket

import kotlinx.coroutines.experimental.launch

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Message.InteropMessage
import talnevo.kWebSocket.Message.Sendable
import talnevo.kWebSocket.Net.ClientSocket

class InteropClient(
        private val socket: ClientSocket,
        private val server: Server
) {
    /**
     * Grows by each read and shrinks by each frame removed, so it holds a partial frame until the
     * rest arrives.
     */
    private var inputBuffer = allocMultiplateformBuffer(0)
    private val toSendQueue = mutableListOf<Sendable>()
    val data: MutableMap<String, Any> = mutableMapOf()

    fun run() {
        socket.handleRead {
            handleRead(it)
        }
    }

    fun handleRead(buf: MultiplateformBuffer) {
        inputBuffer += buf
        // Each frame starts with a 4 byte length prefix
        while (inputBuffer.size() >= 4) {
            // Reads the prefix without removing it, so an incomplete frame stays whole for the
            // next read.
            val toRead = inputBuffer.copyOfRange(0, 4).getInt()
            if (toRead < 0) {
                close()
                return
            }
            // For example, a prefix of 10 needs 14 buffered bytes. With fewer, the method waits
            // for more data.
            if (inputBuffer.size() < toRead.toLong() + 4) {
                return
            }
            inputBuffer.removeOfRange(0, 4)
            val payload = inputBuffer.removeOfRange(0, toRead.toLong())
            // Each payload gets its own coroutine, so this code does not fix the order in which
            // payloads are dispatched.
            launch(Pools.processPool) {
                server.dispatchInteropMessage(InteropEvent(this@InteropClient, InteropMessage(payload)))
            }
        }
    }

    fun send(message: InteropMessage) {
        synchronized(toSendQueue) {
            toSendQueue.add(message)
            // A size of 1 means no write is in flight, so this call starts the chain. Otherwise
            // the running write picks the message up.
            if (toSendQueue.size == 1) {
                popSend()
            }
        }
    }

    // Called with toSendQueue locked: its first message stays there until written, so send starts
    // no other write meanwhile.
    fun popSend() {
        if (toSendQueue.size > 0) {
            val msg: Sendable = toSendQueue[0]
            launch(Pools.processPool) {
                try {
                    socket.write(msg.toBytes())
                } catch(e: Exception) {
                    close()
                }
                // The message is removed even after a failed write, so the queue keeps draining.
                synchronized(toSendQueue) {
                    toSendQueue.removeAt(0)
                    popSend()
                }
            }
        }
    }


    fun close() {
        socket.close()
    }

}
