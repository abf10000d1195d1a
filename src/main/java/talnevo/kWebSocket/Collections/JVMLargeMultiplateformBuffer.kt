/*
 * Stores a byte buffer that can outgrow one JVM array by spreading it over a list of heap
 * ByteBuffers of backBufferSize bytes each, with only the last one allowed to be shorter. Every
 * absolute index maps to a chunk by dividing by backBufferSize and to a byte in that chunk by the
 * remainder. The class keeps its own cursor rather than using the chunks' positions. Multi-byte
 * reads and writes go one byte at a time through get and putByte, so a value can straddle a chunk
 * boundary. Results that combine or slice buffers are built through allocMultiplateformBuffer.
 */
package talnevo.kWebSocket.Collections

public class JVMLargeMultiplateformBuffer private constructor() : LargeMultiplateformBuffer() {
    /**
     * Chunks in index order; only the last may be shorter than backBufferSize.
     */
    private var buffers : List<java.nio.ByteBuffer> = emptyList()
    /**
     * Absolute index of the next byte for relative gets and puts, separate from the chunks' own
     * positions.
     */
    private var cursor : Long = 0
    private var size : Long = 0

    public constructor(size : Long) : this(){
        // With a backBufferSize of 10 and size 25, nbrOfBuffers is 2 and the inclusive loop makes
        // chunks of 10, 10 and 5 bytes; a size of 20 gives 10, 10 and a zero-capacity chunk.
        val nbrOfBuffers = size/backBufferSize
        val buffers = mutableListOf<java.nio.ByteBuffer>()

        var remaining = size

        for (i in 0..nbrOfBuffers)
        {
            buffers.add(java.nio.ByteBuffer.allocate(minOf(backBufferSize.toLong(), remaining).toInt()))
            remaining -= minOf(backBufferSize.toLong(), remaining)
        }

        this.size = size
        this.buffers = buffers.toList()
    }

    public constructor(array : ByteArray) : this()
    {
        // Each slice is copied, so later writes to array do not reach this buffer.
        val nbrOfBuffers = array.size/backBufferSize
        val buffers = mutableListOf<java.nio.ByteBuffer>()

        var remaining = array.size

        for (i in 0..nbrOfBuffers)
        {
            val from = backBufferSize*i
            val to = from + minOf(remaining, backBufferSize)

            buffers.add(java.nio.ByteBuffer.wrap(array.copyOfRange(from, to)))
            remaining -= minOf(remaining, backBufferSize)
        }

        this.size = array.size.toLong()
        this.buffers = buffers.toList()
    }

