package app.export

import app.common.ValueWrapper
import com.google.protobuf.CodedOutputStream
import framework.BaseNode
import java.io.ByteArrayOutputStream

/** A node of a decoded data tree. Every node encodes back to the bytes it was decoded from. */
sealed class TreeNode : BaseNode() {
    @Suppress("UNCHECKED_CAST")
    override val children: List<TreeNode> get() = super.children as List<TreeNode>
    override fun children(): List<TreeNode> = children

    fun parent(): BaseNode? = parent

    /** What this node stands for in its parent: a field, a list element, a map entry, ... */
    abstract val keyField: KeyField

    open fun getDescriptor(): Descriptor = Descriptor("")

    abstract fun hasValue(): Boolean

    val isPresent: Boolean get() = hasValue()

    abstract fun getSerializedSize(): Long

    abstract fun writeTo(stream: CodedOutputStream)

    abstract fun copy(): TreeNode

    /**
     * Returns the first error found in depth-first order, or null when there is none.
     */
    open fun checkRequired(): ValidationError? = children.firstNotNullOfOrNull { it.checkRequired() }

    open fun wrapValue(): ValueWrapper<*> = ValueWrapper(null)

    /** The text of column [i]: 0 names the node, 1 shows its value. */
    override fun titleAt(i: Int): String = if (i == 0) keyTitle(keyField) else valueTitle()

    protected open fun valueTitle(): String = ""

    /**
     * For example "id: 5", or just "id" when the value title is empty.
     */
    override fun toString(): String = titleAt(1).let { if (it.isEmpty()) titleAt(0) else titleAt(0) + ": " + it }

    fun toByteArray(): ByteArray {
        val bytes = ByteArrayOutputStream()
        val stream = CodedOutputStream.newInstance(bytes)
        // CodedOutputStream buffers its output; without the flush, the byte array would be
        // incomplete.
        writeTo(stream)
        stream.flush()
        return bytes.toByteArray()
    }

    protected fun addAll(nodes: List<TreeNode>) = nodes.forEach { addChild(it) }
}

private fun keyTitle(key: KeyField): String = when (key) {
    is FieldKey -> key.descriptor.name
    is IndexedFieldKey -> "[" + key.getIndex() + "]"
    is Check -> key.getKey().toString()
    is OneofKey -> key.getOneof().name
    is IndexKey -> key.getMessageType().name + (key.getIndex()?.let { " [$it]" } ?: "")
    is StreamKey -> key.getMessageType().name + " stream"
    is UnknownKey -> key.getNumber()?.toString() ?: "unknown"
    is EscapedKey -> key.getValue()
}

/** A member of a message: a field's node, a oneof's group or an unknown record. */
sealed class Node : TreeNode()

/**
 * Size and writing use the same order, so the computed size matches the bytes written.
 */
internal fun messageSize(children: List<TreeNode>): Long = encodingOrder(children).sumOf { it.getSerializedSize() }

internal fun writeMessage(stream: CodedOutputStream, children: List<TreeNode>) =
    encodingOrder(children).forEach { it.writeTo(stream) }

/** A message's content is written as protobuf-java writes it: known fields by number, then unknown records as read. */
private fun encodingOrder(children: List<TreeNode>): List<TreeNode> {
    // The members of a oneof are flattened into the known fields, so they sort among the other
    // fields by number.
    val known = mutableListOf<ItemNode>()
    val unknown = mutableListOf<TreeNode>()
    for (child in children) {
        when (child) {
            is RepeatedNode -> child.children.forEach { known += it as ItemNode }
            is ItemNode -> known += child
            else -> unknown += child
        }
    }
    // The sort is stable, so elements with the same number keep their order. Unknown records
    // follow, as read.
    return known.sortedBy { it.fieldDescriptor().number } + unknown
}

/**
 * For example, 300 bytes: the varint for 300 takes 2 bytes, which gives 302 in all.
 */
internal fun lengthSize(size: Long): Long = CodedOutputStream.computeUInt64SizeNoTag(size).toLong() + size

/** A node that holds the fields of a message, or a stream of messages. */
interface ContainerNode

/** A node holding one message of [protoType]; [bytes] is its encoding. */
interface ProtoNode : ContainerNode {
    val protoType: ProtoType
    val bytes: ByteArray
}

