/*
 * Shows a notice that an action is locked. A DialogBuilder gets a label naming the action, a buy
 * button, a license-page button, a close button, a lock header icon and the title. show() is
 * called only after all of these are added.
 */
package app.license

import app.ui.DialogBuilder
import app.ui.ProjectService
import app.ui.Icons
import app.ui.TabContext
import app.widgets.LayoutHelper
import io.qt.widgets.QDialog
import io.qt.widgets.QVBoxLayout
import java.awt.Desktop
import java.net.URI

fun showLockedFeatureDialog(mainWindow: ProjectService, title: String, action: String, dialog: QDialog? = null) {
    // Parented to the passed dialog, or to the main window when dialog is null.
    val notice = DialogBuilder(dialog ?: mainWindow)

    notice.build {
        addUnsupportedMessage(action, this)
    }

    notice.addButton(Icons.buyIcon(), "Buy Pointer Plum") {
        Desktop.getDesktop().browse(URI("https://pointerplum.example/purchase"))
    }

    notice.addButton(Icons.licenseIcon(), "Open License Page") {
        mainWindow.showPage(TabContext.Page.LICENSE)
        // Disposes the caller's dialog only when one was passed; with null the call is skipped.
        dialog?.disposeLater()
    }.setDefault(true)

    notice.addCloseButton()
    notice.setHeaderIcon(Icons.lockIcon())
    notice.setWindowTitle(title)
    notice.show()
}

private fun addUnsupportedMessage(feature: String, layout: QVBoxLayout) {
    LayoutHelper.addLabel(layout, feature + " is not supported in the free version of Pointer Plum.")
}