    override fun get(index: Long): Byte {
        // With a backBufferSize of 10, index 27 maps to chunk 2, byte 7; the chunk's absolute get
        // leaves its position untouched.
        val bufferIndex = (index / backBufferSize).toInt()
        val byteIndex = (index % backBufferSize).toInt()

        return this.buffers[bufferIndex].get(byteIndex)
    }
     override fun getByte(): Byte {
        return this.get(cursor++)
    }
    override fun getBytes(length: Int): ByteArray {
        val tmp = ByteArray(length)
        for (i in 0 until length)
        {
            tmp[i] = this.getByte()
        }
        return tmp
    }
    override fun getBytes(offset: Long, length: Int): ByteArray {
        // Reads through get(), so the cursor stays where it was.
        val tmp = ByteArray(length)
        for (i in 0 until length)
        {
            tmp[i] = this.get(offset + i)
        }
        return tmp
    }
     override fun getUByte(): Short {
         return (this.getByte().toInt() and 0xFF).toShort()
    }
    override fun getUShort(): Int {
        return (this.getShort().toInt() and 0xFFFF)
    }
    /**
     * Both bytes advance the cursor and are read back big-endian, the ByteBuffer default, which
     * matches putShort.
     */
    override fun getShort(): Short {
        val tmp = java.nio.ByteBuffer.allocate(2)
        tmp.put(this.getByte())
        tmp.put(this.getByte())

        return tmp.getShort(0)
    }
    override fun getInt(): Int {
        val tmp = java.nio.ByteBuffer.allocate(4)
        for (i in 0 until 4)
        {
            tmp.put(this.getByte())
        }
        return tmp.getInt(0)
    }
    override fun getUInt(): Long {
        return (this.getInt().toLong() and 0xFFFFFFFFL)
    }
    override fun getLong(): Long {
        val tmp = java.nio.ByteBuffer.allocate(8)
        for (i in 0 until 8)
        {
            tmp.put(this.getByte())
        }
        return tmp.getLong(0)
    }
    override fun putBytes(arr: ByteArray) {
        for (b in arr)
        {
            this.putByte(b)
        }
    }
     override fun putByte(value: Byte) {


        // Same mapping as get; a cursor at or past the last chunk's capacity throws
        // IndexOutOfBoundsException from the list or the chunk.
        val bufferIndex = (this.cursor / backBufferSize).toInt()
        val byteIndex = (this.cursor % backBufferSize).toInt()

        this.buffers[bufferIndex].put(byteIndex, value)

        this.cursor++
    }
     override fun putShort(value: Short) {
        // Serialises big-endian into a temporary array, then writes it byte by byte so the value
        // can cross chunks.
        val tmp = java.nio.ByteBuffer.allocate(2)
        tmp.putShort(value)
        this.putBytes(tmp.array())
    }
     override fun putInt(value: Int) {
        val tmp = java.nio.ByteBuffer.allocate(4)
        tmp.putInt(value)
        this.putBytes(tmp.array())
    }
     override fun putLong(value: Long) {
        val tmp = java.nio.ByteBuffer.allocate(8)
        tmp.putLong(value)
        this.putBytes(tmp.array())
    }
    override fun toArray(): ByteArray {
        throw Exception("Instancs of LargeMultiplateformBuffer can't be converted into arrays directly, use the split() method to get regular buffers instead")
    }
     override fun size(): Long {
        return this.size
    }
    override fun plus(buf: MultiplateformBuffer): MultiplateformBuffer {
        // The large type is chosen only when the combined size exceeds maxBufferSize; this buffer
        // and its cursor stay unchanged.
        val buffer = allocMultiplateformBuffer(this.size() + buf.size())
        for (arr in this.buffers)
        {
            buffer.putBytes(arr.array())
        }

        for (b in buf.split())
        {
            buffer.putBytes(b.toArray())
        }

        buffer.setCursor(0)
        return buffer
    }
    override fun setCursor(index: Long) {
        this.cursor = index
    }
    override fun getCursor(): Long {
        return this.cursor
    }
    override fun split(): List<MultiplateformBuffer> {
        val buffers = mutableListOf<MultiplateformBuffer>()

        for (buf in this.buffers)
        {
            buffers.add(wrapMultiplateformBuffer(buf.array()))
        }

        return buffers
    }
    override fun merge(buf: MultiplateformBuffer) {
        // The cast needs the combined size to exceed maxBufferSize; otherwise the sum is a
        // JVMMultiplateformBuffer and the cast throws ClassCastException.
        val tmp = (this + buf) as JVMLargeMultiplateformBuffer
        this.buffers = tmp.buffers
        this.size = tmp.size
        this.cursor = 0
    }
    override fun copyOfRange(start: Long, length: Long): MultiplateformBuffer {
        val buf = allocMultiplateformBuffer(length)
        // Copies through get, so the range may span chunks and this cursor does not move.
        for (i in 0 until length)
        {
            buf.putByte(this.get(start + i))
        }

        buf.setCursor(0)
        return buf
    }
    override fun removeOfRange(start: Long, length: Long): MultiplateformBuffer {
        // With size 10, start 2 and length 3, bytes 2 to 4 are returned, and bytes 0, 1 and 5 to 9
        // fill a new buffer of size 7.
        val returned = this.copyOfRange(start, length)
        val tmp = JVMLargeMultiplateformBuffer(this.size - length)

        for (i in 0 until start)
        {
            tmp.putByte(this.get(i))
        }

        for (i in start+length until this.size)
        {
            tmp.putByte(this.get(i))
        }

        this.buffers = tmp.buffers
        this.size = tmp.size
        // The cursor goes back to 0 because old positions no longer line up with the shifted
        // bytes.
        this.cursor = 0

        return returned
    }
    override fun clone(): MultiplateformBuffer {
        // Deep-copies every chunk; the clone's cursor starts at 0 instead of copying this one.
        val buffers = this.buffers.map { java.nio.ByteBuffer.wrap(it.array().copyOf()) }

        // The cast holds only when size exceeds maxBufferSize, since smaller sizes allocate a
        // JVMMultiplateformBuffer.
        val clone = allocMultiplateformBuffer(this.size) as JVMLargeMultiplateformBuffer
        clone.buffers = buffers

        return clone
    }
}
