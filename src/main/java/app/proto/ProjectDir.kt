/*
 * Defines a proto3 message holding a last export directory and a list of recent directories, with
 * an adapter that sizes, encodes, decodes and redacts it in protobuf wire format. Instances are
 * never changed in place; copy() builds a new one from the current fields. Fields with
 * unrecognised tags are collected while decoding and written back when encoding, so they survive a
 * round trip. equals and hashCode both count those unknown fields, and the hash is cached in the
 * Message base class.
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

class ProjectDir(
    val lastExportDirectory: String = "",
    recentDirectories: List<String> = emptyList(),
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ProjectDir, Nothing>(ADAPTER, unknownFields) {
    val recentDirectories: List<String> = immutableCopyOf("recentDirectories", recentDirectories)

    /**
     * Always throws, so callers derive changed instances with copy() instead of a builder.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ProjectDir) return false
        if (unknownFields != other.unknownFields) return false
        if (lastExportDirectory != other.lastExportDirectory) return false
        if (recentDirectories != other.recentDirectories) return false
        return true
    }

    override fun hashCode(): Int {
        // The base class stores 0 until the hash is first computed, so a hash that works out to
        // exactly 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + lastExportDirectory.hashCode()
            result = result * 37 + recentDirectories.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // The directory is always listed, even when empty, while the list appears only when it has
        // entries, e.g. ProjectDir{lastExportDirectory=out, recentDirectories=[a, b]}.
        result += """lastExportDirectory=${sanitize(lastExportDirectory)}"""
        if (recentDirectories.isNotEmpty()) result += """recentDirectories=$recentDirectories"""
        return result.joinToString(prefix = "ProjectDir{", separator = ", ", postfix = "}")
    }

    fun copy(
        lastExportDirectory: String = this.lastExportDirectory,
        recentDirectories: List<String> = this.recentDirectories,
        unknownFields: ByteString = this.unknownFields,
    ): ProjectDir = ProjectDir(lastExportDirectory, recentDirectories, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ProjectDir> = object : ProtoAdapter<ProjectDir>(
            FieldEncoding.LENGTH_DELIMITED,
            ProjectDir::class,
            "type.googleapis.com/pb.ProjectDir",
            Syntax.PROTO_3,
            null,
            "userdata.proto"
        ) {
            override fun encodedSize(value: ProjectDir): Int {
                var size = value.unknownFields.size
                // Must make the same skip decision as both encode methods: an empty string is the
                // proto3 default and is not written, so it adds nothing to the size.
                if (value.lastExportDirectory != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.lastExportDirectory)
                // An empty list adds 0; each entry adds its own tag, length and bytes under field
                // 2.
                size += ProtoAdapter.STRING.asRepeated().encodedSizeWithTag(2, value.recentDirectories)
                return size
            }

            override fun encode(writer: ProtoWriter, value: ProjectDir) {
                if (value.lastExportDirectory != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.lastExportDirectory)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.recentDirectories)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so fields go in opposite order:
            // unknown fields first, so they end up last, as in the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: ProjectDir) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.STRING.asRepeated().encodeWithTag(writer, 2, value.recentDirectories)
                if (value.lastExportDirectory != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.lastExportDirectory)
            }

            override fun decode(reader: ProtoReader): ProjectDir {
                var lastExportDirectory: String = ""
                val recentDirectories = mutableListOf<String>()
                // forEachTag returns the unknown-field bytes gathered by readUnknownField for
                // every tag other than 1 and 2.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If field 1 appears more than once, the last value wins; each field 2
                        // occurrence is appended, keeping wire order.
                        1 -> lastExportDirectory = ProtoAdapter.STRING.decode(reader)
                        2 -> recentDirectories.add(ProtoAdapter.STRING.decode(reader))
                        else -> reader.readUnknownField(tag)
                    }
                }
                return ProjectDir(lastExportDirectory, recentDirectories, unknownFields)
            }

            // Only unknown fields are dropped; both known fields are kept as they are.
            override fun redact(value: ProjectDir): ProjectDir = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
