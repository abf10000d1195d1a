/*
 * Callback pair for interop events: a filter predicate and a handler.
 */
package talnevo.kWebSocket.Listeners

import talnevo.kWebSocket.InteropEvent

interface InteropListener {
    fun filter(e: InteropEvent): Boolean
    fun processEvent(e: InteropEvent)
}
