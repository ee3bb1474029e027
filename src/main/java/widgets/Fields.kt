package widgets

import app.widgets.BaseLineEdit
import framework.Property
import framework.onSignal
import framework.onSignal1
import io.qt.widgets.QRadioButton

/** A line edit showing [property] and writing the user's edits back to it. */
open class TextField(property: Property<String>) : BaseLineEdit(property.get()) {
    init {
        textEdited.onSignal1 { text -> property.set(text ?: "") }
        property.nowAndOnChange(this) { if (getText() != it) setText(it) }
    }
}

/** A radio button that is checked while [property] holds [value] and sets it when clicked. */
open class EnumRadioButton<T>(property: Property<T>, value: T, text: String) : QRadioButton(text) {
    init {
        setAutoExclusive(false)
        clicked.onSignal {
            property.set(value)
            setChecked(property.get() == value)
        }
        property.nowAndOnChange(this) { setChecked(it == value) }
    }
}
