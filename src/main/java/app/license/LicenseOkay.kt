package app.license

import java.time.LocalDate

/**
 * A valid license has been acquired. It may be expired
 *
 * @param properties The license properties.
 * @param expires When the license expires.
 * @param contactName The name of the user the license was issued to.
 * @param contactEmail The email the license was tied to.
 */
data class LicenseOkay(
    val properties: String,
    private val expires: LocalDate?,
    val contactName: String,
    val contactEmail: String,
) : License() {


    // Past the expiry date plus a grace period of seven days
    val isExpired = expires != null && LocalDate.now().isAfter(expires.plusDays(7))
    val isExpiring = expires != null && LocalDate.now().isAfter(expires)


}
