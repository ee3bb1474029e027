/*
 * Builds the tab for one program page: the enum entry gives the tab's title, and two exhaustive
 * whens choose its icon and the widget it shows. DocumentTab's constructor gets true for every
 * page except PROJECTS.
 */
package app.ui

import app.license.LicensePage
import io.qt.gui.QIcon
import io.qt.widgets.QWidget

/** A tab that shows one of the program's pages. */
class TabContext(val mainWindow: ProjectService, val page: Page) : DocumentTab(page != Page.PROJECTS) {
    enum class Page(val title: String) {
        PROJECTS("Projects"),
        PREFERENCES("Preferences"),
        LICENSE("License"),
        DOCUMENTATION("Documentation"),
        UPDATES("Updates"),
        CONTACT("Contact"),
        ABOUT("About"),
    }

    init {
        text = page.title
        icon = pageIcon()
        // The widget is set last, after text and icon, and the page widgets receive this tab while
        // init is still running.
        widget = createWidget()
    }

    fun controller(): ProjectService = mainWindow

    private fun createWidget(): QWidget = when (page) {
        Page.PROJECTS -> ProjectPage(this)
        Page.PREFERENCES -> PreferencesPage(this)
        Page.LICENSE -> LicensePage(this)
        // The four info pages share InfoPage and differ only in the title and the suffix passed
        // second; DOCUMENTATION passes an empty one.
        Page.DOCUMENTATION -> InfoPage("Documentation", "")
        Page.UPDATES -> InfoPage("Updates", "-updates")
        Page.CONTACT -> InfoPage("Contact", "-contact")
        Page.ABOUT -> InfoPage("About", "-about")
    }

    private fun pageIcon(): QIcon = when (page) {
        Page.PROJECTS -> Icons.projectsIcon()
        Page.PREFERENCES -> Icons.preferencesIcon()
        Page.LICENSE -> Icons.licenseIcon()
        Page.DOCUMENTATION -> Icons.documentationIcon()
        Page.UPDATES -> Icons.updatesIcon()
        Page.CONTACT -> Icons.contactIcon()
        Page.ABOUT -> Icons.aboutIcon()
    }
}
