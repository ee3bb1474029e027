/*
 * A proto3 message for the Wire library that carries a request's encoded bytes, a delay and a
 * repeat count. ADAPTER sizes, encodes and decodes fields 1 (bytes), 2 and 3 (int32), leaving out
 * any field that holds its default value. Fields it does not recognize are kept as raw bytes and
 * written back after the known ones, so they survive a round trip. equals and hashCode cover all
 * three fields plus the unknown bytes.
 */
package app.grpc

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

class RequestMessage(
    val data: ByteString = ByteString.EMPTY,
    /** Delay in milliseconds before the message is sent. */
    val delay: Int = 0,
    /** How many times the message is sent. */
    val repeatCount: Int = 0,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<RequestMessage, Nothing>(ADAPTER, unknownFields) {
    /**
     * Always throws; use copy to change a field instead.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RequestMessage) return false
        if (unknownFields != other.unknownFields) return false
        if (data != other.data) return false
        if (delay != other.delay) return false
        if (repeatCount != other.repeatCount) return false
        return true
    }

    override fun hashCode(): Int {
        // A cached value of 0 means the hash has not been computed yet, so a hash that really
        // works out to 0 is recomputed on every call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + data.hashCode()
            result = result * 37 + delay.hashCode()
            result = result * 37 + repeatCount.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        // unknownFields is left out of the text.
        result += """data=$data"""
        result += """delay=$delay"""
        result += """repeatCount=$repeatCount"""
        return result.joinToString(prefix = "RequestMessage{", separator = ", ", postfix = "}")
    }

    fun copy(
        data: ByteString = this.data,
        delay: Int = this.delay,
        repeatCount: Int = this.repeatCount,
        unknownFields: ByteString = this.unknownFields,
    ): RequestMessage = RequestMessage(data, delay, repeatCount, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<RequestMessage> = object : ProtoAdapter<RequestMessage>(
            FieldEncoding.LENGTH_DELIMITED,
            RequestMessage::class,
            "type.googleapis.com/pb.grpc.RequestMessage",
            Syntax.PROTO_3,
            null,
            "grpc.proto"
        ) {
            override fun encodedSize(value: RequestMessage): Int {
                var size = value.unknownFields.size
                // Must use the same conditions as encode. For example, 3 bytes of data cost a
                // 1-byte tag, a 1-byte length and the 3 bytes, which is 5; a delay of 100 costs 2
                // more.
                if (value.data != ByteString.EMPTY) size += ProtoAdapter.BYTES.encodedSizeWithTag(1, value.data)
                // A negative int32 is sign-extended and takes 10 bytes plus its tag.
                if (value.delay != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(2, value.delay)
                if (value.repeatCount != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(3, value.repeatCount)
                return size
            }

            override fun encode(writer: ProtoWriter, value: RequestMessage) {
                if (value.data != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.data)
                if (value.delay != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.delay)
                if (value.repeatCount != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.repeatCount)
                writer.writeBytes(value.unknownFields)
            }

            // ReverseProtoWriter fills its buffer from the end, so the steps run backwards to give
            // the same byte order as the forward encoder.
            override fun encode(writer: ReverseProtoWriter, value: RequestMessage) {
                writer.writeBytes(value.unknownFields)
                if (value.repeatCount != 0) ProtoAdapter.INT32.encodeWithTag(writer, 3, value.repeatCount)
                if (value.delay != 0) ProtoAdapter.INT32.encodeWithTag(writer, 2, value.delay)
                if (value.data != ByteString.EMPTY) ProtoAdapter.BYTES.encodeWithTag(writer, 1, value.data)
            }

            override fun decode(reader: ProtoReader): RequestMessage {
                var data: ByteString = ByteString.EMPTY
                var delay: Int = 0
                var repeatCount: Int = 0
                // forEachTag returns the bytes that readUnknownField collected for tags other than
                // 1, 2 and 3.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If a tag appears more than once, the last occurrence wins.
                        1 -> data = ProtoAdapter.BYTES.decode(reader)
                        2 -> delay = ProtoAdapter.INT32.decode(reader)
                        3 -> repeatCount = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return RequestMessage(data, delay, repeatCount, unknownFields)
            }

            // Only the unknown fields are dropped; data, delay and repeatCount are kept.
            override fun redact(value: RequestMessage): RequestMessage = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
