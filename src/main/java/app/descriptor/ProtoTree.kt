/*
 * Adapts a ProjectModel's node tree to Qt's item model and view. ProjectItemModel gives each node
 * a numeric id that becomes the QModelIndex's internal id, maps ids back to nodes, and turns
 * ModelListener calls into Qt's begin/end row signals; a reset drops every id and then emits
 * structureChanged. ProtoTree is the view: it selects, expands and collapses nodes through the
 * item model's indexes and mirrors its single selection into selectedNode, optionally refusing to
 * clear it.
 */
package app.descriptor

import app.ui.DeleteSource
import app.ui.Tree
import framework.Action
import framework.BaseNode
import framework.Emitter
import framework.Property
import io.qt.core.QItemSelection
import io.qt.core.QModelIndex
import io.qt.core.QAbstractItemModel
import io.qt.core.Qt
import io.qt.widgets.QAbstractItemView
import io.qt.widgets.QTreeView
import java.util.IdentityHashMap
import java.util.WeakHashMap

/** The Qt item model over a [ProjectModel]'s nodes. */
class ProjectItemModel(val model: ProjectModel) : QAbstractItemModel(), ModelListener {
    /**
     * Keyed by identity so nodes are matched as objects; nodes is the reverse map from id back to
     * node.
     */
    private val ids = IdentityHashMap<BaseNode, Long>()
    private val nodes = HashMap<Long, BaseNode>()
    /**
     * Outlives the id maps, which a reset clears, so a node's title connection is made only once.
     */
    private val connected = WeakHashMap<BaseNode, Unit>()
    val structureChanged = Emitter<Unit>()

    init {
        model.listener = this
    }

    private fun idOf(node: BaseNode): Long = ids.getOrPut(node) {
        // The id is taken before the node is stored, so ids start at 1 and follow the map size:
        // the third node seen gets 3, and numbering restarts at 1 after a reset.
        val id = ids.size.toLong() + 1
        nodes[id] = node
        // A title change re-sends dataChanged for the node's row while it still has a valid index.
        if (connected.put(node, Unit) == null) node.titleChanges.connect { indexOf(it).let { i -> if (i.isValid) dataChanged.emit(i, i) } }
        id
    }

    fun nodeOf(index: QModelIndex?): BaseNode? =
        if (index == null || !index.isValid) null else nodes[index.internalId()]

    fun indexOf(node: BaseNode?): QModelIndex {
        // A node without a parent, such as the model root, maps to the invalid index, which Qt
        // treats as the top.
        val parent = node?.parent ?: return QModelIndex()
        return createIndex(node.index, 0, idOf(node))
    }

    /**
     * An invalid index stands for the model root.
     */
    private fun parentNode(index: QModelIndex?) = nodeOf(index) ?: model.root

    override fun index(row: Int, column: Int, parent: QModelIndex?): QModelIndex {
        val child = parentNode(parent).children.getOrNull(row) ?: return QModelIndex()
        return createIndex(row, column, idOf(child))
    }

    override fun parent(child: QModelIndex?): QModelIndex {
        val parent = nodeOf(child)?.parent ?: return QModelIndex()
        // Children of the root report the invalid parent, so they appear as top-level rows.
        return if (parent === model.root) QModelIndex() else indexOf(parent)
    }

    override fun rowCount(parent: QModelIndex?) = parentNode(parent).childCount
    override fun columnCount(parent: QModelIndex?) = 1

    override fun data(index: QModelIndex?, role: Int): Any? {
        val node = nodeOf(index) ?: return null
        return when (role) {
            // Only display and decoration roles are answered; the column is ignored.
            Qt.ItemDataRole.DisplayRole -> node.titleAt(0)
            Qt.ItemDataRole.DecorationRole -> node.iconAt(0)
            else -> null
        }
    }

    /**
     * Each insert and remove covers a single row.
     */
    override fun beginInsert(parent: BaseNode, index: Int) = beginInsertRows(indexOf(parent), index, index)
    override fun endInsert() = endInsertRows()
    override fun beginRemove(parent: BaseNode, index: Int) = beginRemoveRows(indexOf(parent), index, index)
    override fun endRemove() = endRemoveRows()
    override fun beginMove(parent: BaseNode, from: Int, to: Int) {
        // Source and destination parent are the same; ServerList.move already drops the no-op
        // moves that Qt's beginMoveRows refuses.
        beginMoveRows(indexOf(parent), from, from, indexOf(parent), to)
    }
    override fun endMove() = endMoveRows()
    override fun beginReset() = beginResetModel()
    override fun endReset() {
        // Ids are cleared before endResetModel, so the view's fresh queries hand out new ids.
        ids.clear()
        nodes.clear()
        endResetModel()
        structureChanged.emit(Unit)
    }
}

