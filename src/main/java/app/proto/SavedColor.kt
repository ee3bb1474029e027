/*
 * Defines a proto3 message with two 32-bit integers, light and dark, stored as fixed32 fields 1
 * and 2, plus its wire adapter. A value of 0 is the proto3 default and is neither counted nor
 * written, so decoding a message without a field yields 0 for it. Unknown fields are kept through
 * decode and encode and take part in equals and hashCode.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class SavedColor(
    val light: Int = 0,
    val dark: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<SavedColor, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is SavedColor) return false
        // Unknown fields are compared too, so two colors with equal light and dark can still
        // differ.
        return unknownFields == other.unknownFields && light == other.light && dark == other.dark
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + light.hashCode()
            result = result * 37 + dark.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Unknown fields are not shown here, although equals compares them.
     */
    override fun toString(): String = "SavedColor{light=$light, dark=$dark}"

    fun copy(light: Int = this.light, dark: Int = this.dark, unknownFields: ByteString = this.unknownFields): SavedColor =
        SavedColor(light, dark, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<SavedColor> = object : ProtoAdapter<SavedColor>(
            FieldEncoding.LENGTH_DELIMITED,
            SavedColor::class,
            "type.googleapis.com/pb.SavedColor",
            Syntax.PROTO_3,
            null,
            "userdata.proto"
        ) {
            override fun encodedSize(value: SavedColor): Int {
                var size = value.unknownFields.size
                // A fixed32 field with tag 1 or 2 costs one tag byte plus four value bytes, so
                // light=1 and dark=0 gives 5 bytes plus the unknown fields.
                if (value.light != 0) size += FIXED32.encodedSizeWithTag(1, value.light)
                if (value.dark != 0) size += FIXED32.encodedSizeWithTag(2, value.dark)
                return size
            }

            override fun encode(writer: ProtoWriter, value: SavedColor) {
                if (value.light != 0) FIXED32.encodeWithTag(writer, 1, value.light)
                if (value.dark != 0) FIXED32.encodeWithTag(writer, 2, value.dark)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: SavedColor) {
                writer.writeBytes(value.unknownFields)
                // Written dark first because the reverse writer fills from the end, yielding the
                // same byte order as the forward encode.
                if (value.dark != 0) FIXED32.encodeWithTag(writer, 2, value.dark)
                if (value.light != 0) FIXED32.encodeWithTag(writer, 1, value.light)
            }

            override fun decode(reader: ProtoReader): SavedColor {
                var light = 0
                var dark = 0
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A repeated tag overwrites the earlier value, so the last one on the wire
                        // wins.
                        1 -> light = FIXED32.decode(reader)
                        2 -> dark = FIXED32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return SavedColor(light, dark, unknownFields)
            }

            // Keeps light and dark and drops only the unknown fields.
            override fun redact(value: SavedColor): SavedColor = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
