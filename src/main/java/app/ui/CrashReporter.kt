/*
 * Reports a thrown error by printing its stack trace and then showing a modal dialog. The dialog
 * holds a read-only fixed-width text area with the trace and all system properties. Only one
 * dialog is shown at a time: the flag is cleared when a report starts and set again only by
 * Continue, while Quit ends the process with status 1. If building the dialog throws, that failure
 * is printed to standard error instead.
 */
package app.ui

import framework.onEmit
import io.qt.gui.QFontDatabase
import io.qt.gui.QTextCursor
import io.qt.gui.QTextOption
import io.qt.widgets.QDialog
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QPlainTextEdit
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import layouts.addMessage
import java.io.StringWriter
import kotlin.system.exitProcess

object CrashReporter {
    /**
     * While false, later crashes only print their stack trace and open no dialog.
     */
    private var canReport = true
    fun reportCrash(t: Thread, e: Throwable) {
        e.printStackTrace()
        if (!canReport) {
            return
        }
        // Cleared before the dialog is built, so a crash raised while building or showing it
        // cannot open a second one.
        canReport = false
        try {
            StringWriter().apply {
                appendLine("Please send to support@crash-reports.example:")
                appendLine()
                appendLine(e.stackTraceToString())
                // Writes a comment line, a timestamp line and every system property as key=value
                // lines after the stack trace.
                System.getProperties().store(this, "Demo App 1.3.0")
            }.let { data ->
                val window = QDialog()
                "Something went wrong! We can fix the problem if you send us the following text. You will hear from us.".let { message ->
                    val area = QPlainTextEdit().apply {
                        setFont(QFontDatabase.systemFont(QFontDatabase.SystemFont.FixedFont))
                        this.setReadOnly(true)
                        this.document().setPlainText(data.toString())
                        setWordWrapMode(QTextOption.WrapMode.NoWrap)
                        // Scrolls back to the first line after the text is set, so the message
                        // header is what shows first.
                        this.moveCursor(QTextCursor.MoveOperation.Start)
                    }
                    val proceed = QPushButton("Continue").apply {
                        this.clicked.onEmit { onContinue(window) }
                    }
                    val quitDueToUnrecoverableError = QPushButton("Quit application").apply {
                        this.clicked.onEmit { quitApplication() }
                    }
                    QVBoxLayout(window).apply {
                        addMessage(message, wordWrap = true)
                        addWidget(area)
                        QHBoxLayout().apply {
                            addStretch(1)
                            addWidget(proceed)
                            addWidget(quitDueToUnrecoverableError)
                            addStretch(1)
                        }.also(::addLayout)
                    }
                }
                window.apply {
                    isModal = true
                    resize(1000, 600)
                    windowTitle = "Error - Demo App"
                    // open() shows the dialog and returns at once, so reportCrash returns while
                    // the dialog stays on screen.
                    open()
                }
            }
        } catch (exception: Throwable) {
            System.err.println("FAILED TO DISPLAY ERROR")
            exception.printStackTrace()
        }
    }

    private fun onContinue(window: QDialog) {
        window.accept()
        // Reporting is re-enabled only once the dialog has been accepted through Continue.
        canReport = true
    }

    private fun quitApplication() {
        exitProcess(1)
    }
}
