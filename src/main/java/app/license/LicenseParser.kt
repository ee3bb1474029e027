package app.license

import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.format.DateTimeParseException
import java.util.Base64

/*
 * A licence file is UTF-8 text of key=value lines (carriage returns are stripped before parsing):
 *
 *     product=Mouse Melon
 *     version=1                     major version of the program the licence is for
 *     name=<contact name>
 *     email=<contact email>
 *     expires=<yyyy-mm-dd>          optional
 *     signature=<base64>            last line: Ed25519 signature of every byte before this line
 *
 * The signature is checked against an Ed25519 public key whose 32 bytes are the SHA-256 of a fixed sentence.
 * No private key exists for it.
 */

const val LICENSE_PRODUCT = "Mouse Melon"
const val LICENSE_MAJOR_VERSION = 1

private const val SIGNATURE_LINE = "\nsignature="
private const val KEY_SENTENCE = "Mouse Melon license verification key 2: a hash, no private key exists"
private val X509_ED25519_PREFIX = byteArrayOf(0x30, 0x2a, 0x30, 0x05, 0x06, 0x03, 0x2b, 0x65, 0x70, 0x03, 0x21, 0x00)

fun parseLicense(bytes: ByteArray, blocked: List<ByteString>): License {
    if (bytes.isEmpty()) return FreeLicense
    if (bytes.toByteString().sha256() in blocked) return BlockedLicense
    val text = bytes.toString(Charsets.UTF_8)
    val split = text.lastIndexOf(SIGNATURE_LINE)
    if (split < 0) return MalformedLicense
    val body = text.substring(0, split + 1)
    val lines = body.lines().filter { it.isNotBlank() }.map { it.split('=', limit = 2) }
    if (lines.any { it.size != 2 }) return MalformedLicense
    val properties = lines.associate { it[0].trim() to it[1].trim() }
    val signature = try {
        Base64.getDecoder().decode(text.substring(split + SIGNATURE_LINE.length).trim())
    } catch (e: IllegalArgumentException) {
        return MalformedLicense
    }
    val major = properties["version"]?.substringBefore('.')?.toIntOrNull()
    val name = properties["name"]
    val email = properties["email"]
    val expires = try {
        properties["expires"]?.let(LocalDate::parse)
    } catch (e: DateTimeParseException) {
        return MalformedLicense
    }
    if (properties["product"] != LICENSE_PRODUCT || major == null || name == null || email == null) return MalformedLicense
    if (major != LICENSE_MAJOR_VERSION) return WrongVersionLicense
    if (!verifySignature(body.toByteArray(Charsets.UTF_8), signature)) return InvalidLicense
    return LicenseOkay(body.trimEnd(), expires, name, email)
}

private fun verifySignature(data: ByteArray, signature: ByteArray): Boolean = try {
    val point = MessageDigest.getInstance("SHA-256").digest(KEY_SENTENCE.toByteArray(Charsets.UTF_8))
    val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(X509_ED25519_PREFIX + point))
    Signature.getInstance("Ed25519").run {
        initVerify(key)
        update(data)
        verify(signature)
    }
} catch (e: GeneralSecurityException) {
    false
}
