/*
 * Builds a message type's descriptors from its DescriptorProto at construction. Fields are built
 * first, then oneofs, which set each member field's back-reference, then the member list that
 * reads those references, and last the nested messages and enums. Every child gets a source-code
 * path that extends this type's path, so its comments can be found through the file.
 */
package app.export

import com.google.protobuf.DescriptorProtos.DescriptorProto

/** A message type; its members are its fields and oneofs in declaration order. */
class ProtoType(
    private val proto: DescriptorProto,
    private val declaringFile: FileDescriptor,
    fullName: String,
    path: List<Int>,
) : CodeGeneration(fullName, declaringFile.sourceInfo(path)) {
    private val fieldList = proto.fieldList.mapIndexed { i, it ->
        FieldDescriptor(it, this).also { fd -> fd.setSourceInfo(declaringFile.sourceInfo(path + listOf(2, i))) }
    }
    /**
     * Where fields share a number, the last one is kept.
     */
    private val fieldMap: Map<Int, FieldDescriptor> = fieldList.associateBy { it.number }

    // proto3 "optional" fields sit in synthetic oneofs, which are left out
    private val oneofs = proto.oneofDeclList.mapIndexedNotNull { i, it ->
        val members = fieldList.filter { fd ->
            fd.getFieldProto().hasOneofIndex() && fd.getFieldProto().oneofIndex == i && !fd.getFieldProto().proto3Optional
        }
        // A oneof whose fields are all synthetic has no members and is dropped.
        if (members.isEmpty()) null else OneofDescriptor(it, this, declaringFile.sourceInfo(path + listOf(8, i)), members)
    }

    /**
     * Depends on oneofs being built above. Each oneof takes the place of its first field: fields
     * a, x in o, b, y in o give a, o, b.
     */
    private val memberList: List<CodeGeneration> = buildList {
        val added = mutableSetOf<OneofDescriptor>()
        for (fd in fieldList) {
            val oneof = fd.oneofDescriptor
            if (oneof == null) {
                add(fd)
            } else if (added.add(oneof)) {
                add(oneof)
            }
        }
    }

    private val numberSet: Set<Int> = fieldMap.keys

    private val nestedTypes = proto.nestedTypeList.mapIndexed { i, it ->
        ProtoType(it, declaringFile, fullName + "." + it.name, path + listOf(3, i))
    }
    private val enumTypes = proto.enumTypeList.mapIndexed { i, it ->
        EnumDescriptor(it, declaringFile, fullName + "." + it.name, path + listOf(4, i))
    }

    fun getProto() = proto
    fun getFile() = declaringFile
    fun getMembers() = memberList
    fun getFields() = fieldMap
    fun getFieldList() = fieldList
    fun getNumbers() = numberSet
    fun getNestedTypes() = nestedTypes
    fun getEnumTypes() = enumTypes
    fun isMapEntry() = proto.options.mapEntry
    fun getRelativeName(from: FileDescriptor) = from.relativeName(getFullName())

    /**
     * Depth first, with each parent before its nested types.
     */
    internal fun withNestedTypes(): List<ProtoType> = listOf(this) + nestedTypes.flatMap { it.withNestedTypes() }
}

val ProtoType.file: FileDescriptor get() = getFile()
val ProtoType.members: List<CodeGeneration> get() = getMembers()
val ProtoType.numbers: Set<Int> get() = getNumbers()
val ProtoType.fields: Map<Int, FieldDescriptor> get() = getFields()
