/*
 * Detects the host platform from the OS name and derives platform-specific wording and paths from
 * it.
 */
package app.ui

import java.nio.file.FileSystems
import java.nio.file.Path

enum class Platform {
    Windows, Mac, Linux;

    companion object {
        fun of(osName: String): Platform = when {
            osName.startsWith("Windows", ignoreCase = true) -> Windows
            // Matches "Mac" or "Darwin" prefixes, ignoring case; every other name, including an
            // empty one, counts as Linux.
            osName.startsWith("Mac", ignoreCase = true) || osName.startsWith("Darwin", ignoreCase = true) -> Mac
            else -> Linux
        }

        /**
         * Evaluated once; if os.name is unset, the empty string leads to Linux.
         */
        val current: Platform by lazy { of(System.getProperty("os.name") ?: "") }
    }
}

typealias OperatingSystem = Platform

object Strings {
    fun os(): OperatingSystem = Platform.current

    fun fileManagerName(): String = when (os()) {
        Platform.Windows -> "Explorer"
        Platform.Mac -> "Finder"
        Platform.Linux -> "your file manager"
    }

    fun trashName(): String = when (os()) {
        Platform.Windows -> "Recycle Bin"
        else -> "Trash"
    }

    fun builtinProtoc(): String = app.descriptor.builtinProtocPath().toString()

    /**
     * Takes the first root the default file system lists.
     */
    fun firstDriveRoot(): Path = FileSystems.getDefault().rootDirectories.first()
}
