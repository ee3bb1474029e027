package app.util

import java.nio.file.InvalidPathException
import java.nio.file.Path
import java.util.UUID

/** A unique name for a temporary file. */
fun randomName(): String = "tmp-" + UUID.randomUUID().toString()

/** The path that [text] names, or null if it is empty or not a valid path. */
fun toPathOrNull(text: String?): Path? {
    if (text.isNullOrEmpty()) return null
    return try {
        Path.of(text)
    } catch (_: InvalidPathException) {
        null
    }
}
