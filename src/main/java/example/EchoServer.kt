// The library's example, not part of it: a server that sends each text or binary message back to
// its sender, and each interop message (on port + 1) back as the same text.
package example

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event
import talnevo.kWebSocket.InteropEvent
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.SynchronousListener
import talnevo.kWebSocket.Message.buildInteropMessage
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.Server

fun main(args: Array<String>) {
    // Fails when fewer than two arguments are given; the third is optional and passes null when
    // absent.
    val address = args[0]
    val port = args[1].toInt()
    val server = Server(address, port, args.getOrNull(2))
    server.addListener(object : SynchronousListener() {
        override fun synchronousProcessEvent(e: Event) {
            // Only data is echoed; pings and closes are answered by Client itself.
            if (e.message.opcode == OpCode.TEXT || e.message.opcode == OpCode.BINARY) {
                e.client.send(e.message)
            }
        }

        override fun synchronousProcessClosed(e: Event) {}

        override fun synchronousProcessConnection(c: Client) {}
    })
    // The interop server takes the next port, so port must be below 65535.
    server.startInteropServer(address, port + 1)
    server.addInteropListener(object : InteropListener {
        override fun filter(e: InteropEvent) = true

        override fun processEvent(e: InteropEvent) {
            e.client.send(buildInteropMessage(e.message.string))
        }
    })
    // Returns only once stopServer is called.
    server.block()
}
