/*
 * Shows a document's node tree in two columns, field and value, with the document's name as the
 * single top-level item. Each item is mapped to a FileEntry holding its node and row path.
 * Selecting an item writes that entry into the document's selectedNode.
 */
package app.ui

import app.export.TreeNode
import framework.onSignal
import io.qt.widgets.QTreeWidget
import io.qt.widgets.QTreeWidgetItem

/** The tree of a [Document]'s decoded nodes; the selected node is the document's selection. */
class DocumentListView(private val document: Document) : QTreeWidget() {
    /**
     * Emptied and refilled by rebuild, so entries for deleted items are not kept.
     */
    private val nodes = mutableMapOf<QTreeWidgetItem, FileEntry>()

    init {
        setHeaderLabels(listOf("Field", "Value"))
        rebuild()
        // A file change only renames the root item; the children are rebuilt only through
        // rebuild().
        document.file.changed.connect { _ -> topLevelItem(0)?.setText(0, document.displayName) }
        itemSelectionChanged.onSignal {
            document.selectedNode.set(selectedItems().firstOrNull()?.let { nodes[it] })
        }
    }

    fun rebuild() {
        clear()
        nodes.clear()
        val rootItem = QTreeWidgetItem(listOf(document.displayName))
        addTopLevelItem(rootItem)
        nodes[rootItem] = FileEntry(document.root, emptyList())
        addChildren(rootItem, document.root, emptyList())
        rootItem.setExpanded(true)
        resizeColumnToContents(0)
    }

    private fun addChildren(item: QTreeWidgetItem, node: TreeNode, rows: List<Int>) {
        node.children.forEachIndexed { i, child ->
            val childItem = QTreeWidgetItem(listOf(child.titleAt(0), child.titleAt(1)))
            item.addChild(childItem)
            // Row path from the root, e.g. the third child of the root's first child gets [0, 2].
            nodes[childItem] = FileEntry(child, rows + i)
            addChildren(childItem, child, rows + i)
        }
    }
}
