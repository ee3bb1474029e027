/*
 * Talks to one gRPC server over a single channel. Server reflection runs as a blocking request and
 * response exchange on a bidirectional stream and falls back from the v1 service to v1alpha. Calls
 * of any method carry their messages as raw bytes. A failure with status UNAVAILABLE is kept in
 * failure, which turns an idle or connecting channel into Disconnected in state() until a later
 * reflection exchange or call succeeds. The companion's map shares one client per server address
 * and encryption: of creates it and disconnect closes it.
 */
package server

import app.export.MethodDescriptor
import app.grpc.EncryptionMode
import app.grpc.RequestMessage
import app.grpc.Server
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.MessageLite
import com.google.protobuf.Parser
import io.grpc.CallOptions
import io.grpc.ClientCall
import io.grpc.ConnectivityState
import io.grpc.ManagedChannel
import io.grpc.MethodDescriptor.MethodType
import io.grpc.Status
import io.grpc.StatusRuntimeException
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.reflection.v1.ServerReflectionRequest
import io.grpc.reflection.v1.ServerReflectionResponse
import io.grpc.stub.ClientCalls
import io.grpc.stub.StreamObserver
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import io.grpc.MethodDescriptor as RpcMethod

/** A channel to one server: reflection (services, descriptors) and calls of any method with raw bytes. */
class GrpcClient(val config: Server) : AutoCloseable {
    /**
     * A port of 0 passes host to forTarget as a whole target string; any other port builds the
     * address from host and port. TLS selects transport security, and every other mode selects
     * plaintext.
     */
    private val channel: ManagedChannel = (if (config.port == 0) NettyChannelBuilder.forTarget(config.host)
    else NettyChannelBuilder.forAddress(config.host, config.port)).apply {
        if (config.encryption == EncryptionMode.TLS) useTransportSecurity() else usePlaintext()
    }.build()

    @Volatile
    private var failure: String? = null

    /**
     * getState(false) reads the state without starting a connection. A remembered failure turns
     * Idle and Connecting into Disconnected with its reason, while Ready always shows Connected.
     */
    fun state(): ConnectionState = when (channel.getState(false)) {
        ConnectivityState.IDLE -> failure?.let { ConnectionState.Disconnected(it) } ?: ConnectionState.Idle
        ConnectivityState.CONNECTING -> failure?.let { ConnectionState.Disconnected(it) } ?: ConnectionState.Connecting()
        ConnectivityState.READY -> ConnectionState.Connected()
        ConnectivityState.TRANSIENT_FAILURE -> ConnectionState.Disconnected(failure ?: "Connection failed")
        ConnectivityState.SHUTDOWN, null -> ConnectionState.Disconnected("Disconnected")
    }

    fun listServices(): List<String> = reflect { ask ->
        ask(ServerReflectionRequest.newBuilder().setListServices("*").build())
            .listServicesResponse.serviceList.map { it.name }
    }

    /** The files defining [service] and all their dependencies, dependencies first, as FileDescriptorSet bytes. */
    fun downloadDescriptor(service: String): ByteArray = reflect { ask ->
        val files = LinkedHashMap<String, FileDescriptorProto>()
        // Keeps the first copy of each file by name, so a file that a later response sends again
        // is ignored.
        fun add(response: ServerReflectionResponse) {
            response.fileDescriptorResponse.fileDescriptorProtoList
                .map { FileDescriptorProto.parseFrom(it) }
                .forEach { files.putIfAbsent(it.name, it) }
        }
        // Starts from the file that defines the service, then fetches one missing dependency per
        // round trip until every imported file is present.
        add(ask(ServerReflectionRequest.newBuilder().setFileContainingSymbol(service).build()))
        while (true) {
            val missing = files.values.flatMap { it.dependencyList }.firstOrNull { it !in files } ?: break
            add(ask(ServerReflectionRequest.newBuilder().setFileByFilename(missing).build()))
            // Ends the loop with an error, rather than asking again, when the answer lacks the
            // requested file.
            if (missing !in files) throw IllegalStateException("The server did not send $missing")
        }
        // Depth-first ordering puts each file after all its dependencies: if a.proto imports
        // b.proto and b.proto imports c.proto, the set lists c, b, a. getValue finds every name,
        // because the loop above fetched every dependency.
        val ordered = LinkedHashMap<String, FileDescriptorProto>()
        fun visit(file: FileDescriptorProto) {
            if (file.name in ordered) return
            file.dependencyList.forEach { visit(files.getValue(it)) }
            ordered[file.name] = file
        }
        files.values.forEach(::visit)
        FileDescriptorSet.newBuilder().addAllFile(ordered.values).build().toByteArray()
    }

