/*
 * Converts serialized messages of a descriptor set to protobuf text format and back, looking up
 * message types by full name. Files are built from the set on demand and cached, each after its
 * dependencies. Both conversions use buildPartial, so messages missing required fields still go
 * through.
 */
package server

import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.Descriptors
import com.google.protobuf.DynamicMessage
import com.google.protobuf.TextFormat

/** Messages of a descriptor set as protobuf text format, as the request editor shows and reads them; incomplete ones too. */
class MessageText(set: FileDescriptorSet) {
    /**
     * Keyed by file name, which is how dependency lists refer to files; a later file with the same
     * name replaces an earlier one.
     */
    private val protos = set.fileList.associateBy { it.name }
    private val files = mutableMapOf<String, Descriptors.FileDescriptor>()

    private fun file(proto: FileDescriptorProto): Descriptors.FileDescriptor = files.getOrPut(proto.name) {
        // Dependencies absent from the set are dropped, and the true flag lets buildFrom accept
        // them as missing.
        val deps = proto.dependencyList.mapNotNull { protos[it] }.map(::file)
        Descriptors.FileDescriptor.buildFrom(proto, deps.toTypedArray(), true)
    }

    /**
     * Builds every file in the set, so the first lookup pays for all of them. Throws
     * IllegalArgumentException if no top-level or nested message has the name.
     */
    private fun type(fullName: String): Descriptors.Descriptor = protos.values.asSequence().map(::file)
        .flatMap { it.messageTypes.asSequence().flatMap(::withNested) }
        .firstOrNull { it.fullName == fullName } ?: throw IllegalArgumentException("Unknown message type $fullName")

    /**
     * Depth-first: a type comes before its nested types.
     */
    private fun withNested(type: Descriptors.Descriptor): Sequence<Descriptors.Descriptor> =
        sequenceOf(type) + type.nestedTypes.asSequence().flatMap(::withNested)

    fun toText(typeName: String, data: ByteArray): String =
        TextFormat.printer().printToString(DynamicMessage.newBuilder(type(typeName)).mergeFrom(data).buildPartial())

    /** Throws [TextFormat.ParseException] with the line and column of an error. */
    fun fromText(typeName: String, text: String): ByteArray =
        DynamicMessage.newBuilder(type(typeName)).also { TextFormat.merge(text, it) }.buildPartial().toByteArray()
}
