/*
 * Decodes protobuf bytes into TreeNode trees through Fixture.decode against the schemas in t.proto
 * and g.proto. It checks node values, the node kinds used for oneofs, unknown data and malformed
 * data, and that toByteArray re-encodes the tree to the input. Test bytes come from DynamicMessage
 * builders or CodedOutputStream. The node limit lives in shared application settings, so the last
 * test restores it after changing it.
 */
package app.export.tree

import app.export.*
import app.export.tree.Fixture.add
import app.export.tree.Fixture.decode
import app.export.tree.Fixture.message
import app.export.tree.Fixture.set
import app.license.AppContext
import app.license.Settings
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream

/**
 * Finds the first child whose title in column 0 is name; throws NoSuchElementException when none
 * matches.
 */
fun TreeNode.child(name: String): TreeNode = children.first { it.titleAt(0) == name }
fun TreeNode.value(name: String): Any? = child(name).wrapValue().value

class DecodeTest {
    /**
     * Every case routed through here also proves that the tree re-encodes to exactly the input
     * bytes.
     */
    private fun roundTrip(type: String, data: ByteArray, mode: ParseMode = ParseMode.SINGLE) =
        decode(type, data, mode).also { assertArrayEquals(data, it.toByteArray()) }

    @Test
    fun `scalars of every type`() {
        val root = roundTrip("t.All", Fixture.scalars)
        // Unsigned and fixed types come back as Kotlin unsigned values: the fixture stores -1 in
        // u32, f32, u64 and f64, which reads back as UInt.MAX_VALUE or ULong.MAX_VALUE; the enum
        // value is its number.
        mapOf("i32" to -5, "s32" to -6, "u32" to UInt.MAX_VALUE, "i64" to -7L, "s64" to -8L, "u64" to ULong.MAX_VALUE,
            "f32" to UInt.MAX_VALUE, "sf32" to -9, "f64" to ULong.MAX_VALUE, "sf64" to -10L, "fl" to 1.5f, "db" to 2.5,
            "flag" to true, "color" to 1).forEach { (name, v) -> assertEquals(v, root.value(name), name) }
        assertEquals("hé", root.value("str").toString())
        assertArrayEquals(byteArrayOf(-5, -1), root.value("raw") as ByteArray)
        // The enum node also carries the resolved enum value, so its name is checked apart from
        // the number.
        assertEquals("GREEN", (root.child("color") as EnumValueNode).enumValue.name)
    }

    @Test
    fun `nested, repeated and map fields, the map sorted by key`() {
        // The entries are built with keys b then a; the round trip adds them reversed, in key
        // order, because the decoded map is sorted by key and only that order re-encodes byte for
        // byte.
        val entries = listOf("b", "a").map { k -> message("All.CountsEntry") { set("key", k); set("value", 1) } }
        val root = roundTrip("t.All", message("All") {
            set("inner", message("Inner") { set("s", "x") })
            add("packed", 1); add("packed", 2); add("unpacked", 4); add("names", "n"); entries.reversed().forEach { add("counts", it) }
        }.toByteArray())
        assertEquals("x", root.child("inner").value("s").toString())
        assertEquals(listOf(1, 2), root.child("packed").children.map { it.wrapValue().value })
        assertEquals(listOf(4), root.child("unpacked").children.map { it.wrapValue().value })
        // Here the entries arrive as b, a and are not round-tripped, since the sorted tree would
        // re-encode them in a different order.
        val unsorted = decode("t.All", message("All") { entries.forEach { add("counts", it) } }.toByteArray())
        assertEquals(listOf("a", "b"), (unsorted.child("counts") as MessageNode).fieldNames)
    }

