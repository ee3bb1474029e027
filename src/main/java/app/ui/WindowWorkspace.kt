package app.ui

import app.descriptor.Project
import framework.Property

/** What a window is working on: its current tab and, through it, the current project. */
class WindowWorkspace {
    val currentTab = Property<DocumentTab?>(null)

    val currentProject: Project? get() = currentTab.get()?.projectInfo

    /** The current tab and its widget, as components for the menu. */
    fun components(): List<Any> {
        val tab = currentTab.get() ?: return emptyList()
        return listOf(tab, tab.widget)
    }
}
