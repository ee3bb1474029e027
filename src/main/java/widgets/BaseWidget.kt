package widgets

import io.qt.widgets.QFrame
import io.qt.widgets.QScrollArea
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/** A holder that shows one exchangeable content widget, optionally inside a scroll area; without one, earlier contents stay its hidden children and go with it. */
open class BaseWidget<T : QWidget>(scrollable: Boolean = false) : QWidget() {
    private val box = QVBoxLayout(this).apply { setContentsMargins(0, 0, 0, 0) }
    private val scrollArea = if (scrollable) QScrollArea().also {
        it.setWidgetResizable(true)
        it.setFrameShape(QFrame.Shape.NoFrame)
        box.addWidget(it)
    } else null

    var content: T? = null
        set(value) {
            if (value === field) return
            field?.let { old ->
                if (scrollArea != null) scrollArea.takeWidget() else box.removeWidget(old)
                old.hide()
            }
            field = value
            if (value != null) {
                if (scrollArea != null) scrollArea.setWidget(value) else box.addWidget(value)
                value.show()
            }
        }

    var widget: T?
        get() = content
        set(value) {
            content = value
        }
}
