/*
 * Shows a one-line protoc status that follows a path property. Each change shows a placeholder,
 * runs ProtocStatus.describe on the IO dispatcher, and writes the result only if no newer change
 * has arrived. describe runs protoc --version with a ten-second limit and reports the outcome as
 * text.
 */
package app.ui

import framework.PropertyRef
import framework.launchCoroutine
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QWidget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/** Says whether the chosen protoc is there and which version it is. */
class ProtocStatusWidget(protoc: PropertyRef<Path?>) : QWidget() {
    private val label = QLabel()
    /**
     * Counts update calls. After two quick changes, request is 2, so the late result of call 1 is
     * dropped.
     */
    private var request = 0

    init {
        QHBoxLayout(this).apply {
            setContentsMargins(0, 0, 0, 0)
            addWidget(label)
            addStretch()
        }
        protoc.nowAndOnChange(this) { update(it) }
    }

    private fun update(path: Path?) {
        val current = ++request
        label.setText("Checking protoc...")
        launchCoroutine(this) {
            val status = withContext(Dispatchers.IO) { ProtocStatus.describe(path) }
            if (current == request) label.setText(status)
        }
    }
}

object ProtocStatus {
    /** A line about [protoc]: missing, not runnable, or its version. */
    fun describe(protoc: Path?): String {
        if (protoc == null) return "No protoc executable found"
        // Only absolute paths are checked for a file here; a bare name is passed to ProcessBuilder
        // as is.
        if (protoc.isAbsolute && !Files.isRegularFile(protoc)) return "protoc not found: $protoc"
        return try {
            // Merging stderr into stdout puts protoc's error text into the status line.
            val process = ProcessBuilder(protoc.toString(), "--version").redirectErrorStream(true).start()
            val finished = process.waitFor(10, TimeUnit.SECONDS)
            val output = if (finished) process.inputStream.bufferedReader().readText().trim() else ""
            if (!finished) {
                // A process that does not finish in time is killed, and its output is not read.
                process.destroyForcibly()
                "protoc did not answer: $protoc"
            } else if (process.exitValue() != 0) {
                "protoc failed: $output"
            } else {
                "Found $output ($protoc)"
            }
        } catch (e: Exception) {
            "protoc cannot run: ${e.message}"
        }
    }
}
