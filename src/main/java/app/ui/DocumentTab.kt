/*
 * Base for a tab that keeps its icon and label in sync with the tab at tabIndex in tabWidget.
 * Setting text or modified rebuilds the label from an optional project prefix, a "*" marker and
 * the text. tabWidget and tabIndex must be assigned before the label is built, or before activate,
 * closeTab, window or the close action is used, because those dereference tabWidget with !!.
 */
package app.ui

import app.descriptor.Project
import app.descriptor.ProjectTab
import framework.TabLifecycle
import io.qt.gui.QIcon
import io.qt.widgets.QWidget
import java.awt.Desktop
import java.nio.file.Path

abstract class DocumentTab(private val closable: Boolean = true) : TabItem {
    var tabWidget: AppTabWidget? = null
    var tabIndex = -1
    var icon: QIcon? = null
        set(value) {
            // Pushed to the widget before being stored; with no tabWidget the icon is only kept.
            tabWidget?.setTabIcon(tabIndex, value)
            field = value
        }
    var text: String = ""
        set(value) {
            field = value
            refreshTabText()
        }

    var modified = false
        set(value) {
            field = value
            refreshTabText()
        }

    val isClosable get() = closable
    /**
     * Closing emits the widget's close request for this tab's index.
     */
    override val closeAction = TabLifecycle(closable) { _ -> tabWidget!!.tabCloseRequested.emit(tabIndex) }
    lateinit var widget: QWidget
    fun refreshTabText() {
        tabWidget?.setTabText(tabIndex, buildTabText())
    }

    fun buildTabText() = StringBuilder().apply {
        // The prefix is added only when project names are shown, a project exists and this is not
        // a ProjectTab. Project "Alpha", modified, text "main" gives "Alpha - *main".
        if (tabWidget!!.showProjectNames().value() && projectInfo != null && this@DocumentTab !is ProjectTab) append("${projectInfo!!.displayName().value()} - ")
        if (modified) append("*")
        append(text)
    }.toString()

    fun activate() {
        with(tabWidget!!) {
            currentIndex = tabIndex
        }
        with(window) {
            activateWindow()
            raise()
        }
    }

    open fun closeTab() {
        tabWidget!!.releaseTab(tabIndex)
        widget.disposeLater()
    }

    open val projectInfo: Project? get() = null
    open val parentGroup: ProjectTab? get() = null
    open val folderPath: Path get() = Path.of(ProjectCatalog.folders.defaultFolder())
    val window get() = tabWidget!!.parent() as Window

    fun openFolder() {
        Desktop.getDesktop().open(folderPath.toFile())
    }
}
