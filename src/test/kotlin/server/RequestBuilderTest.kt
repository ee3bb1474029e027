/*
 * Checks how RequestBuilder turns a saved GrpcRequest, or none, into the request for a
 * SimpleService method. It also checks how MessageText converts messages to and from protobuf text
 * format. Method descriptors come from the SimpleService proto loaded into a DescriptorWrapper.
 */
package server

import app.export.DescriptorWrapper
import app.grpc.GrpcRequest
import app.grpc.RequestMessage
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import io.grpc.testing.protobuf.SimpleRequest
import io.grpc.testing.protobuf.SimpleServiceProto
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RequestBuilderTest {
    private val wrapper = DescriptorWrapper(
        FileDescriptorSet.newBuilder().addFile(SimpleServiceProto.getDescriptor().toProto()).build()
    )

    private fun method(name: String) = wrapper.findMethod("grpc.testing.SimpleService.$name")!!

    private fun bytes(text: String) = SimpleRequest.newBuilder().setRequestMessage(text).build().toByteArray().toByteString()

    @Test
    fun newUnaryRequestHasOneEmptyMessage() {
        // With no saved request, requestRoot creates one named Request that holds a single message
        // with empty bytes.
        val builder = RequestBuilder(method("UnaryRpc"), null)
        builder.requestRoot()
        assertEquals(GrpcRequest("Request", listOf(RequestMessage(ByteString.EMPTY))), builder.buildRequest())
    }

    @Test
    fun unaryRequestKeepsOnlyItsFirstMessage() {
        val saved = GrpcRequest("saved", listOf(RequestMessage(bytes("a")), RequestMessage(bytes("b"))))
        val builder = RequestBuilder(method("UnaryRpc"), saved)
        // Before requestRoot, buildRequest hands back the saved request as it is; afterwards a
        // unary method keeps only the first message.
        assertEquals(saved, builder.buildRequest())
        builder.requestRoot()
        assertEquals(GrpcRequest("saved", listOf(RequestMessage(bytes("a")))), builder.buildRequest())
    }

    @Test
    fun clientStreamingRequestKeepsDelaysAndRepeatCounts() {
        // The non-default delay and repeat values on the first two messages must survive
        // unchanged.
        val messages = listOf(RequestMessage(bytes("a"), 100, 2), RequestMessage(bytes("b"), 0, 3), RequestMessage(bytes("c")))
        val builder = RequestBuilder(method("ClientStreamingRpc"), GrpcRequest("stream", messages))
        builder.requestRoot()
        assertEquals(GrpcRequest("stream", messages), builder.buildRequest())
    }

    @Test
    fun incompleteProto2MessageShowsAndParses() {
        // NamePart (descriptor.proto, proto2) has two required fields: a new, empty request and a half-typed one
        val text = MessageText(FileDescriptorSet.newBuilder().addFile(DescriptorProtos.getDescriptor().toProto()).build())
        val type = "google.protobuf.UninterpretedOption.NamePart"
        // An empty message prints as empty text even though its required fields are unset. Text
        // that names only one required field still parses, and prints back with a trailing
        // newline.
        assertEquals("", text.toText(type, ByteArray(0)))
        val partial = text.fromText(type, "name_part: \"a\"")
        assertEquals("name_part: \"a\"\n", text.toText(type, partial))
    }
}
