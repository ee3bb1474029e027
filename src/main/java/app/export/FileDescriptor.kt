/*
 * Wraps a FileDescriptorProto and, when constructed, builds the file's message, enum and service
 * descriptors, giving each a source-code path so that its position and comments can be found
 * through sourceInfo. The file's syntax and its file-level features settle the defaults for field
 * presence, packed encoding and delimited messages. relativeName and resolve search the shared
 * symbol set for the shortest name that resolves to a given full name from this file's package.
 */
package app.export

import com.google.protobuf.DescriptorProtos.FeatureSet
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.SourceCodeInfo

typealias ProtoFile = FileDescriptor

/**
 * One .proto file of a descriptor set. [symbols] holds the full names of all types and packages of the
 * set, against which relative names are resolved.
 */
class FileDescriptor(private val proto: FileDescriptorProto, private val symbols: Set<String>) : FileDescriptorHolder {
    /**
     * Keyed by the SourceCodeInfo path; where two locations share a path, the later one wins.
     */
    private val locations: Map<List<Int>, SourceCodeInfo.Location> =
        proto.sourceCodeInfo.locationList.associateBy { it.pathList }

    /**
     * An empty syntax string counts as proto2; any value not listed stops construction with an
     * exception.
     */
    private val fileSyntax: Syntax = when (proto.syntax) {
        "", "proto2" -> Syntax.PROTO2
        "proto3" -> Syntax.PROTO3
        "editions" -> Syntax.EDITION2023
        else -> throw IllegalArgumentException("Unknown syntax \"${proto.syntax}\" in ${proto.name}")
    }

    private val features: FeatureSet = proto.options.features

    val defaultFieldPresence: FieldPresence = when (fileSyntax) {
        Syntax.PROTO2 -> FieldPresence.OPTIONAL
        Syntax.PROTO3 -> FieldPresence.IMPLICIT
        // Under editions the file's features decide; EXPLICIT and an unset value both fall to
        // OPTIONAL.
        Syntax.EDITION2023 -> when (features.fieldPresence) {
            FeatureSet.FieldPresence.IMPLICIT -> FieldPresence.IMPLICIT
            FeatureSet.FieldPresence.LEGACY_REQUIRED -> FieldPresence.REQUIRED
            else -> FieldPresence.OPTIONAL
        }
    }

    fun defaultPacked() = when (fileSyntax) {
        Syntax.PROTO2 -> false
        Syntax.PROTO3 -> true
        // Packed unless the file's features ask for EXPANDED.
        Syntax.EDITION2023 -> features.repeatedFieldEncoding != FeatureSet.RepeatedFieldEncoding.EXPANDED
    }

    /**
     * Delimited message encoding exists only under editions, so proto2 and proto3 files always
     * answer false.
     */
    fun defaultDelimited() =
        fileSyntax == Syntax.EDITION2023 && features.messageEncoding == FeatureSet.MessageEncoding.DELIMITED

    /**
     * Empty for a file without a package, so top-level names get no leading dot.
     */
    private val packagePrefix = if (proto.`package`.isEmpty()) "" else proto.`package` + "."

    /**
     * Each path pairs the descriptor field that holds the list with the element's index, the form
     * SourceCodeInfo paths take.
     */
    private val messageTypes = proto.messageTypeList.mapIndexed { i, it ->
        ProtoType(it, this, packagePrefix + it.name, listOf(4, i))
    }
    private val enumTypes = proto.enumTypeList.mapIndexed { i, it ->
        EnumDescriptor(it, this, packagePrefix + it.name, listOf(5, i))
    }
    private val services = proto.serviceList.mapIndexed { i, it ->
        ServiceDescriptor(it, this, packagePrefix + it.name, listOf(6, i))
    }

    fun getProto() = proto
    fun getPath(): String = proto.name
    fun name(): String = proto.name
    fun getPackageName(): String = proto.`package`
    fun getSyntax() = fileSyntax
    fun getDependencies(): List<String> = proto.dependencyList
    fun getMessageTypes(): List<ProtoType> = messageTypes
    fun getEnumTypes(): List<EnumDescriptor> = enumTypes
    fun getServices(): List<ServiceDescriptor> = services

    /** Every message of the file, nested ones included, parents first. */
    fun allMessageTypes(): List<ProtoType> = messageTypes.flatMap { it.withNestedTypes() }

    /**
     * Top-level enums come first, then the enums nested in messages, in allMessageTypes order.
     */
    fun allEnumTypes(): List<EnumDescriptor> = enumTypes + allMessageTypes().flatMap { it.getEnumTypes() }

    internal fun sourceInfo(path: List<Int>): SourceInfo? {
        // Null when the file carries no source info for this path.
        val location = locations[path] ?: return null
        // The span's first element is the zero-based start line; a comment the location lacks is
        // passed as null rather than as empty text.
        return SourceInfo(
            this,
            location.getSpan(0),
            if (location.hasLeadingComments()) location.leadingComments else null,
            if (location.hasTrailingComments()) location.trailingComments else null,
        )
    }

    /** The shortest name for [fullName] that protoc resolves to it from this file's package. */
    fun relativeName(fullName: String): String {
        // With package a.b and full name a.b.C.D, where C is a message in a.b, D alone resolves to
        // nothing, but C.D resolves through a.b.C to a.b.C.D, so C.D is returned.
        val parts = fullName.split('.')
        for (k in 1..parts.size) {
            val candidate = parts.takeLast(k).joinToString(".")
            if (resolve(candidate) == fullName) return candidate
        }
        // No suffix resolves back to the same name, so the fully qualified form with a leading dot
        // is used.
        return ".$fullName"
    }

    /**
     * Only the first part of the name is looked up, in the package and then in each enclosing
     * package down to the root; the first scope that defines it decides, whatever the rest of the
     * name is.
     */
    private fun resolve(name: String): String? {
        val first = name.substringBefore('.')
        var scope = proto.`package`
        while (true) {
            val head = if (scope.isEmpty()) first else "$scope.$first"
            if (head in symbols) return if (scope.isEmpty()) name else "$scope.$name"
            if (scope.isEmpty()) return null
            // Drops the last package part: a.b becomes a, and a becomes empty.
            scope = scope.substringBeforeLast('.', "")
        }
    }

    override fun toString(): String = proto.name
}

val FileDescriptor.syntax: Syntax get() = getSyntax()
val FileDescriptor.path: String get() = getPath()
val FileDescriptor.packageName: String get() = getPackageName()
