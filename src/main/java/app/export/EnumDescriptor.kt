/*
 * Wraps an enum proto and its values, giving each a full name and source info looked up by its
 * path in the declaring file. A value's path is the enum's path plus 2, which is the value field
 * of EnumDescriptorProto, and the value's index. Several pairs of accessors return the same data.
 */
package app.export

import com.google.protobuf.DescriptorProtos.EnumDescriptorProto
import com.google.protobuf.DescriptorProtos.EnumValueDescriptorProto

typealias EnumType = EnumDescriptor

class EnumDescriptor(
    private val proto: EnumDescriptorProto,
    private val declaringFile: FileDescriptor,
    fullName: String,
    path: List<Int>,
) : CodeGeneration(fullName, declaringFile.sourceInfo(path)) {
    /**
     * For example, an enum at path [5, 0] gives its second value the path [5, 0, 2, 1].
     */
    private val valueDescriptors = proto.valueList.mapIndexed { i, it ->
        EnumValueDescriptor(it, this, declaringFile.sourceInfo(path + listOf(2, i)))
    }

    fun getProto() = proto
    fun getFile() = declaringFile
    fun getValues() = valueDescriptors
    fun valueList() = valueDescriptors
    fun isDeprecated() = proto.options.deprecated

    /** The first value with [number], or null for a number the enum does not list. */
    fun findValue(number: Int) = valueDescriptors.firstOrNull { it.getNumber() == number }

    /**
     * Delegates to the viewing file, which decides how much of the full name to show.
     */
    fun getRelativeName(from: FileDescriptor) = from.relativeName(getFullName())
}

val EnumDescriptor.values: List<EnumValueDescriptor> get() = getValues()
val EnumDescriptor.file: FileDescriptor get() = getFile()

/**
 * A value's full name is the enum's full name plus its own name, for example "pkg.Color.RED".
 */
class EnumValueDescriptor(
    private val proto: EnumValueDescriptorProto,
    private val enumType: EnumDescriptor,
    sourceInfo: SourceInfo?,
) : CodeGeneration(enumType.getFullName() + "." + proto.name, sourceInfo) {
    fun getProto() = proto
    fun getEnumType() = enumType
    fun name(): String = proto.name
    fun getNumber() = proto.number
    fun number() = proto.number
}

val EnumValueDescriptor.number: Int get() = getNumber()
