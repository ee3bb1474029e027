/*
 * Builds a scrollable project start page whose content follows the license activation state. It
 * subscribes to activation changes and rebuilds the whole content whenever the state changes. When
 * activated, the buttons hand off to the tab controller to create a project, open one through a
 * dialog or open a catalog example, and a recent-projects list follows. Otherwise the page shows a
 * prompt and a button that switches to the welcome tab.
 */
package app.ui

import app.license.AppContext
import app.license.WelcomeTab
import framework.onSignal
import framework.onSignalAsync
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QMenu
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import java.nio.file.Path
import widgets.BaseWidget
import widgets.FontSize
import widgets.addLabel
import widgets.setFontSize

class ProjectPage(val tab: TabContext)  : BaseWidget<QWidget>(scrollable=true) {
    init {
        // The callback receives the activation flag, so the page shows the matching variant from
        // the start.
        AppContext.license().activated().nowAndOnChange(this) { rebuildContent(it) }
    }

    private fun activateWelcomeTab() {
        // The local tab shadows the property; the !! throws if the main window has no WelcomeTab.
        val tab = tab.controller().mainWindow().tabs().find { it is WelcomeTab }!!
        tab.activate()
    }

    private fun openProject(path: Path?) {
        // Throws if a catalog example has a null path.
        tab.controller().openProject(path!!)
    }

    private fun rebuildContent(isActive: Boolean) {
        if (isActive) {
            val contentWidget = QWidget()
            val layout = QVBoxLayout(contentWidget)
            val newProjectButton = QPushButton(Icons.projectIcon(), "New Project...")
            setFontSize(newProjectButton, FontSize.BIG)
            newProjectButton.clicked.onSignalAsync {
                tab.controller().newProject()
            }

            val openProjectButton = QPushButton(Icons.openIcon(), "Open Project...")
            setFontSize(openProjectButton, FontSize.BIG)
            openProjectButton.clicked.onSignalAsync {
                tab.controller().openProjectDialog()
            }

            val openMenu = QMenu()
            // Adds one menu action per catalog example; each handler keeps its own path.
            for ((name, path) in ProjectCatalog.examples()) {
                val action = openMenu.addAction(Icons.projectIcon(), name)!!
                action.triggered.onSignal {
                    openProject(path)
                }
            }
            val openExampleButton = QPushButton(Icons.openIcon(), "Open Example Project")
            setFontSize(openExampleButton, FontSize.BIG)
            // Has no click handler, so pressing it only pops up the examples menu.
            openExampleButton.setMenu(openMenu)

            layout.addLayout(QHBoxLayout().apply {
                addWidget(newProjectButton)
                addWidget(openProjectButton)
                addWidget(openExampleButton)
            }, 0)
            layout.addSpacing(10)
            layout.addLabel("Recent projects:")

            layout.addWidget(RecentProjectsWidget(tab))
            // Swapping in a freshly built widget replaces the previous content and its menu.
            widget = contentWidget
        } else {
            val contentWidget = QWidget()
            val layout = QVBoxLayout(contentWidget)
            layout.addLabel("Please activate Mouse Melon first on the Welcome tab. After that you can create and open projects here.", isHtml=true)
            layout.addSpacing(10)

            val welcomeButton = QPushButton(Icons.welcomeIcon(), "Go to Welcome Tab")
            setFontSize(welcomeButton, FontSize.BIGGEST)
            welcomeButton.clicked.onSignal {
                activateWelcomeTab()
            }
            layout.addWidget(welcomeButton)
            // Keeps the label and button at the top of the page.
            layout.addStretch()
            widget = contentWidget
        }
    }
}
