/*
 * Holds a proto3 message whose one known field is an ordered list of strings, plus any bytes under
 * field numbers it does not recognise. The companion ADAPTER does all wire work. Its encode writes
 * each list element as its own field-1 record and then appends the unknown bytes. Its decode
 * gathers field-1 records in order and routes every other tag into unknownFields. Its encodedSize
 * adds up the same pieces as encode, so a writer can size the message first; copy and redact
 * return new instances instead of changing this one.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.sanitize
import okio.ByteString

class DragDropPath(
    path: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<DragDropPath, Nothing>(ADAPTER, unknownFields) {
    /**
     * Element order is the order passed in or read from the wire; an empty list is the proto3
     * default and adds no bytes when encoded.
     */
    val path: List<String> = immutableCopyOf("path", path)

    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DragDropPath) return false
        if (unknownFields != other.unknownFields) return false
        if (path != other.path) return false
        return true
    }

    override fun hashCode(): Int {
        // The result is cached in the base class field, where zero means not yet computed, so a
        // message whose hash works out to zero is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + path.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // An empty list is left out, so a default instance prints as DragDropPath{}.
        if (path.isNotEmpty()) result += """path=${sanitize(path)}"""
        return result.joinToString(prefix = "DragDropPath{", separator = ", ", postfix = "}")
    }

    fun copy(
        path: List<String> = this.path,
        unknownFields: ByteString = this.unknownFields,
    ): DragDropPath = DragDropPath(path, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<DragDropPath> = object : ProtoAdapter<DragDropPath>(
            FieldEncoding.LENGTH_DELIMITED,
            DragDropPath::class,
            "type.googleapis.com/pb.DragDropPath",
            Syntax.PROTO_3,
            null,
            "dragdrop.proto"
        ) {
            override fun encodedSize(`value`: DragDropPath): Int {
                var size = value.unknownFields.size
                // Each element costs one key byte plus a length varint plus its UTF-8 bytes; for
                // ["a", "bc"] that is (1+1+1) + (1+1+2) = 7 bytes before unknownFields are added.
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(1, value.path)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: DragDropPath) {
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.path)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: DragDropPath) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 1, value.path)
            }

            override fun decode(reader: ProtoReader): DragDropPath {
                val path = mutableListOf<String>()
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // Each tag-1 record appends one element, so repeated tags build the list
                        // in wire order rather than replacing each other.
                        1 -> path.add(ProtoAdapter.STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return DragDropPath(
                    path = path,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are dropped; path is kept unchanged.
            override fun redact(`value`: DragDropPath): DragDropPath = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
