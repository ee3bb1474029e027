package app.license

import app.ui.DocumentTab
import app.ui.FileDialogs
import app.ui.MessageBoxes
import app.ui.Icons
import app.util.ByteArrays
import java.io.IOException
import java.nio.file.Files

object LicenseLoader {
    /** Asks for a licence file, starting in the last licence folder, and loads it. */
    suspend fun load(tab: DocumentTab) {
        val lastDir = AppContext.settings().lastLicenseDir
        val file = FileDialogs.selectFile(tab.widget, "Load License", listOf(lastDir.get()), lastDir, "License files (*.txt *.license);;All files (*)")
        try {
            // Only read errors are reported here; other exceptions propagate.
            load(Files.readAllBytes(file))
        } catch (e: IOException) {
            MessageBoxes.show(tab.widget, Icons.errorIcon(), "Load License", "Failed to read file:\n\n$file\n\n${e.message}", true)
        }
    }

    /** Stores the licence's bytes, carriage returns stripped, in the user data and shows their status. */
    fun load(bytes: ByteArray) {
        val state = AppContext.licenseState()
        // A file saved with CRLF line endings gives the same bytes as one with LF.
        val stripped = ByteArrays.stripByte(bytes, 13)
        state.licenseBytes.set(stripped)
        // The status is worked out from the same stripped bytes that are stored.
        state.licenseStatus.set(state.statusFor(stripped))
    }
}
