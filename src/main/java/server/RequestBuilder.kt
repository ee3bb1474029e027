/*
 * Keeps the editable request tree for one gRPC method and turns it back into a GrpcRequest.
 * requestRoot builds the tree on first use and caches it, either from the saved request or as an
 * empty message or stream. setMethod replaces the tree's content in place, but only once the tree
 * exists. buildRequest returns the saved messages unchanged if the tree was never built, and
 * otherwise encodes the tree.
 */
package server

import app.grpc.GrpcRequest
import app.grpc.RequestMessage
import app.export.Box
import app.export.MethodDescriptor
import editor.NodeRequestStream
import editor.NodeRootMessage
import app.export.ReferenceNode
import editor.RequestNode
import editor.newRequestStream
import editor.newRootMessage
import editor.requestStreamOf
import editor.rootMessageOf
import framework.BaseNode
import framework.Holder
import okio.ByteString.Companion.toByteString

class RequestBuilder(private var method: MethodDescriptor, private var request: GrpcRequest?) {
    private var name = request?.name ?: "Request"
    private var requestRoot: Box<Holder<RequestNode>>? = null
    private val valueHolder = Holder<ReferenceNode>()
    private val holder = Box(valueHolder)

    fun getName() = name

    /**
     * Client-streaming methods get a stream node holding all saved messages. Other methods get one
     * root message decoded from the first saved message's bytes, or an empty one if that list is
     * empty. With no saved request, a fresh empty node of the matching kind is built.
     */
    private fun buildCall(): RequestNode = request?.let {
        if (method.isClientStreaming()) {
            method.requestStreamOf(it.messages)
        } else {
            // Only the first saved message is used for a single request
            val first = it.messages.firstOrNull()
            if (first == null) method.newRootMessage() else method.rootMessageOf(first.data.toByteArray())
        }
    } ?: if (method.isClientStreaming()) {
        method.newRequestStream()
    } else {
        method.newRootMessage()
    }

    fun requestRoot(): Box<Holder<RequestNode>> {
        if (requestRoot == null) {
            requestRoot = Box(Holder(buildCall()))
        }
        return requestRoot!!
    }

    fun getMethod() = method

    fun setMethod(value: MethodDescriptor) {
        if (value != method) {
            method = value
            requestRoot?.let {
                // Sets index 0 of the existing Holder instead of making a new Box, so callers
                // already holding the Box see the new tree. If the tree was never built, nothing
                // happens here and the next requestRoot call builds it for the new method.
                requestRoot().get().set(0, buildCall())
            }
        }
    }

    fun buildRequest(): GrpcRequest {
        val requests: List<RequestMessage>

        if (requestRoot == null) {
            requests = if (request == null) emptyList() else request!!.messages
        } else {
            // Every visited node is marked dirty through markDirty before the tree is encoded.
            requestRoot!!.get().visit(this::markDirty)
            if (method.isClientStreaming()) {
                // Child 0 is cast to the node kind buildCall made for this method. Each stream
                // child becomes one RequestMessage carrying its delay and repeat count. A
                // non-streaming call yields a one-element list.
                val stream = requestRoot!!.get().children()[0] as NodeRequestStream
                requests = stream.children().map { RequestMessage(it.encode().toByteString(), it.delay(), it.repeatCount()) }
            } else {
                requests = listOf(RequestMessage((requestRoot!!.get().children()[0] as NodeRootMessage).encode().toByteString()))
            }
        }
        return GrpcRequest(name, requests)
    }

    private fun markDirty(node: BaseNode) {
        node.setDirty(true)
    }
}
