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

class GrpcCall(
    val server: String = "",
    val method: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<GrpcCall, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is GrpcCall) return false
        if (unknownFields != other.unknownFields) return false
        if (server != other.server) return false
        if (method != other.method) return false
        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + server.hashCode()
            result = result * 37 + method.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """server=${sanitize(server)}"""
        result += """method=${sanitize(method)}"""
        return result.joinToString(prefix = "GrpcCall{", separator = ", ", postfix = "}")
    }

    fun copy(
        server: String = this.server,
        method: String = this.method,
        unknownFields: ByteString = this.unknownFields,
    ): GrpcCall = GrpcCall(server, method, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<GrpcCall> = object : ProtoAdapter<GrpcCall>(
            FieldEncoding.LENGTH_DELIMITED,
            GrpcCall::class,
            "type.googleapis.com/pb.grpc.GrpcCall",
            Syntax.PROTO_3,
            null,
            "grpc.proto"
        ) {
            override fun encodedSize(value: GrpcCall): Int {
                var size = value.unknownFields.size
                if (value.server != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.server)
                if (value.method != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.method)
                return size
            }

            override fun encode(writer: ProtoWriter, value: GrpcCall) {
                if (value.server != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.server)
                if (value.method != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.method)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: GrpcCall) {
                writer.writeBytes(value.unknownFields)
                if (value.method != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.method)
                if (value.server != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.server)
            }

            override fun decode(reader: ProtoReader): GrpcCall {
                var server: String = ""
                var method: String = ""
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> server = ProtoAdapter.STRING.decode(reader)
                        2 -> method = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return GrpcCall(server, method, unknownFields)
            }

            override fun redact(value: GrpcCall): GrpcCall = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
