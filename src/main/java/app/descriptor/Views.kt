/*
 * Builds the Qt widgets of the descriptor pages: an output panel for protoc runs, a button that
 * runs a compile closure as a coroutine, documentation browsers, a summary of descriptor counts,
 * the project name and notes page, and the code generation editor. Writes to the output panel are
 * queued onto the UI thread, so a running job can report from any thread. Documentation links are
 * decided against whatever descriptor the project holds when the document is built, and a clicked
 * link goes back to the splitter, which selects the element by name. The code generation editor
 * mirrors the project's codeGeneration observables into a table and a checklist. It writes user
 * edits back, and the `updating` flag stops its own widget updates from being read back as edits.
 */
package app.descriptor

import app.export.ClickHandler
import app.export.EnumDescriptor
import app.export.FileDescriptorHolder
import app.export.ProtoFormatter
import app.export.ProtoType
import app.ui.Icons
import app.widgets.ArgumentsEdit
import framework.Dispatcher
import framework.launchCoroutine
import framework.onSignal
import framework.onSignal1
import io.qt.core.Qt
import io.qt.gui.QFont
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QListWidget
import io.qt.widgets.QListWidgetItem
import io.qt.widgets.QTableWidget
import io.qt.widgets.QTableWidgetItem
import io.qt.widgets.QPlainTextEdit
import io.qt.widgets.QPushButton
import io.qt.widgets.QTextBrowser
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import kotlinx.coroutines.Job

/** Shows the state and output of a protoc run; safe to call from any thread. */
open class OutputPanel : QWidget(), ProtocOutput {
    /**
     * Holds only the status text; setStatus adds a prefix that depends on the status.
     */
    private val statusLabel = QLabel()
    /**
     * Hidden until setTitle is called; clear hides it again.
     */
    private val titleLabel = QLabel()
    private val messageView = QPlainTextEdit().also {
        it.isReadOnly = true
        it.setFont(QFont("Monospace"))
    }
    /**
     * Protected so that subclasses such as CompileAction can put their buttons first in the top
     * row; buttonsLayout gives other code the same row.
     */
    protected val buttons = QHBoxLayout()

    fun buttonsLayout() = buttons

    init {
        // The top row holds the buttons, a 15 pixel gap and the status label, which takes the
        // spare width. Below it come the title and the message view, which takes the spare height.
        QVBoxLayout(this).apply {
            addLayout(QHBoxLayout().apply {
                addLayout(buttons)
                addSpacing(15)
                addWidget(statusLabel, 1)
            })
            addWidget(titleLabel)
            addWidget(messageView, 1)
        }
        titleLabel.setVisible(false)
    }

    /** Writes from any thread, on the UI thread, and not once the panel is disposed (its tab closed). */
    private fun later(block: () -> Unit) = Dispatcher.Main.dispatch { if (!isDisposed) block() }

    /**
     * Runs through later like every other write, so a clear queued after a message still lands
     * after it.
     */
    override fun clear() = later {
        statusLabel.setText("")
        titleLabel.setVisible(false)
        messageView.clear()
    }

    /**
     * For example, (ERROR, "exit code 1") shows "Error: exit code 1", (RUNNING, "protoc") shows
     * "Running: protoc", and OKAY shows the text unchanged.
     */
    override fun setStatus(status: Status, text: String) = later {
        statusLabel.setText(when (status) {
            Status.RUNNING -> "Running: $text"
            Status.OKAY -> text
            Status.ERROR -> "Error: $text"
        })
    }

    override fun setTitle(title: String) = later {
        titleLabel.setText(title)
        titleLabel.setVisible(true)
    }

    /**
     * Replaces the whole text rather than appending to it.
     */
    override fun setMessage(message: String) = later { messageView.setPlainText(message) }
}

/** A button that runs [closure] as a job, with a Cancel button and the run's output. */
class CompileAction(text: String, private val closure: CompileClosure, private val cancel: () -> Unit) : OutputPanel() {
    private val runButton = QPushButton(Icons.compileIcon(), text)
    private val cancelButton = QPushButton("Cancel")
    /**
     * Set each time trigger launches a run.
     */
    private var job: Job? = null

    init {
        buttons.addWidget(runButton)
        buttons.addWidget(cancelButton)
        // Cancel is enabled only while a run is in progress. Its click calls the cancel function
        // given to the constructor, not job.
        cancelButton.setEnabled(false)
        runButton.clicked.onSignal { trigger() }
        cancelButton.clicked.onSignal { cancel() }
    }

    /**
     * Swaps the enabled state of the two buttons before launching, then runs the closure with this
     * panel as its output. The finally block puts the buttons back whether the closure returns,
     * throws or is cancelled.
     */
    fun trigger() {
        runButton.setEnabled(false)
        cancelButton.setEnabled(true)
        job = launchCoroutine(this) {
            try {
                closure(this@CompileAction)
            } finally {
                // After the tab is closed, the widgets must not be touched.
                if (!isDisposed) {
                    runButton.setEnabled(true)
                    cancelButton.setEnabled(false)
                }
            }
        }
    }
}

