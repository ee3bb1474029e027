/*
 * Shows a path model's rows in a multi-selection list, with a remove action that is enabled only
 * while rows are selected. Every change of the model's item list is pushed onto the undo stack as
 * a before/after pair. Undo and redo replace the whole list while the undoing flag keeps that
 * replacement from being recorded again.
 */
package app.ui

import framework.Action
import framework.AsyncAction
import io.qt.gui.QUndoCommand
import io.qt.gui.QUndoStack
import io.qt.widgets.QAbstractItemView
import io.qt.widgets.QListView

/** A list view over a [PathModel] whose selected rows the user converts and deletes. */
abstract class SelectionPresenter(private val model: PathModel<*>) : QListView(), DeleteSource {
    val undoStack: QUndoStack? = QUndoStack(this)
    private var undoing = false

    private val removeAction = AsyncAction(false) {
        // Rows are removed by their indices in the current selection, and refresh then re-checks
        // whether any rows are still selected.
        model.removeRowsAt(selectionModel()!!.selectedRows().map { it.row() })
        refresh()
    }

    override val actionDelete: Action? get() = removeAction

    init {
        setModel(model)
        setSelectionMode(QAbstractItemView.SelectionMode.ExtendedSelection)
        selectionModel()!!.selectionChanged.connect { _, _ -> refresh() }
        recordEdits(model)
    }

    /** The action that the page's "Convert Absolute/Relative" button triggers. */
    fun actionTarget(): Action = (this as OpenFileSource).convertPathAction!!

    /** Every change of the list becomes an undoable step of [undoStack]. */
    private fun <T> recordEdits(model: PathModel<T>) {
        var last = model.items.get()
        model.items.changed.connect {
            val before = last
            val after = model.items.get()
            last = after
            if (!undoing) undoStack?.push(PathEdit(model, before, after))
        }
    }

    private inner class PathEdit<T>(val model: PathModel<T>, val before: List<T>, val after: List<T>) : QUndoCommand("Edit Paths") {
        /**
         * It starts true because QUndoStack.push calls redo() at once, and the change is already
         * in the model, so that first redo does nothing.
         */
        private var done = true

        override fun redo() {
            if (done) return
            apply(after)
            done = true
        }

        override fun undo() {
            apply(before)
            done = false
        }

        private fun apply(entries: List<T>) {
            // While this flag is set, the changed listener in recordEdits skips the push, and
            // finally clears it even if replaceAll throws.
            undoing = true
            try {
                model.replaceAll(entries)
            } finally {
                undoing = false
            }
        }
    }

    open fun refresh() {
        removeAction.enabled.set(selectionModel()!!.selectedRows().isNotEmpty())
    }
}
