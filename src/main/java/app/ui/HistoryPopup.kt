/*
 * Opens a tool window listing a lookup's selection history, marks the current position, and
 * selects the matching node when an entry is clicked.
 */
package app.ui

import app.descriptor.ProjectTreeNode
import framework.onSignal1
import io.qt.core.Qt
import io.qt.widgets.QListWidget
import io.qt.widgets.QWidget

/** View -> History: the selection history of a project tree; a click goes back to that node. */
object HistoryPopup {
    fun show(parent: QWidget, lookup: NodeLookup): QWidget {
        val list = QListWidget(parent)
        list.setWindowFlags(Qt.WindowType.Tool)
        list.setWindowTitle("History")
        list.setAttribute(Qt.WidgetAttribute.WA_DeleteOnClose)
        val keys = lookup.history.entries()
        // Shows the node's title when the key resolves to a ProjectTreeNode, otherwise the raw
        // key.
        for (key in keys) list.addItem((lookup.find(key) as? ProjectTreeNode)?.getTitle() ?: key)
        list.setCurrentRow(lookup.history.position)
        list.itemClicked.onSignal1 { item ->
            lookup.history.jumpTo(list.row(item))?.let { lookup.select(it) }
        }
        list.resize(320, 400)
        list.show()
        return list
    }
}