    @Test
    fun `a oneof keeps its last member and unknown fields stay as raw nodes`() {
        // Two encoded messages are concatenated, so by protobuf merge rules the later b replaces a
        // in the oneof; a remains only as a NullField placeholder.
        val choice = decode("t.All", message("All") { set("a", "x") }.toByteArray() + message("All") { set("b", 7) }.toByteArray()).child("choice")
        assertTrue(choice.child("a") is NullField)
        assertEquals(7, choice.value("b"))
        // Bytes of an All are read as Inner, which has neither i64 nor raw, so those fields
        // surface as raw nodes by wire type and still round-trip.
        val inner = roundTrip("t.Inner", message("All") { set("i64", 5L); set("raw", ByteString.copyFromUtf8("z")) }.toByteArray())
        assertEquals(listOf(5L), inner.children.filterIsInstance<VarintRawNode>().map { it.value })
        assertEquals(1, inner.children.filterIsInstance<LengthRawNode>().size)
    }

    @Test
    fun `data that does not fit its field becomes an invalid node that encodes back`() {
        // Writes raw wire data so that a field can be given bytes its declared type does not
        // accept.
        fun bytes(write: CodedOutputStream.() -> Unit) =
            ByteArrayOutputStream().also { CodedOutputStream.newInstance(it).apply(write).flush() }.toByteArray()
        // Field 1 is the int32 i32 but gets a length-delimited value; 14 is the string str holding
        // a byte never valid in UTF-8; 18 is the packed int32 whose only byte starts a varint
        // without ending it; 17 is the Inner field holding bytes that do not parse as Inner; each
        // must yield one UnknownNode of the matching kind that round-trips.
        mapOf(
            bytes { writeString(1, "x") } to InvalidKind.INVALID_WIRE_TYPE,
            bytes { writeByteArray(14, byteArrayOf(-1)) } to InvalidKind.INVALID_UTF8,
            bytes { writeByteArray(18, byteArrayOf(-128)) } to InvalidKind.INVALID_PACKED,
            bytes { writeByteArray(17, byteArrayOf(8)) } to InvalidKind.INVALID_MESSAGE,
        ).forEach { (data, kind) ->
            assertEquals(kind, roundTrip("t.All", data).children.filterIsInstance<UnknownNode>().single().kind)
        }
        // This input is expected to make decoding throw instead of producing an invalid node.
        assertThrows<InvalidProtocolBufferException> { decode("t.All", byteArrayOf(8)) }
    }

    @Test
    fun `groups, required fields and streams`() {
        // A proto2 group with its nested type G.Data decodes like a nested message and re-encodes
        // byte for byte.
        val group = roundTrip("g.G", message("G") { set("data", message("G.Data") { set("x", 4) }); set("req", 1) }.toByteArray())
        assertEquals(4, group.child("data").value("x"))
        // checkRequired reports the unset required field req, both for empty input and for the
        // next input.
        assertEquals(ValidationError.MISSING_REQUIRED, decode("g.G", byteArrayOf()).checkRequired())
        assertEquals(ValidationError.MISSING_REQUIRED, decode("g.G", byteArrayOf(0x18, 1, 0x22, 0)).checkRequired())
        // writeDelimitedTo prefixes each message with its length; STREAM mode turns the sequence
        // into one child per message, in order.
        val out = ByteArrayOutputStream()
        listOf(1, 2).forEach { i -> message("Inner") { set("i", i) }.writeDelimitedTo(out) }
        assertEquals(listOf(1, 2), roundTrip("t.Inner", out.toByteArray(), ParseMode.STREAM).children.map { it.value("i") })
    }

    @Test
    fun `decoding stops at the node limit`() {
        // Fifty packed values make more than 40 nodes, so the lowered limit is exceeded while the
        // default is not.
        val data = message("All") { repeat(50) { add("packed", it) } }.toByteArray()
        val limit = AppContext.instance.settings().parseLimit()
        try {
            // The limit is shared application state read during decoding, so finally resets it for
            // the tests that follow.
            limit.set(40)
            assertThrows<NodeLimitException> { decode("t.All", data) }
        } finally {
            limit.set(Settings.DEFAULT_NODE_LIMIT)
        }
        decode("t.All", data)
    }
}
