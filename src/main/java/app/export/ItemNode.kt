/*
 * Builds the tree nodes for decoded field values and writes them back as protobuf wire data. Each
 * scalar node keeps its value in wire form, so that getSerializedSize and writeTo can emit it
 * again unchanged; the subclasses decide only how that wire value is read and shown. varintValue,
 * fixed32Value and fixed64Value pick the node class for a field type, and copy goes back through
 * them. emptyValue builds the node for a field the data leaves unset. A node's key and its
 * presence depend on its parent, and elements of a packed ListNode are written without tags.
 */
package app.export

import app.common.ValueWrapper
import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat

/** The node of a field: a value, a message, a list, a map or data that does not fit the field. */
sealed class ItemNode(private val fd: FieldDescriptor, private val key: KeyField?) : Node() {
    fun fieldDescriptor() = fd

    /**
     * Without an explicit key the parent names the node: an element of a list by its index, a
     * child of a MessageNode by the key that parent gives it, and in any other case the field's
     * own accessor.
     */
    override val keyField: KeyField
        get() = key ?: when (val p = parent) {
            is ListNode -> IndexedFieldKey(p.fieldDescriptor(), index)
            is MessageNode -> Check(p.fieldDescriptor(), p.keyOf(this))
            else -> fd.getAccessor()
        }

    override fun getDescriptor() = Descriptor(typeName(fd))

    override fun hasValue() = true

    abstract override fun copy(): ItemNode

    /**
     * Computed from the field number on each read.
     */
    protected val tagSize: Long get() = WireSizes.tagSize(fd.number)
}

val ItemNode.descriptor: FieldDescriptor get() = fieldDescriptor()

/**
 * Messages, groups and enums are named by their full type name, and other types by the lowercase
 * FieldType name, such as sint32.
 */
internal fun typeName(fd: FieldDescriptor): String = when (fd.fieldType) {
    FieldType.MESSAGE, FieldType.GROUP -> fd.messageType.fullName
    FieldType.ENUM -> fd.enumType.fullName
    else -> fd.fieldType.name.lowercase()
}

/** A field's single value, encoded as its tag and payload (the payload alone inside a packed list). */
sealed class ScalarNode(fd: FieldDescriptor) : ItemNode(fd, null) {
    protected abstract fun isDefault(): Boolean
    protected abstract fun payloadSize(): Long
    protected abstract fun writePayload(stream: CodedOutputStream)

    /**
     * Only an implicit-presence field holding its default counts as unset, and even then not when
     * the parent is a MessageNode.
     */
    override fun hasValue() =
        fieldDescriptor().label != FieldPresence.IMPLICIT || parent is MessageNode || !isDefault()

    private val inPackedList: Boolean get() = (parent as? ListNode)?.packed == true

    /**
     * Inside a packed list only the payload counts, because packed encoding has one tag for the
     * whole list.
     */
    override fun getSerializedSize(): Long = when {
        !isPresent -> 0
        inPackedList -> payloadSize()
        else -> tagSize + payloadSize()
    }

    override fun writeTo(stream: CodedOutputStream) {
        if (!isPresent) return
        // The tag takes the field type's wire type, so a sint32 writes a varint tag and a float
        // writes a fixed32 tag.
        if (!inPackedList) stream.writeTag(fieldDescriptor().number, fieldDescriptor().fieldType.wireType)
        writePayload(stream)
    }

    override fun valueTitle() = wrapValue().value.toString()
}

class StringNode(fd: FieldDescriptor, val value: Utf8String) : ScalarNode(fd) {
    override fun isDefault() = value.isEmpty()
    /**
     * Measured in UTF-8 bytes, not characters, and passed through lengthSize.
     */
    override fun payloadSize() = lengthSize(value.byteSize().toLong())
    override fun writePayload(stream: CodedOutputStream) = stream.writeByteArrayNoTag(value.bytes())
    override fun copy() = StringNode(fieldDescriptor(), value)
    override fun wrapValue() = ValueWrapper(value)
    override fun valueTitle() = "\"" + value.text() + "\""
}

class BytesNode(fd: FieldDescriptor, val value: ByteArray) : ScalarNode(fd) {
    override fun isDefault() = value.isEmpty()
    override fun payloadSize() = lengthSize(value.size.toLong())
    override fun writePayload(stream: CodedOutputStream) = stream.writeByteArrayNoTag(value)
    override fun copy() = BytesNode(fieldDescriptor(), value)
    override fun wrapValue() = ValueWrapper(value)
    /**
     * Shows a byte count, not the content: 1 byte, 0 bytes, 5 bytes.
     */
    override fun valueTitle() = if (value.size == 1) "1 byte" else "${value.size} bytes"
}

