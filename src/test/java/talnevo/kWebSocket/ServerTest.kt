/*
 * Runs one shared Server with the "chat" subprotocol for all tests. Its listener echoes each
 * message, answers "big" with a 70000-character text, and queues closes and new connections. An
 * interop server alongside it answers each message ten times. Tests reach the server either
 * through the JDK client in TestClient or through raw sockets. The raw sockets let a test send a
 * missing key, a reserved opcode, frames split across writes and very large frames byte by byte.
 */
package talnevo.kWebSocket

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import talnevo.kWebSocket.Collections.wrapMultiplateformBuffer
import talnevo.kWebSocket.Listeners.InteropListener
import talnevo.kWebSocket.Listeners.SynchronousListener
import talnevo.kWebSocket.Message.Builder.buildTextMessage
import talnevo.kWebSocket.Message.buildInteropMessage
import talnevo.kWebSocket.OpCode.OpCode

/**
 * Binds port 0 so the system picks an unused port, then frees it at once for the server to bind.
 */
fun freePort(): Int = java.net.ServerSocket(0).use { it.localPort }

// Sends the opening request on a plain socket and returns the answer's status line, "" if none.
fun rawHandshake(socket: Socket, key: String?): String {
    // Ten seconds bounds each blocking read, so a silent server fails the test instead of hanging
    // it.
    socket.soTimeout = 10000
    // A null key leaves the header out entirely.
    val keyLine = if (key == null) "" else "Sec-WebSocket-Key: $key\r\n"
    socket.getOutputStream().write(("GET / HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n" +
            "Connection: Upgrade\r\n${keyLine}Sec-WebSocket-Version: 13\r\n\r\n").toByteArray())
    val answer = StringBuilder()
    // Reads one byte at a time so nothing past the blank line is consumed. End of stream stops the
    // loop, and an empty answer gives "" as its first line.
    while (!answer.endsWith("\r\n\r\n")) {
        val b = socket.getInputStream().read()
        if (b < 0) break
        answer.append(b.toChar())
    }
    return answer.lines()[0]
}

class ServerTest {
    companion object {
        /**
         * Both ports are picked when the companion loads, before start runs.
         */
        val port = freePort()
        val interopPort = freePort()
        val server = Server("127.0.0.1", port, "chat")
        /**
         * Tests poll these queues with timeouts to wait for listener callbacks.
         */
        val closed = LinkedBlockingQueue<Event>()
        val connected = LinkedBlockingQueue<Client>()

        @BeforeClass @JvmStatic fun start() {
            server.addListener(object : SynchronousListener() {
                override fun synchronousProcessEvent(e: Event) {
                    // "big" gets 70000 characters back. That is more than a 16-bit length holds,
                    // so the answer needs the 64-bit form.
                    if (e.message.opcode == OpCode.TEXT && e.message.string == "big") {
                        e.client.send(buildTextMessage("b".repeat(70000)))
                    } else {
                        e.client.send(e.message)
                    }
                }

                override fun synchronousProcessClosed(e: Event) {
                    closed.add(e)
                }

                override fun synchronousProcessConnection(c: Client) {
                    connected.add(c)
                }
            })
            server.startInteropServer("127.0.0.1", interopPort)
            server.addInteropListener(object : InteropListener {
                override fun filter(e: InteropEvent) = true

                // Ten answers in quick succession
                override fun processEvent(e: InteropEvent) {
                    repeat(10) { e.client.send(buildInteropMessage(e.message.string)) }
                }
            })
        }

        /**
         * Stops the shared server once every test in the class has run.
         */
        @AfterClass @JvmStatic fun stop() = server.stopServer()
    }

    @Test fun textIsAnsweredThroughTheListener() {
        val client = TestClient(port)
        // The é checks that multi-byte UTF-8 survives the round trip.
        client.ws.sendText("héllo", true)
        assertEquals("héllo", client.next())
    }

    @Test fun binaryIsAnswered() {
        val client = TestClient(port)
        client.ws.sendBinary(ByteBuffer.wrap(byteArrayOf(0, -1, 7)), true)
        assertEquals(listOf<Byte>(0, -1, 7), client.next())
    }

