/*
 * Reads and writes bytes and big-endian integers over a fixed-size byte array, moving one shared
 * cursor forward by the width of each value. Puts and gets use the same cursor, so after writing,
 * setCursorIndex must move it back before reading what was written. Writes that would pass the end
 * throw an exception rather than growing the array.
 */
package talnevo.ByteBuffer

class ByteBuffer
{
	private val buffer: ByteArray
	private val bufSize: Int
	private var cursor: Int = 0

	private val BYTE_SIZE: Int = 1
	private val SHORT_SIZE: Int = 2
	private val INT_SIZE: Int = 4
	private val LONG_SIZE: Int = 8

	constructor(bufferSize: Int) {

		bufSize = bufferSize
		buffer = ByteArray(bufferSize)
	}

	// Wraps the given array without copying it, so writes land in the caller's array.
	constructor(buf: ByteArray) {

		buffer = buf
		bufSize = buf.size
	}

	fun put(array: ByteArray) {

		if (cursor + array.size > bufSize) {

			throw Exception("Out of Bounds")
		}

		for (b in array) {

			buffer[cursor] = b
			cursor++
		}
	}

	// Copies the other buffer's whole backing array and ignores that buffer's cursor.
	fun put(buf: ByteBuffer) {

		put(buf.buffer)
	}

	fun put(b: Byte) {

		if (cursor + BYTE_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		buffer[cursor] = b

		cursor += BYTE_SIZE
	}

	fun putShort(s: Short) {

		if (cursor + SHORT_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		// Fills from the last byte backwards, lowest byte first, so the value is stored
		// big-endian: 0x0102 becomes 01 02.
		for (i in 1..SHORT_SIZE) {

			val index = cursor + SHORT_SIZE - i
			buffer[index] = (s.toInt() shr ((i - 1) * 8)).toByte()
		}

		cursor += SHORT_SIZE
	}

	fun putInt(i: Int) {

		if (cursor + INT_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		for (j in 1..INT_SIZE) {

			val index = cursor + INT_SIZE - j
			buffer[index] = (i shr ((j - 1) * 8)).toByte()
		}

		cursor += INT_SIZE
	}

	fun putLong(l: Long) {

		if (cursor + LONG_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		for (i in 1..LONG_SIZE) {

			val index = cursor + LONG_SIZE - i
			buffer[index] = (l shr ((i - 1) * 8)).toByte()
		}

		cursor += LONG_SIZE
	}

	fun get(): Byte {

		if (cursor + BYTE_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		val returned = buffer[cursor]
		cursor += BYTE_SIZE
		return returned
	}

	fun getUByte(): Int {

		if (cursor + BYTE_SIZE > bufSize) {

			throw Exception("Out of Bounds")
		}

		val b = buffer[cursor]

		val returned = getUByteValue(b)
		cursor += BYTE_SIZE

		return returned
	}

	// Combines the masked bytes high byte first, then truncates: bytes FF FE give 65534, which
	// becomes -2 as a Short.
	fun getShort(): Short {

		var returned: Int = 0
		for (i in 1..SHORT_SIZE) {

			val index = cursor + SHORT_SIZE - i
			returned += getUByteValue(buffer[index]) shl ((i-1) * 8)
		}
		cursor += SHORT_SIZE

		return returned.toShort()
	}

	fun getUShort(): Int {

		var returned: Int = 0
		for (i in 1..SHORT_SIZE) {

			val index = cursor + SHORT_SIZE - i
			returned += getUByteValue(buffer[index]) shl ((i-1) * 8)
		}
		cursor += SHORT_SIZE

		return returned
	}

	fun getInt(): Int {

		var returned: Int = 0
		for (i in 1..INT_SIZE) {

			val index = cursor + INT_SIZE - i
			returned += getUByteValue(buffer[index]) shl ((i-1) * 8)
		}
		cursor += INT_SIZE

		return returned
	}

	// Builds the value in a Long so the top bit stays positive: bytes FF FF FF FF give 4294967295.
	fun getUInt(): Long {

		var returned: Long = 0
		for (i in 1..INT_SIZE) {

			val index = cursor + INT_SIZE - i
			returned += getUByteValue(buffer[index]).toLong() shl ((i-1) * 8)
		}
		cursor += INT_SIZE

		return returned
	}

	fun getLong(): Long {

		var returned: Long = 0
		for (i in 1..LONG_SIZE) {

			val index = cursor + LONG_SIZE - i
			returned += getUByteValue(buffer[index]).toLong() shl ((i-1) * 8)
		}
		cursor += LONG_SIZE

		return returned
	}

	// An index equal to bufSize is allowed and marks the end of the buffer.
	fun setCursorIndex(index: Int) {

		if (index < 0 || index > bufSize) {

			throw Exception("Out of Bounds")
		}

		cursor = index
	}

	fun array(): ByteArray {

		return buffer
	}

	// Masks off sign extension, so byte -1 becomes 255.
	private fun getUByteValue(b: Byte): Int {

		return b.toInt() and 0xFF
	}

}
