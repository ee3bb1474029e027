/*
 * Holds tree nodes for field values that re-encode to protobuf wire format. Every node reports its
 * size with getSerializedSize and writes itself with writeTo; the two must agree, because length
 * prefixes are written from the sizes before the content. Message fields use either group framing
 * or length-delimited framing, and repeated fields may be packed. Map entries are written as a
 * pre-encoded key record followed by the value node. Records that did not fit their field are kept
 * raw. copy duplicates the children recursively.
 */
package app.export

import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat
import java.io.ByteArrayOutputStream

/** A message held by a field; a delimited (group) field encodes between a start and an end tag. */
class ProtoMessageNode(fd: FieldDescriptor, nodes: List<Node>) : ItemNode(fd, null), ProtoNode {
    init {
        addAll(nodes)
    }

    override val protoType: ProtoType get() = fieldDescriptor().messageType
    /**
     * The array is sized exactly by messageSize, and the content is written without this field's
     * own tag. CodedOutputStream over an array throws if the writes run past its end.
     */
    override val bytes: ByteArray get() = ByteArray(messageSize(children).toInt()).also {
        val stream = CodedOutputStream.newInstance(it)
        writeMessage(stream, children)
        stream.flush()
    }

    override fun getSerializedSize(): Long {
        val content = messageSize(children)
        // A group has no length prefix: it is framed by a start tag and an end tag around the
        // content.
        return if (fieldDescriptor().isDelimited) 2 * tagSize + content else tagSize + lengthSize(content)
    }

    override fun writeTo(stream: CodedOutputStream) {
        val number = fieldDescriptor().number
        if (fieldDescriptor().isDelimited) {
            stream.writeTag(number, WireFormat.WIRETYPE_START_GROUP)
            writeMessage(stream, children)
            stream.writeTag(number, WireFormat.WIRETYPE_END_GROUP)
        } else {
            stream.writeTag(number, WireFormat.WIRETYPE_LENGTH_DELIMITED)
            // The length prefix is a varint of the content size.
            stream.writeUInt64NoTag(messageSize(children))
            writeMessage(stream, children)
        }
    }

    override fun copy() = ProtoMessageNode(fieldDescriptor(), children.map { it.copy() as Node })
}

/** The node of a repeated field or a map, or of data that does not fit its field. */
sealed class RootNode(fd: FieldDescriptor) : ItemNode(fd, null)

/** The values of a repeated field; a packed field writes them in one record. */
class ListNode(fd: FieldDescriptor, items: List<ItemNode>) : RootNode(fd) {
    init {
        addAll(items)
    }

    /**
     * Packing needs both a packable type and the field's packed setting.
     */
    val packed: Boolean get() = fieldDescriptor().isPackable && fieldDescriptor().isPacked

    override fun hasValue() = children.isNotEmpty()

    override fun getSerializedSize(): Long {
        val content = children.sumOf { it.getSerializedSize() }
        // An empty packed list writes no tag and no length. It writes nothing at all, the same as
        // an empty unpacked list.
        return if (packed && children.isNotEmpty()) tagSize + lengthSize(content) else content
    }

    override fun writeTo(stream: CodedOutputStream) {
        if (packed && children.isNotEmpty()) {
            stream.writeTag(fieldDescriptor().number, WireFormat.WIRETYPE_LENGTH_DELIMITED)
            stream.writeUInt64NoTag(children.sumOf { it.getSerializedSize() })
        }
        children.forEach { it.writeTo(stream) }
    }

    override fun copy() = ListNode(fieldDescriptor(), children.map { it.copy() as ItemNode })
    override fun valueTitle() = if (children.size == 1) "1 item" else "${children.size} items"
}

/** A map field: its values are the children, [fieldNames] their keys, sorted. */
class MessageNode(fd: FieldDescriptor) : RootNode(fd) {
    /**
     * Parallel to children by index; setEntries is the only place that changes both, and it keeps
     * them aligned.
     */
    private val keys = mutableListOf<Any>()

    val fieldNames: List<Any> get() = keys

    /** Sets the entries: keys as read (numbers, Boolean or String) and their value nodes. */
    fun setEntries(keys: List<Any?>, values: List<Any>) {
        val keyField = fieldDescriptor().keyField
        // zip stops at the shorter list. Entries are sorted by key, so map keys [3, 1] are written
        // as 1, then 3.
        val entries = keys.map { normalizeKey(keyField, it) }.zip(values)
            .sortedWith { a, b -> compareKeys(a.first, b.first) }
        clearChildren()
        this.keys.clear()
        entries.forEach { (k, v) ->
            this.keys += k
            addChild(v as ItemNode)
        }
    }

    /**
     * Gives null for a node that is not a child, because indexOf returns -1.
     */
    fun keyOf(child: ItemNode): Any? = keys.getOrNull(children.indexOf(child))

    override fun hasValue() = children.isNotEmpty()

    /**
     * The entry's length is the key record plus the value node's full serialized size.
     */
    private fun entrySize(i: Int): Long = keyBytes(keys[i]).size + children[i].getSerializedSize()

