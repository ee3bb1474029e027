package app.descriptor

import app.license.AppContext
import app.proto.ProtocPathType
import app.proto.WorkDirectoryType
import app.ui.PathStatus
import framework.Dispatcher
import framework.Property
import framework.PropertyRef
import framework.updateVariable
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlinx.coroutines.Job

/** The compiler settings of a project: work directory, protoc, proto files, import paths and options. */
class CompilerSettings(val project: Project) {
    /**
     * Every setting below is connected in init, so changing any of them marks the project
     * modified.
     */
    val workDirType = Property(WorkDirectoryType.DEFAULT)
    val workDirPath = Property("")
    val protocType = Property<ProtocPathType?>(null)
    val protocPath = Property("")
    private val includeList = Property<List<String>>(listOf())
    private val importList = Property<List<String>>(listOf())
    val addDirsProperty = Property(false)
    val fatalWarningsProperty = Property(false)
    val extraArgsProperty = Property("")

    /**
     * Each compile run writes its own job here and the run that is cancelled may read it from
     * another thread, so the latest value must be visible everywhere.
     */
    @Volatile
    var compileJob: Job? = null

    /** The project's folder, shown as the default work directory. */
    val defaultWorkDirText = Property("")

    /** The work directory in use, resolved; null when it is not set. */
    val baseDirPropertyRef: PropertyRef<Path?> = updateVariable(Dispatcher.Default) {
        // defaultWorkDirText is tracked as well, so moving the project file re-resolves a relative
        // custom work directory.
        resolveWorkDir(track(workDirType), track(workDirPath), track(defaultWorkDirText))
    }

    val workDirStatusRef: PropertyRef<PathStatus?> = updateVariable(Dispatcher.Default) {
        when (track(workDirType)) {
            // The default directory is not typed text, so it has no status to show.
            WorkDirectoryType.DEFAULT -> null
            else -> pathStatus(track(workDirPath), track(baseDirPropertyRef))
        }
    }

    /** The protoc executable the compile uses (the project's choice or the global default); null when none. */
    val protocPropertyRef: PropertyRef<Path?> = updateVariable(Dispatcher.Default) {
        when (val type = track(protocType)) {
            // A null type means the project follows the global default, which is tracked so a
            // change in the global settings takes effect here.
            null -> resolveProtoc(track(AppContext.settings().defaultProtocType()), track(AppContext.settings().defaultProtocCustom()))
            else -> resolveProtoc(type, track(protocPath))
        }
    }

    /**
     * This must stay below fatalWarningsProperty and protocPropertyRef, because ProtocSettings
     * reads them while it is constructed.
     */
    val protocSettings = ProtocSettings(this)

    init {
        // Each change reports to the project, which sets modified; ProjectTab then starts its save
        // timer.
        for (p in listOf(workDirType, workDirPath, protocType, protocPath, includeList, importList, addDirsProperty,
            fatalWarningsProperty, extraArgsProperty)) p.changed.connect { project.reportChange() }
    }

    fun includeList(): Property<List<String>> = includeList
    fun importList(): Property<List<String>> = importList
    fun lastExportDirectory() = project.lastDirs().lastExportDirectory()
    fun workDir(): Path? = baseDirPropertyRef.get()

    /** Resolves a path of the settings against the work directory. */
    fun resolve(path: String): Path {
        // Path.of throws InvalidPathException for text the file system rejects; it is not caught
        // here.
        val p = Path.of(path)
        // Example: "a/../b.proto" with work directory /w gives /w/b.proto. Without a work
        // directory a relative path stays relative, to the process's current directory.
        return if (p.isAbsolute) p else (workDir() ?: Path.of("")).resolve(p).normalize()
    }

    private fun resolveWorkDir(type: WorkDirectoryType, custom: String, default: String): Path? {
        // An empty default (a project without a file) gives no base.
        val base = default.takeIf { it.isNotEmpty() }?.let { Path.of(it) }
        if (type == WorkDirectoryType.DEFAULT) return base
        if (custom.isBlank()) return null
        return try {
            val p = Path.of(custom)
            // Example: base /home/p and custom "../out" give /home/out. With no base, a relative
            // custom path is returned as it is.
            if (p.isAbsolute || base == null) p else base.resolve(p).normalize()
        } catch (e: InvalidPathException) {
            null
        }
    }

    private fun pathStatus(text: String, path: Path?) = when {
        // Blank text or an unresolvable path counts as Empty, not as an error.
        text.isBlank() || path == null -> PathStatus.Empty
        !Files.exists(path) -> PathStatus.DoesNotExist
        !Files.isDirectory(path) -> PathStatus.NotADirectory
        else -> PathStatus.Ok
    }
}

/** The protoc that code generation runs, with the arguments that go before its own. */
class ProtocSettings(private val settings: CompilerSettings) {
    private val arguments: PropertyRef<List<String>> = updateVariable(Dispatcher.Default) {
        if (track(settings.fatalWarningsProperty)) listOf("--fatal_warnings") else listOf()
    }

    fun executable(): PropertyRef<Path?> = settings.protocPropertyRef
    fun arguments(): PropertyRef<List<String>> = arguments
}
