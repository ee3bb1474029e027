/*
 * Builds the pages shown in tabs. InfoPage renders a bundled HTML document, the two TitledIconPage
 * subclasses supply the widget for each preferences section, and PreferencesPage lists those
 * sections and switches a stacked widget to the selected row.
 */
package app.ui

import io.qt.core.Qt
import io.qt.widgets.QListWidget
import io.qt.widgets.QListWidgetItem
import io.qt.widgets.QSplitter
import io.qt.widgets.QStackedWidget
import io.qt.widgets.QTextBrowser
import io.qt.widgets.QWidget
import framework.onSignal1

/** A plain page of HTML that ships with the program (documentation, updates, contact, about). */
class InfoPage(name: String, page: String) : QTextBrowser() {
    init {
        setOpenExternalLinks(true)
        setHtml(DocumentationLoader.loadDocumentation(name, page))
    }
}

class GeneralSettingsPage : TitledIconPage("General", Icons.preferencesIcon()) {
    override fun createWidget(context: TabContext): QWidget = GeneralSettingsWidget()
}

class ExportSettingsTitledPage : TitledIconPage("Export", Icons.exportIcon()) {
    override fun createWidget(context: TabContext): QWidget = ExportSettingsPage()
}

/** View -> Preferences: the sections on the left, the selected section's page on the right. */
class PreferencesPage(context: TabContext) : QSplitter(Qt.Orientation.Horizontal) {
    private val sections: List<TitledIconPage> = listOf(GeneralSettingsPage(), ExportSettingsTitledPage())

    init {
        val list = QListWidget()
        val stack = QStackedWidget()
        for (section in sections) {
            // Each section's first icon is used, falling back to the preferences icon when it is
            // null.
            list.addItem(QListWidgetItem(section.iconAt(0) ?: Icons.preferencesIcon(), section.titleAt(0)))
            // Widgets are added in the same order as the list rows, so a row number is also the
            // stack index.
            stack.addWidget(section.createWidget(context))
        }
        // Row -1 means no current row, and the stack keeps its page.
        list.currentRowChanged.onSignal1 { row -> if (row >= 0) stack.setCurrentIndex(row) }
        list.setCurrentRow(0)
        list.setMaximumWidth(220)
        addWidget(list)
        addWidget(stack)
        // Index 1 is the stack, so extra width goes to the page, not the list.
        setStretchFactor(1, 1)
        setChildrenCollapsible(false)
    }
}