    /**
     * Each entry is one length-delimited record carrying the map field's number.
     */
    override fun getSerializedSize(): Long = keys.indices.sumOf { tagSize + lengthSize(entrySize(it)) }

    override fun writeTo(stream: CodedOutputStream) {
        for (i in keys.indices) {
            stream.writeTag(fieldDescriptor().number, WireFormat.WIRETYPE_LENGTH_DELIMITED)
            stream.writeUInt64NoTag(entrySize(i))
            stream.writeRawBytes(keyBytes(keys[i]))
            children[i].writeTo(stream)
        }
    }

    /**
     * The keys are already normalized, and normalizing them again gives the same values.
     */
    override fun copy() = MessageNode(fieldDescriptor()).also { node ->
        node.setEntries(keys, children.map { it.copy() as ItemNode })
    }

    override fun valueTitle() = if (children.size == 1) "1 entry" else "${children.size} entries"

    /**
     * Encodes the key as field 1 of the entry for its declared type. The casts rely on the types
     * that normalizeKey produces. Unsigned keys pass through the signed integer with the same
     * bits, as the writer expects.
     */
    private fun keyBytes(key: Any): ByteArray = ByteArrayOutputStream().also { out ->
        val stream = CodedOutputStream.newInstance(out)
        val fd = fieldDescriptor().keyField
        when (fd.fieldType) {
            FieldType.STRING -> stream.writeString(1, key as String)
            FieldType.BOOL -> stream.writeBool(1, key as Boolean)
            FieldType.INT32 -> stream.writeInt32(1, key as Int)
            FieldType.SINT32 -> stream.writeSInt32(1, key as Int)
            FieldType.SFIXED32 -> stream.writeSFixed32(1, key as Int)
            FieldType.INT64 -> stream.writeInt64(1, key as Long)
            FieldType.SINT64 -> stream.writeSInt64(1, key as Long)
            FieldType.SFIXED64 -> stream.writeSFixed64(1, key as Long)
            FieldType.UINT32 -> stream.writeUInt32(1, (key as UInt).toInt())
            FieldType.FIXED32 -> stream.writeFixed32(1, (key as UInt).toInt())
            FieldType.UINT64 -> stream.writeUInt64(1, (key as ULong).toLong())
            FieldType.FIXED64 -> stream.writeFixed64(1, (key as ULong).toLong())
            else -> throw IllegalStateException("${fd.fieldType} cannot be a map key")
        }
        stream.flush()
    }.toByteArray()

    private companion object {
        fun normalizeKey(fd: FieldDescriptor, key: Any?): Any {
            // A null string key becomes "".
            if (fd.fieldType == FieldType.STRING) return key?.toString() ?: ""
            // Any key is first widened to a Long and then narrowed to the key field's type. For
            // example, a UINT32 key given -1 becomes 4294967295u, a BOOL key given true becomes
            // true, and a String given for a numeric key throws.
            val n = when (key) {
                null -> 0L
                is Number -> key.toLong()
                is UInt -> key.toLong()
                is ULong -> key.toLong()
                is Boolean -> if (key) 1L else 0L
                else -> throw IllegalArgumentException("Not a map key: $key")
            }
            return when (fd.fieldType) {
                FieldType.INT32, FieldType.SINT32, FieldType.SFIXED32 -> n.toInt()
                FieldType.UINT32, FieldType.FIXED32 -> n.toUInt()
                FieldType.UINT64, FieldType.FIXED64 -> n.toULong()
                FieldType.BOOL -> n != 0L
                else -> n
            }
        }

        // All keys of one map are normalized to the same type, so this cast comparison holds; for
        // Booleans, false sorts before true.
        @Suppress("UNCHECKED_CAST")
        fun compareKeys(a: Any, b: Any) = (a as Comparable<Any>).compareTo(b)
    }
}

/**
 * text becomes the value title of an UnknownNode.
 */
enum class InvalidKind(val text: String) {
    INVALID_WIRE_TYPE("The wire type does not match the field's type"),
    INVALID_PACKED("The packed values cannot be read"),
    INVALID_MAP("The map entries cannot be read"),
    INVALID_MESSAGE("The message cannot be read"),
    INVALID_UTF8("The string is not valid UTF-8"),
}

/** A known field whose records do not fit its type; they are kept as read and encode back unchanged. */
class UnknownNode(fd: FieldDescriptor, val kind: InvalidKind, records: MutableList<RawNode>) : RootNode(fd) {
    init {
        addAll(records)
    }

    /**
     * The raw records give both size and bytes, so the output matches what was read.
     */
    override fun getSerializedSize() = children.sumOf { it.getSerializedSize() }
    override fun writeTo(stream: CodedOutputStream) = children.forEach { it.writeTo(stream) }
    override fun copy() = UnknownNode(fieldDescriptor(), kind, children.mapTo(mutableListOf()) { it.copy() as RawNode })
    override fun valueTitle() = kind.text
}
