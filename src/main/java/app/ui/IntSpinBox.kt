package app.ui

import framework.Property
import framework.onSignal1
import io.qt.widgets.QSpinBox

/** A spin box for [property] within [range], wide enough for [width] digits. */
class IntSpinBox(property: Property<Int>, range: IntRange, width: Int) : QSpinBox() {
    init {
        setRange(range.first, range.last)
        setValue(property.get())
        // Width for the given number of zeros plus 40 pixels; e.g. width 3 measures "000" and adds
        // 40.
        setFixedWidth(fontMetrics().horizontalAdvance("0".repeat(width)) + 40)
        valueChanged.onSignal1 { property.set(it) }
        // The value is set only when it differs, so the valueChanged echo does not loop back into
        // the property.
        property.nowAndOnChange(this) { if (value() != it) setValue(it) }
    }
}
