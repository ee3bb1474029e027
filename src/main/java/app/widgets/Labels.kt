/*
 * Adds labels and indented widgets to Qt box layouts. Each add-a-label helper goes through the
 * top-level addLabel, which sets word wrap, turns on rich text with external links when asked, and
 * adds the label with an optional alignment. The other helpers change a given label or button,
 * mostly by the shared INDENT, and the label classes react to clicks or show a tool tip.
 */
package app.widgets

import io.qt.core.Qt
import io.qt.gui.QCursor
import io.qt.gui.QFont
import io.qt.gui.QMouseEvent
import io.qt.widgets.QAbstractButton
import io.qt.widgets.QBoxLayout
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QLayout
import io.qt.widgets.QTextBrowser
import io.qt.widgets.QVBoxLayout
import widgets.setBold

/**
 * Pixels of indentation, shared by indentLabel, indentButton and NoteText.addNote so that indented
 * labels and buttons line up.
 */
private const val INDENT = 20

/** Adds a label to [layout]; the one implementation behind every add-a-label helper. */
fun addLabel(
    layout: QBoxLayout,
    text: String,
    wordWrap: Boolean = false,
    alignment: Qt.Alignment? = null,
    isHtml: Boolean = false,
): QLabel {
    val label = QLabel(text)
    label.setWordWrap(wordWrap)
    // Rich text is forced only for HTML; other labels keep Qt's default text format.
    if (isHtml) {
        label.setTextFormat(Qt.TextFormat.RichText)
        label.setOpenExternalLinks(true)
    }
    // With an alignment the label is added with stretch 0, the default stretch, so only its
    // alignment changes.
    if (alignment != null) layout.addWidget(label, 0, alignment) else layout.addWidget(label)
    return label
}

fun QBoxLayout.text(text: String): QLabel = addLabel(this, text)

fun QVBoxLayout.addLine(text: String): QLabel = addLabel(this, text)

fun QVBoxLayout.addDescription(text: String, wordWrap: Boolean = false): QLabel = addLabel(this, text, wordWrap)

fun wrapLabel(label: QLabel): QLabel = label.apply { setWordWrap(true) }

fun indentLabel(label: QLabel): QLabel = label.apply { setIndent(INDENT) }

/**
 * The left margin of INDENT and the trailing stretch keep the button at its natural width, shifted
 * right like indented labels.
 */
fun indentButton(button: QAbstractButton): QLayout = QHBoxLayout().apply {
    setContentsMargins(INDENT, 0, 0, 0)
    addWidget(button)
    addStretch()
}

object LayoutHelper {
    /**
     * The four-argument call resolves to the top-level addLabel, not to this three-parameter
     * member, so it does not recurse.
     */
    fun addLabel(layout: QBoxLayout, text: String, wordWrap: Boolean = false): QLabel =
        addLabel(layout, text, wordWrap, null)

    fun addSection(layout: QBoxLayout, text: String, wordWrap: Boolean = false): QLabel =
        addLabel(layout, text, wordWrap, null).also { setBold(it) }

    fun addLayoutSpacer(layout: QBoxLayout) = layout.addSpacing(10)
}

object NoteText {
    /** Adds a side note: indented, wrapped and in a slightly smaller font. */
    fun addNote(layout: QBoxLayout, text: String): QLabel = addLabel(layout, text, wordWrap = true).apply {
        setIndent(INDENT)
        // Copies the label's font and shrinks it by a tenth before setting it back, so a 10 pt
        // font becomes 9 pt.
        val font = QFont(font())
        font.setPointSizeF(font.pointSizeF() * 0.9)
        setFont(font)
    }
}

/** A label that runs [action] when clicked. */
open class ClickableLabel(text: String, wordWrap: Boolean = false, private val action: () -> Unit) : QLabel(text) {
    init {
        setWordWrap(wordWrap)
        setCursor(QCursor(Qt.CursorShape.PointingHandCursor))
    }

    override fun mousePressEvent(event: QMouseEvent?) {
        // Left presses run action and are not passed on, so QLabel's own press handling sees only
        // the other buttons.
        if (event?.button() == Qt.MouseButton.LeftButton) action() else super.mousePressEvent(event)
    }
}

/** A small info mark that shows [text] as its tool tip. */
class InfoLabel(text: String) : QLabel("\u24d8") {
    init {
        setToolTip(text)
        setCursor(QCursor(Qt.CursorShape.WhatsThisCursor))
    }
}

/** Read-only rich text whose links open in the browser. */
class HtmlView : QTextBrowser() {
    init {
        setOpenExternalLinks(true)
    }
}
