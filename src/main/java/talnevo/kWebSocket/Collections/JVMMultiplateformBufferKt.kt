@file:JvmName("JVMMultiplateformBufferKt")

package talnevo.kWebSocket.Collections

public fun allocMultiplateformBuffer(size: Long): MultiplateformBuffer {
    // A size of exactly maxBufferSize still fits in a single buffer.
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

/**
 * Wraps without copying and without the size check, so the result always uses a single buffer.
 */
public fun wrapMultiplateformBuffer(array: java.nio.ByteBuffer): MultiplateformBuffer {
    return JVMMultiplateformBuffer(array)
}