class FloatNode(fd: FieldDescriptor, private val bits: Int) : ScalarNode(fd) {
    val value: Float get() = Float.fromBits(bits)
    /**
     * Compares bits, so -0.0, whose sign bit is set, is not a default and is still written under
     * implicit presence.
     */
    override fun isDefault() = bits == 0
    override fun payloadSize() = 4L
    override fun writePayload(stream: CodedOutputStream) = stream.writeFixed32NoTag(bits)
    override fun copy() = FloatNode(fieldDescriptor(), bits)
    override fun wrapValue() = ValueWrapper(value)
}

class DoubleNode(fd: FieldDescriptor, private val bits: Long) : ScalarNode(fd) {
    val value: Double get() = Double.fromBits(bits)
    /**
     * Compared by bits as well, so -0.0 stays present.
     */
    override fun isDefault() = bits == 0L
    override fun payloadSize() = 8L
    override fun writePayload(stream: CodedOutputStream) = stream.writeFixed64NoTag(bits)
    override fun copy() = DoubleNode(fieldDescriptor(), bits)
    override fun wrapValue() = ValueWrapper(value)
}

/** An integer field; [wire] is the value as read (a varint, or the bits of a fixed32 or fixed64). */
sealed class IntegerNode(fd: FieldDescriptor, protected val wire: Long) : ScalarNode(fd) {
    abstract val value: Comparable<*>

    override fun isDefault() = wire == 0L

    /**
     * Fixed types have a constant payload size; a varint's size follows its value: 300 takes 2
     * bytes and any negative wire takes 10.
     */
    override fun payloadSize(): Long = when (fieldDescriptor().fieldType.wireType) {
        WireFormat.WIRETYPE_FIXED32 -> 4
        WireFormat.WIRETYPE_FIXED64 -> 8
        else -> CodedOutputStream.computeUInt64SizeNoTag(wire).toLong()
    }

    /**
     * Goes back through the factory for the field type, so the copy is of the same class and holds
     * the same wire.
     */
    override fun copy(): ItemNode = when (fieldDescriptor().fieldType.wireType) {
        WireFormat.WIRETYPE_FIXED32 -> fixed32Value(fieldDescriptor(), wire.toInt())
        WireFormat.WIRETYPE_FIXED64 -> fixed64Value(fieldDescriptor(), wire)
        else -> varintValue(fieldDescriptor(), wire)
    }

    override fun writePayload(stream: CodedOutputStream) = when (fieldDescriptor().fieldType.wireType) {
        // toInt keeps the low 32 bits, which undoes the unsigned masking done in fixed32Value.
        WireFormat.WIRETYPE_FIXED32 -> stream.writeFixed32NoTag(wire.toInt())
        WireFormat.WIRETYPE_FIXED64 -> stream.writeFixed64NoTag(wire)
        else -> stream.writeUInt64NoTag(wire)
    }
}

/** int32 */
class Int32Node(fd: FieldDescriptor, wire: Long) : IntegerNode(fd, wire) {
    override val value: Int get() = wire.toInt()
    override fun wrapValue() = ValueWrapper(value)
}

/** uint32 */
class UInt32Node(fd: FieldDescriptor, wire: Long) : IntegerNode(fd, wire) {
    override val value: UInt get() = wire.toUInt()
    override fun wrapValue() = ValueWrapper(value)
}

/** uint64 */
class UInt64Node(fd: FieldDescriptor, wire: Long) : IntegerNode(fd, wire) {
    override val value: ULong get() = wire.toULong()
    override fun wrapValue() = ValueWrapper(value)
}

sealed class LongValueNode(fd: FieldDescriptor, wire: Long) : IntegerNode(fd, wire) {
    abstract override val value: Long
}

/** sint32 */
class IntNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    /**
     * Zigzag decoding of the low 32 bits: a wire of 3 gives -2, and a wire of 4 gives 2.
     */
    override val value: Long get() = CodedInputStream.decodeZigZag32(wire.toInt()).toLong()
    override fun wrapValue() = ValueWrapper(value.toInt())
}

/** int64 and sfixed64 */
class LongNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    override val value: Long get() = wire
    override fun wrapValue() = ValueWrapper(value)
}

/** sfixed32 */
class ShortNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    /**
     * Restores the sign removed by the mask in fixed32Value: a wire of 0xFFFFFFFF gives -1.
     */
    override val value: Long get() = wire.toInt().toLong()
    override fun wrapValue() = ValueWrapper(value.toInt())
}