    /**
     * Calls [method] with the encoded [messages] (one for a unary or server streaming method; each sent after its
     * delay in ms, repeat count times, for a client streaming one). States: Idle (running), Connected (completed),
     * Connecting (aborted by [Call.cancel]), Disconnected (failed, with the reason).
     */
    fun call(
        method: MethodDescriptor,
        messages: List<RequestMessage>,
        onResponse: (ByteArray) -> Unit,
        onState: (ConnectionState) -> Unit,
    ): Call {
        // The check for both directions comes first, so a method that streams both ways becomes
        // BIDI_STREAMING instead of one of the single-direction types.
        val type = when {
            method.isClientStreaming() && method.isServerStreaming() -> MethodType.BIDI_STREAMING
            method.isClientStreaming() -> MethodType.CLIENT_STREAMING
            method.isServerStreaming() -> MethodType.SERVER_STREAMING
            else -> MethodType.UNARY
        }
        // Both directions use BytesMarshaller, so the call never parses or checks the message
        // types itself.
        val rpc = RpcMethod.newBuilder(BytesMarshaller, BytesMarshaller).setType(type)
            .setFullMethodName(RpcMethod.generateFullMethodName(method.getService().getFullName(), method.getName()))
            .build()
        val call = Call(channel.newCall(rpc, CallOptions.DEFAULT))
        val observer = object : StreamObserver<ByteArray> {
            override fun onNext(value: ByteArray) = onResponse(value)
            // A CANCELLED status after cancel() reports Connecting, the aborted state. Any other
            // error reports Disconnected with reason(), and noteFailure remembers it when the
            // status is UNAVAILABLE.
            override fun onError(t: Throwable) {
                val status = Status.fromThrowable(t)
                onState(
                    if (call.cancelled && status.code == Status.Code.CANCELLED) ConnectionState.Connecting()
                    else ConnectionState.Disconnected(reason(status).also { noteFailure(status, it) })
                )
            }
            override fun onCompleted() {
                failure = null
                onState(ConnectionState.Connected())
            }
        }
        // Idle is reported before the call starts, so it comes before the final state.
        onState(ConnectionState.Idle)
        // Client and bidi streaming send from a daemon thread because send() sleeps between
        // messages; the thread is stored in call so cancel() can interrupt it.
        if (method.isClientStreaming()) {
            val requests = if (type == MethodType.BIDI_STREAMING) ClientCalls.asyncBidiStreamingCall(call.call, observer)
            else ClientCalls.asyncClientStreamingCall(call.call, observer)
            call.sender = thread(isDaemon = true, name = "grpc-send") { send(requests, messages, call) }
        } else {
            // Unary and server streaming calls send only the first message, or an empty byte array
            // when the list is empty.
            val data = messages.firstOrNull()?.data?.toByteArray() ?: ByteArray(0)
            if (type == MethodType.UNARY) ClientCalls.asyncUnaryCall(call.call, data, observer)
            else ClientCalls.asyncServerStreamingCall(call.call, data, observer)
        }
        return call
    }

    /**
     * Each message goes out at least once, because maxOf turns a repeat count of 0 into 1. The
     * delay comes before every copy, so a delay of 500 with a repeat count of 3 sends three copies
     * over about 1.5 s.
     */
    private fun send(requests: StreamObserver<ByteArray>, messages: List<RequestMessage>, call: Call) {
        // An interrupt from cancel() or an error from writing to a finished call ends the sender
        // quietly; the outcome still reaches onState through the observer.
        try {
            for (message in messages) {
                repeat(maxOf(1, message.repeatCount)) {
                    if (message.delay > 0) Thread.sleep(message.delay.toLong())
                    requests.onNext(message.data.toByteArray())
                }
            }
            requests.onCompleted()
        } catch (_: InterruptedException) {
        } catch (_: IllegalStateException) {
        } catch (_: StatusRuntimeException) {
        }
    }

    /**
     * Its fields are volatile because the observer and the sender thread read them off the
     * caller's thread.
     */
    class Call(internal val call: ClientCall<ByteArray, ByteArray>) {
        @Volatile
        internal var cancelled = false
        @Volatile
        internal var sender: Thread? = null

        fun cancel() {
            // cancelled is set before the call is cancelled, so the CANCELLED error that follows
            // is reported as an abort. The interrupt ends a pending sleep at once.
            cancelled = true
            sender?.interrupt()
            call.cancel("Cancelled", null)
        }
    }

    /**
     * Falls back to v1alpha only when v1 answers UNIMPLEMENTED, and job then runs again from the
     * start on the new stream. Status errors from either attempt are rethrown as
     * IllegalStateException with reason() as the message.
     */
    private fun <T> reflect(job: ((ServerReflectionRequest) -> ServerReflectionResponse) -> T): T = try {
        reflectWith(REFLECTION_V1, job)
    } catch (e: StatusRuntimeException) {
        if (e.status.code != Status.Code.UNIMPLEMENTED) throw failed(e)
        try {
            reflectWith(REFLECTION_V1ALPHA, job)
        } catch (e: StatusRuntimeException) {
            throw failed(e)
        }
    }

