package app.export.tree

import app.export.ExportSettings
import app.export.NameMode
import app.export.NodeTree
import app.export.NumberMode
import app.export.ParseMode
import app.export.PrettyMode
import app.export.ProtoJsonExporter
import app.export.ProtobufExporter
import app.export.SelectionMode
import app.export.SelectionTree
import app.export.TreeNode
import app.export.tree.Fixture.add
import app.export.tree.Fixture.decode
import app.export.tree.Fixture.enumValue
import app.export.tree.Fixture.message
import app.export.tree.Fixture.set
import app.proto.Base64Alphabet
import app.proto.BinaryEncoding
import app.proto.ExportFormat
import app.proto.HexCase
import com.google.protobuf.Any
import com.google.protobuf.ByteString
import com.google.protobuf.util.Timestamps
import options.ExportScope
import options.IndentStyle
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream

class ExportTest {
    private val compact = ExportSettings(format = ExportFormat.JSON, prettyMode = PrettyMode.COMPACT)

    private fun json(root: TreeNode, settings: ExportSettings = compact) =
        ProtoJsonExporter(settings, Fixture.model.typeMap).export(NodeTree(root)).content()

    private fun selected(root: TreeNode, vararg path: String): SelectionTree {
        path.fold(root) { node, name -> node.child(name) }.selected = true
        return SelectionTree(root)
    }

    private val sample = message("All") {
        set("i64", -2L); set("u64", -1L); set("raw", ByteString.copyFrom(byteArrayOf(-5, -1)))
        set("color", enumValue("color", "GREEN")); set("inner", message("Inner") { set("s", "x") })
        add("by_id", message("All.ByIdEntry") { set("key", 2); set("value", message("Inner") { set("i", 1) }) })
        set("ts", Timestamps.fromSeconds(0)); set("wrapped", com.google.protobuf.Int64Value.of(3))
        set("any", Any.newBuilder().setTypeUrl("type.googleapis.com/t.Inner").setValue(message("Inner") { set("s", "y") }.toByteString()).build())
        set("nul", enumValue("nul", "NULL_VALUE"))
    }.toByteArray()

    @Test
    fun `ProtoJSON names, 64-bit numbers, bytes, enums, maps and well-known types`() {
        val expected = """{"i64":"-2","u64":"18446744073709551615","raw":"+/8=","color":"GREEN","inner":{"s":"x"},""" +
            """"ts":"1970-01-01T00:00:00Z","wrapped":"3","any":{"@type":"type.googleapis.com/t.Inner","s":"y"},"byId":{"2":{"i":1}}}"""
        assertEquals(expected, json(decode("t.All", sample)))
        val original = json(decode("t.All", sample), compact.copy(nameMode = NameMode.NAME_ORIGINAL, numberMode = NumberMode.NUMBER))
        assertTrue(original.contains(""""by_id":""") && original.contains(""""color":1"""), original)
        val unknownAny = message("All") { set("any", Any.newBuilder().setTypeUrl("x/y.Z").setValue(ByteString.copyFrom(byteArrayOf(1))).build()) }
        assertEquals("""{"any":{"@type":"x/y.Z","value":"AQ=="}}""", json(decode("t.All", unknownAny.toByteArray())))
    }

    @Test
    fun `default values are written per explicit-export mode`() {
        assertEquals("{}", json(decode("t.All", byteArrayOf())))
        val all = json(decode("t.All", byteArrayOf()), compact.copy(selectionMode = SelectionMode.ALL_NODES))
        assertTrue(all.startsWith("""{"i32":0,"s32":0""") && all.contains(""""str":"","""), all)
        val exporter = ProtoJsonExporter(compact.copy(exportScope = ExportScope.SELECTED_FROM_ROOT, selectionMode = SelectionMode.SELECTED_NODES), emptyMap())
        assertEquals("""{"i32":0}""", exporter.createPreview(selected(decode("t.All", byteArrayOf()), "i32")).content())
    }

    @Test
    fun `a stream is an array and pretty printing follows indent and newline settings`() {
        val out = ByteArrayOutputStream()
        listOf(1, 2).forEach { i -> message("Inner") { set("i", i) }.writeDelimitedTo(out) }
        assertEquals("""[{"i":1},{"i":2}]""", json(decode("t.Inner", out.toByteArray(), ParseMode.STREAM)))
        val inner = decode("t.Inner", message("Inner") { set("i", 1) }.toByteArray())
        val tab = compact.copy(prettyMode = PrettyMode.PRETTY_PRINT, indentStyle = IndentStyle.TAB, lineSeparator = "\r\n", endWithNewline = true)
        assertEquals("{\r\n\t\"i\" : 1\r\n}\r\n", json(inner, tab))
        assertEquals("{\n   \"i\" : 1\n}", json(inner, tab.copy(indentStyle = IndentStyle.SPACES, indentSize = 3, lineSeparator = "\n", endWithNewline = false)))
    }

    @Test
    fun `each scope, and the output limit`() {
        val root = decode("t.All", sample)
        val lowest = ProtoJsonExporter(compact.copy(exportScope = ExportScope.SELECTED_FROM_LOWEST_POSSIBLE), emptyMap())
        assertEquals("""{"s":"x"}""", lowest.createPreview(selected(root, "inner", "s")).content())
        val fromRoot = ProtoJsonExporter(compact.copy(exportScope = ExportScope.SELECTED_FROM_ROOT), emptyMap())
        assertEquals("""{"inner":{"s":"x"}}""", fromRoot.createPreview(selected(decode("t.All", sample), "inner", "s")).content())
        val big = decode("t.Inner", message("Inner") { set("s", "z".repeat(200_000)) }.toByteArray())
        val preview = ProtoJsonExporter(compact, emptyMap()).export(NodeTree(big))
        assertEquals(100_000, preview.content().length)
        assertTrue(preview.message().contains("stops after"), preview.message())
    }

    @Test
    fun `Protocol Buffers export gives the same bytes, hex, base64 and wrapping`() {
        val settings = ExportSettings()
        val out = ByteArrayOutputStream()
        ProtobufExporter(settings).exportToStream(decode("t.All", sample), out)
        assertArrayEquals(sample, out.toByteArray())
        val data = byteArrayOf(-5, -1, 0x1a)
        val hex = settings.copy(encoding = BinaryEncoding.HEX)
        assertEquals("fbff1a", ProtobufExporter(hex).format(data))
        assertEquals("FB\r\nFF\r\n1A\r\n", ProtobufExporter(hex.copy(hexCase = HexCase.UPPERCASE, wrapWidth = 2, lineSeparator = "\r\n", endWithNewline = true)).format(data))
        val base64 = settings.copy(encoding = BinaryEncoding.BASE64)
        assertEquals("+/8a", ProtobufExporter(base64).format(data))
        assertEquals("-_8a", ProtobufExporter(base64.copy(base64Alphabet = Base64Alphabet.URL_SAFE)).format(data))
        val fromRoot = ProtobufExporter(hex.copy(exportScope = ExportScope.SELECTED_FROM_ROOT))
        val part = message("All") { set("inner", message("Inner") { set("s", "x") }) }.toByteArray()
        assertEquals(ProtobufExporter(hex).format(part), fromRoot.createPreview(selected(decode("t.All", sample), "inner")).content())
    }
}
