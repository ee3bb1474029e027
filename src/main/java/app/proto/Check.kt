package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class Check(
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<Check, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is Check) return false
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
        return result.joinToString(prefix = "Check{", separator = ", ", postfix = "}")
    }

    fun copy(
        unknownFields: ByteString = this.unknownFields,
    ): Check = Check(unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<Check> = object : ProtoAdapter<Check>(
            FieldEncoding.LENGTH_DELIMITED,
            Check::class,
            "type.googleapis.com/pb.Check",
            Syntax.PROTO_3,
            null,
            "server.proto"
        ) {
            override fun encodedSize(value: Check): Int {
                var size = value.unknownFields.size
                return size
            }

            override fun encode(writer: ProtoWriter, value: Check) {
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: Check) {
                writer.writeBytes(value.unknownFields)
            }

            override fun decode(reader: ProtoReader): Check {
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        else -> reader.readUnknownField(tag)
                    }
                }
                return Check(unknownFields)
            }

            override fun redact(value: Check): Check = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
