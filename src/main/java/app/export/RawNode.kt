/*
 * Keeps protobuf records that the message type does not know, exactly as they were read, with one
 * subclass for each wire type. Each subclass reports its encoded size as the tag size plus the
 * size of its payload. Each writes itself back through CodedOutputStream under its own field
 * number, so a tree holding these nodes encodes back to the same records. The base class supplies
 * the key from the wire type and number, a descriptor of "unknown " plus the lowercased wire type
 * name, and an always-present value. It never reports a missing required field. Group nodes hold
 * their nested records as children between a start tag and an end tag.
 */
package app.export

import app.common.ValueWrapper
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.WireFormat

/** A record of a field the message type does not know, kept as read. */
sealed class RawNode(val number: Int, private val wireType: WireType) : Node() {
    override val keyField: KeyField get() = UnknownKey(wireType, number)
    override fun getDescriptor() = Descriptor("unknown " + wireType.name.lowercase())
    override fun hasValue() = true
    override fun checkRequired(): ValidationError? = null
    /**
     * Every subclass's size starts from this; a group counts it twice, once for its start tag and
     * once for its end tag.
     */
    protected val tagSize: Long get() = WireSizes.tagSize(number)
}

class VarintRawNode(number: Int, val value: Long) : RawNode(number, WireType.VARINT) {
    /**
     * The value is sized as an unsigned 64-bit varint, so 300 takes 2 bytes while any negative
     * value, such as -1, takes 10.
     */
    override fun getSerializedSize() = tagSize + CodedOutputStream.computeUInt64SizeNoTag(value)
    override fun writeTo(stream: CodedOutputStream) = stream.writeUInt64(number, value)
    override fun copy() = VarintRawNode(number, value)
    override fun wrapValue() = ValueWrapper(value)
    override fun valueTitle() = value.toString()
}

class Fixed64RawNode(number: Int, val value: Long) : RawNode(number, WireType.FIXED64) {
    override fun getSerializedSize() = tagSize + 8
    override fun writeTo(stream: CodedOutputStream) = stream.writeFixed64(number, value)
    override fun copy() = Fixed64RawNode(number, value)
    override fun wrapValue() = ValueWrapper(value)
    override fun valueTitle() = value.toString()
}

class Fixed32RawNode(number: Int, val value: Int) : RawNode(number, WireType.FIXED32) {
    override fun getSerializedSize() = tagSize + 4
    override fun writeTo(stream: CodedOutputStream) = stream.writeFixed32(number, value)
    override fun copy() = Fixed32RawNode(number, value)
    override fun wrapValue() = ValueWrapper(value)
    override fun valueTitle() = value.toString()
}

class LengthRawNode(number: Int, val value: ByteArray) : RawNode(number, WireType.BYTES) {
    /**
     * lengthSize adds the varint length prefix to the byte count: 200 bytes cost 2 + 200 = 202,
     * plus the tag.
     */
    override fun getSerializedSize() = tagSize + lengthSize(value.size.toLong())
    override fun writeTo(stream: CodedOutputStream) = stream.writeByteArray(number, value)
    override fun copy() = LengthRawNode(number, value)
    override fun wrapValue() = ValueWrapper(value)
    /**
     * Uses the singular only for a size of 1, so an empty array shows "0 bytes".
     */
    override fun valueTitle() = if (value.size == 1) "1 byte" else "${value.size} bytes"
}

class GroupRawNode(number: Int, records: MutableList<RawNode>) : RawNode(number, WireType.GROUP) {
    init {
        addAll(records)
    }

    /**
     * With field 5 holding one varint record, 1, the size is 2 × 1 for the start and end tags plus
     * 1 + 1 for the child, which is 4.
     */
    override fun getSerializedSize() = 2 * tagSize + children.sumOf { it.getSerializedSize() }

    override fun writeTo(stream: CodedOutputStream) {
        stream.writeTag(number, WireFormat.WIRETYPE_START_GROUP)
        children.forEach { it.writeTo(stream) }
        stream.writeTag(number, WireFormat.WIRETYPE_END_GROUP)
    }

    /**
     * Copies each child in turn; the cast is needed because children are typed as TreeNode.
     */
    override fun copy() = GroupRawNode(number, children.mapTo(mutableListOf()) { it.copy() as RawNode })
}
