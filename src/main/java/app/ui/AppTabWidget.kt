package app.ui

import framework.Property
import framework.onSignal1
import io.qt.widgets.QTabBar
import io.qt.widgets.QTabWidget

/** The window's tabs; each [DocumentTab] knows its index here. */
class AppTabWidget(val window: ProjectService) : QTabWidget(window) {
    private val tabList = mutableListOf<DocumentTab>()
    private val showNames = Property(false)

    init {
        isMovable = false
        setDocumentMode(true)
        setTabsClosable(true)
        tabCloseRequested.onSignal1 { index -> tabList.getOrNull(index)?.closeTab() }
        currentChanged.onSignal1 { index -> window.workspace.currentTab.set(tabList.getOrNull(index)) }
    }

    fun tabs(): List<DocumentTab> = tabList.toList()

    /** True while tabs of more than one project are open: then tab texts start with the project's name. */
    fun showProjectNames(): Property<Boolean> = showNames

    fun addTab(tab: DocumentTab, activate: Boolean = true) {
        tab.tabWidget = this
        tab.tabIndex = tabList.size
        tabList.add(tab)
        addTab(tab.widget, tab.buildTabText())
        tab.icon?.let { setTabIcon(tab.tabIndex, it) }
        if (!tab.isClosable) {
            tabBar()?.setTabButton(tab.tabIndex, QTabBar.ButtonPosition.RightSide, null)
            tabBar()?.setTabButton(tab.tabIndex, QTabBar.ButtonPosition.LeftSide, null)
        }
        updateProjectNames()
        if (activate) tab.activate()
    }

    /** Takes the tab at [index] out of this widget without disposing its content. */
    fun releaseTab(index: Int) {
        val tab = tabList.removeAt(index)
        removeTab(index)
        tab.tabWidget = null
        tab.tabIndex = -1
        tabList.forEachIndexed { i, t -> t.tabIndex = i }
        updateProjectNames()
        window.workspace.currentTab.set(tabList.getOrNull(currentIndex))
    }

    private fun updateProjectNames() {
        showNames.set(tabList.mapNotNull { it.projectInfo }.distinct().size > 1)
        tabList.forEach { it.refreshTabText() }
    }
}
