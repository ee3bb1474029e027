/*
 * Builds the request tree of a method, a single root message or a stream of them, either new or
 * from existing data.
 */
package editor

import app.export.MessageEntry
import app.export.MethodDescriptor
import app.export.decodeMethodData
import app.export.decodeMethodMessages
import app.export.wrapMethod
import app.export.wrapMethodList
import app.grpc.RequestMessage

fun MethodDescriptor.newRootMessage() = NodeRootMessage(wrapMethod(this))

fun MethodDescriptor.rootMessageOf(data: ByteArray) = NodeRootMessage(decodeMethodData(this, data))

/**
 * The stream builders cast each child to MessageEntry, and any other child throws.
 */
fun MethodDescriptor.newRequestStream() = NodeRequestStream(wrapMethodList(this).children.map { it as MessageEntry })

fun MethodDescriptor.requestStreamOf(messages: List<RequestMessage>) =
    NodeRequestStream(decodeMethodMessages(this, messages).children.map { it as MessageEntry })
