/*
 * Implements the buffer contract over one java.nio.ByteBuffer, whose position serves as the cursor
 * and whose capacity is the size. It also supplies the factory functions that choose between this
 * class and the chunked JVMLargeMultiplateformBuffer. Relative getters and putters delegate to the
 * ByteBuffer, so they advance the cursor and throw underflow or overflow at the capacity. get and
 * toArray work on the backing array and ignore the position. Operations that rebuild the contents
 * replace the ByteBuffer and reset the cursor to 0.
 */
package talnevo.kWebSocket.Collections

public class JVMMultiplateformBuffer private constructor() : MultiplateformBuffer {
    private var backBuffer = java.nio.ByteBuffer.allocate(0)

    public constructor(size : Int) : this(){

        this.backBuffer = java.nio.ByteBuffer.allocate(size)
    }

    public constructor(array : ByteArray) : this(){

        // Wraps without copying, so the caller's array and this buffer share bytes.
        this.backBuffer = java.nio.ByteBuffer.wrap(array)
    }

    public constructor(array : java.nio.ByteBuffer) : this(){

        // Keeps the caller's ByteBuffer itself, including its position and byte order.
        this.backBuffer = array
    }

    override fun get(index: Long): Byte {
        // Reads the backing array directly, ignoring the position; the index is truncated to Int.
        return this.backBuffer.array()[index.toInt()]
    }
    override fun getByte(): Byte {
        return this.backBuffer.get()
    }
     override fun getBytes(length: Int): ByteArray {
        val tmp = ByteArray(length)
        // Throws BufferUnderflowException if fewer than length bytes remain after the cursor.
        this.backBuffer.get(tmp)

        return tmp
    }
     override fun getBytes(offset: Long, length: Int): ByteArray {
         if (length >= MultiplateformBuffer.maxBufferSize)
         {
             throw Exception("The offset parameter is too large for a standard buffer, please use a LargeMultiplateformBuffer instead")
         }

        val tmp = ByteArray(length)

        // The position is saved and restored so this absolute read leaves the cursor where it was.
        val cursorPosition = this.backBuffer.position()

        this.backBuffer.position(offset.toInt())
        this.backBuffer.get(tmp, 0, length)

        this.backBuffer.position(cursorPosition)

        return tmp
    }
     override fun getUByte(): Short {
         // Masking widens without sign extension, so byte -1 becomes 255.
         return (this.backBuffer.get().toInt() and 0xFF).toShort()
    }
    override fun getUShort(): Int {
        return (this.backBuffer.getShort().toInt() and 0xFFFF)
    }
     override fun getShort(): Short {
        return this.backBuffer.getShort()
    }
    override fun getInt(): Int {
        return this.backBuffer.getInt()
    }
    override fun getUInt(): Long {
        // Masking keeps the low 32 bits unsigned, so -1 becomes 4294967295.
        return (this.backBuffer.getInt().toLong() and 0xFFFFFFFFL)
    }
    override fun getLong(): Long {
        return this.backBuffer.getLong()
    }
    override fun putBytes(arr: ByteArray) {
        this.backBuffer.put(arr)
    }
    override fun putByte(value: Byte) {
        this.backBuffer.put(value)
    }
    override fun putShort(value: Short) {
        this.backBuffer.putShort(value)
    }
     override fun putInt(value: Int) {
        this.backBuffer.putInt(value)
    }
     override fun putLong(value: Long) {
        this.backBuffer.putLong(value)
    }
    override fun toArray(): ByteArray {
        // Returns the live backing array, not a copy, so writes through it change this buffer.
        return this.backBuffer.array()
    }
    override fun size(): Long {
        // Capacity rather than bytes written, so a freshly allocated buffer reports its full size.
        return this.backBuffer.capacity().toLong()
    }
    override fun plus(buf: MultiplateformBuffer): MultiplateformBuffer {
        val buffer = allocMultiplateformBuffer(this.size() + buf.size())
        buffer.putBytes(this.toArray())

        for (b in buf.split())
        {
            buffer.putBytes(b.toArray())
        }

        buffer.setCursor(0)
        return buffer
    }


