package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class Email(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Email, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Email) return false
        if (unknownFields != other.unknownFields) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        return result.joinToString(prefix = "Email{", separator = ", ", postfix = "}")
    }

    fun copy(
        unknownFields: ByteString = this.unknownFields,
    ): Email = Email(unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Email> = object : ProtoAdapter<Email>(
            FieldEncoding.LENGTH_DELIMITED,
            Email::class,
            "type.googleapis.com/pb.Email",
            Syntax.PROTO_3,
            null,
            "server.proto"
        ) {
            override fun encodedSize(value: Email): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: Email) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: Email) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): Email {
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Email(unknownFields)
            }

            override fun redact(value: Email): Email = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
