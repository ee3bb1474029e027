/*
 * Displays a document's list view in a stacked widget, with an optional content widget placed
 * beside it, and drives the document's Save, Save As, Rename and Delete actions. A binding on the
 * main dispatcher recomputes which actions are enabled from the document's selection, pending
 * changes and file. Selection changes switch the stack between the list view and the content
 * widget. Each page switch is passed to the messages notifier. Removing the panel cancels the
 * document's job and disposes its undo stack before the base removal runs.
 */
package app.ui

import framework.AsyncAction
import framework.Binding
import framework.Dispatcher
import framework.bind
import framework.whenEmitted
import io.qt.core.QMetaObject
import io.qt.widgets.QStackedWidget
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import java.io.IOException
import java.nio.file.Path
import widgets.label

/**
 * Shows a [Document] in a stacked view together with its Save, Save As, Rename / Move and Delete actions.
 */
abstract class DocumentPanel(
    val document: Document,
) : TabPanel(), ActionHost, FileActionSource {

    /**
     * Added to the stack first, so it always sits at index 0, which onSelectionChanged relies on.
     */
    private val view: DocumentListView = DocumentListView(document)
    override val messages: Notifier = Notifier()
    private val stack = QStackedWidget()
    /**
     * The widget last passed to setContent; kept so it can be detached when replaced. Null means
     * the stack holds only the list view.
     */
    private var currentWidget: QWidget? = null

    abstract suspend fun saveAs(): Boolean
    abstract suspend fun rename(): Boolean
    abstract suspend fun save()

    override val saveAsAction = AsyncAction {
        saveAs()
    }

    override val renameAction: AsyncAction = AsyncAction { rename() }

    override val saveAction: AsyncAction = AsyncAction {
        save()
    }

    /**
     * The move-to-trash button is the default. Only that branch catches IOException and reports it
     * in a message box.
     */
    override val deleteAction: AsyncAction = AsyncAction {
        DialogBuilder(window()).apply {
            setContent { setLayoutContent(it) }
            addButton(Icons.deleteIcon(), "Delete Permanently") {
                document.deleteFile()
            }
            addButton(Icons.trashIcon(), "Move to " + ProjectCatalog.trashName()) {
                try {
                    document.moveFile()
                } catch (e: IOException) {
                    showMessage(this@DocumentPanel.window(), Icons.error, "Delete File", e.message ?: "", true)
                }
            }.setDefault(true)
            addCancelButton()
            setDialogIcon(Icons.questionIcon())
            setWindowTitle("Delete File")
            show()
        }
    }

    init {
        stack.addWidget(view)
        setMainWidget(stack)

        // Mirrors the document's modified flag onto the tab.
        document.modified.onChange { setModified(it) }
        document.removeRequested.connect(::remove)

        // The binding's lifetime is tied to the list view: it is disposed when the view emits
        // destroyed.
        val binding = bind(Dispatcher.main) {
            updateButtons()
        }
        view.destroyed.connect(QMetaObject.Slot0 { binding.dispose() })

        document.selection.onChange(::onSelectionChanged)
        stack.currentChanged.whenEmitted { notifyCurrentWidget() }
    }

    /**
     * Throws NullPointerException if the document has no folder path.
     */
    override val folderPath: Path
        get() = document.folderPath.value!!

    private fun Binding.updateButtons() {
        // Every action is disabled while an entry is selected. Save also needs unsaved changes,
        // and Delete needs an existing file. For example, with no selection, pending changes and a
        // null file, Save, Save As and Rename are enabled and Delete is not.
        val noSelection = this[document.selection] == null
        val hasChanges = this[document.hasChanges]
        saveAction.enabled.set(noSelection && hasChanges)
        deleteAction.enabled.set(noSelection && this[document.file] != null)
        saveAsAction.enabled.set(noSelection)
        renameAction.enabled.set(noSelection)
    }

    private fun setLayoutContent(layout: QVBoxLayout) {
        layout.label("Are you sure you want to delete this file?")
        // The non-null assertion rests on deleteAction being enabled only while the document has a
        // file.
        layout.label(document.file.value!!.toString(), regular = true)
    }

    private fun onSelectionChanged(it: FileEntry?) {
        // Index 1 is the content widget. With nothing selected and a content widget set, index 1
        // is shown; a selection, or no content widget, shows the list at index 0.
        stack.setCurrentIndex(if(it != null || currentWidget == null) 0 else 1)
    }

    private fun notifyCurrentWidget() {
        messages(stack.currentWidget())
    }

    /**
     * The previous widget is removed from the stack and unparented before the new one is added.
     * The new widget becomes current only when nothing is selected, which matches
     * onSelectionChanged. Passing null only removes the old widget.
     */
    protected fun setContent(widget: QWidget?) {
        currentWidget?.let {
            stack.removeWidget(it)
            it.setParent(null)
        }
        widget?.let {
            stack.addWidget(it)
            if(document.selection.value == null) {
                stack.setCurrentWidget(it)
            }
        }
        currentWidget = widget
    }

    override fun remove() {
        document.job?.cancel()
        document.undoStack?.disposeLater()
        super.remove()
    }
}
