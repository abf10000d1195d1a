/*
 * Pairs a decoded message with the connection it arrived on.
 */
package talnevo.kWebSocket

import talnevo.kWebSocket.Message.Message

class Event(val client: Client, val message: Message)
