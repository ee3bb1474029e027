/*
 * Builds the HTML shown as license info: the caller's message comes first, then a section picked
 * by the license's kind. A free-version notice follows unless the branch cleared the shared
 * notFree flag. A terms link always ends the text.
 */
package app.license

/**
 * Ampersands are replaced first so the entities added by later replacements are not escaped again;
 * "a<b\nc" becomes "a&lt;b<br>c".
 */
private fun escapeHtml(s: String) =
    s
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\n", "<br>")

/**
 * Builder for the license info HTML
 */
fun buildLicenseMessage(license: License, licenseMessage: String) = buildString {
    // Appended without escaping, so any markup in it is kept.
    append(licenseMessage)

    // Starts true so every branch that leaves it set gets the free-version notice below.
    var notFree = true

    when (license) {
        is LicenseOkay -> {
            append("<b>Mouse Melon license</b><br>")
            // The properties text is escaped so its characters show literally instead of as
            // markup.
            append(escapeHtml(license.properties))
            append("<br>")
            // An expired license keeps notFree set, so the free notice follows.
            if (license.isExpired) {
                append("<b>License expired</b><br>")
                append("Your license is expired.<br><br>")
            } else {
                // Expiring but not yet expired still counts as licensed.
                if (license.isExpiring) {
                    append("<b>License expired</b><br>")
                    append("Your license is expired and will stop working soon if it is not renewed.<br><br>")
                }
                notFree = false
            }
        }

        FreeLicense -> {
            append("<b>Free version</b><br>")
            append("You have no license loaded and are currently using the free version of Mouse Melon.<br>")
            append("In the free version you cannot save/export Protocol Buffers or ProtoJSON data.<br><br>")

            // Cleared because this branch already printed its own free-version text, which avoids
            // a duplicate.
            notFree = false
        }

        MalformedLicense -> {
            append("<b>Invalid license loaded</b><br>")
            append("The loaded license does not seem to be valid.<br>")
            append("Contact support for more information.<br><br>")
        }

        BlockedLicense -> {
            append("<b>License blocked</b><br>")
            append("The loaded license is blocked.<br>")
            append("Contact support for more information.<br><br>")
        }

        WrongVersionLicense -> {
            append("<b>Invalid license loaded</b><br>")
            append("The loaded license is for a different version of Mouse Melon.<br>")
            append("Check the website or contact support for more information.<br><br>")
        }

        InvalidLicense -> {
            append("<b>Invalid license loaded</b><br>")
            append("The loaded license does not seem to be valid.<br>")
            append("Contact support for more information.<br><br>")
        }

    }

    // A blocked license, for example, shows its blocked section and then this notice.
    if (notFree) {
        append("<b>Free version</b><br>")
        append("You are currently using the free version of Mouse Melon.<br>")
        append("In the free version you cannot save/export Protocol Buffers or ProtoJSON data.<br><br>")
    }

    append("<b>Terms and conditions</b><br>")
    append("The terms and conditions can be read at ")
    append("<a href=\"https://product.example/purchase/terms\">product.example/purchase/terms</a>.")
}
