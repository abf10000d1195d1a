/*
 * Accumulates a fragmented message. The constructor decodes the first frame, and each addPart must
 * carry a STREAM opcode. Each part's unmasked payload is appended to the shared content.
 * isTerminated starts false even if the first frame was final, and only addPart can set it. Until
 * then, the size, memory and text accessors all throw, including string, which goes through
 * toString.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.Message.Utils.isUnipartMessage
import talnevo.kWebSocket.OpCode.OpCode
import talnevo.kWebSocket.OpCode.Utils.getOpcode

class MultipartMessage : Message {

    constructor(raw: MultiplateformBuffer) : super(raw)
    constructor(op: OpCode) : super(op)

    var isTerminated = false
        private set

    fun addPart(raw: MultiplateformBuffer) {
        if (getOpcode(raw.get(0)) != OpCode.STREAM)
            // Any non-continuation frame arriving mid-stream is rejected before its payload is
            // decoded.
            throw(Exception("Illegal opcode received inside a stream"))
        this.decodePayload(raw)
        // Overwritten on every part, so only the most recent frame decides termination.
        isTerminated = isUnipartMessage(raw)
    }

    override fun getMemoryTaken(): Long {
        if (!isTerminated)
            throw(Exception("Unfinished stream"))
        return super.getMemoryTaken()
    }

    override val contentSize: Long
        get() {
            if (!isTerminated)
                throw(Exception("Unfinished stream"))
            return super.contentSize
        }

    override fun toString(): String {
        if (!isTerminated)
            throw(Exception("Unfinished stream"))
        return super.toString()
    }

    override fun clone(): Message {
        val op: OpCode = this.opcode ?: OpCode.TEXT
        val obj = MultipartMessage(op)
        obj.headers = this.headers
        obj.isTerminated = this.isTerminated
        // Content is cloned, so appending to the copy leaves the original untouched, and the
        // termination state is carried over.
        obj.content = this.content.clone()
        return obj
    }
}
