/*
 * Classifies path text for input checks, and chooses or performs conversions between relative and
 * absolute paths against a base.
 */
package app.ui

import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path

enum class PathStatus {
    Ok, Empty, DoesNotExist, NotADirectory;

    companion object {
        fun of(text: String?, base: Path? = null): PathStatus {
            // Null, empty or whitespace-only text is Empty before any parsing.
            if (text.isNullOrBlank()) return Empty
            val path = try {
                Path.of(text.trim())
            } catch (e: InvalidPathException) {
                // Text that cannot be parsed as a path is reported as DoesNotExist.
                return DoesNotExist
            }
            // Relative text is checked against base when one is given, otherwise against the
            // working directory.
            val resolved = if (path.isAbsolute || base == null) path else base.resolve(path)
            return when {
                !Files.exists(resolved) -> DoesNotExist
                !Files.isDirectory(resolved) -> NotADirectory
                else -> Ok
            }
        }
    }
}

enum class PathConversion { TO_RELATIVE, TO_ABSOLUTE;

    companion object {
        /** The conversion that [entry] allows against [base], or null when none applies. */
        fun of(entry: String, base: Path?): PathConversion? {
            val path = try { Path.of(entry) } catch (e: InvalidPathException) { return null }
            return when {
                base == null -> null
                !path.isAbsolute -> TO_ABSOLUTE
                // Only paths on the same root as base can be made relative; e.g. a path on another
                // drive gives null.
                path.root == base.root -> TO_RELATIVE
                else -> null
            }
        }

        fun convert(entry: String, base: Path, conversion: PathConversion): String {
            val path = Path.of(entry)
            return when (conversion) {
                // The base itself relativizes to an empty string, which is returned as ".".
                TO_RELATIVE -> base.relativize(path).toString().ifEmpty { "." }
                TO_ABSOLUTE -> base.resolve(path).normalize().toString()
            }
        }
    }
}
