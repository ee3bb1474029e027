package app.ui

import framework.onSignal
import io.qt.widgets.QProgressBar
import io.qt.widgets.QWidget

/** Shows that a task runs; Cancel, Escape or closing the window call the [onCancel] action. */
class BusyDialog(parent: QWidget?) : DialogBuilder(parent) {
    private var cancelAction: () -> Unit = {}

    init {
        // Range 0 to 0 makes the bar indeterminate, since the task's progress is not known.
        insertFooterWidget(QProgressBar().apply { setRange(0, 0) })
        addCancelButton()
        // Cancel, Escape and closing the window all emit rejected, so this one hook covers all
        // three.
        rejected.onSignal { cancelAction() }
    }

    fun onCancel(action: () -> Unit) {
        cancelAction = action
    }
}
