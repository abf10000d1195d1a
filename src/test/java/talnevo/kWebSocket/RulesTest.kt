/*
 * Checks rules the server relies on against fixed values: the handshake accept digest, the
 * shortest length form in a frame header, refusal of unknown opcodes, UTF-8 coding against the
 * JDK's, and big-endian ByteBuffer writes with a bounds check.
 */
package talnevo.kWebSocket

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.Test
import talnevo.ByteBuffer.ByteBuffer
import talnevo.SHA1.sha1
import talnevo.UTF8Encoding.decode
import talnevo.UTF8Encoding.encode
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.OpCode.Utils.getOpcode

class RulesTest {
    @Test fun acceptKeyIsTheRfcSample() {
        // The expected value is Base64 text, so sha1 must return the digest in that form for the
        // Accept header.
        assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", sha1("dGhlIHNhbXBsZSBub25jZQ==" + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"))
    }

    @Test fun toBytesPicksTheShortestLengthForm() {
        // Reads the header's first size bytes as unsigned values; 0x81 is a final text frame.
        fun header(length: Int, size: Int) =
                buildTextMessage("a".repeat(length)).toBytes().getBytes(0, size).map { it.toInt() and 0xFF }
        // A length of 125 fits in the second byte. 126 switches to a 16-bit length. 70000 is
        // 0x11170, which needs the 64-bit form.
        assertEquals(listOf(0x81, 125), header(125, 2))
        assertEquals(listOf(0x81, 126, 0, 126), header(126, 4))
        assertEquals(listOf(0x81, 127, 0, 0, 0, 0, 0, 1, 0x11, 0x70), header(70000, 10))
    }

    @Test fun unknownOpcodeIsRefused() {
        // 0x83 is the final bit plus opcode 3, which no OpCode maps to.
        val e = assertFailsWith<Exception> { getOpcode(0x83.toByte()) }
        assertEquals("Unknown operation code", e.message)
    }

    @Test fun utf8MatchesTheJdkAtEveryWidth() {
        // Covers each UTF-8 width from one to four bytes, the edges of each range, and a surrogate
        // pair.
        val text = "a\u0000\u007f\u0080é\u07ff\u0800€\uffff\ud83d\ude00"
        assertEquals(text.toByteArray(Charsets.UTF_8).toList(), encode(text).toList())
        assertEquals(text, decode(text.toByteArray(Charsets.UTF_8)))
    }

    @Test fun byteBufferPutsBigEndianAndChecksBounds() {
        val buffer = ByteBuffer(7)
        buffer.putShort(0x1234)
        buffer.putInt(0x56789ABC)
        // Seven bytes hold a short and an int with one byte to spare, so one more short overflows.
        assertEquals(listOf(0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0), buffer.array().map { it.toInt() and 0xFF })
        val e = assertFailsWith<Exception> { buffer.putShort(1) }
        assertEquals("Out of Bounds", e.message)
    }
}
