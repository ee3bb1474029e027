/*
 * Carries two opaque byte fields, content and hash, as a proto3 message along with any
 * unrecognised bytes. The companion ADAPTER writes each field only when it is non-empty, using
 * field numbers 1 and 2. Its decode leaves any missing field as ByteString.EMPTY, so an absent
 * field and an empty one cannot be told apart. Nothing shown here checks hash against content;
 * both are stored exactly as given or as read.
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

class Request(
    content: ByteString = ByteString.EMPTY,
    hash: ByteString = ByteString.EMPTY,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Request, Nothing>(ADAPTER, unknownFields) {
    public override fun newBuilder(): Nothing = throw
        AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Both byte fields are compared by their contents, and unknown bytes count too.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Request) return false
        if (unknownFields != other.unknownFields) return false
        if (content != other.content) return false
        if (hash != other.hash) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            // content and hash are folded in after the unknown bytes with multiplier 37; the sum
            // is cached in the base class, where zero means not yet computed.
            result = result * 37 + content.hashCode()
            result = result * 37 + hash.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // Byte fields are printed through ByteString's own toString rather than sanitize, and both
        // are always listed, even when empty.
        result += """content=$content"""
        result += """hash=$hash"""
        return result.joinToString(prefix = "Request{", separator = ", ", postfix = "}")
    }

    fun copy(
        content: ByteString = this.content,
        hash: ByteString = this.hash,
        unknownFields: ByteString = this.unknownFields,
    ): Request = Request(content, hash, unknownFields)

    /**
     * content and hash are declared after copy but are still set from the constructor arguments
     * before any method can run.
     */
    val content: ByteString = content

    val hash: ByteString = hash

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Request> = object : ProtoAdapter<Request>(
            FieldEncoding.LENGTH_DELIMITED,
            Request::class,
            "type.googleapis.com/pb.Request",
            Syntax.PROTO_3,
            null,
            "server.proto"
        ) {
            override fun encodedSize(`value`: Request): Int {
                var size = value.unknownFields.size
                // Field 1 has key (1 << 3) | 2 = 10, one byte; a 32-byte content costs 1 + 1 + 32
                // = 34 bytes, while a 200-byte one needs a two-byte length varint and costs 203.
                if (value.content != ByteString.EMPTY) size +=
                        ProtoAdapter.BYTES.encodedSizeWithTag(1, value.content)
                if (value.hash != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(2, value.hash)
                return size
            }

            override fun encode(writer: ProtoWriter, `value`: Request) {
                // The check compares contents with ByteString.EMPTY, so any zero-length value is
                // skipped, which matches the size counted in encodedSize.
                if (value.content != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(
                    writer,
                    1,
                    value.content
                )
                if (value.hash != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.hash)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, `value`: Request) {
                // The reverse writer fills from the end, so the unknown bytes come first here and
                // hash comes before content; the output bytes match the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.hash != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 2, value.hash)
                if (value.content != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.content)
            }

            override fun decode(reader: ProtoReader): Request {
                var content: ByteString = ByteString.EMPTY
                var hash: ByteString = ByteString.EMPTY
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A repeated tag replaces the earlier value rather than joining the bytes
                        // together.
                        1 -> content = ProtoAdapter.BYTES.decode(reader)
                        2 -> hash = ProtoAdapter.BYTES.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Request(
                    content = content,
                    hash = hash,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; content and hash are copied over unchanged.
            override fun redact(`value`: Request): Request = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }
    }
}
