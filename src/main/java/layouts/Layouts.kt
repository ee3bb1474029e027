package layouts

import io.qt.widgets.QLabel
import io.qt.widgets.QVBoxLayout

/** Adds a text label to the layout. */
fun QVBoxLayout.addMessage(message: String, wordWrap: Boolean = false): QLabel {
    val label = QLabel(message)
    label.wordWrap = wordWrap
    addWidget(label)
    return label
}
