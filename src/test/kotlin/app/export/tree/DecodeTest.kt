package app.export.tree

import app.export.BoolNode
import app.export.EnumValueNode
import app.export.InvalidKind
import app.export.LengthRawNode
import app.export.MessageNode
import app.export.NodeLimitException
import app.export.NullField
import app.export.ParseMode
import app.export.ProtoMessageNode
import app.export.RootMessage
import app.export.SpecialNode
import app.export.TreeNode
import app.export.UnknownNode
import app.export.ValidationError
import app.export.VarintRawNode
import app.export.tree.Fixture.add
import app.export.tree.Fixture.decode
import app.export.tree.Fixture.enumValue
import app.export.tree.Fixture.message
import app.export.tree.Fixture.set
import app.license.AppContext
import com.google.protobuf.ByteString
import com.google.protobuf.CodedOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.io.ByteArrayOutputStream

fun TreeNode.child(name: String): TreeNode = children.first { it.titleAt(0) == name }

fun bytes(write: CodedOutputStream.() -> Unit): ByteArray {
    val out = ByteArrayOutputStream()
    CodedOutputStream.newInstance(out).apply(write).flush()
    return out.toByteArray()
}

class DecodeTest {
    private fun value(root: TreeNode, name: String) = root.child(name).wrapValue().value

    @Test
    fun `scalars of every type decode and encode back to the same bytes`() {
        val data = message("All") {
            set("i32", -5); set("s32", -6); set("u32", -1); set("i64", -7L); set("s64", -8L); set("u64", -1L)
            set("f32", -1); set("sf32", -9); set("f64", -1L); set("sf64", -10L); set("fl", 1.5f); set("db", 2.5)
            set("flag", true); set("str", "hé"); set("raw", ByteString.copyFrom(byteArrayOf(1, 2)))
            set("color", enumValue("color", "GREEN"))
        }.toByteArray()
        val root = decode("t.All", data)
        val expected = mapOf("i32" to -5, "s32" to -6, "u32" to UInt.MAX_VALUE, "i64" to -7L, "s64" to -8L,
            "u64" to ULong.MAX_VALUE, "f32" to UInt.MAX_VALUE, "sf32" to -9, "f64" to ULong.MAX_VALUE, "sf64" to -10L,
            "fl" to 1.5f, "db" to 2.5, "flag" to true, "color" to 1)
        expected.forEach { (name, v) -> assertEquals(v, value(root, name), name) }
        assertEquals("hé", root.child("str").wrapValue().value.toString())
        assertArrayEquals(byteArrayOf(1, 2), value(root, "raw") as ByteArray)
        assertEquals("GREEN", (root.child("color") as EnumValueNode).enumValue.name)
        assertTrue(root.child("flag") is BoolNode)
        assertArrayEquals(data, root.toByteArray())
    }

    @Test
    fun `nested, repeated and map fields; the map sorted by key`() {
        val data = message("All") {
            set("inner", message("Inner") { set("s", "x"); set("i", 3) })
            add("packed", 1); add("packed", 2); add("unpacked", 4); add("unpacked", 5); add("names", "n")
            for (key in listOf("b", "a")) add("counts", message("All.CountsEntry") { set("key", key); set("value", key.length) })
        }.toByteArray()
        val root = decode("t.All", data)
        assertEquals("x", root.child("inner").child("s").wrapValue().value.toString())
        assertEquals(listOf(1, 2), root.child("packed").children.map { it.wrapValue().value })
        assertEquals(listOf(4, 5), root.child("unpacked").children.map { it.wrapValue().value })
        assertEquals(listOf("a", "b"), (root.child("counts") as MessageNode).fieldNames)
        val sorted = message("All") { for (key in listOf("a", "b")) add("counts", message("All.CountsEntry") { set("key", key) }) }
        assertArrayEquals(sorted.toByteArray(), decode("t.All", sorted.toByteArray()).toByteArray())
    }

    @Test
    fun `a oneof keeps its last member and unknown fields stay as raw nodes`() {
        val data = message("All") { set("a", "x") }.toByteArray() + message("All") { set("b", 7) }.toByteArray()
        val choice = decode("t.All", data).child("choice")
        assertTrue(choice.child("a") is NullField)
        assertEquals(7, choice.child("b").wrapValue().value)

        val unknown = message("All") { set("i64", 5L); set("raw", ByteString.copyFromUtf8("z")) }.toByteArray()
        val inner = decode("t.Inner", unknown)
        assertEquals(listOf(4L), inner.children.filterIsInstance<VarintRawNode>().map { it.value })
        assertEquals(1, inner.children.filterIsInstance<LengthRawNode>().size)
        assertArrayEquals(unknown, inner.toByteArray())
    }

    @Test
    fun `data that does not fit its field becomes an invalid node that encodes back`() {
        val cases = mapOf(
            bytes { writeString(1, "x") } to InvalidKind.INVALID_WIRE_TYPE,
            bytes { writeByteArray(14, byteArrayOf(-1)) } to InvalidKind.INVALID_UTF8,
            bytes { writeByteArray(18, byteArrayOf(-128)) } to InvalidKind.INVALID_PACKED,
            bytes { writeByteArray(17, byteArrayOf(8)) } to InvalidKind.INVALID_MESSAGE,
        )
        for ((data, kind) in cases) {
            val root = decode("t.All", data)
            val node = root.children.filterIsInstance<UnknownNode>().single()
            assertEquals(kind, node.kind)
            assertArrayEquals(data, root.toByteArray())
        }
        assertThrows<InvalidProtocolBufferException> { decode("t.All", byteArrayOf(8)) }
    }

    @Test
    fun `groups and required fields`() {
        val data = message("G") { set("data", message("G.Data") { set("x", 4) }); set("req", 1) }.toByteArray()
        val root = decode("g.G", data)
        assertEquals(4, root.child("data").child("x").wrapValue().value)
        assertTrue(root.child("data") is ProtoMessageNode)
        assertArrayEquals(data, root.toByteArray())
        assertEquals(ValidationError.MISSING_REQUIRED, decode("g.G", byteArrayOf()).checkRequired())
    }

    @Test
    fun `a stream of length-delimited messages`() {
        val out = ByteArrayOutputStream()
        listOf(1, 2).forEach { i -> message("Inner") { set("i", i) }.writeDelimitedTo(out) }
        val root = decode("t.Inner", out.toByteArray(), ParseMode.STREAM)
        assertTrue(root is SpecialNode)
        assertEquals(listOf(1, 2), root.children.map { (it as RootMessage).child("i").wrapValue().value })
        assertArrayEquals(out.toByteArray(), root.toByteArray())
    }

    @Test
    fun `decoding stops at the node limit`() {
        val limit = AppContext.instance.settings().parseLimit()
        val data = message("All") { repeat(50) { add("packed", it) } }.toByteArray()
        try {
            limit.set(40)
            assertThrows<NodeLimitException> { decode("t.All", data) }
            limit.set(1000)
            decode("t.All", data)
        } finally {
            limit.set(1_000_000)
        }
    }
}
