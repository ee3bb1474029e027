/*
 * Parses Protocol Buffers wire data without a schema into a tree of RawElement records. readFields
 * walks one message in order, and readUntil recurses for each group, returning when it meets the
 * matching end tag. readFrames splits a length-prefixed stream into one reader per message.
 * Payload leaves the meaning of length-delimited bytes open: it parses them as a nested message,
 * packed varints, packed fixed32 or packed fixed64 values only when that view is first read.
 * Malformed data raises InvalidProtocolBufferException at the moment of that access.
 */
package app.export

import com.google.protobuf.CodedInputStream
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.WireFormat

/** Reads the records of Protocol Buffers data without a message type. */
class WireReader(private val data: ByteArray) {

    /** The records of one message, in the order they appear. */
    fun readFields(): List<RawElement> {
        val input = CodedInputStream.newInstance(data)
        // A null group marks the top level: there, the end of the input ends the message normally,
        // and any end-group tag fails because no number equals null.
        return readUntil(input, null)
    }

    /** A stream of messages, each preceded by its length as a varint. */
    fun readFrames(): List<WireReader> {
        val input = CodedInputStream.newInstance(data)
        val frames = mutableListOf<WireReader>()
        while (!input.isAtEnd) {
            // readRawVarint32 keeps only 32 bits, so a length of 2^31 or more turns negative and
            // is rejected.
            val length = input.readRawVarint32()
            if (length < 0) throw InvalidProtocolBufferException("Negative message length in the stream")
            // readRawBytes throws when fewer bytes remain than the prefix claims, so a truncated
            // last frame fails.
            frames += WireReader(input.readRawBytes(length))
        }
        return frames
    }

    private fun readUntil(input: CodedInputStream, group: Int?): List<RawElement> {
        val result = mutableListOf<RawElement>()
        while (true) {
            // Running out of input inside a group is an error, because the group never got its end
            // tag.
            if (input.isAtEnd) {
                if (group != null) throw InvalidProtocolBufferException("Group $group is not closed")
                return result
            }
            val tag = input.readTag()
            val number = WireFormat.getTagFieldNumber(tag)
            if (number == 0) throw InvalidProtocolBufferException("Field number 0 is not allowed")
            when (WireFormat.getTagWireType(tag)) {
                // The varint is kept as a raw 64-bit value, with no zigzag or sign decoding; how
                // to read it is decided later.
                WireFormat.WIRETYPE_VARINT -> result += VarintItem(number, input.readRawVarint64())
                WireFormat.WIRETYPE_FIXED64 -> result += Fixed64Item(number, input.readRawLittleEndian64())
                WireFormat.WIRETYPE_FIXED32 -> result += Fixed32Item(number, input.readRawLittleEndian32())
                WireFormat.WIRETYPE_LENGTH_DELIMITED -> result += LengthItem(number, input.readByteArray())
                // Passing the number means this group closes only at an end tag with the same
                // number, and nested groups recurse further in.
                WireFormat.WIRETYPE_START_GROUP -> result += GroupItem(number, readUntil(input, number))
                WireFormat.WIRETYPE_END_GROUP -> {
                    // Inside group 3, an end tag for 4 fails here, as does any end tag at the top
                    // level.
                    if (number != group) throw InvalidProtocolBufferException("End of group $number does not match")
                    return result
                }
                else -> throw InvalidProtocolBufferException("Invalid wire type in tag $tag")
            }
        }
    }
}

/** One record of Protocol Buffers data: its field number and what its wire type holds. */
sealed class RawElement(private val number: Int) {
    fun number() = number
    /**
     * Group records report WIRETYPE_START_GROUP, since the end tag is implied by the nesting.
     */
    abstract fun wireType(): Int
}

class VarintItem(number: Int, val value: Long) : RawElement(number) {
    override fun wireType() = WireFormat.WIRETYPE_VARINT
}

class Fixed64Item(number: Int, val value: Long) : RawElement(number) {
    override fun wireType() = WireFormat.WIRETYPE_FIXED64
}

class Fixed32Item(number: Int, val value: Int) : RawElement(number) {
    override fun wireType() = WireFormat.WIRETYPE_FIXED32
}

class LengthItem(number: Int, data: ByteArray) : RawElement(number) {
    val payload = Payload(data)
    override fun wireType() = WireFormat.WIRETYPE_LENGTH_DELIMITED
}

class GroupItem(number: Int, val items: List<RawElement>) : RawElement(number) {
    override fun wireType() = WireFormat.WIRETYPE_START_GROUP
}

/** The bytes of a length-delimited record, read on demand as a message, a packed list or plain bytes. */
class Payload(val bytes: ByteArray) {
    /**
     * Each lazy view is parsed on first access and the result is reused after that; a view that is
     * never read is never parsed.
     */
    val items: List<RawElement> by lazy { WireReader(bytes).readFields() }

    /**
     * Varints have no fixed width, so there is no length check here; a cut-off final varint throws
     * from readRawVarint64.
     */
    val packedVarints: List<Long> by lazy { readPacked { it.readRawVarint64() } }

    val packedFixed32: List<Int> by lazy {
        // 12 bytes give three values, while 10 bytes are rejected before any read.
        if (bytes.size % 4 != 0) throw InvalidProtocolBufferException("Packed fixed32 data is not a multiple of 4 bytes")
        readPacked { it.readRawLittleEndian32() }
    }

    val packedFixed64: List<Long> by lazy {
        if (bytes.size % 8 != 0) throw InvalidProtocolBufferException("Packed fixed64 data is not a multiple of 8 bytes")
        readPacked { it.readRawLittleEndian64() }
    }

    /**
     * Reads until the bytes are used up, so an empty payload gives an empty list.
     */
    private fun <T> readPacked(read: (CodedInputStream) -> T): List<T> {
        val input = CodedInputStream.newInstance(bytes)
        val result = mutableListOf<T>()
        while (!input.isAtEnd) result += read(input)
        return result
    }
}
