package app.export

import server.ConnectionState

/** A value as the tree and the documentation show it. */
sealed class DisplayValue

/**
 * DisplayValue is sealed, so a when over it must cover each kind defined in this file. The object
 * kinds are singletons.
 */
object NoValue : DisplayValue()

object NullDisplay : DisplayValue()

object EmptyMessageDisplay : DisplayValue()

object EmptyGroupDisplay : DisplayValue()

open class TextDisplay(private val text: String) : DisplayValue() {
    fun getText() = text
}

open class ObjectDisplay(private val value: Any?) : DisplayValue() {
    fun getValue() = value
}

open class BoolDisplay(private val value: Boolean) : DisplayValue() {
    fun getValue() = value
}

class ValueDisplay(private val value: Any?) : DisplayValue() {
    fun getValue() = value
}

open class EnumValueDisplay(private val name: String?, private val number: Int) : DisplayValue() {
    fun getName() = name
    fun getNumber() = number
}

class RepeatedDisplay(private val count: Int) : DisplayValue() {
    fun getCount() = count
}

class FieldValueDisplay(private val field: FieldDescriptor, private val value: DisplayValue) : DisplayValue() {
    fun getField() = field
    fun getValue() = value
}

class StateDisplay(private val state: ConnectionState) : DisplayValue() {
    fun getState() = state
}

/** Decides which names of the documentation are links (a full name of a type, service or method). */
fun interface ClickHandler {
    fun isLink(href: String): Boolean
}

/** Says what an absent value means where it is shown. */
class Context(private val description: String) {
    fun getDescription() = description
}
