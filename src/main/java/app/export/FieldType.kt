/*
 * Maps descriptor field type numbers to protobuf wire types and wraps the protobuf library's size
 * helpers. FieldType.fromNumber throws on a number it does not list, while WireType.fromNumber
 * answers null.
 */
package app.export

enum class FieldType(private val protoNumber: Int, private val wire: Int) {
    DOUBLE(1, 1),
    FLOAT(2, 5),
    INT64(3, 0),
    UINT64(4, 0),
    INT32(5, 0),
    FIXED64(6, 1),
    FIXED32(7, 5),
    BOOL(8, 0),
    STRING(9, 2),
    GROUP(10, 3),
    MESSAGE(11, 2),
    BYTES(12, 2),
    UINT32(13, 0),
    ENUM(14, 0),
    SFIXED32(15, 5),
    SFIXED64(16, 1),
    SINT32(17, 0),
    SINT64(18, 0);

    fun wireType() = wire

    companion object {
        /**
         * Looks up by the descriptor type number, not the ordinal: 9 gives STRING, and 0 or 19
         * throw.
         */
        fun fromNumber(number: Int): FieldType =
            entries.firstOrNull { it.protoNumber == number } ?: throw IllegalArgumentException("Unknown field type $number")
    }
}

val FieldType.wireType: Int get() = wireType()

enum class WireType(val number: Int) {
    VARINT(0), FIXED64(1), BYTES(2), GROUP(3), FIXED32(5);

    companion object {
        /**
         * Returns null for a number with no entry, such as 4 or 6.
         */
        fun fromNumber(number: Int): WireType? = entries.firstOrNull { it.number == number }
    }
}

enum class FieldPresence { IMPLICIT, OPTIONAL, REQUIRED, REPEATED, MAP, ONEOF }

enum class Syntax { PROTO2, PROTO3, EDITION2023 }

object WireSizes {
    /**
     * Depends only on the field number: fields 1 to 15 take one byte, field 16 takes two.
     */
    fun tagSize(number: Int): Long = com.google.protobuf.CodedOutputStream.computeTagSize(number).toLong()

    /**
     * Length prefix plus content: a length of 300 needs a 2-byte prefix, giving 302.
     */
    fun lengthDelimitedSize(length: Int): Int =
        com.google.protobuf.CodedOutputStream.computeUInt32SizeNoTag(length) + length
}

class UnresolvedTypeException(val typeName: String) : RuntimeException("Unresolved type: $typeName")
