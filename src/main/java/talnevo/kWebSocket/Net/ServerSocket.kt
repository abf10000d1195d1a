/*
 * Binds a listening channel on construction and accepts connections in a chain: each completion
 * re-arms accept before wrapping the channel in a ClientSocket for the handler.
 */
package talnevo.kWebSocket.Net

import java.net.InetSocketAddress
import java.nio.channels.AsynchronousServerSocketChannel
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler

class ServerSocket(port: Int, address: String, val handler: (ClientSocket) -> Unit) {
    val socket = AsynchronousServerSocketChannel.open().bind(InetSocketAddress(address, port))
    var isClosed = false
        private set

    fun close() {
        socket.close()
        isClosed = true
    }

    init {
        socket.accept(null, object : CompletionHandler<AsynchronousSocketChannel, Void?> {
            override fun completed(ch: AsynchronousSocketChannel, att: Void?) {
                this@ServerSocket.socket.accept(null, this)
                handler(ClientSocket(ch))
            }

            // A failure is only printed and accept is not re-armed, so no further connections are
            // taken.
            override fun failed(exc: Throwable, att: Void?) {
                exc.printStackTrace()
            }
        })
    }
}
