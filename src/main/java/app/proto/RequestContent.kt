/*
 * Models a request carrying a version string plus at most one of four payloads (check, license,
 * email or verify) and maps it to protobuf fields 1 through 5 through ADAPTER. The constructor
 * enforces the single-payload rule, so every path that builds an instance, including decode and
 * copy, goes through that check. Encoding skips an empty version and absent payloads, then appends
 * unknownFields; decoding gathers each known tag into a local variable and keeps the rest as raw
 * unknown bytes.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.countNonNull
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class RequestContent(
    val version: String = "",
    val check: Check? = null,
    val license: ByteString? = null,
    val email: Email? = null,
    val verify: ExportState? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<RequestContent, Nothing>(ADAPTER, unknownFields) {
    init {
        // Throws IllegalArgumentException when two or more payloads are set; version and
        // unknownFields are not counted, so RequestContent(version = "2", check = c) passes while
        // also adding email = e fails.
        require(countNonNull(check, license, email, verify) <= 1) {
            "At most one of check, license, email, verify may be non-null"
        }
    }

    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RequestContent) return false
        if (unknownFields != other.unknownFields) return false
        if (version != other.version) return false
        if (check != other.check) return false
        if (license != other.license) return false
        if (email != other.email) return false
        if (verify != other.verify) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + version.hashCode()
            // A null payload contributes 0, but each slot sits at its own position in the
            // 37-multiplier chain, so which payload is set still affects the hash.
            result = result * 37 + (check?.hashCode() ?: 0)
            result = result * 37 + (license?.hashCode() ?: 0)
            result = result * 37 + (email?.hashCode() ?: 0)
            result = result * 37 + (verify?.hashCode() ?: 0)
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Version is always printed, even when empty, and goes through sanitize; the payloads
        // appear only when non-null.
        result += """version=${sanitize(version)}"""
        if (check != null) result += """check=$check"""
        if (license != null) result += """license=$license"""
        if (email != null) result += """email=$email"""
        if (verify != null) result += """verify=$verify"""
        return result.joinToString(prefix = "RequestContent{", separator = ", ", postfix = "}")
    }

    /**
     * Every parameter defaults to the current value, so copy(version = "3") keeps the existing
     * payload, while setting a second payload here trips the init check.
     */
    fun copy(
        version: String = this.version,
        check: Check? = this.check,
        license: ByteString? = this.license,
        email: Email? = this.email,
        verify: ExportState? = this.verify,
        unknownFields: ByteString = this.unknownFields,
    ): RequestContent = RequestContent(version, check, license, email, verify, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RequestContent> = object : ProtoAdapter<RequestContent>(
            FieldEncoding.LENGTH_DELIMITED, 
            RequestContent::class, 
            "type.googleapis.com/pb.RequestContent", 
            Syntax.PROTO_3, 
            null, 
            "server.proto"
        ) {
            override fun encodedSize(`value`: RequestContent): Int {
                var size = value.unknownFields.size
                // Proto3 leaves an empty string off the wire: "" adds nothing, while "1.0" adds a
                // one-byte key, a one-byte length and three bytes, 5 in all.
                if (value.version != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.version)
                // encodedSizeWithTag returns 0 for a null value, so at most one of these four
                // payload lines adds anything.
                size += Check.ADAPTER.encodedSizeWithTag(2, value.check)
                size += ProtoAdapter.BYTES.encodedSizeWithTag(3, value.license)
                size += Email.ADAPTER.encodedSizeWithTag(4, value.email)
                size += ExportState.ADAPTER.encodedSizeWithTag(5, value.verify)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: RequestContent) {
                if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
                Check.ADAPTER.encodeWithTag(writer, 2, value.check)
                ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.license)
                Email.ADAPTER.encodeWithTag(writer, 4, value.email)
                ExportState.ADAPTER.encodeWithTag(writer, 5, value.verify)
                writer.writeBytes(value.unknownFields)
            }

            // Fields go in descending tag order because the reverse writer prepends, which leaves
            // the output ordered 1 to 5 and then unknownFields, the same as the forward encode.
            override fun encode(writer: ReverseProtoWriter, `value`: RequestContent) {
                writer.writeBytes(value.unknownFields)
                ExportState.ADAPTER.encodeWithTag(writer, 5, value.verify)
                Email.ADAPTER.encodeWithTag(writer, 4, value.email)
                ProtoAdapter.BYTES.encodeWithTag(writer, 3, value.license)
                Check.ADAPTER.encodeWithTag(writer, 2, value.check)
                if (value.version != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.version)
            }

            override fun decode(reader: ProtoReader): RequestContent {
                var version: String = ""
                var check: Check? = null
                var license: ByteString? = null
                var email: Email? = null
                var verify: ExportState? = null
                // If the stream repeats a tag, the later value overwrites the earlier one; if it
                // carries more than one of tags 2 to 5, the constructor call below throws.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> version = ProtoAdapter.STRING.decode(reader)
                        2 -> check = Check.ADAPTER.decode(reader)
                        3 -> license = ProtoAdapter.BYTES.decode(reader)
                        4 -> email = Email.ADAPTER.decode(reader)
                        5 -> verify = ExportState.ADAPTER.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RequestContent(
                    version = version,
                    check = check,
                    license = license,
                    email = email,
                    verify = verify,
                    unknownFields = unknownFields
                )
            }

            // check, email and verify are redacted by their own adapters when present and
            // unknownFields is emptied; any field not named keeps its current value through copy's
            // defaults.
            override fun redact(`value`: RequestContent): RequestContent = value.copy(
                check = value.check?.let(Check.ADAPTER::redact),
                email = value.email?.let(Email.ADAPTER::redact),
                verify = value.verify?.let(ExportState.ADAPTER::redact),
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
