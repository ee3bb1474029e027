/*
 * Exercises ProtoJsonExporter and ProtobufExporter on trees decoded by Fixture. The checks cover
 * field naming, the ProtoJSON forms of numbers, bytes, enums, maps and well-known types, which
 * default values get written, stream arrays, pretty printing, node scopes, the output limit and
 * binary encodings. A full export runs on a NodeTree. The preview helper instead marks one node
 * selected along a path of child names and exports a SelectionTree. Settings start from a compact
 * JSON ExportSettings and are varied through copy.
 */
package app.export.tree

import app.export.*
import app.export.ExportSettings
import app.export.tree.Fixture.add
import app.export.tree.Fixture.decode
import app.export.tree.Fixture.message
import app.export.tree.Fixture.set
import app.proto.*
import com.google.protobuf.ByteString
import com.google.protobuf.FieldMask
import com.google.protobuf.Int64Value
import com.google.protobuf.Struct
import com.google.protobuf.util.Durations
import com.google.protobuf.util.Structs
import com.google.protobuf.util.Timestamps
import com.google.protobuf.util.Values
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import java.io.ByteArrayOutputStream
import com.google.protobuf.Any as ProtoAny

class ExportTest {
    private val compact = ExportSettings(format = ExportFormat.JSON, formatting = FormatStyle.COMPACT)

    /**
     * The fixture's type map lets the exporter look up the message type named in an Any.
     */
    private fun json(root: TreeNode, settings: ExportSettings = compact) =
        ProtoJsonExporter(settings, Fixture.model.typeMap).export(NodeTree(root)).content()

    /**
     * Walks from root along path by child title and marks the last node selected; the preview then
     * holds only what the exporter's scope makes of that selection.
     */
    private fun preview(exporter: Exporter, root: TreeNode, vararg path: String): String {
        path.fold(root) { node, name -> node.child(name) }.selected = true
        return exporter.createPreview(SelectionTree(root)).content()
    }

    private fun any(url: String, value: ByteString) = ProtoAny.newBuilder().setTypeUrl(url).setValue(value).build()

    /**
     * One message with 64-bit numbers, bytes, an enum, a nested message, a map with message values
     * and each well-known type, shared by several tests.
     */
    private val sample = message("All") {
        set("i64", -2L); set("u64", -1L); set("raw", ByteString.copyFrom(byteArrayOf(-5, -1)))
        set("color", Fixture.enumValue("color", "GREEN")); set("inner", message("Inner") { set("s", "x") })
        add("by_id", message("All.ByIdEntry") { set("key", 2); set("value", message("Inner") { set("i", 1) }) })
        set("ts", Timestamps.fromSeconds(0)); set("dur", Durations.fromMillis(1500)); set("wrapped", Int64Value.of(3))
        set("st", Structs.of("k", Values.of(1.0))); set("mask", FieldMask.newBuilder().addPaths("foo_bar.baz_qux").build())
        set("any", any("type.googleapis.com/t.Inner", message("Inner") { set("s", "y") }.toByteString()))
    }.toByteArray()


    @Test
    fun `ProtoJSON names, numbers, bytes, enums, maps and well-known types`() {
        // Fields come out in field-number order with zero fields left out; 64-bit integers are
        // quoted and u64 set to -1 reads as 2^64-1; bytes are base64; the timestamp is epoch zero
        // in RFC 3339 form and the duration has three fraction digits; the wrapper unwraps to its
        // value; the field mask is camel-cased per path; a resolvable Any is inlined beside @type;
        // by_id becomes byId with its int key as a JSON string.
        assertEquals("""{"i64":"-2","u64":"18446744073709551615","raw":"+/8=","color":"GREEN","inner":{"s":"x"},""" +
            """"ts":"1970-01-01T00:00:00Z","dur":"1.500s","wrapped":"3","st":{"k":1.0},"mask":"fooBar.bazQux",""" +
            """"any":{"@type":"type.googleapis.com/t.Inner","s":"y"},"byId":{"2":{"i":1}}}""", json(decode("t.All", sample)))
        // NAME_ORIGINAL keeps the proto field names and EnumFormat.NUMBER writes the enum number
        // instead of its name.
        val original = json(decode("t.All", sample), compact.copy(fieldNameMode = FieldNameMode.NAME_ORIGINAL, enumFormat = app.proto.EnumFormat.NUMBER))
        assertTrue(original.contains(""""by_id":""") && original.contains(""""color":1"""), original)
        // An Any whose type cannot be found keeps its payload as base64 under value.
        val unknown = message("All") { set("any", any("x/y.Z", ByteString.copyFrom(byteArrayOf(1)))) }.toByteArray()
        assertEquals("""{"any":{"@type":"x/y.Z","value":"AQ=="}}""", json(decode("t.All", unknown)))
    }

