/*
 * Builds a top bar of three buttons pushed to the right by a stretch. Only New Server is
 * connected: it calls addServer on the given DescriptorSplitter. Duplicate and Delete are created
 * disabled.
 */
package server

import framework.onSignal
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import app.ui.Icons
import app.descriptor.DescriptorSplitter

class ActionBarWidget(content: DescriptorSplitter) : QWidget() {
    init {
        val newServerButton = QPushButton(Icons.server(), "New Server")
        newServerButton.clicked.onSignal {
            addServer(content)
        }

        val duplicateServerButton = QPushButton(Icons.duplicate(), "Duplicate")
        duplicateServerButton.setEnabled(false)

        val deleteServerButton = QPushButton(Icons.delete(), "Delete")
        deleteServerButton.setEnabled(false)

        // The button row is added with stretch factor 0 and is followed by a stretch, so it stays
        // at the top instead of spreading over the widget's height.
        QVBoxLayout(this).apply {
            addLayout(QHBoxLayout().apply {
                addStretch()
                addWidget(newServerButton)
                addWidget(duplicateServerButton)
                addWidget(deleteServerButton)
            }, 0)
            addStretch()
        }
    }

    private fun addServer(content: DescriptorSplitter) {
        content.addServer()
    }
}
