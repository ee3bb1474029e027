/*
 * Runs GrpcClient against a real Netty gRPC server started inside the test on a loopback port. The
 * server offers the gRPC test SimpleService, a Clock service defined at run time, and the
 * reflection service. Tests fetch method descriptors from the server through reflection, start
 * calls with request messages, and collect responses and connection states into an Outcome through
 * callbacks. Outcome's latch opens on the first state other than Idle, so call waits until a call
 * has finished, failed or been aborted. stateName turns states into the labels the tests compare.
 */
package server

import app.export.DescriptorWrapper
import app.export.MethodDescriptor
import app.export.StringNode
import app.export.decodeFields
import app.export.validateDescriptorSet
import app.grpc.EncryptionMode
import app.grpc.RequestMessage
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.MethodDescriptorProto
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto
import com.google.protobuf.Descriptors
import com.google.protobuf.Timestamp
import io.grpc.Server
import io.grpc.ServerServiceDefinition
import io.grpc.ServiceDescriptor
import io.grpc.protobuf.ProtoFileDescriptorSupplier
import io.grpc.protobuf.ProtoUtils
import io.grpc.stub.ServerCalls
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder
import io.grpc.protobuf.services.ProtoReflectionService
import io.grpc.stub.StreamObserver
import io.grpc.testing.protobuf.SimpleRequest
import io.grpc.testing.protobuf.SimpleResponse
import io.grpc.testing.protobuf.SimpleServiceGrpc
import okio.ByteString.Companion.toByteString
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GrpcClientTest {
    private lateinit var server: Server
    private lateinit var client: GrpcClient

    /**
     * Each handler shapes its replies so a test can tell from the text which path ran. Unary adds
     * the prefix echo, server streaming sends three numbered copies, client streaming joins all
     * inputs with commas once the client completes, and bidi echoes each message as it arrives.
     */
    private val service = object : SimpleServiceGrpc.SimpleServiceImplBase() {
        override fun unaryRpc(request: SimpleRequest, observer: StreamObserver<SimpleResponse>) {
            observer.onNext(reply("echo " + request.requestMessage))
            observer.onCompleted()
        }

        override fun serverStreamingRpc(request: SimpleRequest, observer: StreamObserver<SimpleResponse>) {
            repeat(3) { observer.onNext(reply("${request.requestMessage} $it")) }
            observer.onCompleted()
        }

        override fun clientStreamingRpc(observer: StreamObserver<SimpleResponse>) = object : StreamObserver<SimpleRequest> {
            val received = mutableListOf<String>()
            override fun onNext(value: SimpleRequest) {
                received += value.requestMessage
            }
            override fun onError(t: Throwable) {}
            override fun onCompleted() {
                observer.onNext(reply(received.joinToString(",")))
                observer.onCompleted()
            }
        }

        override fun bidiStreamingRpc(observer: StreamObserver<SimpleResponse>) = object : StreamObserver<SimpleRequest> {
            override fun onNext(value: SimpleRequest) = observer.onNext(reply(value.requestMessage))
            override fun onError(t: Throwable) {}
            override fun onCompleted() = observer.onCompleted()
        }
    }

    // A service in a file that imports google/protobuf/timestamp.proto
    private fun clock(): ServerServiceDefinition {
        // The file declares a dependency on timestamp.proto, and buildFrom receives Timestamp's
        // file to satisfy it.
        val proto = FileDescriptorProto.newBuilder().setName("clock.proto").setPackage("test").setSyntax("proto3")
            .addDependency("google/protobuf/timestamp.proto")
            .addService(ServiceDescriptorProto.newBuilder().setName("Clock").addMethod(
                MethodDescriptorProto.newBuilder().setName("Now")
                    .setInputType(".google.protobuf.Timestamp").setOutputType(".google.protobuf.Timestamp")
            )).build()
        val file = Descriptors.FileDescriptor.buildFrom(proto, arrayOf(Timestamp.getDescriptor().file))
        val marshaller = ProtoUtils.marshaller(Timestamp.getDefaultInstance())
        val now = io.grpc.MethodDescriptor.newBuilder(marshaller, marshaller)
            .setType(io.grpc.MethodDescriptor.MethodType.UNARY).setFullMethodName("test.Clock/Now").build()
        // The schema supplier gives reflection the file, and through it the dependency, to serve
        // for test.Clock.
        val descriptor = ServiceDescriptor.newBuilder("test.Clock")
            .setSchemaDescriptor(ProtoFileDescriptorSupplier { file }).addMethod(now).build()
        return ServerServiceDefinition.builder(descriptor)
            .addMethod(now, ServerCalls.asyncUnaryCall { request, observer -> observer.onNext(request); observer.onCompleted() })
            .build()
    }

    private fun reply(text: String) = SimpleResponse.newBuilder().setResponseMessage(text).build()

    private fun request(text: String) =
        RequestMessage(SimpleRequest.newBuilder().setRequestMessage(text).build().toByteArray().toByteString())

    @BeforeAll
    fun start() {
        // Port 0 lets the system pick a free port, which server.port then reports.
        server = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 0))
            .addService(service).addService(clock()).addService(ProtoReflectionService.newInstance()).build().start()
        // No encryption, matching the plaintext server.
        client = GrpcClient(app.grpc.Server("", "127.0.0.1", server.port, EncryptionMode.NO))
    }

    @AfterAll
    fun stop() {
        client.close()
        server.shutdownNow()
    }

    private fun method(name: String): MethodDescriptor {
        // Each lookup downloads SimpleService's descriptor from the server through reflection and
        // validates it before finding the method by its dotted full name.
        val set = FileDescriptorSet.parseFrom(client.downloadDescriptor("grpc.testing.SimpleService"))
        validateDescriptorSet(set)
        return DescriptorWrapper(set).findMethod("grpc.testing.SimpleService.$name")!!
    }

    private class Outcome {
        /**
         * Concurrent lists and a latch let the test thread wait for, and read, what the callbacks
         * record.
         */
        val responses = CopyOnWriteArrayList<ByteArray>()
        val states = CopyOnWriteArrayList<ConnectionState>()
        val done = CountDownLatch(1)
        fun onState(state: ConnectionState) {
            states += state
            // Idle maps to Running in stateName, so only a later state ends the wait.
            if (state != ConnectionState.Idle) done.countDown()
        }
    }

    private fun call(client: GrpcClient, method: MethodDescriptor, messages: List<RequestMessage>): Outcome {
        val outcome = Outcome()
        client.call(method, messages, { outcome.responses += it }, outcome::onState)
        // Waits at most ten seconds for the call to leave Idle, and fails the test otherwise.
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS))
        return outcome
    }

    private fun texts(method: MethodDescriptor, outcome: Outcome) = outcome.responses.map {
        (decodeFields(method.getOutputType(), it).single() as StringNode).value.text()
    }

    @Test
    fun listsServices() {
        assertTrue("grpc.testing.SimpleService" in client.listServices())
        assertTrue(client.state() is ConnectionState.Connected)
    }

    @Test
    fun downloadsDescriptorWithDependenciesFirst() {
        val set = FileDescriptorSet.parseFrom(client.downloadDescriptor("test.Clock"))
        // The imported timestamp.proto is expected before clock.proto, the order in which the set
        // is then validated and wrapped.
        assertEquals(listOf("google/protobuf/timestamp.proto", "clock.proto"), set.fileList.map { it.name })
        validateDescriptorSet(set)
        val method = DescriptorWrapper(set).findMethod("test.Clock.Now")!!
        assertEquals("google.protobuf.Timestamp", method.getInputType().getFullName())
    }

    @Test
    fun listingWithoutReflectionFails() {
        // A server without the reflection service makes listServices throw, with the gRPC status
        // name at the start of the message.
        val bare = NettyServerBuilder.forAddress(InetSocketAddress("127.0.0.1", 0)).addService(service).build().start()
        try {
            GrpcClient(app.grpc.Server("", "127.0.0.1", bare.port, EncryptionMode.NO)).use {
                val e = assertThrows(IllegalStateException::class.java) { it.listServices() }
                assertTrue(e.message!!.startsWith("UNIMPLEMENTED"), e.message)
            }
        } finally {
            bare.shutdownNow()
        }
    }

    @Test
    fun unaryCall() {
        val method = method("UnaryRpc")
        val outcome = call(client, method, listOf(request("hi")))
        assertEquals(listOf("echo hi"), texts(method, outcome))
        // Idle then Connected, shown as Running and Completed.
        assertEquals(listOf("Running", "Completed"), outcome.states.map(::stateName))
    }

    @Test
    fun streamingCalls() {
        val server = method("ServerStreamingRpc")
        assertEquals(listOf("a 0", "a 1", "a 2"), texts(server, call(client, server, listOf(request("a")))))

        val clientStreaming = method("ClientStreamingRpc")
        // x is sent twice and y after a short delay, so the server joins them into x,x,y.
        val messages = listOf(request("x").copy(repeatCount = 2), request("y").copy(delay = 20))
        assertEquals(listOf("x,x,y"), texts(clientStreaming, call(client, clientStreaming, messages)))
    }

    @Test
    fun serverNotListeningFails() {
        // Binding port 0 and closing the socket at once yields a port on which nothing is
        // listening.
        val port = ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        GrpcClient(app.grpc.Server("", "127.0.0.1", port, EncryptionMode.NO)).use { closed ->
            val outcome = call(closed, method("UnaryRpc"), listOf(request("hi")))
            // The descriptor comes from the shared client, since the closed one reaches no server.
            // The call is expected to end Disconnected with an UNAVAILABLE reason, and the
            // client's own state is left Disconnected as well.
            val state = outcome.states.last() as ConnectionState.Disconnected
            assertEquals("Failed", stateName(state))
            assertTrue(state.reason.startsWith("UNAVAILABLE"), state.reason)
            assertTrue(closed.state() is ConnectionState.Disconnected)
        }
    }

    @Test
    fun cancelAborts() {
        val method = method("BidiStreamingRpc")
        val outcome = Outcome()
        // The long delay keeps the call running, so cancel lands before the call can finish.
        val call = client.call(method, listOf(request("z").copy(delay = 5000)), { }, outcome::onState)
        call.cancel()
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS))
        // A cancelled call is expected to end in Connecting, which stateName shows as Aborted.
        assertEquals("Aborted", stateName(outcome.states.last()))
    }

    // As StateDisplay shows a call's state (ProtoFormatter.writeValue)
    private fun stateName(state: ConnectionState) = when (state) {
        is ConnectionState.Connected -> "Completed"
        is ConnectionState.Connecting -> "Aborted"
        ConnectionState.Idle -> "Running"
        is ConnectionState.Disconnected -> "Failed"
    }
}