    private fun <T> reflectWith(
        method: RpcMethod<ServerReflectionRequest, ServerReflectionResponse>,
        job: ((ServerReflectionRequest) -> ServerReflectionResponse) -> T,
    ): T {
        // The queue turns the asynchronous stream into blocking calls: each ask sends one request
        // and waits in take() for the next response or failure.
        val responses = LinkedBlockingQueue<Result<ServerReflectionResponse>>()
        // The deadline limits the whole exchange to TIMEOUT_SECONDS; when it passes, onError
        // queues the failure and take() returns.
        val requests = ClientCalls.asyncBidiStreamingCall(
            channel.newCall(method, CallOptions.DEFAULT.withDeadlineAfter(TIMEOUT_SECONDS, TimeUnit.SECONDS)),
            object : StreamObserver<ServerReflectionResponse> {
                override fun onNext(value: ServerReflectionResponse) {
                    responses.add(Result.success(value))
                }
                override fun onError(t: Throwable) {
                    responses.add(Result.failure(t))
                }
                override fun onCompleted() {
                    // A stream that ends without an answer queues an UNAVAILABLE failure, so a
                    // waiting take() does not block forever.
                    responses.add(Result.failure(Status.UNAVAILABLE.withDescription("Stream closed").asRuntimeException()))
                }
            })
        try {
            val result = job { request ->
                requests.onNext(request)
                val response = responses.take().getOrThrow()
                // The server reports reflection errors inside a normal response; an empty error
                // message falls back to a generic text.
                if (response.hasErrorResponse()) {
                    throw IllegalStateException(response.errorResponse.errorMessage.ifEmpty { "Reflection error" })
                }
                response
            }
            // On success the stream is half-closed and any remembered failure is cleared.
            requests.onCompleted()
            failure = null
            return result
        } catch (e: Exception) {
            // Any failure, including one thrown by job, cancels the stream before it is rethrown.
            requests.onError(e)
            throw e
        }
    }

    private fun failed(e: StatusRuntimeException): Exception =
        IllegalStateException(reason(e.status).also { noteFailure(e.status, it) }, e)

    /**
     * Only UNAVAILABLE is remembered, so statuses such as NOT_FOUND leave state() unchanged.
     */
    private fun noteFailure(status: Status, reason: String) {
        if (status.code == Status.Code.UNAVAILABLE) failure = reason
    }

    override fun close() {
        channel.shutdownNow()
    }

    /**
     * Passes message bytes through unchanged; parse reads the whole stream into one array.
     */
    private object BytesMarshaller : RpcMethod.Marshaller<ByteArray> {
        override fun stream(value: ByteArray): InputStream = ByteArrayInputStream(value)
        override fun parse(stream: InputStream): ByteArray = stream.readAllBytes()
    }

    private class ProtoMarshaller<T : MessageLite>(private val parser: Parser<T>) : RpcMethod.Marshaller<T> {
        override fun stream(value: T): InputStream = value.toByteString().newInput()
        override fun parse(stream: InputStream): T = parser.parseFrom(stream)
    }

    companion object {
        private const val TIMEOUT_SECONDS = 30L
        /**
         * Keyed by config with the name blanked, so Server values that differ only in name share
         * one client. The client keeps the config it was first created with. Access goes only
         * through the synchronized methods.
         */
        private val clients = mutableMapOf<Server, GrpcClient>()

        /** The shared client for a server's address and encryption (its name does not matter). */
        @Synchronized
        fun of(config: Server): GrpcClient = clients.getOrPut(config.copy(name = "")) { GrpcClient(config) }

        /**
         * Looks up the shared client without creating one.
         */
        @Synchronized
        fun find(config: Server): GrpcClient? = clients[config.copy(name = "")]

        /**
         * A later of() for the same server builds a new client and channel.
         */
        @Synchronized
        fun disconnect(config: Server) {
            clients.remove(config.copy(name = ""))?.close()
        }

        private fun reflectionMethod(service: String) = RpcMethod.newBuilder(
            ProtoMarshaller(ServerReflectionRequest.parser()),
            ProtoMarshaller(ServerReflectionResponse.parser()),
        ).setType(MethodType.BIDI_STREAMING)
            .setFullMethodName(RpcMethod.generateFullMethodName(service, "ServerReflectionInfo"))
            .build()

        private val REFLECTION_V1 = reflectionMethod("grpc.reflection.v1.ServerReflection")
        private val REFLECTION_V1ALPHA = reflectionMethod("grpc.reflection.v1alpha.ServerReflection")

        /**
         * Joins the status code, its description and the message of the innermost cause, dropping
         * nulls and repeats. UNAVAILABLE with description "io exception" and a cause message of
         * "Connection refused" gives "UNAVAILABLE: io exception: Connection refused".
         */
        fun reason(status: Status): String {
            val cause = generateSequence(status.cause) { it.cause }.lastOrNull()?.message
            return listOfNotNull(status.code.name, status.description, cause).distinct().joinToString(": ")
        }
    }
}
