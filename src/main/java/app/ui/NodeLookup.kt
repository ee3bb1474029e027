/*
 * Ties a ProtoTree's selection to a SelectionHistory. Each selection change is recorded by its
 * node key unless select is running, which a walking flag marks. The back and forward actions
 * select the recorded key again and then refresh their own enabled state. The history popup opens
 * and closes through historyVisible, and destroying the popup resets that property.
 */
package app.ui

import app.descriptor.ProjectTreeNode
import app.descriptor.ProtoTree
import framework.Action
import framework.BaseNode
import framework.Property
import framework.Signal
import framework.onSignal
import io.qt.widgets.QWidget

/**
 * Finds a project tree's nodes by key ("message-<full name>", ...), and keeps the selection history that
 * View -> Back / Forward walk and View -> History shows.
 */
class NodeLookup(private val tree: ProtoTree) : NavigationSource, HistorySource {
    val nodes = NodeIndex(tree.nodesChanged)
    val history = SelectionHistory()
    override val historyVisible = Property(false)
    /**
     * True only while select runs, so the selection handler skips recording keys chosen through
     * select, including back and forward.
     */
    private var walking = false
    private var popup: QWidget? = null

    override val actionBack = Action(false) { walk(history.back()) }
    override val actionForward = Action(false) { walk(history.forward()) }

    init {
        tree.selectedNode.changed.connect { node ->
            val key = (node as? ProjectTreeNode)?.getKey()
            // Nodes without a ProjectTreeNode key are not recorded, but the actions are still
            // refreshed.
            if (!walking && key != null) history.visit(key)
            updateActions()
        }
        historyVisible.changed.connect { shown ->
            if (!shown) popup?.close()
            else if (popup == null) popup = HistoryPopup.show(tree, this).also {
                // When the popup is destroyed, popup is cleared first, so the following change to
                // false finds no popup to close.
                it.destroyed.onSignal { popup = null; historyVisible.set(false) }
            }
        }
    }

    fun find(key: String): BaseNode? = tree.node(key)

    fun select(key: String) {
        val node = find(key) ?: return
        walking = true
        // The finally block resets walking even if selecting throws, so later user selections are
        // recorded again.
        try {
            tree.clearAndSelect(node)
            tree.scrollTo(node)
        } finally {
            walking = false
        }
    }

    private fun walk(key: String?) {
        // A null key, at either end of the history, selects nothing but still refreshes the
        // actions.
        if (key != null) select(key)
        updateActions()
    }

    private fun updateActions() {
        actionBack.enabled.set(history.canGoBack())
        actionForward.enabled.set(history.canGoForward())
    }
}

/** The tree's nodes as a whole; [updated] fires after they were rebuilt. */
class NodeIndex(val updated: Signal<Unit>)

/** Visited keys, the current one at [position]; visiting after going back drops the forward part. */
class SelectionHistory(private val limit: Int = 100) {
    private val keys = mutableListOf<String>()
    var position = -1
        private set

    fun entries(): List<String> = keys.toList()

    fun visit(key: String) {
        // Re-visiting the current key adds no duplicate.
        if (keys.getOrNull(position) == key) return
        // This drops the forward part. For example, with keys [a, b, c] at position 0, visit(d)
        // leaves [a, d] at position 1.
        while (keys.size > position + 1) keys.removeAt(keys.size - 1)
        keys.add(key)
        // Past the limit the oldest key is dropped; position is recomputed from the size
        // afterwards, so it stays on the new key.
        if (keys.size > limit) keys.removeAt(0)
        position = keys.size - 1
    }

    fun canGoBack() = position > 0
    fun canGoForward() = position < keys.size - 1

    /**
     * The pre-decrement and pre-increment move position before the key is read.
     */
    fun back(): String? = if (canGoBack()) keys[--position] else null
    fun forward(): String? = if (canGoForward()) keys[++position] else null

    /**
     * An out-of-range index returns null and leaves position unchanged.
     */
    fun jumpTo(index: Int): String? = keys.getOrNull(index)?.also { position = index }
}
