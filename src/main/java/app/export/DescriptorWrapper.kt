/*
 * Builds a lookup model from a FileDescriptorSet. The constructor wraps each file, indexes
 * messages and enums by their dotted full name, and collects every defined name into a symbol set
 * shared with the wrapped files. Only then does it resolve field and method types against the
 * indexes. validateDescriptorSet is a separate pass over the raw protos. It rejects duplicate
 * files and names, missing imports and undefined field or method types, all of which the maps and
 * resolution here assume are absent.
 */
package app.export

import app.descriptor.ParseException
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet

/**
 * The model of a descriptor set: its files with their types and services, every field's and method's
 * types resolved. Message and enum maps use the ".pkg.Name" keys that protoc writes; [typeMap] uses
 * full names without the dot, as in the type URL of google.protobuf.Any.
 */
class DescriptorWrapper(val set: FileDescriptorSet) {
    /**
     * The same set is given to every FileDescriptor, but it is filled only in init, after all
     * files are wrapped. It ends up holding package prefixes and the full names of services,
     * messages and enums, all without a leading dot.
     */
    private val symbols = mutableSetOf<String>()
    private val files: List<ProtoFile> = set.fileList.map { FileDescriptor(it, symbols) }

    /**
     * associateBy keeps the last type for a repeated key. validateDescriptorSet rejects such
     * repeats.
     */
    val messageMap: Map<String, ProtoType> = files.flatMap { it.allMessageTypes() }.associateBy { "." + it.fullName }
    val enumMap: Map<String, EnumDescriptor> = files.flatMap { it.allEnumTypes() }.associateBy { "." + it.fullName }
    /**
     * For example, ".pkg.Foo" becomes "pkg.Foo".
     */
    val typeMap: Map<String, ProtoType> = messageMap.mapKeys { it.key.substring(1) }

    init {
        files.forEach { file ->
            var name = file.getPackageName()
            while (name.isNotEmpty()) {
                symbols += name
                name = name.substringBeforeLast('.', "")
            }
            file.getServices().forEach { symbols += it.fullName }
        }
        symbols += typeMap.keys
        symbols += enumMap.keys.map { it.substring(1) }

        // Resolution runs last, because it needs both maps complete.
        messageMap.values.forEach { type -> type.getFieldList().forEach { it.resolveTypes(messageMap, enumMap) } }
        services().forEach { service -> service.getMethods().forEach { it.resolveTypes(messageMap) } }
    }

    fun files() = files
    fun messages(): List<ProtoType> = messageMap.values.toList()
    fun enums(): List<EnumDescriptor> = enumMap.values.toList()
    /**
     * Rebuilt on each call; findService and findMethod scan it linearly.
     */
    fun services(): List<ServiceDescriptor> = files.flatMap { it.getServices() }

    fun findFile(path: String) = files.firstOrNull { it.getPath() == path }
    /**
     * Accepts a name with or without a leading dot.
     */
    fun findMessage(fullName: String) = typeMap[fullName.removePrefix(".")]
    /**
     * Normalizes to exactly one leading dot to match enumMap's keys.
     */
    fun findEnum(fullName: String) = enumMap["." + fullName.removePrefix(".")]
    fun findService(fullName: String) = services().firstOrNull { it.fullName == fullName.removePrefix(".") }

    /** A method by its full name, "pkg.Service.Method" or gRPC's "pkg.Service/Method". */
    fun findMethod(fullName: String): MethodDescriptor? {
        // For example, "pkg.Svc/Get" and ".pkg.Svc.Get" both become "pkg.Svc.Get".
        val name = fullName.removePrefix(".").replace('/', '.')
        return services().flatMap { it.getMethods() }.firstOrNull { it.fullName == name }
    }
}

/**
 * Checks what [DescriptorWrapper] relies on: unique file names, dependencies present in the set, unique type
 * names and every field and method type defined. Throws [ParseException] naming the first problem.
 */
fun validateDescriptorSet(set: FileDescriptorSet) {
    // First pass: file names must be unique before dependencies are checked against them.
    val fileNames = mutableSetOf<String>()
    for (file in set.fileList) {
        if (!fileNames.add(file.name)) {
            throw ParseException("Invalid descriptor", "The file \"${file.name}\" appears twice in the descriptor set.")
        }
    }
    for (file in set.fileList) {
        // All names are collected before this loop, so the order of files within the set does not
        // matter.
        for (dependency in file.dependencyList) {
            if (dependency !in fileNames) {
                throw ParseException(
                    "Invalid descriptor",
                    "The file \"${file.name}\" imports \"$dependency\", which is not in the descriptor set."
                )
            }
        }
    }

    // messages and enums hold names with a leading dot, the form a field's typeName is compared
    // against. names spans every kind of definition, so a message and a service with the same name
    // also clash.
    val messages = mutableSetOf<String>()
    val enums = mutableSetOf<String>()
    val names = mutableSetOf<String>()
    fun define(fullName: String, file: String) {
        if (!names.add(fullName)) {
            throw ParseException("Invalid descriptor", "The name \"${fullName.substring(1)}\" is defined twice (in \"$file\").")
        }
    }

    fun collect(type: DescriptorProto, prefix: String, file: String) {
        val fullName = prefix + "." + type.name
        define(fullName, file)
        messages += fullName
        // Nested enums are defined under their message's name; nested messages recurse with that
        // name as their prefix.
        type.enumTypeList.forEach { define(fullName + "." + it.name, file); enums += fullName + "." + it.name }
        type.nestedTypeList.forEach { collect(it, fullName, file) }
    }
    for (file in set.fileList) {
        // With no package, names start at the dot, for example ".Foo".
        val prefix = if (file.`package`.isEmpty()) "" else "." + file.`package`
        file.messageTypeList.forEach { collect(it, prefix, file.name) }
        file.enumTypeList.forEach { define(prefix + "." + it.name, file.name); enums += prefix + "." + it.name }
        file.serviceList.forEach { define(prefix + "." + it.name, file.name) }
    }

    fun unresolved(typeName: String, user: String, file: String): Nothing = throw ParseException(
        "Invalid descriptor",
        "The type \"${typeName.removePrefix(".")}\" used by \"$user\" in \"$file\" is not defined in the descriptor set."
    )

    fun check(type: DescriptorProto, prefix: String, file: String) {
        val fullName = prefix + "." + type.name
        for (field in type.fieldList) {
            // Only message, group and enum fields name another type; scalar fields skip the check.
            // typeName is matched exactly, so it must be the fully qualified dotted form.
            val known = when (field.type) {
                FieldDescriptorProto.Type.TYPE_MESSAGE, FieldDescriptorProto.Type.TYPE_GROUP -> messages
                FieldDescriptorProto.Type.TYPE_ENUM -> enums
                else -> continue
            }
            // The user is reported without the leading dot, for example "pkg.Outer.field".
            if (field.typeName !in known) unresolved(field.typeName, fullName.substring(1) + "." + field.name, file)
        }
        type.nestedTypeList.forEach { check(it, fullName, file) }
    }
    for (file in set.fileList) {
        val prefix = if (file.`package`.isEmpty()) "" else "." + file.`package`
        file.messageTypeList.forEach { check(it, prefix, file.name) }
        for (service in file.serviceList) {
            for (method in service.methodList) {
                val user = (prefix + "." + service.name + "." + method.name).substring(1)
                // Input and output must be messages; an enum name fails here.
                if (method.inputType !in messages) unresolved(method.inputType, user, file.name)
                if (method.outputType !in messages) unresolved(method.outputType, user, file.name)
            }
        }
    }
}
