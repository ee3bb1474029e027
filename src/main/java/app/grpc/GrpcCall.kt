/*
 * Defines an empty protobuf message for the Wire runtime. It has no fields, so equality, hashing
 * and copy depend only on the unknown fields kept from decoding.
 */
package app.grpc

import app.proto.emptyMessageAdapter
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import okio.ByteString

class GrpcCall(unknownFields: ByteString = ByteString.EMPTY) : Message<GrpcCall, Nothing>(ADAPTER, unknownFields) {
    /**
     * This throws on every call; make instances with the constructor or copy.
     */
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated")
    override fun equals(other: Any?) = other is GrpcCall && unknownFields == other.unknownFields
    override fun hashCode() = unknownFields.hashCode()
    override fun toString() = "GrpcCall{}"
    fun copy(unknownFields: ByteString = this.unknownFields) = GrpcCall(unknownFields)

    companion object {
        @JvmField val ADAPTER: ProtoAdapter<GrpcCall> = emptyMessageAdapter(GrpcCall::class, "pb.grpc.GrpcCall", "grpc.proto", ::GrpcCall)
    }
}
