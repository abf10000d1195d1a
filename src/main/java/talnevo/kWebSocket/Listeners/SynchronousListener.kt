/*
 * Serializes a listener's event, close and connection callbacks by running each abstract handler
 * inside one monitor, so no two callbacks run at once. It accepts every client by default.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.Client
import talnevo.kWebSocket.Event

abstract class SynchronousListener: Listener {
    /**
     * Unit is a single shared object, so this monitor is common to all instances of every
     * subclass. Callbacks are therefore serialized across all such listeners, not per instance.
     */
    private var lock : Unit = Unit
    abstract fun synchronousProcessEvent(e: Event)
    override fun processEvent(e: Event) {
        synchronized(lock) {
            synchronousProcessEvent(e)
        }
    }
    abstract fun synchronousProcessClosed(e: Event)
    override fun processClosed(e: Event) {
        synchronized(lock) {
            synchronousProcessClosed(e)
        }
    }
    abstract fun synchronousProcessConnection(c: Client)
    override fun processConnection(c: Client) {
        synchronized(lock) {
            synchronousProcessConnection(c)
        }
    }
    override fun filter(c: Client) = true
}
