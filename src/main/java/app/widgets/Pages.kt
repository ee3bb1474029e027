package app.widgets

import io.qt.widgets.QFrame
import io.qt.widgets.QGroupBox
import io.qt.widgets.QScrollArea
import io.qt.widgets.QSplitter
import io.qt.widgets.QWidget

typealias FormLayoutBuilder = widgets.FormLayoutBuilder

/** A scrollable settings page; its content grows with the page's width. */
open class SettingsPageBase(content: QWidget? = null) : QScrollArea() {
    init {
        setWidgetResizable(true)
        setFrameShape(QFrame.Shape.NoFrame)
        if (content != null) setWidget(content)
    }
}

/** A titled frame around a group of options. */
class OptionGroup(title: String) : QGroupBox(title)

/** Adds [widget] as a pane of the splitter that keeps its size when the splitter grows. */
fun QSplitter.addLayoutWidget(widget: QWidget) {
    addWidget(widget)
    setStretchFactor(count() - 1, 0)
}
