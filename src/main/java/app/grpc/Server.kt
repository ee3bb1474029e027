/*
 * Defines the saved server entry in Wire's generated message form: a proto3 message of name, host,
 * port and encryption mode. The adapter writes a field only when it differs from its default, so a
 * default Server encodes as just its unknown fields. Decoding starts from those defaults and
 * overwrites them tag by tag. Tags this code does not know are kept and written back, so they
 * survive a decode and re-encode.
 */
package app.grpc

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class Server(
    val name: String = "",
    val host: String = "",
    val port: Int = 0,
    val encryption: EncryptionMode = EncryptionMode.NO,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Server, Nothing>(ADAPTER, unknownFields) {
    /**
     * Builders are not supported; use copy to change fields.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown fields take part in equality, so two servers that show the same fields but carry
     * different unknown bytes are not equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Server) return false
        if (unknownFields != other.unknownFields) return false
        if (name != other.name) return false
        if (host != other.host) return false
        if (port != other.port) return false
        if (encryption != other.encryption) return false
        return true
    }

    /**
     * The hash is cached in the base Message's hashCode field, where 0 means not yet computed, so
     * a hash that comes out as 0 is recomputed on each call. Fields are folded with 37: the
     * unknown fields' hash first, then result*37 plus the name's hash, and so on.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + name.hashCode()
            result = result * 37 + host.hashCode()
            result = result * 37 + port.hashCode()
            result = result * 37 + encryption.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Strings pass through sanitize, while port and encryption are printed as they are; unknown
     * fields are left out.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """name=${sanitize(name)}"""
        result += """host=${sanitize(host)}"""
        result += """port=$port"""
        result += """encryption=$encryption"""
        return result.joinToString(prefix = "Server{", separator = ", ", postfix = "}")
    }

    fun copy(
        name: String = this.name,
        host: String = this.host,
        port: Int = this.port,
        encryption: EncryptionMode = this.encryption,
        unknownFields: ByteString = this.unknownFields,
    ): Server = Server(name, host, port, encryption, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Server> = object : ProtoAdapter<Server>(
            FieldEncoding.LENGTH_DELIMITED,
            Server::class,
            "type.googleapis.com/pb.grpc.Server",
            Syntax.PROTO_3,
            null,
            "grpc.proto"
        ) {
            // This must pick exactly the fields encode writes. For example, a name of "a" with
            // every other field at its default gives one tag byte, one length byte and one
            // character, 3 bytes in all.
            override fun encodedSize(value: Server): Int {
                var size = value.unknownFields.size
                if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
                if (value.host != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.host)
                if (value.port != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.port)
                if (value.encryption != EncryptionMode.NO) size += EncryptionMode.ADAPTER.encodedSizeWithTag(4, value.encryption)
                return size
            }

            override fun encode(writer: ProtoWriter, value: Server) {
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
                if (value.host != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.host)
                if (value.port != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.port)
                if (value.encryption != EncryptionMode.NO) EncryptionMode.ADAPTER.encodeWithTag(writer, 4, value.encryption)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer from the end, so it writes in the opposite
            // order: unknown fields first, then field 4 down to field 1. The result is the same
            // bytes as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: Server) {
                writer.writeBytes(value.unknownFields)
                if (value.encryption != EncryptionMode.NO) EncryptionMode.ADAPTER.encodeWithTag(writer, 4, value.encryption)
                if (value.port != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.port)
                if (value.host != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.host)
                if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
            }

            override fun decode(reader: ProtoReader): Server {
                var name: String = ""
                var host: String = ""
                var port: Int = 0
                var encryption: EncryptionMode = EncryptionMode.NO
                // forEachTag returns the bytes of every field handed to readUnknownField or
                // addUnknownField.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> name = ProtoAdapter.STRING.decode(reader)
                        2 -> host = ProtoAdapter.STRING.decode(reader)
                        3 -> port = ProtoAdapter.INT32.decode(reader)
                        // An encryption number without a matching constant is kept as an unknown
                        // varint on tag 4 while encryption stays NO, so the number is written back
                        // on the next encode.
                        4 -> try { encryption = EncryptionMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Server(name, host, port, encryption, unknownFields)
            }

            // Redaction only drops the unknown fields; name and host are kept.
            override fun redact(value: Server): Server = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
