/*
 * Turns a node of the tree into protobuf bytes by copying it, pruning the copy down to the marked
 * children and serializing it. The bytes are then handed on as raw binary or as hex or base64
 * text. export builds the title and text to show, exportText cuts the text at a character limit,
 * exportToStream writes the whole result, and in binary mode copyNode puts raw bytes on the
 * clipboard.
 */
package app.export

import app.proto.Base64Alphabet
import app.proto.BinaryEncoding
import app.proto.HexCase
import framework.BaseNode
import java.io.OutputStream
import java.io.StringWriter
import java.util.Base64
import java.util.HexFormat
import util.OutputLimitException

/** Exports the chosen nodes as Protocol Buffers: the bytes themselves, or as hex or base64 text. */
class ProtobufExporter(settings: ExportSettings) : ExporterBase(settings) {

    override fun export(tree: NodeTree): ExportResult {
        // prepare answers null when the selection cannot be exported, and the result then carries
        // an error message in place of data.
        val node = prepare(tree)
            ?: return ExportResult("Protocol Buffers data:", "The selected nodes cannot be exported as Protocol Buffers", false, false)
        val size = encode(node).size
        val result = exportText(node, outputLimit)
        val title = buildString {
            // Singular for one byte; otherwise the digits are grouped, as in 1,234 bytes.
            append("Protocol Buffers data, ").append(if (size == 1) "1 byte" else "%,d bytes".format(size))
            if (settings.encoding == BinaryEncoding.BINARY) append(", shown as hex")
            append(":")
            if (result.limitReached) append(limitNotice)
        }
        return ExportResult(title, result.text, true, true)
    }

    override fun actionLabel(rootNode: TreeNode) = "Copy as Protocol Buffers"

    override fun exportText(node: TreeNode, limit: Int?): ExportText {
        val text = format(encode(node))
        if (limit == null) return ExportText(text, false)
        val writer = StringWriter()
        // IndentingWriter copies characters up to the limit and then throws, so the writer holds
        // exactly the first limit characters and the result is flagged as cut.
        return try {
            IndentingWriter(writer, limit).write(text)
            ExportText(text, false)
        } catch (_: OutputLimitException) {
            ExportText(writer.toString(), true)
        }
    }

    override fun exportToStream(node: TreeNode, output: OutputStream) {
        val bytes = encode(node)
        output.use {
            // Binary mode writes the raw bytes; every other mode writes the formatted text as
            // UTF-8.
            it.write(if (settings.encoding == BinaryEncoding.BINARY) bytes else format(bytes).toByteArray(Charsets.UTF_8))
        }
    }

    override fun copyNode(node: TreeNode) {
        if (settings.encoding == BinaryEncoding.BINARY) Clipboard.setBytes(encode(node)) else super.copyNode(node)
    }

    override fun isSupportedNode(node: BaseNode) = node is ContainerNode

    /** The bytes of [node] holding only its marked descendants: a message's content, or a stream of messages. */
    fun encode(node: TreeNode): ByteArray {
        // Prunes a copy, so the tree on screen is left untouched.
        val copy = node.copy()
        prune(node, copy)
        return (copy as? ProtoNode)?.bytes ?: copy.toByteArray()
    }

    private fun prune(original: TreeNode, copy: TreeNode) {
        val kept = original.children.indices.filter { original.children[it].included }
        // Children of the original and the copy are matched by index, so the recursion runs before
        // anything is removed at this level.
        kept.forEach { prune(original.children[it], copy.children[it]) }
        if (kept.size == original.children.size) return
        if (copy is MessageNode) {
            // A message rebuilds its entries from the kept children and keeps their field names.
            copy.setEntries(kept.map { copy.fieldNames[it] }, kept.map { copy.children[it] })
        } else {
            // Removing from the highest index down keeps the remaining indices valid: with
            // children 0 to 3 and children 1 and 3 kept, child 2 is removed first, then child 0.
            original.children.indices.reversed().filter { it !in kept }.forEach { copy.removeChild(it) }
        }
    }

    /** [bytes] as text in the chosen encoding, wrapped and with the chosen line separator; binary data shows as hex. */
    fun format(bytes: ByteArray): String {
        val text = when (settings.encoding) {
            BinaryEncoding.BASE64 -> when (settings.base64Alphabet) {
                Base64Alphabet.STANDARD -> Base64.getEncoder()
                Base64Alphabet.URL_SAFE -> Base64.getUrlEncoder()
            }.encodeToString(bytes)

            else -> HexFormat.of().let { if (settings.hexCase == HexCase.UPPERCASE) it.withUpperCase() else it }.formatHex(bytes)
        }
        val width = settings.wrapWidth
        // A width of 76 splits 200 characters into lines of 76, 76 and 48; a missing or zero width
        // leaves a single line.
        val lines = if (width != null && width > 0) text.chunked(width) else listOf(text)
        return lines.joinToString(settings.lineSeparator) + if (settings.endWithNewline) settings.lineSeparator else ""
    }
}
