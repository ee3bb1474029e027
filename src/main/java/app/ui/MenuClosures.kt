package app.ui

import io.qt.core.QUrl
import io.qt.gui.QDesktopServices

// The function objects behind MainMenuBar's entries; each does what its entry says.

/** Rebinds the menu when the focused components change. */
class UpdateMenuStateClosure(private val menuBar: MainMenuBar) : (Unit) -> Unit {
    /**
     * Typed (Unit) -> Unit so it fits a handler that passes Unit.
     */
    override fun invoke(unit: Unit) = menuBar.updateMenuState()
}

/** File -> New Project... */
class NewProjectClosure(private val window: ProjectService) : suspend () -> Unit {
    override suspend fun invoke() = window.newProject()
}

/** File -> Open Project... */
class OpenProjectClosure(private val window: ProjectService) : suspend () -> Unit {
    override suspend fun invoke() = window.openProjectDialog()
}

/** Window -> Next Window */
class NextWindowClosure(private val window: ProjectService) : suspend () -> Unit {
    override suspend fun invoke() {
        // With no other window nothing happens.
        AppScope.nextWindow(window)?.let {
            it.activateWindow()
            it.raise()
        }
    }
}

/** Window -> Move Tab to Next Window */
class MoveTabToNextWindowClosure(private val window: ProjectService) : suspend () -> Unit {
    override suspend fun invoke() {
        val target = AppScope.nextWindow(window) ?: return
        moveCurrentTab(window, target)
    }
}

/** Window -> New Window */
class NewWindowClosure(private val scope: AppScope) : suspend () -> Unit {
    override suspend fun invoke() {
        scope.newWindow()
    }
}

/** Window -> Move Tab to New Window */
class MoveTabToNewWindowClosure(private val window: ProjectService) : suspend () -> Unit {
    override suspend fun invoke() {
        val tab = window.workspace.currentTab.get() ?: return
        // Checked before creating a window, so no window opens for a tab that cannot move.
        if (!tab.isClosable) return
        moveCurrentTab(window, AppScope.newWindow())
    }
}

/** Moves the current (closable) tab of [from] to [to]. */
fun moveCurrentTab(from: ProjectService, to: ProjectService) {
    val tab = from.workspace.currentTab.get() ?: return
    if (!tab.isClosable) return
    // Released from the source before being added to the target, so the tab is in one window at a
    // time.
    from.tabWidget.releaseTab(tab.tabIndex)
    to.addTab(tab)
    to.activateWindow()
    to.raise()
}

open class WebsiteClosure(private val url: String) : suspend () -> Unit {
    override suspend fun invoke() {
        // Opens the address with the system's default handler.
        QDesktopServices.openUrl(QUrl(url))
    }
}

class HomeWebsiteClosure : WebsiteClosure(Websites.HOME)
class DocumentationWebsiteClosure : WebsiteClosure(Websites.DOCUMENTATION)
class ProtobufWebsiteClosure : WebsiteClosure(Websites.PROTOBUF)
class PurchaseWebsiteClosure : WebsiteClosure(Websites.PURCHASE)

object Websites {
    const val HOME = "https://pointerplum.example/"
    const val DOCUMENTATION = "https://pointerplum.example/docs"
    const val PROTOBUF = "https://protobuf.dev/"
    const val PURCHASE = "https://pointerplum.example/purchase"
}
