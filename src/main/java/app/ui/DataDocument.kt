/*
 * Connects a data file's Document to the UI: DataTab wraps the document, hands it the project's
 * type map and owns a DataDocumentPanel that serves Export, Copy, Save, Save As and Rename / Move.
 * Copy, Save and Save As first check the licence and show the locked-feature dialog when it is
 * restricted; Export and Rename are not checked here. New File and Open File run as coroutines
 * against the active window's current project, ask for a message type and file kind, and open the
 * result in a new DataTab.
 */
package app.ui

import app.descriptor.Project
import app.export.ExportConfig
import app.export.ExportDialog
import app.export.ExporterBase
import app.export.ProtoType
import app.export.SelectionTree
import app.license.LicenseDialogs
import app.license.AppContext
import app.proto.FileType
import framework.Action
import io.qt.widgets.QApplication
import io.qt.widgets.QInputDialog
import java.io.IOException
import java.nio.file.Path

/** The panel of a data file: Save, Save As, Rename / Move and Delete. */
class DataDocumentPanel(document: Document, private val tab: DataTab) : DocumentPanel(document), ExportSource, CopySource {
    private val window get() = tab.window

    /** File -> Export...: the Export dialog over the document's tree and its selection. */
    override val actionExport: Action = Action {
        // selectionTree marks the selected node before the dialog reads the tree.
        ExportDialog(tab, selectionTree()).show()
    }

    /** Edit -> Copy: the selected nodes with the copy settings of Preferences -> Export. */
    override val actionCopy: Action = Action {
        // While restricted, only the dialog appears and nothing reaches the clipboard.
        if (AppContext.license().restricted().value()) {
            LicenseDialogs.showUnavailable(window, "Copy", "Copying data")
        } else {
            try {
                // Only IOException is caught; any other failure while exporting leaves this
                // action.
                ExporterBase.create(ExportConfig(AppContext.exportOptions(), AppContext.settings.copySettings, null), document)
                    .copyToClipboard(selectionTree())
            } catch (e: IOException) {
                // A failure without a message is shown as Unknown error.
                showMessage(this@DataDocumentPanel, Icons.error, "Copy", e.message ?: "Unknown error", false)
            }
        }
    }

    init {
        documentTab = tab
    }

    /** The document's tree with the selected entry marked, as the exporters read it. */
    private fun selectionTree(): SelectionTree {
        val root = document.root
        val selected = document.selectedNode.get()?.node
        // Every node is revisited, so marks left by an earlier selection are cleared; the check is
        // by identity, and with nothing selected every node ends unmarked.
        root.visit { it.selected = it === selected }
        return SelectionTree(root)
    }

    override suspend fun saveAs(): Boolean {
        if (!canSave()) return false
        // The dialog starts from the project's last proto directory and is offered the document's
        // folder and recent directories.
        val target = FileDialogs.saveFile(this, "Save As", candidates(), tab.project().lastDirs().protoDir(), FILTER)
        // False when the licence blocks saving or writing fails.
        return write(target)
    }

    override suspend fun rename(): Boolean {
        val target = FileDialogs.saveFile(this, "Rename / Move", candidates(), tab.project().lastDirs().protoDir(), FILTER)
        return try {
            // Moves the old file only if it exists; an untitled document is just pointed at the
            // target.
            document.rename(target)
            tab.text = document.displayName
            true
        } catch (e: IOException) {
            showMessage(this, Icons.error, "Rename / Move", "Failed to move the file:\n\n$target\n\n${e.message}", true)
            false
        }
    }

    override suspend fun save() {
        if (!canSave()) return
        // Asks for a path only when the document has no file yet; the result of write is not used.
        val target = document.file.get()
            ?: FileDialogs.saveFile(this, "Save", candidates(), tab.project().lastDirs().protoDir(), FILTER)
        write(target)
    }

    private fun canSave(): Boolean {
        if (AppContext.license().restricted().value()) {
            LicenseDialogs.showUnavailable(window, "Save", "Saving data")
            return false
        }
        return true
    }

