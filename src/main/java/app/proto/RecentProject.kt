/*
 * Describes a recent-project record with three strings and a FileType, carried as a proto3 message
 * with its unrecognised bytes preserved. The companion ADAPTER maps the fields to numbers 1, 2, 9
 * and 7, and it skips any field still at its default when sizing or encoding. Its decode starts
 * every field at that default and overwrites it as tags arrive, so a field set to its default and
 * a missing field give the same object. An unknown FileType number is kept in unknownFields, so
 * decoding and re-encoding preserves it.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class RecentProject(
    val path: String = "",
    val name: String = "",
    val tag: String = "",
    val file_type: FileType = FileType.SINGLE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<RecentProject, Nothing>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown bytes take part in equality, so two records with the same four fields but different
     * unrecognised data are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RecentProject) return false
        if (unknownFields != other.unknownFields) return false
        if (path != other.path) return false
        if (name != other.name) return false
        if (tag != other.tag) return false
        if (file_type != other.file_type) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // The fields are folded in declaration order with multiplier 37, starting from the
            // unknown bytes' hash; the total is cached in the base class, and zero counts as not
            // yet computed.
            result = result * 37 + path.hashCode()
            result = result * 37 + name.hashCode()
            result = result * 37 + tag.hashCode()
            result = result * 37 + file_type.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Unlike the list message, all four fields are printed even when they hold defaults, e.g.
        // RecentProject{path=, name=, tag=, file_type=SINGLE} for a default instance.
        result += """path=${sanitize(path)}"""
        result += """name=${sanitize(name)}"""
        result += """tag=${sanitize(tag)}"""
        result += """file_type=$file_type"""
        return result.joinToString(prefix = "RecentProject{", separator = ", ", postfix = "}")
    }

    fun copy(
        path: String = this.path,
        name: String = this.name,
        tag: String = this.tag,
        file_type: FileType = this.file_type,
        unknownFields: ByteString = this.unknownFields,
    ): RecentProject = RecentProject(path, name, tag, file_type, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RecentProject> = object : ProtoAdapter<RecentProject>(
            FieldEncoding.LENGTH_DELIMITED,
            RecentProject::class,
            "type.googleapis.com/pb.RecentProject",
            Syntax.PROTO_3,
            null,
            "userdata.proto"
        ) {
            override fun encodedSize(`value`: RecentProject): Int {
                var size = value.unknownFields.size
                if (value.path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.path)
                if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.name)
                // Tag 9 is still a one-byte key, since (9 << 3) | 2 = 74 is below 128, so a tag of
                // "ab" costs 1 + 1 + 2 = 4 bytes.
                if (value.tag != "") size += ProtoAdapter.STRING.encodedSizeWithTag(9, value.tag)
                if (value.file_type != FileType.SINGLE) size += FileType.ADAPTER.encodedSizeWithTag(7,
                        value.file_type)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: RecentProject) {
                // Fields go out in declaration order (1, 2, 9, 7), not in field-number order;
                // decode accepts them in any order.
                if (value.path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.path)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
                if (value.tag != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.tag)
                if (value.file_type != FileType.SINGLE) FileType.ADAPTER.encodeWithTag(writer, 7, value.file_type)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: RecentProject) {
                // ReverseProtoWriter fills its output from the end backwards, so this is the exact
                // reverse of the forward encode and yields the same bytes: path first and unknown
                // bytes last.
                writer.writeBytes(value.unknownFields)
                if (value.file_type != FileType.SINGLE) FileType.ADAPTER.encodeWithTag(writer, 7, value.file_type)
                if (value.tag != "") ProtoAdapter.STRING.encodeWithTag(writer, 9, value.tag)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.name)
                if (value.path != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.path)
            }

            override fun decode(reader: ProtoReader): RecentProject {
                var path: String = ""
                var name: String = ""
                var tag: String = ""
                var file_type: FileType = FileType.SINGLE
                // When a tag appears more than once, each later value overwrites the earlier one.
                val unknownFields = reader.forEachTag { fieldNumber ->
                    when (fieldNumber) {
                        1 -> path = ProtoAdapter.STRING.decode(reader)
                        2 -> name = ProtoAdapter.STRING.decode(reader)
                        9 -> tag = ProtoAdapter.STRING.decode(reader)
                        // If the number is not a FileType constant, file_type keeps whatever it
                        // held before: SINGLE, or a value from an earlier tag 7.
                        7 -> try {
                            file_type = FileType.ADAPTER.decode(reader)
                        } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            // Unrecognised enum values are kept as unknown varint fields
                            reader.addUnknownField(fieldNumber, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(fieldNumber)
                    }
                }
                return RecentProject(
                    path = path,
                    name = name,
                    tag = tag,
                    file_type = file_type,
                    unknownFields = unknownFields
                )
            }

            // Only unknown bytes are cleared; path, name, tag and file_type are kept.
            override fun redact(`value`: RecentProject): RecentProject = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