     override fun setCursor(index: Long) {
        this.backBuffer.position(index.toInt())
    }
    override fun getCursor(): Long {
        return this.backBuffer.position().toLong()
    }
    override fun split(): List<MultiplateformBuffer> {
        // The single piece is a copy, so callers can move its cursor or write to it without
        // affecting this buffer.
        val buf = this.clone()
        buf.setCursor(0)

        return mutableListOf(buf)
    }
     override fun merge(buf: MultiplateformBuffer) {
         // Keeps the merged size within Int range before allocating the new ByteBuffer.
         if (this.size() + buf.size() >= MultiplateformBuffer.maxBufferSize)
             throw Exception("The merge of the two buffers is too large to be contained in a standard buffer, please use the \"+\" operator instead")

         val buffer = java.nio.ByteBuffer.allocate((this.size() + buf.size()).toInt())
         buffer.put(this.toArray())
         buffer.put(buf.toArray())

         buffer.position(0)

         this.backBuffer = buffer
    }
    override fun copyOfRange(start: Long, length: Long): MultiplateformBuffer {
        val buf = allocMultiplateformBuffer(length)
        val bs = this.backBuffer.array()
        // copyOfRange throws if start + length passes the capacity.
        val tmp = bs.copyOfRange(start.toInt(), (start + length).toInt())
        buf.putBytes(tmp)

        buf.setCursor(0)
        return buf
    }
    override fun removeOfRange(start: Long, length: Long): MultiplateformBuffer {
        if (length >= MultiplateformBuffer.maxBufferSize || start >= MultiplateformBuffer.maxBufferSize)
        {
            throw Exception("The index and/or length parameter is too large for a standard buffer, please use a LargeMultiplateformBuffer instead")
        }

        // With size 10, start 2 and length 3, bytes 2 to 4 are returned, bytes 0 and 1 become
        // startBuf, and bytes 5 to 9 become endBuf in a new buffer of capacity 7.
        val returned = allocMultiplateformBuffer(length)

        val tmp = ByteArray(length.toInt())
        this.backBuffer.position(start.toInt())
        this.backBuffer.get(tmp, 0, tmp.size)

        returned.putBytes(tmp)
        returned.setCursor(0)


        val startBuf = ByteArray(start.toInt())

        this.backBuffer.position(0)
        this.backBuffer.get(startBuf, 0, startBuf.size)

        val newBackBuffer = java.nio.ByteBuffer.allocate((this.size() - length).toInt())
        newBackBuffer.put(startBuf)

        // When the removed range reaches the end, there is no tail to copy.
        if (start + length != this.size())
        {
            val endBuf = ByteArray((this.backBuffer.capacity() - (start + length)).toInt())

            this.backBuffer.position((start + length).toInt())
            this.backBuffer.get(endBuf, 0, endBuf.size)

            newBackBuffer.put(endBuf)
        }

        this.backBuffer = newBackBuffer

        this.setCursor(0)
        return returned
    }
    override fun clone(): MultiplateformBuffer {
        val bs = this.backBuffer.array()
        // The copy's position is 0 whatever this cursor is.
        return wrapMultiplateformBuffer(bs.copyOf())
    }

    public fun nativeBuffer() : java.nio.ByteBuffer {
        // The live ByteBuffer: moving its position moves this buffer's cursor.
        return this.backBuffer
    }
}

public fun allocMultiplateformBuffer(size: Long): MultiplateformBuffer {
    // The test is strictly greater, so a size equal to maxBufferSize still gets a single
    // ByteBuffer.
    if (size > MultiplateformBuffer.maxBufferSize)
    {
        return JVMLargeMultiplateformBuffer(size)
    }

    return JVMMultiplateformBuffer(size.toInt())
}

public fun wrapMultiplateformBuffer(array: ByteArray): MultiplateformBuffer {
    if (array.size > MultiplateformBuffer.maxBufferSize)
    {
        return JVMLargeMultiplateformBuffer(array)
    }

    return JVMMultiplateformBuffer(array)
}

public fun wrapMultiplateformBuffer(array: java.nio.ByteBuffer): MultiplateformBuffer {
    // Always wraps the given ByteBuffer in the single-buffer type without copying.
    return JVMMultiplateformBuffer(array)
}
