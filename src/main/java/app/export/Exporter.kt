package app.export

import app.license.ScopeSettings
import app.license.SharedExportSettings
import app.proto.Base64Alphabet
import app.proto.BinaryEncoding
import app.proto.ExportFormat
import app.proto.ExportScope
import app.proto.FieldNameMode
import app.proto.FormatStyle
import app.proto.HexCase
import app.proto.IndentStyle
import app.proto.NodeScopeValue
import app.ui.Document
import framework.BaseNode
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

/** What an export shows: the message line above the preview, the text, and whether copy and save may run. */
class ExportResult(
    private val message: String,
    private val content: String,
    private val canCopy: Boolean,
    private val canSave: Boolean,
) {
    fun message() = message
    fun content() = content
    fun canCopy() = canCopy
    fun canSave() = canSave
}

class ExportText(val text: String, val limitReached: Boolean)

/** The settings an exporter works with, read once from the user's export settings. */
data class ExportSettings(
    val format: ExportFormat = ExportFormat.PROTOBUF,
    val nodeScope: NodeScopeValue = NodeScopeValue.ALL,
    val encoding: BinaryEncoding = BinaryEncoding.BINARY,
    val hexCase: HexCase = HexCase.LOWERCASE,
    val base64Alphabet: Base64Alphabet = Base64Alphabet.STANDARD,
    val wrapWidth: Int? = null,
    val formatting: FormatStyle = FormatStyle.PRETTY_PRINT,
    val indentStyle: IndentStyle = IndentStyle.SPACES,
    val indentSize: Int = 2,
    val lineSeparator: String = "\n",
    val endWithNewline: Boolean = false,
    val enumFormat: app.proto.EnumFormat = app.proto.EnumFormat.NAME,
    val fieldNameMode: FieldNameMode = FieldNameMode.NAME_JSON,
    val exportScope: ExportScope = ExportScope.ROOT_NODE,
)

/** The shared export options and the scope settings of Export or Copy; [forcedScope] overrides the chosen scope. */
class ExportConfig(
    private val options: SharedExportSettings,
    private val scopeSettings: ScopeSettings,
    private val forcedScope: NodeScopeValue?,
) {
    fun settings() = ExportSettings(
        format = scopeSettings.format().get(),
        nodeScope = forcedScope ?: scopeSettings.scope().get(),
        encoding = scopeSettings.encoding().get(),
        hexCase = options.hexAlphabet.get(),
        base64Alphabet = options.base64Alphabet.get(),
        wrapWidth = if (options.wrapEnabled.get()) options.wrapWidth.get() else null,
        formatting = scopeSettings.formatting().get(),
        indentStyle = options.indentStyle.get(),
        indentSize = options.indentSpaces.get(),
        lineSeparator = options.lineSeparator(),
        endWithNewline = options.endWithNewline.get(),
        enumFormat = options.enumFormat.get(),
        fieldNameMode = options.fieldNameMode.get(),
        exportScope = scopeSettings.explicitExport().get(),
    )
}

/** The tree an export reads: [root] and, per node, BaseNode.selected. */
open class NodeTree(val root: TreeNode) {
    /** Puts back the selection that the export starts from; marking for an export changes the flags. */
    open fun restoreSelection() {}
}

/** A tree whose selection is read once, when the export starts, and restored before each export. */
class SelectionTree(root: TreeNode) : NodeTree(root) {
    /**
     * The first read records the selected nodes. Later reads reuse that set even after an export
     * has changed the flags.
     */
    private val selection by lazy { mutableSetOf<BaseNode>().also { s -> root.visit { if (it.selected) s += it } } }

    fun loadSelectedOnce() {
        // Reading the property fills the lazy set. It must run before any marking, so that the
        // recorded set is the user's selection.
        selection
    }

    fun hasSelection() = selection.isNotEmpty()

    /**
     * Sets every flag from the recorded set, which clears the marks an earlier export added.
     */
    override fun restoreSelection() = root.visit { it.selected = it in selection }
}

