/*
 * Declares the byte buffer contract that both JVM classes implement: a cursor advanced by relative
 * getters and putters, absolute reads by index, and operations that concatenate, slice, cut and
 * copy buffers. maxBufferSize is the limit above which the factory functions pick the chunked
 * large implementation.
 */
package talnevo.kWebSocket.Collections

public interface MultiplateformBuffer
{
    public companion object{
        public var maxBufferSize = Int.MAX_VALUE - 5
    }

    // Absolute read; does not move the cursor.
    public operator fun get(index: Long): Byte
    public fun getByte(): Byte
    public fun getBytes(length: Int): ByteArray
    public fun getBytes(offset: Long, length: Int): ByteArray

    public fun getUByte(): Short
    public fun getUShort(): Int

    public fun getShort(): Short
    public fun getInt(): Int
    public fun getUInt(): Long
    public fun getLong(): Long

    public fun putBytes(arr: ByteArray)
    public fun putByte(value: Byte)
    public fun putShort(value: Short)
    public fun putInt(value: Int)
    public fun putLong(value: Long)

    public fun toArray() : ByteArray
    public fun size() : Long

    // Returns a new buffer whose cursor is 0 and leaves both operands unchanged.
    public operator fun plus(buf: MultiplateformBuffer) : MultiplateformBuffer

    public fun setCursor(index: Long)
    public fun getCursor() : Long

    public fun split() : List<MultiplateformBuffer>
    public fun merge(buf: MultiplateformBuffer)

    public fun copyOfRange(start : Long, length : Long) : MultiplateformBuffer
    public fun removeOfRange(start : Long, length : Long) : MultiplateformBuffer

    public fun clone() : MultiplateformBuffer
}
