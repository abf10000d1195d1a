package talnevo.kWebSocket

object Config {
    // The subprotocol granted to clients that offer it; empty grants none.
    var protocol: String = ""
    // Size of a client's first read, and the least of the later ones.
    var clientBufferSize: Int = 4096
    /**
     * In bytes: 1048576 is 1 MiB.
     */
    var maxClientBufferSize: Long = 1048576
}