/**
 * Builds a handler that reads the project's current descriptor on each call. An href is a link
 * only when a descriptor is loaded and the href is the full name of a message, enum, service or
 * method in it. With no descriptor loaded, nothing is a link.
 */
private fun linkHandler(splitter: DescriptorSplitter) = ClickHandler { href ->
    val d = splitter.project.descriptor().get()
    d != null && (d.findMessage(href) != null || d.findEnum(href) != null || d.findService(href) != null || d.findMethod(href) != null)
}

private fun docBrowser(splitter: DescriptorSplitter) = QTextBrowser().also {
    // With link opening turned off, the browser does not try to navigate to the href. The href
    // text goes to selectByName instead.
    it.setOpenLinks(false)
    it.anchorClicked.onSignal1 { url -> splitter.selectByName(url.toString()) }
}

/** The documentation of a message. */
class DocView(private val splitter: DescriptorSplitter) : QWidget() {
    private val browser = docBrowser(splitter)

    init {
        QVBoxLayout(this).addWidget(browser)
    }

    /**
     * Builds a new document on each call, with a new link handler, so the links match the
     * descriptor loaded at that moment.
     */
    fun show(descriptor: ProtoType) {
        browser.setDocument(ProtoFormatter.createDocument(descriptor, linkHandler(splitter)))
    }
}

/** The documentation of a file, enum or service under a heading. */
class DocPane(private val splitter: DescriptorSplitter) : QWidget() {
    private val heading = QLabel()
    private val browser = docBrowser(splitter)

    init {
        QVBoxLayout(this).apply {
            addWidget(heading)
            addWidget(browser, 1)
        }
    }

    fun show(title: String, descriptor: FileDescriptorHolder) {
        heading.setText(title)
        browser.setDocument(ProtoFormatter.createDocument(descriptor, linkHandler(splitter)))
    }

    /**
     * The cast is needed. Without it, overload resolution would pick this same, more specific
     * overload, and the call would recurse into itself.
     */
    fun show(title: String, descriptor: EnumDescriptor) = show(title, descriptor as FileDescriptorHolder)
}

/** Counts of the loaded descriptor. */
class FileView(splitter: DescriptorSplitter) : QWidget() {
    private val label = QLabel()

    init {
        QVBoxLayout(this).apply {
            addWidget(label)
            addStretch()
        }
        label.setAlignment(Qt.AlignmentFlag.AlignTop)
        // Rebuilds the label whenever the descriptor observable reports a value. The method count
        // adds up the methods of all services; for example, services with 3 and 1 methods give
        // "Methods: 4".
        splitter.project.descriptor().observe { d ->
            label.setText(if (d == null) "No descriptor loaded. Compile proto files on the compiler page." else
                "Files: ${d.files().size}\nMessages: ${d.messages().size}\nEnums: ${d.enums().size}\n" +
                        "Services: ${d.services().size}\nMethods: ${d.services().sumOf { it.getMethods().size }}")
        }
    }
}

/** The project page: its name and notes. */
class ProjectEditor(splitter: DescriptorSplitter) : QWidget() {
    val editor = widgets.TextField(splitter.project.name)

    init {
        QVBoxLayout(this).apply {
            addWidget(QLabel("Project name"))
            addWidget(editor)
            addSpacing(15)
            addWidget(QLabel("Notes"))
            // The notes take the spare height of the page.
            addWidget(ArgumentsEdit(splitter.project.notes), 1)
        }
    }
}

/**
 * Gives the page itself as its editor widget. This compiles only because ProtoCompilerPage is a
 * QWidget.
 */
val ProtoCompilerPage.editor: QWidget get() = this

/** The code generation page: outputs (language and folder), the descriptor's files to generate, extra arguments. */
class FileEditor(private val splitter: DescriptorSplitter) : QWidget() {
    /**
     * The project's code generation state: outputs, fileSelected, extraArgs, job and run. The
     * model's lists are replaced as a whole and never changed in place.
     */
    private val runner = splitter.project.codeGeneration
    /**
     * Column 0 holds the language with a checkbox; column 1 holds the output folder. Row i stands
     * for element i of runner.outputs.
     */
    private val outputs = QTableWidget(0, 2)
    /**
     * One checkable item per descriptor file, in descriptor order. Item i matches fileSelected[i].
     */
    private val files = QListWidget()
    private val output = OutputPanel()
    /**
     * True while this editor fills the widgets or writes the model. The itemChanged handlers and
     * fillOutputs check it so that their own changes do not loop back.
     */
    private var updating = false

