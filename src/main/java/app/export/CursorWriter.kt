package app.export

import app.license.ColorRole
import app.ui.Registry
import io.qt.gui.QBrush
import io.qt.gui.QTextCursor

/** Writes text at a cursor in the colour that the current colour settings give a [ColorRole]. */
object CursorWriter {
    fun write(cursor: QTextCursor, role: ColorRole, text: String) {
        // Starts from the cursor's current format, so only the foreground changes and every other
        // character attribute carries over.
        val format = cursor.charFormat()
        format.setForeground(QBrush(Registry.color(role)))
        cursor.insertText(text, format)
    }

    fun describe(context: Context): String = context.getDescription()
}
