package app.export

import framework.onSignal
import framework.onSignal1
import io.qt.widgets.QPushButton
import io.qt.widgets.QSpinBox

/** A button that puts a spin box back to its default value; disabled while it already has it. */
class ResetButton(text: String) : QPushButton(text) {
    fun bindTo(spinBox: QSpinBox, defaultValue: String) {
        // The default comes as text; a value that is not a number throws NumberFormatException
        // here.
        val value = defaultValue.toInt()
        clicked.onSignal { spinBox.setValue(value) }
        spinBox.valueChanged.onSignal1 { setEnabled(it != value) }
        // Sets the starting state, because valueChanged only fires on later changes.
        setEnabled(spinBox.value() != value)
    }
}
