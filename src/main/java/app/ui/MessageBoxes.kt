package app.ui

import io.qt.core.Qt
import io.qt.gui.QIcon
import io.qt.widgets.QLabel
import io.qt.widgets.QWidget

/** Shows [message] in a dialog with [icon]; with [selectable] the text can be selected and copied. */
fun showMessage(parent: QWidget?, icon: QIcon?, title: String, message: String, selectable: Boolean) {
    DialogBuilder(parent).apply {
        setWindowTitle(title)
        setHeaderIcon(icon)
        build {
            addWidget(QLabel(message).apply {
                // Without this flag the label's text cannot be selected with the mouse or copied.
                if (selectable) setTextInteractionFlags(Qt.TextInteractionFlag.TextSelectableByMouse)
            })
        }
        // The Close button is made the default one, so Enter closes the dialog.
        addCloseButton().setDefault(true)
        show()
    }
}

object MessageBoxes {
    fun show(parent: QWidget?, icon: QIcon?, title: String, message: String, selectable: Boolean) =
        showMessage(parent, icon, title, message, selectable)
}
