/*
 * Compiles four proto sources with protoc: proto2, proto3, edition 2023 with per-field features,
 * and edition 2023 with file-wide features. It checks how the descriptor wrapper reports each
 * field's presence label, packed and delimited encoding, source comments, line numbers, and
 * default values shown as options. The helpers map each field name to the value under test, so one
 * equality check covers a whole message. JUnit makes a new instance for each test, so the set is
 * compiled again for each.
 */
package app.export.model

import app.export.BoolDisplay
import app.export.EnumValueDisplay
import app.export.FieldPresence
import app.export.FieldType
import app.export.ObjectDisplay
import app.export.OptionEntry
import app.export.TextDisplay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class FieldRulesTest {
    /**
     * Explicit labels, defaults of several types, a deprecated flag, a group and a oneof; the
     * comments around opt feed the source-info test.
     */
    private val proto2 = """
        syntax = "proto2";
        package p2;
        enum Kind { A = 1; B = 2; }
        message M {
          // Leading comment
          // second line
          optional int32 opt = 1 [default = -5]; // trailing
          required string req = 2 [default = "hi"];
          repeated int32 rep = 3;
          repeated int32 packed = 4 [packed = true];
          optional Kind kind = 5 [default = B];
          optional bool flag = 6 [default = true, deprecated = true];
          optional group Result = 7 { optional int32 x = 1; }
          oneof o { int32 one = 8; }
        }
        message D { optional double low = 1 [default = -inf]; optional float none = 2 [default = nan]; }
    """.trimIndent()
    /**
     * A plain scalar, an optional one, a message field, repeated fields with and without packing,
     * and a oneof, for proto3's rules.
     */
    private val proto3 = """
        syntax = "proto3";
        package p3;
        message M {
          int32 plain = 1;
          optional int32 opt = 2;
          M child = 3;
          repeated int32 rep = 4;
          repeated int32 unpacked = 5 [packed = false];
          oneof o { string s = 6; }
          repeated string names = 7;
        }
    """.trimIndent()
    /**
     * Each field overrides one feature, next to fields left at the edition's defaults.
     */
    private val edition = """
        edition = "2023";
        package e1;
        message M {
          int32 plain = 1;
          int32 implicit = 2 [features.field_presence = IMPLICIT];
          int32 req = 3 [features.field_presence = LEGACY_REQUIRED];
          repeated int32 rep = 4;
          repeated int32 expanded = 5 [features.repeated_field_encoding = EXPANDED];
          Sub delimited = 6 [features.message_encoding = DELIMITED];
          Sub normal = 7;
          message Sub {}
        }
    """.trimIndent()
    /**
     * The same features set file-wide. The tests show where they reach: child keeps OPTIONAL
     * despite IMPLICIT, and the map stays non-delimited despite DELIMITED.
     */
    private val editionDefaults = """
        edition = "2023";
        package e2;
        option features.field_presence = IMPLICIT;
        option features.message_encoding = DELIMITED;
        option features.repeated_field_encoding = EXPANDED;
        message M {
          int32 plain = 1;
          M child = 2;
          map<int32, M> entries = 3;
          repeated int32 rep = 4;
        }
    """.trimIndent()

    /**
     * One compile holds all four files, told apart by package.
     */
    private val set = wrap("p2.proto" to proto2, "p3.proto" to proto3, "e1.proto" to edition, "e2.proto" to editionDefaults)
    /**
     * Maps field name to presence label for one message.
     */
    private fun labels(type: String) = set.message(type).getFieldList().associate { it.getName() to it.getLabel() }
    /**
     * Lists only fields that can be packed, each with whether it is packed.
     */
    private fun packed(type: String) = set.message(type).getFieldList().filter { it.isPackable() }.associate { it.getName() to it.isPacked() }
    /**
     * Maps option name to a comparable plain value, through shown, for one field.
     */
    private fun options(type: String, field: String) = set.field(type, field).getOptionList().associate { it.getName() to it.shown() }

    /**
     * Turns each display kind into a value that compares with map entries; an enum value becomes
     * "NAME=number", for example "B=2".
     */
    private fun OptionEntry.shown(): Any? = when (val value = getValue()) {
        is TextDisplay -> value.getText()
        is BoolDisplay -> value.getValue()
        is ObjectDisplay -> value.getValue()
        is EnumValueDisplay -> value.getName() + "=" + value.getNumber()
        else -> value
    }

    @Test
    fun presenceLabels() {
        val p = FieldPresence.OPTIONAL
        // In proto2 the oneof member gets ONEOF rather than OPTIONAL, and the group field is
        // listed under the lowercase name "result".
        assertEquals(
            mapOf("opt" to p, "req" to FieldPresence.REQUIRED, "rep" to FieldPresence.REPEATED, "packed" to FieldPresence.REPEATED,
                "kind" to p, "flag" to p, "result" to p, "one" to FieldPresence.ONEOF), labels("p2.M"))
        // In proto3, plain has no explicit presence and gets IMPLICIT, while opt and the message
        // field child are OPTIONAL.
        assertEquals(
            mapOf("plain" to FieldPresence.IMPLICIT, "opt" to p, "child" to p, "rep" to FieldPresence.REPEATED,
                "unpacked" to FieldPresence.REPEATED, "s" to FieldPresence.ONEOF, "names" to FieldPresence.REPEATED), labels("p3.M"))
        // The member list shows the oneof o once, in place of its field s, and keeps declaration
        // order.
        assertEquals(listOf("plain", "opt", "child", "rep", "unpacked", "o", "names"), set.message("p3.M").getMembers().map { it.getName() })
        assertEquals(
            mapOf("plain" to p, "implicit" to FieldPresence.IMPLICIT, "req" to FieldPresence.REQUIRED, "rep" to FieldPresence.REPEATED,
                "expanded" to FieldPresence.REPEATED, "delimited" to p, "normal" to p), labels("e1.M"))
        // File-wide IMPLICIT reaches plain but not the message field child, and the map field gets
        // MAP.
        assertEquals(
            mapOf("plain" to FieldPresence.IMPLICIT, "child" to p, "entries" to FieldPresence.MAP, "rep" to FieldPresence.REPEATED), labels("e2.M"))
    }

    @Test
    fun packedDefaults() {
        // Unmarked repeated scalars are unpacked in proto2 but packed in proto3 and in edition
        // 2023; the file-wide EXPANDED in e2 unpacks rep.
        assertEquals(mapOf("rep" to false, "packed" to true), packed("p2.M"))
        assertEquals(mapOf("rep" to true, "unpacked" to false), packed("p3.M"))
        assertEquals(mapOf("rep" to true, "expanded" to false), packed("e1.M"))
        assertEquals(mapOf("rep" to false), packed("e2.M"))
        // The unmarked proto2 rep still lists packed=false among its options, while proto3's
        // repeated string, which cannot be packed, lists none.
        assertEquals(mapOf("packed" to false), options("p2.M", "rep"))
        assertTrue(options("p3.M", "names").isEmpty())
    }

    @Test
    fun delimitedEncoding() {
        // A proto2 group is a delimited GROUP field whose message type is nested in the containing
        // message under the group's name.
        val group = set.field("p2.M", "result")
        assertEquals(FieldType.GROUP, group.getFieldType())
        assertTrue(group.isDelimited())
        assertEquals("p2.M.Result", group.messageType.getFullName())
        assertTrue(set.field("e1.M", "delimited").isDelimited())
        assertFalse(set.field("e1.M", "normal").isDelimited())
        // File-wide DELIMITED reaches a message field but not a map field.
        assertTrue(set.field("e2.M", "child").isDelimited())
        assertFalse(set.field("e2.M", "entries").isDelimited())
    }

    @Test
    fun commentsAndLinesFromSourceInfo() {
        val lines = proto2.lines()
        // Source lines are zero-based, matching the indices of lines() on the source text.
        val opt = set.field("p2.M", "opt").getSourceInfo()!!
        assertEquals("p2.proto", opt.getFile().getPath())
        assertEquals(lines.indexOfFirst { it.contains("int32 opt") }, opt.getLine())
        // Both leading comment lines are joined, each keeping its leading space and newline, while
        // req has no leading comment.
        assertEquals(" Leading comment\n second line\n", opt.getLeadingComments())
        assertEquals(" trailing\n", opt.getTrailingComments())
        assertNull(set.field("p2.M", "req").getSourceInfo()!!.getLeadingComments())
        assertEquals(lines.indexOfFirst { it.startsWith("message M") }, set.message("p2.M").getSourceInfo()!!.getLine())
        // Index 1 is B; its line equals the enum's opening line because all of Kind is written on
        // one line.
        val b = set.findEnum("p2.Kind")!!.getValues()[1]
        assertEquals("B", b.getName())
        assertEquals(lines.indexOfFirst { it.startsWith("enum Kind") }, b.getSourceInfo()!!.getLine())
    }

    @Test
    fun defaultValuesInOptions() {
        // Defaults come back as text in the source's form, so -5, -inf and nan stay as written; a
        // bool stays a Boolean, and an enum shows name and number.
        assertEquals(mapOf("default" to "-5"), options("p2.M", "opt"))
        assertEquals(mapOf("default" to "hi"), options("p2.M", "req"))
        assertEquals(mapOf("default" to "B=2"), options("p2.M", "kind"))
        assertEquals(mapOf("default" to true, "deprecated" to true), options("p2.M", "flag"))
        assertEquals(mapOf("default" to "-inf"), options("p2.D", "low"))
        assertEquals(mapOf("default" to "nan"), options("p2.D", "none"))
    }
}
