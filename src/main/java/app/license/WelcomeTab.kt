/*
 * Builds a greeting tab whose status view follows the licence summary and whose button starts
 * loading a licence, and a thin entry point that forwards locked-feature notices to
 * showLockedFeatureDialog.
 */
package app.license

import app.ui.DocumentTab
import app.ui.ProjectService
import app.ui.Icons
import app.widgets.HtmlView
import app.widgets.LayoutHelper
import framework.connectSuspend
import io.qt.widgets.QDialog
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/** The first tab of a window: greets the user and shows the licence status with "Load License...". */
class WelcomeTab : DocumentTab(false) {
    init {
        text = "Welcome"
        icon = Icons.welcomeIcon()
        widget = QWidget()
        val layout = QVBoxLayout(widget)
        LayoutHelper.addSection(layout, "Welcome to Mouse Melon")
        LayoutHelper.addLabel(layout, "Mouse Melon compiles .proto files, documents them, decodes and exports Protocol Buffers data "
                + "and calls gRPC services. Load a license to activate it.", wordWrap = true)
        layout.addSpacing(10)
        val status = HtmlView()
        // The view gets the current summary as HTML now and is refilled on each change, with
        // status as the block's receiver.
        AppContext.licenseState().statusSummary.nowAndOnChange(status) { setHtml(it) }
        // Stretch 1 gives the status view the layout's spare height.
        layout.addWidget(status, 1)
        val loadButton = QPushButton(Icons.loadIcon(), "Load License...")
        // connectSuspend lets the click run the suspending LicenseLoader.load with this tab.
        loadButton.clicked.connectSuspend { LicenseLoader.load(this) }
        layout.addWidget(loadButton)
    }
}

object LicenseDialogs {
    /**
     * Every argument, including the null default for dialog, passes unchanged to
     * showLockedFeatureDialog.
     */
    fun showUnavailable(mainWindow: ProjectService, title: String, action: String, dialog: QDialog? = null) =
        showLockedFeatureDialog(mainWindow, title, action, dialog)
}
