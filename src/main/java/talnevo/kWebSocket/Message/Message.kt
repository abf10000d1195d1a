/*
 * Models a WebSocket data message. The raw-buffer constructor reads the opcode from the first
 * frame byte and calls decodePayload, which unmasks the payload into the chunked content buffer.
 * The opcode constructor starts empty, so add can then append text or bytes. toBytes serializes
 * content back into a single unmasked frame with the FIN bit set. Subclasses decide how further
 * frames are accumulated and supply clone.
 */
package talnevo.kWebSocket.Message

import talnevo.ByteBuffer.ByteBuffer
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getBinaryOpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

abstract class Message : Sendable {
    /**
     * Holds the first byte of the frame this message was parsed from, and stays null when the
     * message is built from an opcode.
     */
    protected var headers: Byte? = null
    var opcode: OpCode? = null
        protected set
    protected var content = allocMultiplateformBuffer(0)

    /**
     * Delegates to toString so that subclass overrides, such as the unfinished-stream check, also
     * apply here.
     */
    val string: String get() = this.toString()

    /**
     * @property String the payload contained inside this message
     *
     */
    override fun toString(): String {
        // Decoded once, so a character split between two chunks stays whole
        var bytes = ByteArray(0)
        for (b in this.content.split()) {
            bytes += b.toArray()
        }
        return decode(bytes)
    }

    /**
     * @property getMemoryTaken got the memory taken by the message
     * @return Long
     */
    open fun getMemoryTaken(): Long {
        var res: Long = 0
        for (b in this.content.split()) {
            res += b.size()
        }
        // Sums the bytes and multiplies by 8, giving bits, so 10 bytes of content report 80.
        return res * 8
    }

    /**
     * @property add Push a part at the end of the message's payload.
     */
    fun add(b: MultiplateformBuffer) {
        content += b
    }

    fun add(s: String) {
        add(wrapMultiplateformBuffer(encode(s)))
    }

    /**
     * Decode the payload of the finer raw frame.
     *
     * @param {buffer} raw Raw buffer containing the opcode, mask and payload
     */
    protected fun decodePayload(raw: MultiplateformBuffer) {
        // Cursor 1 skips the FIN/opcode byte. Only the low 7 bits are read as the length, so the
        // mask bit is dropped. For example, 0xFE gives 126, which means a 16-bit length follows
        // and the mask starts at index 4.
        raw.setCursor(1)
        var payloadLength = (raw.getByte().toInt() and 127).toLong()
        var maskIndex = 2
        if (payloadLength == 126L) {
            payloadLength = raw.getUShort().toLong()
            maskIndex = 4
        } else if (payloadLength == 127L) {
            payloadLength = raw.getLong()
            maskIndex = 10
        }
        if (payloadLength > 0) {

            // The mask bit is not checked: the key is always read at maskIndex, and the payload is
            // taken to start four bytes later.
            val mask: MultiplateformBuffer = raw.copyOfRange(maskIndex.toLong(), 4)

            val startIndex = maskIndex + 4
            // Capacity is the smaller of the declared and actually present bytes. A declared 200
            // with only 92 bytes after the header allocates 92.
            val available = (raw.size() - startIndex).coerceAtLeast(0L)
            val buffer = allocMultiplateformBuffer(minOf(payloadLength, available))
            var i = 0
            for (buf in raw.split()) {
                val tmpArr: ByteArray
                if (i == 0) {
                    // Only the first chunk holds header bytes, so it is trimmed at startIndex and
                    // later chunks are used whole.
                    tmpArr = buf.toArray().copyOfRange(startIndex, buf.toArray().size)
                } else {
                    tmpArr = buf.toArray()
                }

                for (b in tmpArr) {
                    // i counts payload bytes across all chunks, so the key index cycles 0 to 3
                    // without resetting; payload byte 5 uses key byte 1.
                    val maskingKeyIndex = i and 0x3
                    buffer.putByte((b.toInt() xor mask[maskingKeyIndex.toLong()].toInt()).toByte())
                    i++
                }

            }

            // Appends rather than replaces, so repeated calls from MultipartMessage accumulate
            // every fragment.
            this.content += buffer
        }
    }

    /**
     * @return The size of the payload contained inside the message.
     */
    open val contentSize: Long
        get() {
            var res: Long = 0
            for (b in this.content.split()) {
                res += b.size()
            }
            return res
        }

    override fun toBytes(): MultiplateformBuffer {
        // A null opcode is sent as TEXT.
        val op: OpCode = this.opcode ?: OpCode.TEXT
        val headers: ByteBuffer
        val payloadSize: Long = this.contentSize
        // Uses the WebSocket length forms: up to 125 goes inline, below 65535 takes marker 126
        // plus 16 bits, and anything larger takes 127 plus 64 bits. A 300-byte payload therefore
        // gets a 4-byte header.
        if (payloadSize <= 125) {
            headers = ByteBuffer(2)
            // 0x80 sets FIN. The mask bit is never set, so outgoing frames carry no masking key.
            headers.put((0x80 + getBinaryOpCode(op)).toByte())
            headers.put(this.contentSize.toInt().toByte())
        } else if (payloadSize < 65535) {
            headers = ByteBuffer(4)
            headers.put((0x80 + getBinaryOpCode(op)).toByte())
            headers.put(0x7e)
            headers.putShort(payloadSize.toInt().toShort())
        } else {
            headers = ByteBuffer(10)
            headers.put((0x80 + getBinaryOpCode(op)).toByte())
            headers.put(0x7f)
            headers.putLong(payloadSize)
        }


        return wrapMultiplateformBuffer(headers.array()) + this.content
    }

    abstract fun clone(): Message

    constructor (raw: MultiplateformBuffer) {
        this.headers = raw.get(0)
        this.opcode = getOpcode(raw.get(0))
        this.decodePayload(raw)
    }

    constructor (op: OpCode) {
        this.opcode = op
    }
}
