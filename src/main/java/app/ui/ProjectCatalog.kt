package app.ui

import app.license.AppContext
import java.nio.file.Path

/** Where projects live by default, the example projects, and the platform's names for file-manager things. */
object ProjectCatalog {
    const val PROJECT_EXTENSION = "mmproj"

    /**
     * Each of \ / : * ? " < > | becomes an underscore, so "a/b" gives "a_b.mmproj".
     */
    fun projectFileName(name: String): String = name.replace(Regex("[\\\\/:*?\"<>|]"), "_") + ".$PROJECT_EXTENSION"

    val folders = ProjectFolders
    val fileManagerName: String get() = Strings.fileManagerName()
    val hostPlatform: Platform get() = Platform.current
    val defaultProjectDirMessage: String get() = ProjectFolders.defaultDir().toString()
    val protocPathMessage: String get() = Strings.builtinProtoc()

    fun platform(): Platform = Platform.current
    fun trashName(): String = Strings.trashName()
    fun systemFirstDriveRoot(): Path = Strings.firstDriveRoot()

    /**
     * This when has no else branch, so every Platform value needs a branch here.
     */
    fun revealActionText(): String = when (platform()) {
        Platform.Windows -> "Show in Explorer"
        Platform.Mac -> "Reveal in Finder"
        Platform.Linux -> "Open Containing Folder"
    }

    /**
     * The path can be null, since projectFile returns a nullable Path for a name.
     */
    fun exampleProjects(): List<Pair<String, Path?>> = ExampleProjects.names.map { it to ExampleProjects.projectFile(it) }

    fun examples(): List<Pair<String, Path?>> = exampleProjects()

    fun isExample(file: Path): Boolean = ExampleProjects.isExample(file)
}

object ProjectFolders {
    /**
     * The folder sits under the user's home directory, taken from the user.home system property.
     */
    fun defaultDir(): Path = Path.of(System.getProperty("user.home"), "Mouse Melon Projects")

    /** The folder that new projects go to: the custom one from Preferences, or the default. */
    fun defaultFolder(): String = AppContext.settings().projectFolder().toString()
}
