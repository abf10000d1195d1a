/*
 * Splits raw bytes from a WebSocket client into frames, using each frame header to learn the frame
 * size. Whole single frames go straight to toWakeUp as UnipartMessage. Fragments build up in
 * multipart until it is terminated and is then delivered. nextTokenLength is the size of the frame
 * being awaited, with 0 meaning its header is not yet parsed. nextBufferSize uses it to size the
 * next read.
 */
package talnevo.kWebSocket

import kotlin.math.max
import kotlin.math.min

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Collections.allocMultiplateformBuffer
import talnevo.kWebSocket.Message.MultipartMessage
import talnevo.kWebSocket.Message.UnipartMessage
import talnevo.kWebSocket.Message.Utils.isControlFrame
import talnevo.kWebSocket.Message.Utils.isUnipartMessage

class RawMessageBuffer(
        c: Client
) {
    private var buffer = allocMultiplateformBuffer(0)
    private var nextTokenLength = 0L
    // The fragmented message being received, until its final frame
    private var multipart: MultipartMessage? = null
    var toWakeUp: Client = c

    fun addRaw(arr: MultiplateformBuffer) {
        synchronized(buffer) {
            buffer += arr
            // Zero means no frame size is known yet, so the header must be parsed first.
            if (nextTokenLength == 0L) {
                // The length is known once the whole header is in: 2 bytes, and 2 or 8 more for a
                // longer payload
                val headerSize = if (buffer.size() < 2) 2L else when (buffer[1].toInt() and 0x7F) {
                    126 -> 4L
                    127 -> 10L
                    else -> 2L
                }
                if (buffer.size() < headerSize) {
                    return
                }
                nextTokenLength = getNextTokenLength()
            }
            // A single read can carry several frames, so every complete frame is taken before
            // returning.
            while (buffer.size() >= nextTokenLength) {
                val rawToken = extractToken(nextTokenLength)
                val message = multipart
                // Control frames that arrive between fragments go to the branches below and are
                // never added to the pending message.
                if (message != null && !isControlFrame(rawToken)) {
                    message.addPart(rawToken)
                    if (message.isTerminated) {
                        multipart = null
                        toWakeUp.notifyNewTokens(message)
                    }
                } else if (isUnipartMessage(rawToken)) {
                    val token = UnipartMessage(rawToken)
                    toWakeUp.notifyNewTokens(token)
                } else {
                    // Any other frame starts a new fragmented message.
                    multipart = MultipartMessage(rawToken)
                }
                try {
                    nextTokenLength = getNextTokenLength()
                } catch (e: Exception) {
                    nextTokenLength = 0L
                    break
                }
            }
        }
    }

    /**
     * Asks for the bytes still missing from the current frame, at least clientBufferSize and at
     * most maxClientBufferSize. For example, a 10000-byte frame with 2000 bytes buffered asks for
     * 8000 if that falls between the bounds.
     */
    fun nextBufferSize(): Int {
        return min(
                Config.maxClientBufferSize,
                max(
                        nextTokenLength - buffer.size(),
                        Config.clientBufferSize.toLong()
                )
        ).toInt()
    }

    private fun getNextTokenLength() : Long {
        return getNextTokenLength(buffer)
    }

    /**
     * Gives the whole frame size: 6 bytes of header and mask, the payload, and 2 or 8
     * extended-length bytes. For example, a length byte of 126 with an extended length of 300
     * gives 6 + 300 + 2 = 308. This moves the cursor to 2.
     */
    fun getNextTokenLength(buf: MultiplateformBuffer): Long {
        if (buf.getCursor() == buf.size()) {
            throw Exception()
        }
        // Masks off the top bit so that only the 7-bit length is read.
        val payloadLength: Int = buf.get(1).toInt() and 0x7F
        // 2 header bytes plus the 4 byte mask
        var toRead = 6L
        buf.setCursor(2)
        if (payloadLength == 126) {
            val extendedPayloadLength = buf.getUShort().toInt()
            toRead += (extendedPayloadLength + 2)
        } else if (payloadLength == 127) {
            val extendedPayloadLength = buf.getLong()
            // The most significant bit of a 64 bit payload length must be 0
            if (extendedPayloadLength < 0 || extendedPayloadLength > Long.MAX_VALUE - toRead - 8) {
                throw Exception()
            }
            toRead += (extendedPayloadLength + 8)
        } else {
            toRead += payloadLength.toLong()
        }
        return toRead
    }

    private fun extractToken(size: Long): MultiplateformBuffer {
        return buffer.removeOfRange(0, size)
    }

    fun isEmpty(): Boolean {
        return buffer.size() == 0L
    }
}
