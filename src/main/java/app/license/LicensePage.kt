/*
 * A license tab page: an HTML status view tied to the shared license summary, with load, unload
 * and buy buttons stacked beside it. Loading goes through LicenseLoader.load as a suspend call,
 * from both the page action and the load button. Unloading resets the shared license state in
 * AppContext directly. The unload button follows licenseStatus. Both bindings apply the current
 * value at once and again on each change.
 */
package app.license

import app.ui.DocumentTab
import app.ui.Icons
import app.ui.TabPage
import app.widgets.HtmlView
import app.widgets.LayoutHelper
import framework.PageAction
import framework.connectCall
import framework.connectSuspend
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import java.awt.Desktop
import java.net.URI

class LicensePage(val tab: DocumentTab) : QWidget(), TabPage {

    /**
     * The action is built with true, and its text is set to match the load button's label.
     */
    override val pageState = PageAction(true) { LicenseLoader.load(tab) }.also { it.text().set("Load License...") }

    private val statusLabel = HtmlView()

    init {
        // Inside the lambda the receiver is statusLabel, so setHtml updates that view.
        AppContext.licenseState().statusSummary.nowAndOnChange(statusLabel) {
            setHtml(it)
        }

        val layout = QVBoxLayout(this)

        LayoutHelper.addLabel(layout, "On this page you can load a license to unlock the full version of Pointer Plum.", wordWrap = true)

        layout.addSpacing(10)

        val innerHbox = QHBoxLayout()
        innerHbox.addWidget(statusLabel)

        val leftPageVbox = QVBoxLayout()

        val loadButton = QPushButton(Icons.loadIcon(), "Load License...")
        loadButton.clicked.connectSuspend { LicenseLoader.load(tab) }

        val unloadButton = QPushButton(Icons.unloadIcon(), "Unload License")
        unloadButton.clicked.connectCall(this::unloadLicense)

        AppContext.licenseState().licenseStatus.nowAndOnChange(unloadButton) {
            // The receiver here is unloadButton, passed as the button to toggle.
            updateButtonEnabled(this, it)
        }

        val buyButton = QPushButton(Icons.buyIcon(), "Buy Pointer Plum")
        buyButton.clicked.connectCall(this::openPurchasePage)

        leftPageVbox.addWidget(loadButton)
        leftPageVbox.addWidget(unloadButton)

        leftPageVbox.addSpacing(10)

        leftPageVbox.addWidget(buyButton)

        // The stretch keeps the buttons packed at the top of the column.
        leftPageVbox.addStretch()

        innerHbox.addLayout(leftPageVbox)

        layout.addLayout(innerHbox)
    }

    /**
     * Resets all three fields: bytes to an empty array, status to FreeLicense and key to an empty
     * string. The status change then disables the unload button through its binding.
     */
    private fun unloadLicense() {
        AppContext.licenseState().licenseBytes.set(ByteArray(0))
        AppContext.licenseState().licenseStatus.set(FreeLicense)
        AppContext.licenseState().licenseKey.set("")
    }

    private fun updateButtonEnabled(button: QPushButton, license: License) {
        // Enabled for any license except FreeLicense, so after unloading this gives false.
        button.setEnabled(license !is FreeLicense)
    }

    private fun openPurchasePage() {
        Desktop.getDesktop().browse(URI("https://pointerplum.example/purchase"))
    }
}
