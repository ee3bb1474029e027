package app.ui

import io.qt.widgets.QBoxLayout
import io.qt.widgets.QHBoxLayout

/** Adds a row to this layout and fills it with [block]. */
fun QBoxLayout.addHbox(block: QHBoxLayout.() -> Unit): QHBoxLayout = QHBoxLayout().also {
    it.block()
    addLayout(it)
}
