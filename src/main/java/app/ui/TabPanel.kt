package app.ui

import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/** Base of a panel shown in a document tab: it holds one main widget and reports its modified state to the tab. */
abstract class TabPanel : QWidget() {
    var documentTab: DocumentTab? = null
    private val mainLayout = QVBoxLayout(this).apply { setContentsMargins(0, 0, 0, 0) }

    protected fun setMainWidget(widget: QWidget) {
        mainLayout.addWidget(widget)
    }

    protected fun setModified(modified: Boolean) {
        // Does nothing until documentTab is set.
        documentTab?.modified = modified
    }

    /** Closes the panel's tab. */
    open fun remove() {
        // Only a tab that still sits in a tab widget is closed; otherwise nothing happens.
        documentTab?.let { if (it.tabWidget != null) it.closeTab() }
    }
}
