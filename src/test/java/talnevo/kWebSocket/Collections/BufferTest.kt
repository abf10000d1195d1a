/*
 * Tests MultiplateformBuffer in both of its forms. Before each test the global size limits are
 * shrunk, and after it they are put back, so any buffer over eight bytes becomes a
 * JVMLargeMultiplateformBuffer of four-byte chunks. Multi-byte values are written and read across
 * chunk edges. Copying, removing and joining are checked on the large form, and removing and
 * merging on the small one.
 */
package talnevo.kWebSocket.Collections

import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test

// Small limits, so that a few bytes make a large buffer of 4-byte chunks.
class BufferTest {
    /**
     * Saved when the test object is built, so restore can put back the globals that other tests
     * share.
     */
    private val maxBufferSize = MultiplateformBuffer.maxBufferSize
    private val backBufferSize = LargeMultiplateformBuffer.backBufferSize

    @Before fun shrink() {
        MultiplateformBuffer.maxBufferSize = 8
        LargeMultiplateformBuffer.backBufferSize = 4
    }

    @After fun restore() {
        MultiplateformBuffer.maxBufferSize = maxBufferSize
        LargeMultiplateformBuffer.backBufferSize = backBufferSize
    }

    private fun bytes(buffer: MultiplateformBuffer) = List(buffer.size().toInt()) { buffer[it.toLong()].toInt() }

    @Test fun largeBufferReadsAndWritesAcrossChunks() {
        val buffer = allocMultiplateformBuffer(14)
        assertTrue(buffer is JVMLargeMultiplateformBuffer)
        buffer.setCursor(2)
        buffer.putLong(0x0102030405060708)
        buffer.putShort(-2)
        // Values are big-endian: the long fills indices 2 to 9, crossing two chunk edges. -2 as a
        // short is 0xFFFE, which reads back as the bytes -1 and -2.
        assertEquals(listOf(0, 0, 1, 2, 3, 4, 5, 6, 7, 8, -1, -2, 0, 0), bytes(buffer))
        buffer.setCursor(2)
        assertEquals(0x0102030405060708, buffer.getLong())
        assertEquals(65534, buffer.getUShort())
        buffer.setCursor(3)
        assertEquals(0x02030405, buffer.getInt())
        // getInt from index 3 leaves the cursor at 7, and it is still 7 afterwards, so getBytes(8,
        // 2) does not move the cursor.
        assertEquals(listOf<Byte>(7, 8), buffer.getBytes(8, 2).toList())
        assertEquals(7L, buffer.getCursor())
    }

    @Test fun largeBufferCopiesRemovesAndJoins() {
        val buffer = wrapMultiplateformBuffer(ByteArray(10) { it.toByte() })
        assertTrue(buffer is JVMLargeMultiplateformBuffer)
        assertEquals(listOf(3, 4, 5), bytes(buffer.copyOfRange(3, 3)))
        assertEquals(listOf(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 20, 21), bytes(buffer + wrapMultiplateformBuffer(byteArrayOf(20, 21))))
        // removeOfRange(2, 4) returns the four bytes starting at index 2 and closes the gap in the
        // buffer.
        assertEquals(listOf(2, 3, 4, 5), bytes(buffer.removeOfRange(2, 4)))
        assertEquals(listOf(0, 1, 6, 7, 8, 9), bytes(buffer))
    }

    @Test fun smallBufferRemovesAndMerges() {
        val buffer = wrapMultiplateformBuffer(byteArrayOf(1, 2, 3, 4, 5))
        assertEquals(listOf(2, 3), bytes(buffer.removeOfRange(1, 2)))
        assertEquals(listOf(1, 4, 5), bytes(buffer))
        buffer.merge(wrapMultiplateformBuffer(byteArrayOf(6, 7)))
        assertEquals(listOf(1, 4, 5, 6, 7), bytes(buffer))
        // The merge grows the small buffer to 7 bytes. Three more would pass the 8-byte limit, so
        // that merge throws.
        assertFailsWith<Exception> { buffer.merge(wrapMultiplateformBuffer(byteArrayOf(8, 9, 10))) }
    }
}
