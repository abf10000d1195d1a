/*
 * Single-frame message that adds nothing to Message except clone. clone rebuilds from the opcode,
 * using TEXT when it is null, and copies the headers byte and a cloned content buffer.
 */
package talnevo.kWebSocket.Message

import talnevo.kWebSocket.Collections.MultiplateformBuffer
import talnevo.kWebSocket.OpCode.OpCode

open class UnipartMessage : Message {

    constructor(raw: MultiplateformBuffer) : super(raw)
    constructor(op: OpCode) : super(op)

    override fun clone(): Message {
        val op: OpCode = this.opcode ?: OpCode.TEXT
        val obj = UnipartMessage(op)
        obj.headers = this.headers
        obj.content = this.content.clone()
        return obj
    }
}
