/*
 * Implements the main window. Constructing one registers it with AppScope and installs the tab
 * widget and menu bar. Opening or creating a project ends in projectOpened, which adds a
 * ProjectTab. Closing the window closes its closable tabs, unregisters it, and quits the
 * application once no registered window remains. Window is an alias for the same class.
 */
package app.ui

import app.descriptor.ParseException
import app.descriptor.Project
import app.descriptor.ProjectTab
import app.license.AppContext
import app.license.WelcomeTab
import io.qt.gui.QCloseEvent
import io.qt.widgets.QApplication
import io.qt.widgets.QInputDialog
import io.qt.widgets.QLineEdit
import io.qt.widgets.QMainWindow
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

typealias Window = ProjectService

/** The main window: its tabs, its menu bar, and the pages and projects it opens. */
class ProjectService : QMainWindow() {
    val workspace = WindowWorkspace()
    val tabWidget = AppTabWidget(this)

    init {
        setWindowTitle("Mouse Melon")
        setWindowIcon(IconLoader.logoIcon)
        setCentralWidget(tabWidget)
        setMenuBar(MainMenuBar(this))
        resize(1400, 900)
        // Registration makes this window appear in AppScope.windows(), which openProject searches
        // and closeEvent checks.
        AppScope.register(this)
    }

    fun mainWindow(): ProjectService = this
    fun tabs(): List<DocumentTab> = tabWidget.tabs()

    fun addTab(tab: DocumentTab, activate: Boolean = true) = tabWidget.addTab(tab, activate)

    /** The tabs every window starts with: Welcome first, then Projects. */
    fun openStartTabs() {
        addTab(WelcomeTab())
        // Projects is added without activating it, so Welcome stays current.
        addTab(TabContext(this, TabContext.Page.PROJECTS), false)
    }

    /** Activates the tab of [page], opening it first when it is not open yet. */
    fun showPage(page: TabContext.Page) {
        // Only TabContext tabs for the same page count as open.
        val open = tabs().firstOrNull { it is TabContext && it.page == page }
        if (open != null) open.activate() else addTab(TabContext(this, page))
    }

    fun openProject(path: Path) {
        val normalized = path.toAbsolutePath().normalize()
        // Tabs of every window are searched by the normalized path, so a project open anywhere is
        // activated rather than opened twice.
        AppScope.windows().flatMap { it.tabs() }.firstOrNull { it is ProjectTab && it.projectInfo?.file == normalized }?.let {
            it.activate()
            return
        }
        val project = try {
            // The flag tells open whether the file lies inside the examples folder.
            AppContext.workspace.projects.open(normalized, ProjectCatalog.isExample(normalized))
        } catch (e: ParseException) {
            showMessage(this, Icons.error, e.title, e.message ?: "", true)
            return
        }
        projectOpened(project)
    }

    /** Asks for a name and creates the project in the default folder for projects. */
    suspend fun newProject() {
        val name = QInputDialog.getText(this, "New Project", "Project name:", QLineEdit.EchoMode.Normal, "")
        // A cancelled dialog returns null or blank, and nothing is created.
        if (name.isNullOrBlank()) return
        val folder = Path.of(ProjectCatalog.folders.defaultFolder())
        // The name is trimmed, then its forbidden characters become underscores: " My/Proj " gives
        // "My_Proj.mmproj".
        val file = folder.resolve(ProjectCatalog.projectFileName(name.trim()))
        // An existing file is never overwritten.
        if (Files.exists(file)) {
            showMessage(this, Icons.error, "New Project", "A project with this name already exists:\n\n$file", true)
            return
        }
        val project = try {
            AppContext.workspace.projects.create(name.trim(), file)
        } catch (e: IOException) {
            showMessage(this, Icons.error, "New Project", "Failed to create the project:\n\n$file\n\n${e.message}", true)
            return
        }
        projectOpened(project)
    }

    private fun projectOpened(project: Project) = addTab(ProjectTab(project))

    suspend fun openProjectDialog() {
        // A cancelled dialog throws CancellationException, so openProject is not reached; passing
        // null for lastDir means the folder is not remembered.
        val file = FileDialogs.selectFile(this, "Open Project",
            listOf(Path.of(ProjectCatalog.folders.defaultFolder())), null,
            "Mouse Melon projects (*.${ProjectCatalog.PROJECT_EXTENSION})")
        openProject(file)
    }

    override fun closeEvent(event: QCloseEvent) {
        // Tabs are closed from last to first; tabs that are not closable stay.
        for (tab in tabs().reversed()) {
            if (tab.isClosable) tab.closeTab()
        }
        // Unregistering before the check below keeps this window from counting as still open.
        AppScope.unregister(this)
        super.closeEvent(event)
        if (AppScope.windows().isEmpty()) QApplication.quit()
    }
}

/** File -> Exit: closes every window, which saves and closes their tabs. */
fun quitApplication(window: ProjectService) {
    // Every other window is closed first, so this window's own closeEvent finds no window left.
    for (w in AppScope.windows() - window) w.close()
    window.close()
    QApplication.quit()
}
