/*
 * Holds the shared chunk size for buffers spread over several back buffers.
 */
package talnevo.kWebSocket.Collections

public abstract class LargeMultiplateformBuffer : MultiplateformBuffer {
    public companion object{
        public var backBufferSize = Int.MAX_VALUE - 5
    }
}
