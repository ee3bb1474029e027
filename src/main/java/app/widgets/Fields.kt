package app.widgets

import framework.Emitter
import framework.Property
import framework.PropertyRef
import framework.Signal
import framework.onSignal
import framework.onSignal1
import io.qt.gui.QDragEnterEvent
import io.qt.gui.QDropEvent
import io.qt.widgets.QCheckBox
import io.qt.widgets.QLineEdit
import io.qt.widgets.QPlainTextEdit
import widgets.TextField

open class BaseLineEdit(text: String = "") : QLineEdit(text)

/** A [TextField] for a path that also takes a file or folder dropped from the file manager. */
class PathLineEdit(private val property: Property<String>) : TextField(property) {
    val pathDropped = Emitter<String>()

    fun pathDropped(): Signal<String> = pathDropped

    init {
        setAcceptDrops(true)
    }

    override fun dragEnterEvent(event: QDragEnterEvent?) {
        if (event != null && droppedPath(event) != null) event.acceptProposedAction() else super.dragEnterEvent(event)
    }

    override fun dropEvent(event: QDropEvent?) {
        val path = event?.let { droppedPath(it) } ?: return super.dropEvent(event)
        event.acceptProposedAction()
        setText(path)
        property.set(path)
        pathDropped.emit(path)
    }

    private fun droppedPath(event: QDropEvent): String? =
        event.mimeData()?.urls()?.firstOrNull { it.isLocalFile }?.toLocalFile()
}

/** A check box bound both ways to [property]. */
class CheckBox(property: Property<Boolean>, text: String) : QCheckBox(text) {
    init {
        toggled.onSignal1 { checked -> property.set(checked == true) }
        property.nowAndOnChange(this) { if (isChecked != it) setChecked(it) }
    }
}

typealias SettingCheckBox = CheckBox

/** Edits a list of arguments, one a line, kept in [property] as newline-separated text. */
class ArgumentsEdit(property: Property<String>) : QPlainTextEdit(property.get()) {
    init {
        textChanged.onSignal { property.set(toPlainText()) }
        property.nowAndOnChange(this) { if (toPlainText() != it) setPlainText(it) }
    }
}

/** Shows a value, or a property's current value; a click on it fires [clicked]. */
class OptionSelector private constructor(text: String, val clicked: Emitter<Unit> = Emitter()) :
    ClickableLabel(text, true, { clicked.emit(Unit) }) {

    fun activated(): Signal<Unit> = clicked

    companion object {
        fun forValue(value: Any): OptionSelector = OptionSelector(value.toString())

        fun create(text: String): OptionSelector = forValue(text)

        fun forProperty(property: PropertyRef<*>): OptionSelector = OptionSelector("").also { selector ->
            property.nowAndOnChange(selector) { setText(it?.toString() ?: "") }
        }
    }
}
