package app.document

import io.qt.gui.QTextCursor
import io.qt.gui.QTextDocument

/** Builds a rich text document by writing at a cursor placed in a new, empty document. */
object DocumentBuilder {
    fun build(write: QTextCursor.() -> Unit): QTextDocument {
        val document = QTextDocument()
        val cursor = QTextCursor(document)
        cursor.beginEditBlock()
        cursor.write()
        cursor.endEditBlock()
        return document
    }
}
