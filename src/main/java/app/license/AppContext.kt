package app.license

import app.descriptor.Project
import app.descriptor.loadProject
import app.descriptor.saveProject
import app.proto.RecentProject
import okio.ByteString.Companion.toByteString
import java.nio.file.Path

/** The program's state outside any window: the user's data with its settings and licence. */
class AppContext(val store: UserdataStore) {
    val settings = Settings(store)
    val licenseState = LicenseState(store.data)
    val license = LicenseCheck(licenseState)
    val workspace = Workspace(settings)

    init {
        licenseState.licenseBytes.changed.connect { b -> store.update { it.copy(license_file = b.toByteString()) } }
        licenseState.licenseKey.changed.connect { k -> store.update { it.copy(license_message = k) } }
        licenseState.hasLicense.changed.connect { u -> store.update { it.copy(unlocked = u) } }
    }

    fun settings() = settings

    class Workspace(settings: Settings) {
        val projects = Projects(settings)
    }

    /** Opening, creating and saving project files, with the recent projects list of the user data. */
    class Projects(private val settings: Settings) {
        fun save(project: Project, force: Boolean) = saveProject(project, force)

        /** Loads a project file; an example project is not remembered. Throws ParseException for a bad file. */
        fun open(path: Path, example: Boolean = false): Project = loadProject(path).also { if (!example) remember(path, it.name.get()) }

        fun create(name: String, file: Path): Project = Project(file, name).also {
            saveProject(it, true)
            remember(file, name)
        }

        private fun remember(file: Path, name: String) {
            val entry = RecentProject(file.toAbsolutePath().toString(), name)
            settings.recentProjects.set((listOf(entry) + settings.recentProjects.get().filter { it.path != entry.path }).take(MAX_RECENT_PROJECTS))
            file.toAbsolutePath().parent?.let(settings::projectOpened)
        }
    }

    companion object {
        @Volatile
        private var current: AppContext? = null

        /** The running context; made from the default user-data file on first use unless [start] made one. */
        val instance: AppContext
            get() = current ?: synchronized(this) { current ?: AppContext(UserdataStore(UserdataStore.defaultFile())).also { current = it } }

        const val MAX_RECENT_PROJECTS = 10

        /** Loads the user's data from [file] and makes that the running context. */
        fun start(file: Path = UserdataStore.defaultFile()) = AppContext(UserdataStore(file)).also { current = it }

        val settings get() = instance.settings
        val workspace get() = instance.workspace
        fun settings() = instance.settings
        fun license() = instance.license
        fun licenseState() = instance.licenseState
        fun scopeSettings() = instance.settings.exportSettings
        fun exportOptions() = instance.settings.sharedSettings
        fun fontSettings() = instance.settings.fontSettings
    }
}

fun licenseState() = AppContext.license()
