/*
 * Exposes license fields of a Userdata record as properties, and derives a digest, a parsed
 * status, a validity flag and a summary message from them. The status is parsed once at
 * construction. When no license existed then, the first status change sets hasLicense.
 */
package app.license

import app.proto.Userdata
import app.proto.blockedLicenses
import app.proto.computerId
import app.proto.contactEmail
import app.proto.contactName
import app.proto.licenseFile
import app.proto.licenseMessage
import app.proto.updateMessage
import app.proto.verifiedEmail
import app.util.ByteArrays
import framework.Property
import framework.UpdateMode
import framework.updateVariable
import okio.ByteString
import okio.ByteString.Companion.toByteString

class LicenseState(data: Userdata) : ColorSettingsBase() {

    val licenseBytes = property(ByteArrays.stripByte(data.licenseFile.toByteArray(), 13))

    val licenseKey = property(data.licenseMessage)

    val licenseHashes = property(data.blockedLicenses)

    val licenseOwner = property(data.updateMessage)

    val licenseEdition = property(data.contactName)

    val licenseEmail = property(data.contactEmail)

    val expiryTime = property(data.computerId)

    val licenseNote = property(data.verifiedEmail)

    /**
     * True when the record is unlocked, even if the license bytes are empty.
     */
    val hasLicense = property(data.unlocked || licenseBytes.get().isNotEmpty())

    val licenseDigest = licenseBytes.map {
        // Empty bytes give an empty digest instead of a hash.
        if (it.isEmpty()) {
            ByteString.EMPTY
        } else {
            it.toByteString().sha256()
        }
    }

    /**
     * This relies on licenseHashes being initialized above, because statusFor reads it during
     * construction.
     */
    val licenseStatus = Property(statusFor(licenseBytes.get()))

    /**
     * Any status other than a non-expired ActiveLicense yields false.
     */
    val isLicenseValid = licenseStatus.map { it is ActiveLicense && !it.isExpired() }

    val statusSummary = updateVariable(UpdateMode.Default) {
        buildLicenseMessage(track(licenseStatus), track(licenseKey))
    }

    init {
        if (!hasLicense.get()) {
            licenseStatus.changes().connect {
                hasLicense.set(true)
            }
        }
    }

    fun statusFor(license: ByteArray): License {
        return parseLicense(license, licenseHashes.get())
    }
}
