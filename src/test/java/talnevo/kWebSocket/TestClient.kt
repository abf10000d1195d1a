/*
 * Connects through java.net.http.WebSocket offering one subprotocol. Text and binary fragments are
 * collected until the last part, then queued as one String or byte list. Pongs are queued as
 * "pong" plus their bytes, and a close as "closed", so tests can compare whatever next returns.
 */
package talnevo.kWebSocket

import java.io.ByteArrayOutputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.nio.ByteBuffer
import java.util.concurrent.CompletionStage
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

// A JDK WebSocket client that queues each whole text, binary, pong and close it receives.
class TestClient(port: Int, protocol: String = "chat") : WebSocket.Listener {
    val received = LinkedBlockingQueue<Any>()
    private val text = StringBuilder()
    private val binary = ByteArrayOutputStream()
    /**
     * get waits up to ten seconds for the handshake, so a refused connection fails while the
     * object is built.
     */
    val ws: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols(protocol)
            .buildAsync(URI.create("ws://127.0.0.1:$port/"), this).get(10, TimeUnit.SECONDS)

    /**
     * Returns null after twenty seconds with nothing queued.
     */
    fun next(): Any? = received.poll(20, TimeUnit.SECONDS)

    override fun onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        text.append(data)
        if (last) received.add(text.toString()).also { text.setLength(0) }
        // Each callback asks for one more message; without this the JDK client delivers no further
        // ones.
        ws.request(1)
        return null
    }

    override fun onBinary(ws: WebSocket, data: ByteBuffer, last: Boolean): CompletionStage<*>? {
        binary.write(ByteArray(data.remaining()).also { data.get(it) })
        if (last) received.add(binary.toByteArray().toList()).also { binary.reset() }
        ws.request(1)
        return null
    }

    override fun onPong(ws: WebSocket, data: ByteBuffer): CompletionStage<*>? {
        received.add("pong " + ByteArray(data.remaining()).also { data.get(it) }.toList())
        ws.request(1)
        return null
    }

    override fun onClose(ws: WebSocket, statusCode: Int, reason: String): CompletionStage<*>? {
        received.add("closed")
        return null
    }
}
