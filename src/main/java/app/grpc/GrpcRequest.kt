/*
 * Holds a protobuf message made of a name plus repeated request messages and calls, together with
 * the adapter that sizes, encodes, decodes and redacts it. Instances are immutable: decode builds
 * one from parsed fields, and encode writes them back. Unknown fields kept from decoding are
 * written out again, so a round trip keeps data the schema does not name. Equality and the hash
 * both include those unknown fields.
 */
package app.grpc

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.`internal`.immutableCopyOf
import com.squareup.wire.`internal`.redactElements
import com.squareup.wire.`internal`.sanitize
import okio.ByteString

class GrpcRequest(
  public val name: String = "",
  messages: List<RequestMessage> = emptyList(),
  calls: List<GrpcCall> = emptyList(),
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<GrpcRequest, Nothing>(ADAPTER, unknownFields) {
  /**
   * Copies into an immutable list, so later changes to the caller's list cannot alter this
   * message.
   */
  public val messages: List<RequestMessage> = immutableCopyOf("messages", messages)

  public val calls: List<GrpcCall> = immutableCopyOf("calls", calls)

  /**
   * Always throws; use copy to derive a changed instance.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is GrpcRequest) return false
    if (unknownFields != other.unknownFields) return false
    if (name != other.name) return false
    if (messages != other.messages) return false
    if (calls != other.calls) return false
    return true
  }

  override fun hashCode(): Int {
    // The hash is cached in the base-class field, and zero means not yet computed, so a message
    // whose real hash is zero recomputes it on every call.
    var result = super.hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + name.hashCode()
      result = result * 37 + messages.hashCode()
      result = result * 37 + calls.hashCode()
      super.hashCode = result
    }
    return result
  }

  override fun toString(): String {
    val result = mutableListOf<String>()
    // The name is always printed, even when empty, while list fields appear only when non-empty;
    // for example, name "a" with no messages or calls gives Request{name=a}.
    result += """name=${sanitize(name)}"""
    if (messages.isNotEmpty()) result += """messages=$messages"""
    if (calls.isNotEmpty()) result += """calls=$calls"""
    return result.joinToString(prefix = "Request{", separator = ", ", postfix = "}")
  }

  public fun copy(
    name: String = this.name,
    messages: List<RequestMessage> = this.messages,
    calls: List<GrpcCall> = this.calls,
    unknownFields: ByteString = this.unknownFields,
  ): GrpcRequest = GrpcRequest(name, messages, calls, unknownFields)

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<GrpcRequest> = object : ProtoAdapter<GrpcRequest>(
      FieldEncoding.LENGTH_DELIMITED, 
      GrpcRequest::class, 
      "type.googleapis.com/pb.grpc.Request", 
      Syntax.PROTO_3, 
      null, 
      "grpc.proto"
    ) {
      override fun encodedSize(`value`: GrpcRequest): Int {
        var size = value.unknownFields.size
        // An empty name is the proto3 default and adds no bytes; empty repeated fields also add
        // nothing.
        if (value.name != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.name)
        size += RequestMessage.ADAPTER.asRepeated().encodedSizeWithTag(2, value.messages)
        size += GrpcCall.ADAPTER.asRepeated().encodedSizeWithTag(3, value.calls)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: GrpcRequest) {
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
        RequestMessage.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.messages)
        GrpcCall.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.calls)
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: GrpcRequest) {
        // The reverse writer fills from the end, so fields are written in reverse order (unknown
        // fields first, tag 1 last) to produce the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        GrpcCall.ADAPTER.asRepeated().encodeWithTag(writer, 3, value.calls)
        RequestMessage.ADAPTER.asRepeated().encodeWithTag(writer, 2, value.messages)
        if (value.name != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.name)
      }

      override fun decode(reader: ProtoReader): GrpcRequest {
        var name: String = ""
        val messages = mutableListOf<RequestMessage>()
        val calls = mutableListOf<GrpcCall>()
        // Collects bytes for any tag other than 1 to 3 as unknown fields; a repeated tag 1 keeps
        // the last value, while tags 2 and 3 append in wire order.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> name = ProtoAdapter.STRING.decode(reader)
            2 -> messages.add(RequestMessage.ADAPTER.decode(reader))
            3 -> calls.add(GrpcCall.ADAPTER.decode(reader))
            else -> reader.readUnknownField(tag)
          }
        }
        return GrpcRequest(
          name = name,
          messages = messages,
          calls = calls,
          unknownFields = unknownFields
        )
      }

      // Keeps the name, redacts each list element through its own adapter and drops unknown
      // fields.
      override fun redact(`value`: GrpcRequest): GrpcRequest = value.copy(
        messages = value.messages.redactElements(RequestMessage.ADAPTER),
        calls = value.calls.redactElements(GrpcCall.ADAPTER),
        unknownFields = ByteString.EMPTY
      )
    }
  }
}

/** The saved request of a method (pb.grpc.Request). */
typealias Request = GrpcRequest
