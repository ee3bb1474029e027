/*
 * Font and label helpers: scaling a widget's font, adding plain or bold labels to box layouts, a
 * centred icon label and showing or hiding a widget by a flag.
 */
package widgets

import io.qt.core.Qt
import io.qt.gui.QFont
import io.qt.gui.QIcon
import io.qt.widgets.QBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QWidget

enum class FontSize(val scale: Double) {
    BIG(1.25),
    BIGGEST(1.5),
}

fun setFontSize(widget: QWidget, size: FontSize) {
    // Scales the point size of a copy and then applies it. For example, BIGGEST turns 10 pt into
    // 15 pt.
    val font = QFont(widget.font())
    font.setPointSizeF(font.pointSizeF() * size.scale)
    widget.setFont(font)
}

/**
 * Word wrap is on only for HTML labels.
 */
fun QBoxLayout.addLabel(text: String, isHtml: Boolean = false): QLabel =
    app.widgets.addLabel(this, text, wordWrap = isHtml, isHtml = isHtml)

/** Adds a label in bold, or in the regular font when [regular]. */
fun QBoxLayout.label(text: String, regular: Boolean = false): QLabel =
    addLabel(text).also { if (!regular) setBold(it) }

internal fun setBold(label: QLabel) {
    val font = QFont(label.font())
    font.setBold(true)
    label.setFont(font)
}

/** A label showing a small icon. */
class IconLabel(icon: QIcon? = null) : QLabel() {
    init {
        // Draws the icon at 16 pixels; without an icon the label stays empty.
        if (icon != null) setPixmap(icon.pixmap(16))
        setAlignment(Qt.AlignmentFlag.AlignCenter)
    }
}

object VisibilityHelper {
    /**
     * Inverts the flag, because Qt takes a hidden flag.
     */
    fun setShown(widget: QWidget, shown: Boolean) = widget.setHidden(!shown)
}
