/*
 * Wraps a service from a file descriptor, along with its methods, for code generation. Each method
 * takes its source info from the declaring file by a location path. A method's input and output
 * types start unset, and resolveTypes must run before getInputType or getOutputType is read, or
 * the lateinit access throws. The extension properties give these getters property syntax.
 */
package app.export

import com.google.protobuf.DescriptorProtos.MethodDescriptorProto
import com.google.protobuf.DescriptorProtos.ServiceDescriptorProto

class ServiceDescriptor(
    private val proto: ServiceDescriptorProto,
    private val declaringFile: FileDescriptor,
    fullName: String,
    path: List<Int>,
) : CodeGeneration(fullName, declaringFile.sourceInfo(path)) {
    /**
     * Appending 2 and i addresses the method field of ServiceDescriptorProto at index i, which
     * matches the path layout of SourceCodeInfo locations.
     */
    private val methodList = proto.methodList.mapIndexed { i, it ->
        MethodDescriptor(it, this, declaringFile.sourceInfo(path + listOf(2, i)))
    }

    fun getProto() = proto
    fun getFile() = declaringFile
    fun getMethods() = methodList
    fun isDeprecated() = proto.options.deprecated
}

val ServiceDescriptor.methods: List<MethodDescriptor> get() = getMethods()
val ServiceDescriptor.file: FileDescriptor get() = getFile()

class MethodDescriptor(
    private val proto: MethodDescriptorProto,
    private val service: ServiceDescriptor,
    sourceInfo: SourceInfo?,
) : CodeGeneration(service.getFullName() + "." + proto.name, sourceInfo) {
    // Both stay unset until resolveTypes succeeds.
    private lateinit var input: ProtoType
    private lateinit var output: ProtoType

    fun getProto() = proto
    fun getService() = service
    fun getInputType() = input
    fun getOutputType() = output
    fun isClientStreaming() = proto.clientStreaming
    fun isServerStreaming() = proto.serverStreaming
    fun isDeprecated() = proto.options.deprecated

    // Looks the names up exactly as the proto stores them, which is usually fully qualified with a
    // leading dot. The error drops that dot, so ".pkg.Req" is reported as "pkg.Req". If the input
    // type fails to resolve, the output type is never attempted.
    fun resolveTypes(messageMap: Map<String, ProtoType>) {
        input = messageMap[proto.inputType] ?: throw UnresolvedTypeException(proto.inputType.removePrefix("."))
        output = messageMap[proto.outputType] ?: throw UnresolvedTypeException(proto.outputType.removePrefix("."))
    }
}

val MethodDescriptor.inputType: ProtoType get() = getInputType()
val MethodDescriptor.outputType: ProtoType get() = getOutputType()
val MethodDescriptor.service: ServiceDescriptor get() = getService()