/** sint64 */
class SInt64Node(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    /**
     * Zigzag decoding: a wire of 1 gives -1, and a wire of 2 gives 1.
     */
    override val value: Long get() = CodedInputStream.decodeZigZag64(wire)
    override fun wrapValue() = ValueWrapper(value)
}

/** fixed32 */
class UInt32ValueNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    /**
     * Stays unsigned: a wire of 0xFFFFFFFF gives 4294967295.
     */
    override val value: Long get() = wire and 0xFFFFFFFFL
    override fun wrapValue() = ValueWrapper(wire.toUInt())
}

/** fixed64 */
class ULongNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    override val value: Long get() = wire
    override fun wrapValue() = ValueWrapper(wire.toULong())
}

class BoolNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    /**
     * Any non-zero wire reads as true, with a value of 1.
     */
    override val value: Long get() = if (wire != 0L) 1 else 0
    override fun wrapValue() = ValueWrapper(wire != 0L)
}

/** An enum's number and, when the enum lists it, its name. */
class EnumValue(val number: Int, val name: String?) {
    override fun toString() = name ?: number.toString()
}

class EnumValueNode(fd: FieldDescriptor, wire: Long) : LongValueNode(fd, wire) {
    override val value: Long get() = wire.toInt().toLong()
    /**
     * Computed once at construction. The name is null when the enum lists no value for the number,
     * and the number is then shown instead.
     */
    val enumValue = EnumValue(wire.toInt(), fd.enumType.findValue(wire.toInt())?.name())
    override fun wrapValue() = ValueWrapper(wire.toInt())
    override fun valueTitle() = enumValue.toString()
}

/**
 * Picks the node class for a varint-encoded field type; fixed, length-delimited and group types
 * throw.
 */
fun varintValue(fd: FieldDescriptor, value: Long): ItemNode = when (fd.fieldType) {
    FieldType.INT32 -> Int32Node(fd, value)
    FieldType.SINT32 -> IntNode(fd, value)
    FieldType.UINT32 -> UInt32Node(fd, value)
    FieldType.INT64 -> LongNode(fd, value)
    FieldType.SINT64 -> SInt64Node(fd, value)
    FieldType.UINT64 -> UInt64Node(fd, value)
    FieldType.BOOL -> BoolNode(fd, value)
    FieldType.ENUM -> EnumValueNode(fd, value)
    else -> throw IllegalArgumentException("${fd.fieldType} is not a varint type")
}

fun fixed32Value(fd: FieldDescriptor, value: Int): ItemNode = when (fd.fieldType) {
    // Masked so that the stored wire is never negative; ShortNode and UInt32ValueNode read it back
    // as signed or unsigned.
    FieldType.FIXED32 -> UInt32ValueNode(fd, value.toLong() and 0xFFFFFFFFL)
    FieldType.SFIXED32 -> ShortNode(fd, value.toLong() and 0xFFFFFFFFL)
    FieldType.FLOAT -> FloatNode(fd, value)
    else -> throw IllegalArgumentException("${fd.fieldType} is not a fixed32 type")
}

fun fixed64Value(fd: FieldDescriptor, value: Long): ItemNode = when (fd.fieldType) {
    FieldType.FIXED64 -> ULongNode(fd, value)
    FieldType.SFIXED64 -> LongNode(fd, value)
    FieldType.DOUBLE -> DoubleNode(fd, value)
    else -> throw IllegalArgumentException("${fd.fieldType} is not a fixed64 type")
}

/**
 * The node of a field that the data does not set: its default value where the field has no presence (and in
 * map entries, whose key and value are always written), else [NullField].
 */
fun emptyValue(fd: FieldDescriptor): ItemNode {
    // Fields with explicit presence stay empty, except inside map entries.
    if (fd.label != FieldPresence.IMPLICIT && !fd.parent.isMapEntry()) return NullField(fd)
    return when (fd.fieldType) {
        // Messages have no default value to fill in, even as the value of a map entry.
        FieldType.MESSAGE, FieldType.GROUP -> NullField(fd)
        FieldType.STRING -> StringNode(fd, Utf8String.empty())
        FieldType.BYTES -> BytesNode(fd, ByteArray(0))
        else -> when (fd.fieldType.wireType) {
            WireFormat.WIRETYPE_FIXED32 -> fixed32Value(fd, 0)
            WireFormat.WIRETYPE_FIXED64 -> fixed64Value(fd, 0)
            else -> varintValue(fd, 0)
        }
    }
}
