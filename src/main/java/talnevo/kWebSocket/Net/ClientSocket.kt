/*
 * Wraps an asynchronous NIO socket channel with a sequential read loop and two write paths.
 * handleRead stores the callback and starts the loop once. Each read fills a fresh buffer and runs
 * the callback on Pools.processPool, and only then issues the next read, so callbacks for one
 * client never overlap. A read of zero or fewer bytes, a failed read or a callback exception
 * closes the socket, which ends the loop. The suspend write blocks per chunk, while the callback
 * write chains completions and reports true or false.
 */
package talnevo.kWebSocket.Net

import java.nio.ByteBuffer
import java.nio.channels.AsynchronousSocketChannel
import java.nio.channels.CompletionHandler
import kotlinx.coroutines.experimental.launch
import talnevo.kWebSocket.Collections.JVMLargeMultiplateformBuffer
import talnevo.kWebSocket.Collections.JVMMultiplateformBuffer
import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Config
import talnevo.kWebSocket.Pools

class ClientSocket(val socket: AsynchronousSocketChannel) {
    /**
     * Read on each bindListener call, so a change applies from the next read.
     */
    var bufSize = Config.clientBufferSize
    internal var handler : (MultiplateformBuffer) -> Unit = { }
    /**
     * Set by close() even when closing the channel throws, and never reset.
     */
    var isClosed = false
        private set

    private var readLoopStarted = false

    internal fun bindListener() {
        if (socket.isOpen) {
            val buf = JVMMultiplateformBuffer(bufSize)

            socket.read(buf.nativeBuffer(), null, object : CompletionHandler<Int, Void?> {
                override fun completed(result: Int, attachment: Void?) {
                    // A result of -1 means end of stream; it and an empty read both close the
                    // socket.
                    if (result > 0) {
                        launch(Pools.processPool) {
                            try {
                                // only hand over the bytes actually read
                                if (result.toLong() != buf.size()) {
                                    handler(buf.removeOfRange(0, result.toLong()))
                                } else {
                                    handler(buf)
                                }
                            } catch (e: Exception) {
                                close()
                            }
                            // Runs after the handler returns, so the next read starts only once
                            // this data is processed; after close() the isOpen check stops the
                            // loop.
                            bindListener()
                        }
                    } else
                        close()
                }

                override fun failed(exc: Throwable, attachment: Void?) {
                    close()
                }
            })
        }
    }

    fun close() {
        try {
            socket.close()
        } catch (e: Exception) {}
        isClosed = true
    }

    fun handleRead(handler: (MultiplateformBuffer) -> Unit) {
        this.handler = handler
        if (!readLoopStarted) {
            bindListener()
            readLoopStarted = true
        }
    }

    suspend fun write(data: MultiplateformBuffer) {
        try {
            if (data is JVMMultiplateformBuffer) {
                // Blocks until the whole buffer is written, so the multi-part writes below go out
                // in order.
                while (data.nativeBuffer().hasRemaining()) socket.write(data.nativeBuffer()).get()
            } else if (data is JVMLargeMultiplateformBuffer) {
                for (buf in data.split()) write(buf)
            }
        } catch (e: Exception) {
            close()
        }
    }

    /**
     * Calls handler(true) once every byte is written and handler(false) when a write fails; if
     * starting a write throws, the socket is closed and handler is not called.
     */
    fun write(data: MultiplateformBuffer, handler: (Boolean) -> Unit) {
        if (data is JVMMultiplateformBuffer) {
            try {
                socket.write(data.nativeBuffer(), null, object : CompletionHandler<Int, Void?> {
                    override fun completed(result: Int, attachment: Void?) {
                        // A write may send only part of the buffer: the rest goes next
                        if (data.nativeBuffer().hasRemaining()) socket.write(data.nativeBuffer(), null, this)
                        else handler(true)
                    }

                    override fun failed(exc: Throwable?, attachment: Void?) {
                        handler(false)
                    }
                })
            } catch (e: Exception) {
                close()
            }
        } else if (data is JVMLargeMultiplateformBuffer) {
            val buffers = data.split().iterator()
            // Declared before writeFunc so that its closure can call it, then replaced below with
            // the real step.
            var iterateFunc : () -> Unit = {}

            // each completed write starts the write of the next part
            val writeFunc = fun (buf: ByteBuffer) {
                try {
                    socket.write(buf, null, object : CompletionHandler<Int, Void?> {
                        override fun completed(result: Int, attachment: Void?) {
                            if (buf.hasRemaining()) socket.write(buf, null, this)
                            else iterateFunc()
                        }

                        override fun failed(exc: Throwable?, attachment: Void?) {
                            handler(false)
                        }
                    })
                } catch (e: Exception) {
                    close()
                }
            }

            // Assumes every part from split() is a JVMMultiplateformBuffer; after the last part,
            // handler(true) reports success.
            iterateFunc = {
                if (buffers.hasNext()) writeFunc((buffers.next() as JVMMultiplateformBuffer).nativeBuffer())
                else handler(true)
            }

            iterateFunc()
        }
    }
}
