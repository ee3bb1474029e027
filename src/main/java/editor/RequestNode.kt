package editor

import app.export.MessageEntry
import framework.BaseNode

/** The request being edited for a method: one message, or a stream of them for a client streaming method. */
abstract class RequestNode : BaseNode()

/** One request message, decoded with the method's input type; in a stream it carries its delay and repeat count. */
class NodeRootMessage(val entry: MessageEntry) : RequestNode() {
    init {
        addChild(entry)
    }

    fun encode(): ByteArray = entry.bytes

    fun delay(): Int = entry.delay

    fun repeatCount(): Int = entry.repeatCount
}

/** The messages a client streaming call sends, in order. */
class NodeRequestStream(messages: List<MessageEntry>) : RequestNode() {
    init {
        messages.forEach { addChild(NodeRootMessage(it)) }
    }

    override fun children(): List<NodeRootMessage> = children.map { it as NodeRootMessage }
}
