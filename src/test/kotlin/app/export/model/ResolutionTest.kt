/*
 * Checks how DescriptorWrapper resolves a FileDescriptorSet: type references across packages,
 * message members with oneofs and maps, service methods, relative names as seen from a given file,
 * and refusal of sets that do not hold together. The first two tests build their set with wrap
 * from the source pairs held in fields. The last test builds descriptor protos by hand through the
 * file, message and set helpers, all in package p. Each test builds its own set, so no state is
 * shared between them.
 */
package app.export.model

import app.descriptor.ParseException
import app.export.DescriptorWrapper
import app.export.FieldPresence
import app.export.FieldType
import app.export.OneofDescriptor
import app.export.UnresolvedTypeException
import app.export.getMessageType
import app.export.validateDescriptorSet
import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ResolutionTest {
    private val common = "a/common.proto" to """
        syntax = "proto3";
        package a.common;
        message Shared { int32 id = 1; }
        enum Color { RED = 0; GREEN = 1; }
    """
    /**
     * Outer declares its fields out of number order and puts the oneof between plain fields, so
     * the member checks can tell declaration order from number order.
     */
    private val main = "b/main.proto" to """
        syntax = "proto3";
        package b;
        import "a/common.proto";
        message Outer {
          .a.common.Shared s = 1;
          oneof choice { int32 x = 5; string y = 6; }
          .a.common.Color c = 2;
          map<string, .a.common.Shared> m = 4;
          message Inner {}
          Inner i = 3;
        }
        message a {}
        service Svc { rpc Call(Outer) returns (stream .a.common.Shared); }
    """
    /**
     * Package a.other shares the parent package a with a.common, which lets a shorter relative
     * name resolve from this file.
     */
    private val other = "c/other.proto" to """
        syntax = "proto3";
        package a.other;
        import "a/common.proto";
        message Uses { a.common.Shared s = 1; }
    """

    @Test
    fun resolvesTypesMembersMapsAndMethods() {
        val set = wrap(common, main)
        val outer = set.message("b.Outer")
        assertEquals("a.common.Shared", set.field("b.Outer", "s").getMessageType().getFullName())
        assertEquals("a.common.Color", set.field("b.Outer", "c").enumType.getFullName())
        // Members follow declaration order, with the whole oneof counted once at its place, while
        // getNumbers also takes in the oneof's field numbers 5 and 6.
        assertEquals(listOf("s", "choice", "c", "m", "i"), outer.getMembers().map { it.getName() })
        assertEquals(listOf("x", "y"), (outer.getMembers()[1] as OneofDescriptor).getFields().map { it.getName() })
        assertEquals(setOf(1, 2, 3, 4, 5, 6), outer.getNumbers())

        // A map field reports the MAP label and points at its synthetic entry message, whose key
        // and value fields carry the map's types.
        val map = set.field("b.Outer", "m")
        assertTrue(map.isMap())
        assertEquals(FieldPresence.MAP, map.getLabel())
        assertTrue(map.getMessageType().isMapEntry())
        assertEquals(FieldType.STRING, map.getKeyField().getFieldType())
        assertEquals("a.common.Shared", map.getValueField().getMessageType().getFullName())

        // Declaring the output as stream sets only server streaming; the input stays unary.
        val method = set.services().single().getMethods().single()
        assertEquals("b.Svc.Call", method.getFullName())
        assertEquals(outer, method.getInputType())
        assertEquals("a.common.Shared", method.getOutputType().getFullName())
        assertFalse(method.isClientStreaming())
        assertTrue(method.isServerStreaming())
        // typeMap is keyed by the full name without a leading dot.
        assertEquals(outer, set.typeMap["b.Outer"])
    }

    @Test
    fun relativeNamesAcrossPackages() {
        val set = wrap(common, main, other)
        val shared = set.message("a.common.Shared")
        val file = { path: String -> set.findFile(path)!! }
        assertEquals("Shared", shared.getRelativeName(file("a/common.proto")))
        // From package a.other, lookup of common.Shared tries a.other.common first and then
        // a.common, so the prefix a can be dropped.
        assertEquals("common.Shared", shared.getRelativeName(file("c/other.proto")))
        // in package b the message "a" hides the package a
        assertEquals(".a.common.Shared", shared.getRelativeName(file("b/main.proto")))
        // Nested types are named relative to the file's package, keeping the enclosing message.
        assertEquals("Outer.Inner", set.message("b.Outer.Inner").getRelativeName(file("b/main.proto")))
    }

    /**
     * Every built file uses package p, so a message A has the full name p.A and references are
     * written as .p.Name.
     */
    private fun file(name: String, vararg types: DescriptorProto, deps: List<String> = listOf()) =
        FileDescriptorProto.newBuilder().setName(name).setPackage("p").addAllDependency(deps)
            .addAllMessageType(types.toList()).build()

    /**
     * When typeName is given, the message gets a single message-typed field f numbered 1 that
     * refers to it; this is how these hand-built sets create cross-references.
     */
    private fun message(name: String, typeName: String? = null) = DescriptorProto.newBuilder().setName(name).apply {
        if (typeName != null) addField(
            FieldDescriptorProto.newBuilder().setName("f").setNumber(1)
                .setType(FieldDescriptorProto.Type.TYPE_MESSAGE).setTypeName(typeName)
        )
    }.build()

    private fun set(vararg files: FileDescriptorProto) = FileDescriptorSet.newBuilder().addAllFile(files.toList()).build()

    @Test
    fun invalidSetsAreRefused() {
        // A reference to a message declared later in the same file is accepted.
        validateDescriptorSet(set(file("x.proto", message("A", ".p.B"), message("B"))))
        // In order: an unknown referenced type, two files with the same name, the same full type
        // name in two files, and a dependency that no file in the set provides.
        val errors = listOf(
            set(file("x.proto", message("A", ".p.Missing"))),
            set(file("x.proto", message("A")), file("x.proto", message("B"))),
            set(file("x.proto", message("A")), file("y.proto", message("A"))),
            set(file("x.proto", message("A"), deps = listOf("gone.proto"))),
        ).map { assertThrows<ParseException> { validateDescriptorSet(it) }.message!! }
        // Each message is expected to name the type or file at fault.
        assertTrue(errors[0].contains("p.Missing"), errors[0])
        assertTrue(errors[1].contains("x.proto"), errors[1])
        assertTrue(errors[2].contains("p.A"), errors[2])
        assertTrue(errors[3].contains("gone.proto"), errors[3])

        // Building the wrapper directly, without validation, fails on the same missing type and
        // reports its name without the leading dot.
        val e = assertThrows<UnresolvedTypeException> { DescriptorWrapper(set(file("x.proto", message("A", ".p.Missing")))) }
        assertEquals("p.Missing", e.typeName)
    }
}
