/*
 * Contract for objects that can produce their own wire bytes for sending.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer

interface Sendable{ public fun toBytes(): MultiplateformBuffer }