/** The project tab's tree of project, compiler, descriptor and servers. */
class ProtoTree(private val splitter: DescriptorSplitter, treeStore: TreeStore) : QTreeView(), Tree, DeleteSource {
    val projectModel = treeStore.model
    private val itemModel = ProjectItemModel(projectModel)
    val selectedNode = Property<BaseNode?>(null)

    /** Fires after the nodes were rebuilt; who adds, removes or moves a node selects what follows. */
    val nodesChanged: Emitter<Unit> = itemModel.structureChanged
    /**
     * When true, a selection change that would leave nothing selected restores the previous node
     * instead.
     */
    private var blockDeselect = false

    val deleteServerAction = Action(false) { splitter.confirmDeleteServer() }
    override val actionDelete: Action get() = deleteServerAction

    private fun current() = itemModel.nodeOf(currentIndex())
    override val actionExpand = Action { currentIndex()?.let { expand(it) } }
    override val actionExpandRecursively = Action { currentIndex()?.let { expandRecursively(it) } }
    override val actionExpandAll = Action { expandAll() }
    override val actionCollapse = Action { currentIndex()?.let { collapse(it) } }
    override val actionCollapseRecursively = Action { current()?.let { collapseBelow(it) } }
    override val actionCollapseParent = Action { current()?.parent?.let { select(it); collapse(itemModel.indexOf(it)) } }
    override val actionCollapseAll = Action { collapseAll() }
    override val actionCollapseOthers = Action { collapseOthers(false) }
    override val actionCollapseOthersRecursively = Action { collapseOthers(true) }

    init {
        setHeaderHidden(true)
        setModel(itemModel)
        setSelectionMode(QAbstractItemView.SelectionMode.SingleSelection)
    }

    fun setBlockDeselect(block: Boolean) {
        blockDeselect = block
    }

    fun node(key: String): ProjectTreeNode? = projectModel.nodes()[key]

    fun expand(node: BaseNode, depth: Int) {
        // The root is not a row, so its depth is reduced by one for the view, whose top-level rows
        // are depth 0.
        if (node.parent == null) expandToDepth(depth - 1) else expandRecursively(itemModel.indexOf(node), depth)
    }

    fun show(node: BaseNode) {
        var parent = node.parent
        // Expands each ancestor up to but not including the root, so the node's row becomes
        // visible.
        while (parent != null && parent.parent != null) {
            expand(itemModel.indexOf(parent))
            parent = parent.parent
        }
    }

    fun select(node: BaseNode) {
        show(node)
        // show runs first so the index set as current is in an expanded branch.
        setCurrentIndex(itemModel.indexOf(node))
    }

    fun clearAndSelect(node: BaseNode) {
        // Clears any selection first, then selects and reveals the node.
        clearSelection()
        select(node)
    }

    fun scrollTo(node: BaseNode) = scrollTo(itemModel.indexOf(node))

    /**
     * Asks Qt to lay out the items again later instead of at once.
     */
    fun delayLayout() = scheduleDelayedItemsLayout()

    override fun selectionChanged(selected: QItemSelection?, deselected: QItemSelection?) {
        super.selectionChanged(selected, deselected)
        // With single selection, the first selected index is the whole selection.
        val node = selectionModel()?.selectedIndexes()?.firstOrNull()?.let { itemModel.nodeOf(it) }
        val previous = selectedNode.get()
        // A previous node that has no parent, such as one dropped by a rebuild, is not restored;
        // in the restore case selectedNode keeps its value.
        if (node == null && blockDeselect && previous != null && previous.parent != null) {
            setCurrentIndex(itemModel.indexOf(previous))
            return
        }
        selectedNode.set(node)
    }

    private fun collapseBelow(node: BaseNode) {
        // Collapses the node and every node in its subtree.
        node.visit { collapse(itemModel.indexOf(it)) }
    }

    private fun collapseOthers(recursive: Boolean) {
        // The current node and its ancestors stay open; with no current node the set is empty and
        // every node is collapsed.
        val keep = generateSequence(current()) { it.parent }.toSet()
        projectModel.root.visit { node ->
            if (node !in keep && node.parent != null && (recursive || node.parent in keep)) collapse(itemModel.indexOf(node))
        }
    }
}

/**
 * Lets code that holds only the splitter ask its tree for a delayed layout.
 */
fun DescriptorSplitter.delayLayout() = tree.delayLayout()

fun DescriptorSplitter.getTab() = tab
