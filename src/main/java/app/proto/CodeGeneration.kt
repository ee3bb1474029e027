/*
 * Holds one proto3 message with a flag and two strings, together with the ProtoAdapter that turns
 * it into protobuf bytes and back. Values are immutable: changes go through copy, which builds a
 * new instance and keeps the unknown bytes unless told otherwise. The adapter omits each field
 * that holds its default, and decode starts from those same defaults, so an omitted field and a
 * field at its default read back alike. Field numbers do not follow declaration order: checked is
 * 3, language 1 and path 2, and both encoders produce checked's bytes first.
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

/**
 * Bytes the decoder cannot match to a known tag are kept in unknownFields and written back after
 * the known fields, so a read and rewrite keeps them.
 */
class CodeGeneration(
    val checked: Boolean = false,
    val language: String = "",
    val path: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<CodeGeneration, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is CodeGeneration) return false
        if (unknownFields != other.unknownFields) return false
        if (checked != other.checked) return false
        if (language != other.language) return false
        if (path != other.path) return false
        return true
    }

    /**
     * The hash is cached in the base class's hashCode field, where 0 means not yet computed; a
     * message whose hash really comes out as 0 is recomputed on every call but still gives the
     * same number.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + checked.hashCode()
            result = result * 37 + language.hashCode()
            result = result * 37 + path.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * The unknown bytes are left out of the text, so two unequal messages can print alike.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """checked=$checked"""
        result += """language=${sanitize(language)}"""
        result += """path=${sanitize(path)}"""
        return result.joinToString(prefix = "CodeGeneration{", separator = ", ", postfix = "}")
    }

    fun copy(
        checked: Boolean = this.checked,
        language: String = this.language,
        path: String = this.path,
        unknownFields: ByteString = this.unknownFields,
    ): CodeGeneration = CodeGeneration(checked, language, path, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<CodeGeneration> = object : ProtoAdapter<CodeGeneration>(
            FieldEncoding.LENGTH_DELIMITED,
            CodeGeneration::class,
            "type.googleapis.com/pb.CodeGeneration",
            Syntax.PROTO_3,
            null,
            "project.proto"
        ) {
            override fun encodedSize(value: CodeGeneration): Int {
                var size = value.unknownFields.size
                if (value.checked != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.checked)
                if (value.language != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.language)
                if (value.path != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.path)
                return size
            }

            override fun encode(writer: ProtoWriter, value: CodeGeneration) {
                if (value.checked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.checked)
                if (value.language != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.language)
                if (value.path != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.path)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter builds its output back to front, so the calls run opposite to the
            // forward encoder and the bytes still come out as checked, language, path, then the
            // unknown fields.
            override fun encode(writer: ReverseProtoWriter, value: CodeGeneration) {
                writer.writeBytes(value.unknownFields)
                if (value.path != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.path)
                if (value.language != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.language)
                if (value.checked != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.checked)
            }

            // Each var starts at its proto3 default, so a field absent from the input, as the
            // encoders leave it when it holds that default, decodes to the default; a tag seen
            // twice keeps its last value.
            override fun decode(reader: ProtoReader): CodeGeneration {
                var checked: Boolean = false
                var language: String = ""
                var path: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        3 -> checked = ProtoAdapter.BOOL.decode(reader)
                        1 -> language = ProtoAdapter.STRING.decode(reader)
                        2 -> path = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return CodeGeneration(checked, language, path, unknownFields)
            }

            // Redaction keeps every known field and drops only the unknown bytes.
            override fun redact(value: CodeGeneration): CodeGeneration = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
