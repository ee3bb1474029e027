/*
 * Shows the files of a loaded descriptor as plain text in a browser. Each file gets one block with
 * its path, package, syntax, imports and the full names of its messages, enums and services.
 */
package server

import app.descriptor.DescriptorSplitter
import app.descriptor.StructNode
import io.qt.widgets.QTextBrowser
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/** The structure of the project's descriptor: its files with their package, syntax, imports and types. */
class StructPage(splitter: DescriptorSplitter) : QWidget() {
    private val view = QTextBrowser()

    init {
        QVBoxLayout(this).addWidget(view)
    }

    fun show(node: StructNode) {
        // A node without a descriptor shows a placeholder instead of an empty page.
        val wrapper = node.descriptor()
        view.setPlainText(if (wrapper == null) "No descriptor loaded" else buildString {
            for (file in wrapper.files()) {
                appendLine(file.getPath())
                // A file with an empty package gets no package line.
                if (file.getPackageName().isNotEmpty()) appendLine("  package " + file.getPackageName())
                // Shows the syntax enum constant's name in lower case.
                appendLine("  syntax " + file.getSyntax().name.lowercase())
                file.getDependencies().forEach { appendLine("  import $it") }
                file.allMessageTypes().forEach { appendLine("  message " + it.getFullName()) }
                file.allEnumTypes().forEach { appendLine("  enum " + it.getFullName()) }
                file.getServices().forEach { appendLine("  service " + it.getFullName()) }
                // A blank line separates the files.
                appendLine()
            }
        })
    }
}
