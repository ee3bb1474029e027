/*
 * Adds camelCase read-only aliases on Userdata, each returning the snake_case property of the same
 * meaning unchanged.
 */
package app.proto

val Userdata.licenseFile get() = license_file
val Userdata.licenseMessage get() = license_message
val Userdata.blockedLicenses get() = blocked_licenses
val Userdata.updateMessage get() = update_message
val Userdata.contactName get() = contact_name
val Userdata.contactEmail get() = contact_email
val Userdata.computerId get() = computer_id
val Userdata.verifiedEmail get() = verified_email