    init {
        outputs.setHorizontalHeaderLabels(listOf("Language", "Output folder"))
        outputs.horizontalHeader()?.setStretchLastSection(true)
        val addOutput = QPushButton("Add Output")
        val removeOutput = QPushButton("Remove Output")
        val generate = QPushButton(Icons.compileIcon(), "Generate Code")
        QVBoxLayout(this).apply {
            addWidget(QLabel("Outputs: a language such as java, python or cpp (protoc's --<language>_out) and a folder. Checked outputs are generated."))
            addWidget(outputs, 1)
            addLayout(QHBoxLayout().apply {
                addWidget(addOutput)
                addWidget(removeOutput)
                addStretch()
            })
            addWidget(QLabel("Proto files"))
            addWidget(files, 1)
            addWidget(QLabel("Extra arguments (one per line, no quotes)"))
            addWidget(ArgumentsEdit(runner.extraArgs))
            output.buttonsLayout().addWidget(generate)
            addWidget(output, 1)
        }
        // Model to widgets: a change of outputs refills the table. A change of fileSelected, or a
        // new descriptor, refills the file list.
        runner.outputs.observe { fillOutputs(it) }
        runner.fileSelected.observe { fillFiles() }
        splitter.project.descriptor().changed.connect { _ -> fillFiles() }
        // Appends a checked row with no language and no folder by setting a new list; the outputs
        // observer then rebuilds the table.
        addOutput.clicked.onSignal { runner.outputs.set(runner.outputs.get() + OutputPath(true, "", "")) }
        removeOutput.clicked.onSignal {
            val row = outputs.currentRow()
            // currentRow is -1 when no row is current, and then nothing is removed. Removing by
            // index works because fillOutputs writes rows in list order.
            if (row >= 0) runner.outputs.set(runner.outputs.get().filterIndexed { i, _ -> i != row })
        }
        // Widgets to model: any cell edit reads the whole table back into outputs.
        outputs.itemChanged.onSignal1 { if (!updating) readOutputs() }
        // Turns the check states into a Boolean list by index; for example, three items with the
        // middle one unchecked give [true, false, true].
        files.itemChanged.onSignal1 { if (!updating) runner.fileSelected.set((0 until files.count()).map { files.item(it)!!.checkState() == Qt.CheckState.Checked }) }
        generate.clicked.onSignal { generate() }
        // Cancels a code generation run still in progress when the editor is destroyed.
        destroyed.onSignal { runner.job?.cancel() }
    }

    /**
     * Sends protoc's output for the generation run to this page's panel.
     */
    fun generate() = runner.run(output)

    private fun fillOutputs(list: List<OutputPath>) {
        // Skipped while readOutputs is setting the model. This keeps the table the user is editing
        // from being rebuilt under them.
        if (updating) return
        updating = true
        // Grows or trims the table to the list's length; each cell is then replaced.
        outputs.setRowCount(list.size)
        list.forEachIndexed { row, out ->
            outputs.setItem(row, 0, QTableWidgetItem(out.language()).also {
                // Only the language cell gets a checkbox; its state is the output's checked flag.
                it.setFlags(it.flags().combined(Qt.ItemFlag.ItemIsUserCheckable))
                it.setCheckState(if (out.checked()) Qt.CheckState.Checked else Qt.CheckState.Unchecked)
            })
            outputs.setItem(row, 1, QTableWidgetItem(out.path()))
        }
        updating = false
    }

    private fun readOutputs() {
        updating = true
        // A missing cell reads as an empty string, and text is trimmed. For example, a checked row
        // with " java " and "gen/" gives OutputPath(true, "java", "gen/").
        runner.outputs.set((0 until outputs.rowCount()).map { row ->
            val language = outputs.item(row, 0)
            OutputPath(language?.checkState() == Qt.CheckState.Checked, language?.text().orEmpty().trim(), outputs.item(row, 1)?.text().orEmpty().trim())
        })
        updating = false
    }

    /**
     * Rebuilds the whole list from the current descriptor; with no descriptor loaded, the list
     * stays empty.
     */
    private fun fillFiles() {
        // Without this, each addItem and setCheckState would fire itemChanged and write a partial
        // selection back to fileSelected.
        updating = true
        files.clear()
        val selected = runner.fileSelected.get()
        splitter.project.descriptor().get()?.files()?.forEachIndexed { i, file ->
            files.addItem(QListWidgetItem(file.name()).also {
                it.setFlags(it.flags().combined(Qt.ItemFlag.ItemIsUserCheckable))
                // A file with no entry in fileSelected starts checked. For example, [false] with
                // three files gives unchecked, checked, checked.
                it.setCheckState(if (selected.getOrElse(i) { true }) Qt.CheckState.Checked else Qt.CheckState.Unchecked)
            })
        }
        updating = false
    }

}
