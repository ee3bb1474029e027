package app.widgets

import framework.Property
import io.qt.widgets.QBoxLayout
import io.qt.widgets.QRadioButton
import widgets.EnumRadioButton

/** Creates radio buttons for the values of one property; each is checked while the property holds its value. */
class RadioGroupBuilder(property: Property<*>, private val layout: QBoxLayout? = null) {
    @Suppress("UNCHECKED_CAST")
    private val property = property as Property<Any?>

    fun createButton(value: Any?, text: String = ""): QRadioButton = EnumRadioButton(property, value, text)

    /** Creates the button for [value] and adds it to the layout, if the builder has one. */
    fun radio(value: Any?, text: String = ""): QRadioButton = createButton(value, text).also { layout?.addWidget(it) }

    fun addButton(value: Any?, text: String) = radio(value, text)

    fun getWidget(value: Any?, text: String) = radio(value, text)
}

typealias PathModeSelector = RadioGroupBuilder

fun createRadioButtons(layout: QBoxLayout, property: Property<*>, block: RadioGroupBuilder.() -> Unit) =
    RadioGroupBuilder(property, layout).apply(block)

@JvmName("createRadioButtonsIn")
fun QBoxLayout.createRadioButtons(property: Property<*>, block: RadioGroupBuilder.() -> Unit) =
    createRadioButtons(this, property, block)

/** A radio button for [value], labelled with the value's name ("Default:", "Custom:"). */
class OptionSelectorWithLabel<T>(property: Property<T>, value: T) :
    EnumRadioButton<T>(property, value, labelOf(value))

private fun labelOf(value: Any?): String =
    value.toString().lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() } + ":"