    @Test fun longerPayloadsUseTheExtendedLengths() {
        val client = TestClient(port)
        // 3000 characters take the 16-bit length form in both directions.
        client.ws.sendText("m".repeat(3000), true)
        assertEquals("m".repeat(3000), client.next())
        client.ws.sendText("big", true)
        assertEquals("b".repeat(70000), client.next())
    }

    @Test fun fragmentsArriveAsOneMessage() {
        val client = TestClient(port)
        // join waits until the first fragment is sent, so the ping lands between the two
        // fragments. Its pong is therefore queued first, and then the joined text arrives.
        client.ws.sendText("part1-", false).join()
        client.ws.sendPing(ByteBuffer.wrap(byteArrayOf(9)))
        client.ws.sendText("part2", true)
        assertEquals("pong [9]", client.next())
        assertEquals("part1-part2", client.next())
        // A single frame of 70001 characters takes the 64-bit length on the way in.
        client.ws.sendText("f".repeat(70001), true)
        assertEquals("f".repeat(70001), client.next())
    }

    @Test fun pingIsAnsweredByPong() {
        val client = TestClient(port)
        client.ws.sendPing(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
        assertEquals("pong [1, 2, 3]", client.next())
    }

    @Test fun closeReachesProcessClosed() {
        val client = TestClient(port)
        client.ws.sendClose(1000, "bye")
        // The listener's closed handler gets the event, and the client then sees the server's
        // answering close.
        assertEquals(OpCode.CONNECTION_CLOSED, closed.poll(20, TimeUnit.SECONDS)?.message?.opcode)
        assertEquals("closed", client.next())
    }

    @Test fun subprotocolIsGrantedOnlyWhenOffered() {
        // The default offer "chat" is granted. An offer of only "other" gets an empty subprotocol.
        assertEquals("chat", TestClient(port).ws.subprotocol)
        assertEquals("", TestClient(port, "other").ws.subprotocol)
    }

    @Test fun stopServerLetsBlockReturn() {
        val stopPort = freePort()
        val stopped = Server("127.0.0.1", stopPort, "chat")
        // block runs on its own thread, so the test can stop the server and check that block
        // returns within ten seconds.
        val blocking = thread { stopped.block() }
        val clients = listOf(TestClient(stopPort), TestClient(stopPort))
        stopped.stopServer()
        // Each open connection receives a close when the server stops.
        for (client in clients) assertEquals("closed", client.next())
        blocking.join(10000)
        assertEquals(false, blocking.isAlive)
    }

    @Test fun badRequestsAndFramesCloseOnlyTheirConnection() {
        Socket("127.0.0.1", port).use {
            // With no key the server shuts the socket unanswered, so the status line is empty.
            assertEquals("", rawHandshake(it, null))
        }
        // Opened before the bad frame and used after it, to show that one connection's failure
        // leaves the others working.
        val other = TestClient(port)
        Socket("127.0.0.1", port).use {
            assertEquals("HTTP/1.1 101 Switching Protocols", rawHandshake(it, "dGhlIHNhbXBsZSBub25jZQ=="))
            // opcode 3 is reserved
            it.getOutputStream().write(byteArrayOf(0x83.toByte(), 0x80.toByte(), 1, 2, 3, 4))
            // The server drops the connection, so the read sees end of stream.
            assertEquals(-1, it.getInputStream().read())
        }
        other.ws.sendText("still here", true)
        assertEquals("still here", other.next())
    }

    @Test fun framesSplitOnTheWireArriveWhole() {
        Socket("127.0.0.1", port).use {
            // Disables Nagle's delay, so the lone first byte leaves as its own segment.
            it.tcpNoDelay = true
            assertEquals("HTTP/1.1 101 Switching Protocols", rawHandshake(it, "dGhlIHNhbXBsZSBub25jZQ=="))
            // "hi" under a zero mask, the frame's first byte alone
            it.getOutputStream().write(0x81)
            // The pause lets the server take a read that holds only that one byte.
            Thread.sleep(200)
            // The second header byte, 0x82, is the mask bit plus a payload length of 2. Four mask
            // bytes and the payload follow.
            it.getOutputStream().write(byteArrayOf(0x82.toByte(), 0, 0, 0, 0) + "hi".toByteArray())
            // The echo comes back unmasked: final text, length 2, then the two characters.
            assertEquals(listOf(0x81, 2, 'h'.code, 'i'.code), it.getInputStream().readNBytes(4).map { b -> b.toInt() and 0xFF })
        }
        Socket().use {
            // A small window leaves the server's socket room for only a part of the answer at once
            it.receiveBufferSize = 4096
            it.connect(InetSocketAddress("127.0.0.1", port))
            assertEquals("HTTP/1.1 101 Switching Protocols", rawHandshake(it, "dGhlIHNhbXBsZSBub25jZQ=="))
            // The 64-bit length announces five million bytes, far above Config's default
            // maxClientBufferSize.
            val size = 5_000_000
            it.getOutputStream().write(ByteBuffer.allocate(14 + size).put(0x82.toByte()).put(127).putLong(size.toLong()).array())
            // Fails on a cut answer
            DataInputStream(it.getInputStream()).readFully(ByteArray(10 + size))
        }
    }

    @Test fun interopMessagesAreFramedBothWays() {
        fun answers(socket: Socket, count: Int): List<String> {
            val input = DataInputStream(socket.getInputStream())
            // Each answer is a 4-byte big-endian length followed by that many bytes. Sorting
            // removes any dependence on how the ten copies of each answer interleave.
            return List(count) { String(ByteArray(input.readInt()).also { input.readFully(it) }) }.sorted()
        }
        Socket("127.0.0.1", interopPort).use {
            it.soTimeout = 10000
            // Both frames in one write
            val frames = ByteArrayOutputStream()
            for (text in listOf("first", "sécond message")) {
                // The length counts UTF-8 bytes, so "sécond message" is 15, not 14.
                DataOutputStream(frames).writeInt(text.toByteArray().size)
                frames.write(text.toByteArray())
            }
            it.getOutputStream().write(frames.toByteArray())
            assertEquals(List(10) { "first" } + List(10) { "sécond message" }, answers(it, 20))
        }
        Socket("127.0.0.1", interopPort).use {
            it.soTimeout = 10000
            // A frame split across two writes, then a negative length
            it.getOutputStream().write(byteArrayOf(0, 0, 0, 5) + "sp".toByteArray())
            Thread.sleep(200)
            it.getOutputStream().write("lit".toByteArray())
            assertEquals(List(10) { "split" }, answers(it, 10))
            // A negative length makes the server close the connection, which the read sees as end
            // of stream.
            DataOutputStream(it.getOutputStream()).writeInt(-1)
            assertEquals(-1, it.getInputStream().read())
        }
    }

    @Test fun nextTokenLengthReadsTheThreeLengthForms() {
        // Opening a connection makes sure at least one Client is queued to build the
        // RawMessageBuffer from.
        TestClient(port)
        val raw = RawMessageBuffer(connected.poll(20, TimeUnit.SECONDS)!!)
        // Ten zero bytes after the header leave room for the extended length to be read.
        fun length(vararg header: Int) = raw.getNextTokenLength(wrapMultiplateformBuffer(
                header.map { it.toByte() }.toByteArray() + ByteArray(10)))
        // Each result is header plus 4 mask bytes plus payload: 2+4+5; 4+4+256 with length 0x0100;
        // 10+4+65536 with 0x10000.
        assertEquals(2 + 4 + 5L, length(0x81, 0x85))
        assertEquals(4 + 4 + 256L, length(0x81, 0xFE, 1, 0))
        assertEquals(10 + 4 + 65536L, length(0x82, 0xFF, 0, 0, 0, 0, 0, 1, 0, 0))
        // A 64-bit length with its top bit set is refused, and so is an empty buffer.
        assertFailsWith<Exception> { length(0x82, 0xFF, 0x80, 0, 0, 0, 0, 0, 0, 0) }
        assertFailsWith<Exception> { raw.getNextTokenLength(wrapMultiplateformBuffer(ByteArray(0))) }
    }
}
