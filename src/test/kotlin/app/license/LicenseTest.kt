/*
 * Tests licence parsing, the status text built for each licence kind, and how loading and
 * unloading a licence change the activated and restricted flags kept in the user data. Licences
 * are key=value lines produced by licence, which can vary the version, the signature and the line
 * ending. The last test starts AppContext on a temporary file and restarts it on the same file to
 * check what survives.
 */
package app.license

import okio.ByteString.Companion.toByteString
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import java.time.LocalDate
import java.util.Base64

class LicenseTest {
    /**
     * Base64 of a 64-byte array, so the signature field is well-formed.
     */
    private val zeroSignature = Base64.getEncoder().encodeToString(ByteArray(64))

    /**
     * Every line ends with newline, the last one too, so another separator changes every line
     * ending.
     */
    private fun licence(version: String = "1", signature: String = zeroSignature, newline: String = "\n") =
        listOf("product=Mouse Melon", "version=$version", "name=Jane Doe", "email=jane@example.com", "expires=2030-01-01",
            "signature=$signature").joinToString(newline, postfix = newline).toByteArray()

    @Test
    fun `each parse outcome`() {
        // Empty bytes mean no licence at all.
        assertEquals(FreeLicense, parseLicense(ByteArray(0), emptyList()))
        // The block list holds SHA-256 hashes of whole licence files; a match gives BlockedLicense
        // even though the same licence otherwise parses as InvalidLicense.
        assertEquals(BlockedLicense, parseLicense(licence(), listOf(licence().toByteString().sha256())))
        assertEquals(MalformedLicense, parseLicense("not a licence".toByteArray(), emptyList()))
        assertEquals(MalformedLicense, parseLicense(licence(signature = "%%%"), emptyList()))
        // A version that is not a number is malformed, while a numeric one that differs is the
        // wrong version.
        assertEquals(MalformedLicense, parseLicense(licence(version = "one"), emptyList()))
        assertEquals(WrongVersionLicense, parseLicense(licence(version = "2.0"), emptyList()))
        assertEquals(InvalidLicense, parseLicense(licence(), emptyList()))
        // A signature that is valid base64 but of another length counts as invalid, not malformed.
        assertEquals(InvalidLicense, parseLicense(licence(signature = Base64.getEncoder().encodeToString(ByteArray(3))), emptyList()))
    }

    @Test
    fun `status text for each kind`() {
        // The prefix is empty, so only the status text is checked.
        fun text(license: License) = buildLicenseMessage(license, "")
        assertTrue(text(FreeLicense).contains("You have no license loaded"))
        assertTrue(text(MalformedLicense).contains("does not seem to be valid"))
        assertTrue(text(InvalidLicense).contains("does not seem to be valid"))
        assertTrue(text(BlockedLicense).contains("The loaded license is blocked"))
        assertTrue(text(WrongVersionLicense).contains("for a different version"))
        // Each of these four kinds also tells the user that the free version is in use.
        for (kind in listOf(MalformedLicense, InvalidLicense, BlockedLicense, WrongVersionLicense)) {
            assertTrue(text(kind).contains("You are currently using the free version"))
        }
        val today = LocalDate.now()
        // The licence text is HTML-escaped before it goes into the message.
        val valid = text(LicenseOkay("name=Jane <Doe>", today.plusDays(30), "Jane Doe", "jane@example.com"))
        assertTrue(valid.contains("name=Jane &lt;Doe&gt;"))
        assertFalse(valid.contains("expired") || valid.contains("free version"))
        // Three days past expiry counts as expiring but not expired and keeps full use; eight days
        // past is expired and falls back to the free version.
        val expiring = LicenseOkay("", today.minusDays(3), "Jane Doe", "jane@example.com")
        assertTrue(expiring.isExpiring && !expiring.isExpired)
        assertTrue(text(expiring).contains("will stop working soon"))
        assertFalse(text(expiring).contains("free version"))
        val expired = LicenseOkay("", today.minusDays(8), "Jane Doe", "jane@example.com")
        assertTrue(expired.isExpired)
        assertTrue(text(expired).contains("Your license is expired.<br>"))
        assertTrue(text(expired).contains("You are currently using the free version"))
        // A non-empty prefix, such as text from the server, is put in front of the status text.
        assertTrue(buildLicenseMessage(FreeLicense, "From the server. ").startsWith("From the server. "))
    }

    @Test
    fun `activation and restriction for a new user, a licence that does not verify, and after unloading`(@TempDir dir: Path) {
        val file = dir.resolve("userdata.pb")
        // A fresh user-data file starts not activated and restricted.
        AppContext.start(file)
        val license = AppContext.license()
        assertFalse(license.activated().value())
        assertTrue(license.restricted().value())

        // CRLF line endings are normalised before the bytes are stored; the licence fails
        // verification, yet loading it still marks the user as activated.
        LicenseLoader.load(licence(newline = "\r\n"))
        val state = AppContext.licenseState()
        assertEquals(InvalidLicense, state.licenseStatus.get())
        assertFalse(state.licenseBytes.get().contains(13))
        assertTrue(license.activated().value())
        assertTrue(license.restricted().value())
        // Restarting on the same file reads the stored status back.
        assertEquals(InvalidLicense, AppContext.start(file).licenseState.licenseStatus.get())

        // Unloading as LicensePage.unloadLicense does
        AppContext.licenseState().licenseBytes.set(ByteArray(0))
        AppContext.licenseState().licenseStatus.set(FreeLicense)
        AppContext.licenseState().licenseKey.set("")
        // Unloading does not undo activation, and a restart keeps it too.
        assertTrue(AppContext.license().activated().value())
        assertTrue(AppContext.license().restricted().value())

        val restarted = AppContext.start(file)
        assertEquals(FreeLicense, restarted.licenseState.licenseStatus.get())
        assertTrue(AppContext.license().activated().value())
        assertTrue(AppContext.license().restricted().value())
    }
}
