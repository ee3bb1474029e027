package app.export

import io.qt.core.QByteArray
import io.qt.core.QMimeData
import io.qt.gui.QGuiApplication

/** The system clipboard; Qt is reached only when something is copied. */
internal object Clipboard {
    fun setText(text: String) = QGuiApplication.clipboard().setText(text)

    /**
     * The bytes go on the clipboard under the generic binary MIME type, not as text.
     */
    fun setBytes(bytes: ByteArray) {
        val data = QMimeData()
        data.setData("application/octet-stream", QByteArray(bytes))
        QGuiApplication.clipboard().setMimeData(data)
    }
}