    @Test
    fun `default values are written per explicit-export mode`() {
        // By default an empty message exports as an empty object; ALL_NODES writes every field
        // with its default, the NullValue field as null.
        assertEquals("{}", json(decode("t.All", byteArrayOf())))
        val all = json(decode("t.All", byteArrayOf()), compact.copy(exportScope = ExportScope.ALL_NODES))
        assertTrue(all.startsWith("""{"i32":0,"s32":0""") && all.contains(""""str":"",""") && all.contains(""""nul":null"""), all)
        // With SELECTED_NODES only the selected field is written, here one holding its default,
        // still wrapped from the root.
        val selected = compact.copy(nodeScope = NodeScopeValue.SELECTED_FROM_ROOT, exportScope = ExportScope.SELECTED_NODES)
        assertEquals("""{"i32":0}""", preview(ProtoJsonExporter(selected, emptyMap()), decode("t.All", byteArrayOf()), "i32"))
    }

    @Test
    fun `a stream is an array and pretty printing follows indent and newline settings`() {
        val out = ByteArrayOutputStream()
        listOf(1, 2).forEach { i -> message("Inner") { set("i", i) }.writeDelimitedTo(out) }
        // A stream parse exports as a JSON array with one element per message.
        assertEquals("""[{"i":1},{"i":2}]""", json(decode("t.Inner", out.toByteArray(), ParseMode.STREAM)))
        val inner = decode("t.Inner", message("Inner") { set("i", 1) }.toByteArray())
        // Pretty printing uses the chosen indent and line separator and ends with a separator only
        // when endWithNewline is set; the second case indents by three spaces.
        val tab = compact.copy(formatting = FormatStyle.PRETTY_PRINT, indentStyle = IndentStyle.TAB, lineSeparator = "\r\n", endWithNewline = true)
        assertEquals("{\r\n\t\"i\" : 1\r\n}\r\n", json(inner, tab))
        assertEquals("{\n   \"i\" : 1\n}", json(inner, tab.copy(indentStyle = IndentStyle.SPACES, indentSize = 3, lineSeparator = "\n", endWithNewline = false)))
    }

    @Test
    fun `each scope, and the output limit`() {
        // SELECTED_FROM_LOWEST_POSSIBLE starts the output at the innermost message holding the
        // selection, while SELECTED_FROM_ROOT keeps the path from the root.
        val lowest = ProtoJsonExporter(compact.copy(nodeScope = NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE), emptyMap())
        assertEquals("""{"s":"x"}""", preview(lowest, decode("t.All", sample), "inner", "s"))
        val fromRoot = ProtoJsonExporter(compact.copy(nodeScope = NodeScopeValue.SELECTED_FROM_ROOT), emptyMap())
        assertEquals("""{"inner":{"s":"x"}}""", preview(fromRoot, decode("t.All", sample), "inner", "s"))
        // A 200,000-character string exceeds the limit, so even a full export is cut to exactly
        // PREVIEW_LIMIT characters and says so in its result message.
        val big = decode("t.Inner", message("Inner") { set("s", "z".repeat(200_000)) }.toByteArray())
        val result = ProtoJsonExporter(compact, emptyMap()).export(NodeTree(big))
        assertEquals(ExporterBase.PREVIEW_LIMIT, result.content().length)
        assertTrue(result.message().contains("stops after"), result.message())
    }

    @Test
    fun `Protocol Buffers export gives the same bytes, hex, base64 and wrapping`() {
        val out = ByteArrayOutputStream()
        val root = decode("t.All", sample)
        // Marking the whole tree selected and streaming it gives back the original bytes
        // unchanged.
        ProtobufExporter(ExportSettings()).apply { markSelected(root, true) }.exportToStream(root, out)
        assertArrayEquals(sample, out.toByteArray())
        val data = byteArrayOf(-5, -1, 0x1a)
        val hex = ExportSettings(encoding = BinaryEncoding.HEX)
        // Hex is lowercase by default; with wrapWidth 2, each two characters are followed by the
        // line separator, the last pair too because endWithNewline is set.
        assertEquals("fbff1a", ProtobufExporter(hex).format(data))
        assertEquals("FB\r\nFF\r\n1A\r\n", ProtobufExporter(hex.copy(hexCase = HexCase.UPPERCASE, wrapWidth = 2, lineSeparator = "\r\n", endWithNewline = true)).format(data))
        val base64 = ExportSettings(encoding = BinaryEncoding.BASE64)
        assertEquals("+/8a", ProtobufExporter(base64).format(data))
        // The URL-safe alphabet writes - and _ where the standard one writes + and /.
        assertEquals("-_8a", ProtobufExporter(base64.copy(base64Alphabet = Base64Alphabet.URL_SAFE)).format(data))
        // Selecting inner from the root re-encodes an All holding only inner, so the output must
        // equal the hex of such a message.
        val part = message("All") { set("inner", message("Inner") { set("s", "x") }) }.toByteArray()
        val fromRoot = ProtobufExporter(hex.copy(nodeScope = NodeScopeValue.SELECTED_FROM_ROOT))
        assertEquals(ProtobufExporter(hex).format(part), preview(fromRoot, decode("t.All", sample), "inner"))
        val lowest = ProtobufExporter(hex.copy(nodeScope = NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE))
        // In the lowest scope the output is only the Inner message's own bytes, without the outer
        // field tag and length.
        assertEquals("0a0178", preview(lowest, decode("t.All", sample), "inner"))
    }
}