/** The message at the root of a data file. */
open class RootMessage(val descriptor: ProtoType, nodes: List<Node>) : TreeNode(), ProtoNode {
    init {
        addAll(nodes)
    }

    override val protoType: ProtoType get() = descriptor
    /**
     * Encoded anew on each access.
     */
    override val bytes: ByteArray get() = toByteArray()

    override val keyField: KeyField
        get() = IndexKey(descriptor, (parent as? TreeNode)?.let { index })

    override fun getDescriptor() = Descriptor(descriptor.fullName)
    override fun hasValue() = true
    override fun getSerializedSize() = messageSize(children)
    override fun writeTo(stream: CodedOutputStream) = writeMessage(stream, children)
    override fun copy(): RootMessage = RootMessage(descriptor, copyNodes())

    protected fun copyNodes() = children.map { it.copy() as Node }
}

/** A message of a gRPC request with its repeat count and its delay in milliseconds. */
class MessageEntry(
    val method: MethodDescriptor,
    val repeatCount: Int,
    val delay: Int,
    nodes: List<Node>,
) : RootMessage(method.inputType, nodes) {
    override fun copy(): MessageEntry = MessageEntry(method, repeatCount, delay, copyNodes())
}

/** A stream of length-delimited messages. */
class SpecialNode(val descriptor: ProtoType, messages: List<RootMessage>) : TreeNode(), ContainerNode {
    init {
        addAll(messages)
    }

    override val keyField: KeyField get() = StreamKey(descriptor)
    override fun getDescriptor() = Descriptor(descriptor.fullName + "[]")
    override fun hasValue() = true
    /**
     * Each message is preceded by its length as a varint, so the size counts that varint for each
     * message.
     */
    override fun getSerializedSize() = children.sumOf { lengthSize(it.getSerializedSize()) }

    override fun writeTo(stream: CodedOutputStream) = children.forEach {
        // The length comes before the message, as WireReader.readFrames() expects.
        stream.writeUInt64NoTag(it.getSerializedSize())
        it.writeTo(stream)
    }

    override fun copy() = SpecialNode(descriptor, children.map { it.copy() as RootMessage })
}

/** The messages a gRPC method sends in a stream. */
class OneofNode(val method: MethodDescriptor, entries: List<MessageEntry>) : TreeNode() {
    init {
        addAll(entries)
    }

    override val keyField: KeyField get() = StreamKey(method.inputType)
    override fun hasValue() = true
    override fun getSerializedSize() = children.sumOf { lengthSize(it.getSerializedSize()) }

    override fun writeTo(stream: CodedOutputStream) = children.forEach {
        stream.writeUInt64NoTag(it.getSerializedSize())
        it.writeTo(stream)
    }

    override fun copy() = OneofNode(method, children.map { it.copy() as MessageEntry })
}

/** A node shown in another place of a tree; it encodes as its [target]. */
class ReferenceNode(val target: TreeNode) : TreeNode() {
    override val keyField: KeyField get() = target.keyField
    override fun getDescriptor() = target.getDescriptor()
    override fun hasValue() = target.hasValue()
    override fun getSerializedSize() = target.getSerializedSize()
    override fun writeTo(stream: CodedOutputStream) = target.writeTo(stream)
    /**
     * The copy points at the same target and does not copy it.
     */
    override fun copy() = ReferenceNode(target)
    override fun valueTitle() = target.titleAt(1)
}

/** The members of a oneof; at most one of them holds a value. */
class RepeatedNode(val oneof: OneofDescriptor, fields: List<ItemNode>) : Node() {
    init {
        addAll(fields)
    }

    override val keyField: KeyField get() = oneof.getAccessor()
    override fun hasValue() = children.any { it.hasValue() }
    override fun getSerializedSize() = children.sumOf { it.getSerializedSize() }
    override fun writeTo(stream: CodedOutputStream) = children.forEach { it.writeTo(stream) }
    override fun copy() = RepeatedNode(oneof, children.map { it.copy() as ItemNode })
    /**
     * Only the member that holds a value is checked; if none holds one, the result is null.
     */
    override fun checkRequired(): ValidationError? = children.firstOrNull { it.hasValue() }?.checkRequired()

    /**
     * The title names the member that holds a value; a NullField is never named.
     */
    override fun valueTitle() = children.firstOrNull { it.hasValue() && it !is NullField }
        ?.let { (it as ItemNode).fieldDescriptor().name } ?: ""
}
