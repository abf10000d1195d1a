/*
 * Callbacks for WebSocket connections: a per-client filter, plus handlers for messages, closes and
 * new connections.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event

interface Listener {
    fun filter(c: Client): Boolean
    fun processEvent(e: Event)
    fun processClosed(e: Event)
    fun processConnection(c: Client)
}
