/*
 * A line edit that runs its text through parse on every change, stores the outcome in parseResult,
 * and tints the background while non-empty text fails to parse.
 */
package app.ui

import app.license.ColorRole
import app.widgets.BaseLineEdit
import framework.Property
import framework.connectTo
import framework.connectToQObject
import io.qt.gui.QPalette

class ParsedTextField<T>(
    private val parse: (String) -> T,
    text: String = ""
    ) : BaseLineEdit(text) {
    /**
     * Parsed from the constructor text, so parseResult holds a result before any edit.
     */
    val parseResult: Property<Result<T>> = Property(runCatching { parse(text) })

    init {
        textChanged.connectTo {
            val result = runCatching { parse(it!!) }
            parseResult.set(result)
        }
        parseResult.onChange { updatePalette() }
        Registry.themeChanged.connectToQObject(this) { updatePalette() }
        updatePalette()
    }

    private fun updatePalette() {
        // A fresh palette each time clears an earlier error tint once the text parses or is
        // emptied.
        val palette = QPalette()
        if (getText().isNotEmpty() && parseResult.get().isFailure) {
            palette.setColor(QPalette.ColorRole.Base, Registry.color(ColorRole.ParseErrorBackground))
        }
        setPalette(palette)
    }
}
