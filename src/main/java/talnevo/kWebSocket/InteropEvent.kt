/*
 * Pairs an interop message with the interop connection that sent it.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.InteropMessage

class InteropEvent(val client: InteropClient, val message: InteropMessage)