    private fun write(target: Path): Boolean = try {
        document.save(target)
        // The tab text follows the new file name, for example Untitled becomes data.pb.
        tab.text = document.displayName
        true
    } catch (e: IOException) {
        showMessage(this, Icons.error, "Save", "Failed to save the file:\n\n$target\n\n${e.message}", true)
        false
    }

    /**
     * The document's folder comes first and may be null, as for an untitled document.
     */
    private fun candidates(): List<Path?> = listOf(document.folderPath.get()) + tab.project().recentDirectories()

    companion object {
        // Qt filter syntax: two filters separated by ;;, data files first.
        const val FILTER = "Protocol Buffers data (*.bin *.pb);;All files (*)"
    }
}

/** A data file opened in its own tab, in a project. */
class DataTab(private val owner: Project, val document: Document) : DocumentTab(), ExportTab, NewFileSource {
    val panel: DataDocumentPanel

    init {
        text = document.displayName
        // Stays empty when the project has no descriptor yet.
        document.typeMap = owner.descriptor().get()?.typeMap.orEmpty()
        icon = Icons.newFileIcon()
        panel = DataDocumentPanel(document, this)
        widget = panel
    }

    override val projectInfo: Project get() = owner
    /**
     * An untitled document falls back to the tab's default folder.
     */
    override val folderPath: Path get() = document.folderPath.get() ?: super.folderPath

    override fun widget(): ProjectService = window
    override fun document(): Document = document
    override fun source(): Document = document
    override fun project(): Project = owner
}

/** File -> New File and File -> Open File... in the current window's project. */
object ProjectFileActions {
    /**
     * Each action only launches a coroutine, so the menu returns before any dialog opens.
     */
    val newFile = Action { ProjectFileCommands.run { newFile() } }
    val openFile = Action { ProjectFileCommands.run { openFile() } }
}

private object ProjectFileCommands {
    fun run(block: suspend ProjectFileCommands.() -> Unit) {
        framework.launchCoroutine { block() }
    }

    /**
     * Null when the active window is not a ProjectService, and the command then does nothing.
     */
    private fun window(): ProjectService? = QApplication.activeWindow() as? ProjectService

    suspend fun newFile() {
        val window = window() ?: return
        val project = window.workspace.currentProject ?: return
        val (type, fileType) = chooseType(window, project) ?: return
        window.addTab(DataTab(project, Document(type, fileType)))
    }

    suspend fun openFile() {
        val window = window() ?: return
        val project = window.workspace.currentProject ?: return
        // The file is chosen before the type, so cancelling the type question still discards the
        // chosen path.
        val path = FileDialogs.selectFile(window, "Open File", project.knownDirs(), project.lastDirs().protoDir(), DataDocumentPanel.FILTER)
        val (type, fileType) = chooseType(window, project) ?: return
        // Open decodes at once, so any exception, decoding errors included, is reported and no tab
        // is added.
        val document = try {
            Document.open(type, fileType, path)
        } catch (e: Exception) {
            showMessage(window, Icons.error, "Open File", "Failed to open the file:\n\n$path\n\n${e.message}", true)
            return
        }
        window.addTab(DataTab(project, document))
    }

    /** Asks for the message type of the project's descriptor and whether the file is one message or a stream. */
    private fun chooseType(window: ProjectService, project: Project): Pair<ProtoType, FileType>? {
        // Sorted by full name so that the dialog's list index and this list index agree.
        val types = project.descriptor().get()?.messages().orEmpty().sortedBy { it.getFullName() }
        if (types.isEmpty()) {
            showMessage(window, Icons.error, "Data File", "The project has no message types. Compile its .proto files first.", false)
            return null
        }
        val names = types.map { it.getFullName() }
        val name = QInputDialog.getItem(window, "Data File", "Message type:", names, 0, false)
        // A null answer ends the command, and a name not in the list gives index -1, which
        // getOrNull turns into null.
        val type = types.getOrNull(names.indexOf(name ?: return null)) ?: return null
        val kinds = listOf("One message", "Stream of length-delimited messages")
        val kind = QInputDialog.getItem(window, "Data File", "File contents:", kinds, 0, false)
        // Only the second entry gives STREAM; for example "One message" gives SINGLE.
        return type to if ((kind ?: return null) == kinds[1]) FileType.STREAM else FileType.SINGLE
    }
}
