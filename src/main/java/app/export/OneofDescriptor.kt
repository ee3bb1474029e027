/*
 * Describes one oneof of a message type, named under the message's full name, and links each
 * member field back to it.
 */
package app.export

import com.google.protobuf.DescriptorProtos.OneofDescriptorProto

class OneofDescriptor(
    private val proto: OneofDescriptorProto,
    private val parentType: ProtoType,
    sourceInfo: SourceInfo?,
    private val oneofFields: List<FieldDescriptor>,
) : CodeGeneration(parentType.getFullName() + "." + proto.name, sourceInfo) {
    private val accessor = OneofKey(this)

    init {
        // Runs during construction, so each member field's oneofDescriptor is set before ProtoType
        // builds its member list.
        oneofFields.forEach { it.oneofDescriptor = this }
    }

    fun getProto() = proto
    fun getParent() = parentType
    fun getFields() = oneofFields
    override fun getAccessor() = accessor
}

val OneofDescriptor.fields: List<FieldDescriptor> get() = getFields()
val OneofDescriptor.parent: ProtoType get() = getParent()
