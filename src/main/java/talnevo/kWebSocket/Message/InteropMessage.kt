/*
 * Wraps a raw buffer as a message whose text is decoded eagerly at construction. Its wire form is
 * a four-byte length prefix followed by the raw bytes. buildInteropMessage goes the other way,
 * encoding a string into such a message.
 */
package talnevo.kWebSocket.Message

import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer

class InteropMessage (private val raw: MultiplateformBuffer): Sendable {
    public var string: String = ""
    public val size: Long
    init {
        var bytes = ByteArray(0)
        // Chunks are joined before decoding so that a multi-byte character spanning two chunks
        // decodes intact.
        for (buf in raw.split()) {
            bytes += buf.toArray()
        }
        string = decode(bytes)
        size = raw.size()
    }
    override fun toBytes(): MultiplateformBuffer {
        val format = allocMultiplateformBuffer(4)
        // The prefix counts raw bytes, not characters, so a 3-byte payload gets a prefix holding
        // 3.
        format.putInt(this.raw.size().toInt())
        return format + this.raw
    }

}

fun buildInteropMessage(data: String): InteropMessage {
    return InteropMessage(wrapMultiplateformBuffer(encode(data)))
}
