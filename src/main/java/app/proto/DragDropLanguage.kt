/*
 * Holds an ordered list of CodeGeneration messages as repeated protobuf field 1 and converts it to
 * and from wire bytes through ADAPTER. Decoding appends each tag-1 entry in stream order and keeps
 * every other tag as raw bytes in unknownFields, which encoding writes back after the list so that
 * unrecognised data survives a round trip. Equality and the cached hash cover both the list and
 * those raw bytes.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import okio.ByteString

class DragDropLanguage(
    items: List<CodeGeneration> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DragDropLanguage, Nothing>(ADAPTER, unknownFields) {
    /**
     * Stored through immutableCopyOf so the message exposes a read-only list, ordered as the items
     * were passed in or decoded.
     */
    val items: List<CodeGeneration> = immutableCopyOf("items", items)

    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DragDropLanguage) return false
        if (unknownFields != other.unknownFields) return false
        if (items != other.items) return false
        return true
    }

    override fun hashCode(): Int {
        // super.hashCode caches the value with 0 meaning not yet computed, so a hash that works
        // out to exactly 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + items.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list prints as DragDropLanguage{} because the field is left out entirely.
        if (items.isNotEmpty()) result += """items=$items"""
        return result.joinToString(prefix = "DragDropLanguage{", separator = ", ", postfix = "}")
    }

    /**
     * Unlike RequestContent.copy, both arguments are required here, so callers must pass
     * unknownFields explicitly.
     */
    fun copy(items: List<CodeGeneration>, unknownFields: ByteString): DragDropLanguage =
            DragDropLanguage(items, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DragDropLanguage> = object : ProtoAdapter<DragDropLanguage>(
            FieldEncoding.LENGTH_DELIMITED, 
            DragDropLanguage::class, 
            "type.googleapis.com/pb.DragDropLanguage", 
            Syntax.PROTO_3, 
            null, 
            "dragdrop.proto"
        ) {
            override fun encodedSize(`value`: DragDropLanguage): Int {
                var size = value.unknownFields.size
                // Each element costs a one-byte key for tag 1, a length prefix and its body: two
                // items encoding to 3 bytes each give 5 + 5 = 10 bytes, added to the size of
                // unknownFields.
                size += CodeGeneration.ADAPTER.asRepeated().encodedSizeWithTag(1, value.items)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: DragDropLanguage) {
                CodeGeneration.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so writing unknownFields first
            // places it after the items in the output, matching the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: DragDropLanguage) {
                writer.writeBytes(value.unknownFields)
                CodeGeneration.ADAPTER.asRepeated().encodeWithTag(writer, 1, value.items)
            }

            override fun decode(reader: ProtoReader): DragDropLanguage {
                val items = mutableListOf<CodeGeneration>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> items.add(CodeGeneration.ADAPTER.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DragDropLanguage(
                    items = items,
                    unknownFields = unknownFields
                )
            }

            // Each item is redacted by CodeGeneration's adapter and unknownFields is replaced with
            // an empty ByteString, so no unrecognised bytes remain in the result.
            override fun redact(`value`: DragDropLanguage): DragDropLanguage = value.copy(
                items = value.items.redactElements(CodeGeneration.ADAPTER),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
