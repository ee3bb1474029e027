package app.license

import framework.PropertyRef

/** The status of the loaded licence. */
sealed class License

object FreeLicense : License()
object MalformedLicense : License()
object BlockedLicense : License()
object WrongVersionLicense : License()
object InvalidLicense : License()

typealias ActiveLicense = LicenseOkay

fun ActiveLicense.isExpired() = isExpired

/** What the rest of the program asks of the licence (AppContext.license()). */
class LicenseCheck(val state: LicenseState) {
    private val restricted = state.isLicenseValid.map { !it }

    /** True without a valid, unexpired licence: then saving, exporting and copying data are refused. */
    fun restricted(): PropertyRef<Boolean> = restricted

    /** True once a licence was ever loaded or the user data says unlocked (LicenseState.hasLicense). */
    fun activated(): PropertyRef<Boolean> = state.hasLicense
    fun active() = activated()
}
