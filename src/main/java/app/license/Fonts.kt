package app.license

import io.qt.gui.QFont
import io.qt.gui.QFontDatabase

/** The saved source-code font, or the system's fixed-width font when none is saved. */
fun sourceCodeFont(description: String): QFont {
    val font = QFontDatabase.systemFont(QFontDatabase.SystemFont.FixedFont)
    if (description.isNotEmpty()) font.fromString(description)
    return font
}