interface Exporter {
    fun export(tree: NodeTree): ExportResult
    fun createPreview(tree: NodeTree): ExportResult
    fun copyToClipboard(tree: NodeTree)
    fun saveToFile(tree: NodeTree, file: Path)
    fun actionLabel(rootNode: TreeNode): String
}

abstract class ExporterBase(val settings: ExportSettings) : Exporter {

    /** The most characters a preview shows. */
    open val outputLimit: Int? = PREVIEW_LIMIT

    /**
     * %,d groups digits by locale, giving 100,000 for the preview limit; a null limit shows 0.
     */
    val limitNotice: String get() = " (the preview stops after %,d characters)".format(outputLimit ?: 0)

    abstract fun exportText(node: TreeNode, limit: Int?): ExportText

    abstract fun exportToStream(node: TreeNode, output: OutputStream)

    abstract fun isSupportedNode(node: BaseNode): Boolean

    /** Marks the nodes to export: the selected ones (all when [selected]), their descendants and their ancestors. */
    open fun markSelected(node: BaseNode, selected: Boolean): Boolean {
        // Once a node is selected, or the scope is ALL, all its descendants are selected.
        val childSelected = selected || node.selected
        // map, not any: any stops at the first true, which would leave later children unmarked.
        val hasIncludedChild = node.children.map { markSelected(it, childSelected) }.any { it }
        // A node with an included child is selected too, so the ancestors of selected nodes are
        // exported.
        node.selected = hasIncludedChild || childSelected
        return node.included
    }

    /**
     * The node to export, after [markSelected]: the root, or for "lowest possible node" the deepest supported
     * node that holds every exported node; null when that node cannot be exported.
     */
    fun findExportNode(root: TreeNode): TreeNode? {
        if (!root.included) return null
        // Every other scope exports the root, and only if this format supports it.
        if (settings.nodeScope != NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE) return root.takeIf { isSupportedNode(it) }
        var node: TreeNode = root
        var found: TreeNode? = root.takeIf { isSupportedNode(it) }
        // Walks down while exactly one child is included. For root > A > B, where B has two
        // included children, it returns the deepest supported node of B, A and root.
        while (true) {
            val included = node.children.filter { it.included }
            if (included.size != 1) return found
            node = included[0]
            if (isSupportedNode(node)) found = node
        }
    }

    /** Marks the tree for this export and gives the node to export. */
    protected fun prepare(tree: NodeTree): TreeNode? {
        // Restore first, since the flags may still carry the marks of the previous export.
        tree.restoreSelection()
        markSelected(tree.root, settings.nodeScope == NodeScopeValue.ALL)
        return findExportNode(tree.root)
    }

    override fun createPreview(tree: NodeTree): ExportResult {
        // Restores the user's selection before export, as copy and save do through prepare.
        tree.restoreSelection()
        return export(tree)
    }

    override fun copyToClipboard(tree: NodeTree) {
        val node = prepare(tree) ?: throw IOException("The selected nodes cannot be exported in this format.")
        copyNode(node)
    }

    /**
     * Copied in full, with no limit, unlike the preview.
     */
    protected open fun copyNode(node: TreeNode) = Clipboard.setText(exportText(node, null).text)

    override fun saveToFile(tree: NodeTree, file: Path) {
        val node = prepare(tree) ?: throw IOException("The selected nodes cannot be exported in this format.")
        // Creates the file or truncates an existing one. The stream is closed even when writing
        // fails.
        Files.newOutputStream(file).use { exportToStream(node, it) }
    }

    companion object {
        const val PREVIEW_LIMIT = 100_000

        fun create(config: ExportConfig, document: Document): Exporter = create(config.settings(), document.typeMap)

        /**
         * Only the JSON exporter is given the type map.
         */
        fun create(settings: ExportSettings, typeMap: Map<String, ProtoType>): Exporter = when (settings.format) {
            ExportFormat.JSON -> ProtoJsonExporter(settings, typeMap)
            ExportFormat.PROTOBUF -> ProtobufExporter(settings)
        }
    }
}
