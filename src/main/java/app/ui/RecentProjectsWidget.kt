/*
 * Lists the recent projects from settings and refills the list on every change. Each item keeps
 * its path in UserRole data, which open reads back to ask the tab's controller to open that
 * project.
 */
package app.ui

import app.license.AppContext
import app.proto.RecentProject
import framework.onSignal1
import io.qt.core.Qt
import io.qt.widgets.QListWidget
import io.qt.widgets.QListWidgetItem
import java.nio.file.Path

/** The Projects page's list of recent projects; a click opens one. */
class RecentProjectsWidget(private val tab: TabContext) : QListWidget() {
    private var shown: List<RecentProject> = emptyList()

    init {
        AppContext.settings().recentProjects.nowAndOnChange(this) { fill(it) }
        itemActivated.onSignal1 { item -> open(item) }
        itemClicked.onSignal1 { item -> open(item) }
    }

    private fun fill(projects: List<RecentProject>) {
        clear()
        shown = projects
        for (project in projects) {
            // An empty name falls back to the file name: an empty name with path /p/demo.mmproj
            // shows "demo.mmproj  —  /p/demo.mmproj".
            val item = QListWidgetItem(Icons.projectIcon(), "${project.name.ifEmpty { Path.of(project.path).fileName.toString() }}  —  ${project.path}")
            item.setData(Qt.ItemDataRole.UserRole, project.path)
            addItem(item)
        }
    }

    private fun open(item: QListWidgetItem?) {
        // Items without string UserRole data are ignored.
        val path = item?.data(Qt.ItemDataRole.UserRole) as? String ?: return
        tab.controller().openProject(Path.of(path))
    }
}
