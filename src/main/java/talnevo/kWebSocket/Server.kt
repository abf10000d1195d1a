/*
 * Accepts WebSocket clients on one socket and, optionally, interop clients on a second socket.
 * WebSocket clients are kept in clients until their closed event. Interop clients start reading at
 * once and are not tracked. Events reach every registered listener whose filter accepts them. Each
 * dispatch iterates over a copy of the listener list, so listeners can be added while a dispatch
 * runs.
 */
package talnevo.kWebSocket

import java.util.Collections
import kotlinx.coroutines.experimental.Deferred
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.delay
import kotlin.coroutines.experimental.EmptyCoroutineContext

import talnevo.kWebSocket.Coroutine.runBlocking
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.Listener
import talnevo.kWebSocket.Message.Builder.buildCloseToken
import talnevo.kWebSocket.Net.ClientSocket
import talnevo.kWebSocket.Net.ServerSocket
import talnevo.kWebSocket.OpCode.OpCode

class Server(
        private val listeningAddress: String,
        private val listeningPort: Int,
        protocol: String?
) {

    init {
        // A null protocol becomes an empty string. Config is shared, so a later Server replaces
        // the value.
        Config.protocol = protocol ?: ""
        println("Listening on (address;port): (" + listeningAddress + ";" + listeningPort + ")")
    }

    private val listeners: MutableList<Listener> = mutableListOf()
    // Accept threads add clients while others remove them or stopServer copies them
    private val clients: MutableList<Client> = Collections.synchronizedList(mutableListOf())
    // Accepting starts here, so the lists it uses are made first
    private val socket: ServerSocket = ServerSocket(listeningPort, listeningAddress) { acceptWebSocketClient(it) }
    private var listeningInteropAddress: String = ""
    private var listeningInteropPort: Int = 0
    private var interopSocket: ServerSocket? = null
    private val interopListeners: MutableList<InteropListener> = mutableListOf()
    private var interopCoroutine: Deferred<Unit> = async { }
    private var addListenerLock: Boolean = false

    init {
        println("Server up and running")
    }

    fun startInteropServer(listeningAddress: String, listeningPort: Int) {
        // Separate from the WebSocket socket. stopServer closes it too, if it was started.
        interopSocket = ServerSocket(listeningPort, listeningAddress) { acceptInteropClient(it) }
        listeningInteropAddress = listeningAddress
        listeningInteropPort = listeningPort
        println("Interop Server up and running")
    }

    private fun acceptInteropClient(socket: ClientSocket) {
        val client = InteropClient(socket, this)
        client.run()
    }

    fun dispatchInteropMessage(e: InteropEvent) {
        // A single event can reach several listeners, one for each filter that accepts it.
        val list = interopListeners.toMutableList()
        for (l in list) {
            if (l.filter(e)) {
                l.processEvent(e)
            }
        }
    }

    fun stopInteropServer() {
        // Only valid after startInteropServer. Before that, the !! throws.
        interopSocket!!.close()
    }

    fun addInteropListener(l: InteropListener) {
        synchronized(addListenerLock) {
            interopListeners.add(l)
        }
    }

    private fun acceptWebSocketClient(socket: ClientSocket) {
        val client = Client(socket, this)
        clients.add(client)
    }

    /**
     * Blocks the calling thread, checking every 100 ms until the listening socket is closed.
     */
    fun block() {
        runBlocking(EmptyCoroutineContext) {
            while (!this@Server.socket.isClosed) {
                delay(100)
            }
        }
    }

    val isClosed
        get() = socket.isClosed

    fun stopServer() {
        // Iterates over a copy, because closed events can remove clients at the same time. Each
        // client gets a close token before the listening sockets close.
        for (c in clients.toMutableList()) {
            c.send(buildCloseToken("Server is stopping"))
        }
        socket.close()
        interopSocket?.close()
    }

    fun dispatchConnectionEvent(c: Client) {
        val list = listeners.toMutableList()
        for (l in list) {
            if (l.filter(c)) {
                l.processConnection(c)
            }
        }
    }

    fun dispatchEvent(e: Event) {
        val list = listeners.toMutableList()
        for (l in list) {
            if (l.filter(e.client)) {
                // A closed connection goes to processClosed instead of processEvent.
                if (e.message.opcode == OpCode.CONNECTION_CLOSED) {
                    l.processClosed(e)
                } else {
                    l.processEvent(e)
                }
            }
        }
        // The client is removed only after every listener has handled the close.
        if (e.message.opcode == OpCode.CONNECTION_CLOSED) {
            clients.remove(e.client)
        }
    }

    fun addListener(l: Listener) {
        synchronized(addListenerLock) {
            listeners.add(l)
        }
    }
}
