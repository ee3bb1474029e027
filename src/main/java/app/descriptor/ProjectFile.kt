/*
 * Converts projects to and from the protobuf project message and reads and writes them on disk.
 * readProject decodes the bytes, checks the signature and the minimum version, then projectOf
 * rebuilds the in-memory Project. On the way back, toProto gathers every property for
 * writeProject, which writes through a temporary file and an atomic move. lastSelections is shared
 * by these functions and holds the tree selection last read or written for each file, so
 * saveProject can tell when only the selection changed.
 */
package app.descriptor

import app.proto.CodeGeneration
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import okio.ByteString.Companion.toByteString

/** First field of every project file ("MMPROJ" + format 1). */
const val PROJECT_FILE_SIGNATURE = 0x4D4D50524F4A0001L
/**
 * This is written as both version and minimumVersion. readProject refuses a file whose
 * minimumVersion compares greater than this, for example "1.1" against "1.0".
 */
const val PROJECT_FILE_VERSION = "1.0"

/** The selection last written to each project file, so that a changed selection alone is saved too. */
private val lastSelections = mutableMapOf<Path, String?>()

/**
 * saveRequests runs first, so the requests read below include whatever it stores.
 */
fun Project.toProto(): app.proto.Project {
    saveRequests()
    val settings = getSettings()
    // lastSelected is taken from lastSelectedKey, not from the stored tree options. A null key
    // becomes an empty string, which projectOf turns back into null.
    return app.proto.Project(
        fileSignature = PROJECT_FILE_SIGNATURE,
        version = PROJECT_FILE_VERSION,
        minimumVersion = PROJECT_FILE_VERSION,
        treeViewSettings = treeOptions.get().copy(lastSelected = lastSelectedKey ?: ""),
        name = name.get(),
        notes = notes.get(),
        notesFormat = notesFormat.get(),
        fileDescriptorSet = descriptorBytes.get()?.toByteString(),
        servers = serverList.servers.map { it.toConfig() },
        requests = requests.get(),
        protocPathType = settings.protocType.get(),
        protocPathCustom = settings.protocPath.get(),
        workDirectoryType = settings.workDirType.get(),
        workDirectoryCustom = settings.workDirPath.get(),
        protoFiles = settings.includeList().get(),
        importPathProtoFiles = settings.addDirsProperty.get(),
        importPath = settings.importList().get(),
        failOnWarnings = settings.fatalWarningsProperty.get(),
        extraArguments = settings.extraArgsProperty.get(),
        codeGeneration = codeGeneration.outputs.get().map { CodeGeneration(it.checked(), it.language(), it.path()) },
        codeGenerationFiles = codeGeneration.fileSelected.get(),
        codeGenerationExtraArguments = codeGeneration.extraArgs.get(),
    )
}

/** Builds the in-memory project of a saved one; [file] is where it lives. */
fun projectOf(saved: app.proto.Project, file: Path?): Project = Project(file, saved.name).apply {
    // The stored options get an empty lastSelected, because the selection is kept in
    // lastSelectedKey, which is set near the end.
    saved.treeViewSettings?.let { treeOptions.set(it.copy(lastSelected = "")) }
    notes.set(saved.notes)
    notesFormat.set(saved.notesFormat)
    with(getSettings()) {
        protocType.set(saved.protocPathType)
        protocPath.set(saved.protocPathCustom)
        workDirType.set(saved.workDirectoryType)
        workDirPath.set(saved.workDirectoryCustom)
        includeList().set(saved.protoFiles)
        addDirsProperty.set(saved.importPathProtoFiles)
        importList().set(saved.importPath)
        fatalWarningsProperty.set(saved.failOnWarnings)
        extraArgsProperty.set(saved.extraArguments)
    }
    for (config in saved.servers) {
        serverList.add(server.ServerModel(this).apply {
            name.set(config.name)
            host.set(config.host)
            port.set(config.port)
            encryption.set(config.encryption)
        })
    }
    requests.set(saved.requests)
    codeGeneration.outputs.set(saved.codeGeneration.map { OutputPath(it.checked, it.language, it.path) })
    codeGeneration.extraArgs.set(saved.codeGenerationExtraArguments)
    codeGeneration.fileSelected.set(saved.codeGenerationFiles)
    // A descriptor set that fails to parse is still kept as raw bytes in descriptorBytes, which
    // toProto writes, so the next save does not drop it.
    saved.fileDescriptorSet?.toByteArray()?.let { bytes ->
        try {
            applyDescriptor(bytes, Project.parseDescriptor(bytes))
        } catch (e: ParseException) {
            descriptorBytes.set(bytes)
        }
    }
    // An empty string means no selection. It is recorded in lastSelections, so reopening and
    // saving with the same selection does not count as a change.
    lastSelectedKey = saved.treeViewSettings?.lastSelected?.ifEmpty { null }
    file?.let { lastSelections[it] = lastSelectedKey }
    // This is cleared last because the steps above can report changes; for example, serverList.add
    // calls reportChange.
    modified.set(false)
}

/** Reads a project file; a file that is not a project, or is from a newer version, is a [ParseException]. */
fun readProject(bytes: ByteArray, file: Path?): Project {
    // This is built once and thrown both for a decode failure and for a wrong signature. A null
    // file gives "The file is not a project file.".
    val notProject = ParseException("Not a project file", "${file ?: "The file"} is not a project file.")
    val saved = try {
        // Both exception types that decode can raise here become the same not-a-project error.
        app.proto.Project.ADAPTER.decode(bytes)
    } catch (e: IOException) {
        throw notProject
    } catch (e: IllegalStateException) {
        throw notProject
    }
    if (saved.fileSignature != PROJECT_FILE_SIGNATURE) throw notProject
    // For example, a minimumVersion of "2.0" compares 1 against "1.0" and is refused, while
    // "1.0.0" equals "1.0" because a missing part counts as 0.
    if (compareVersions(saved.minimumVersion, PROJECT_FILE_VERSION) > 0) {
        throw ParseException("Newer project file",
            "${file ?: "The project"} was saved by a newer version of the program (file version ${saved.version}); " +
                    "update the program to open it.")
    }
    return projectOf(saved, file)
}

fun loadProject(path: Path): Project {
    val bytes = try {
        Files.readAllBytes(path)
    } catch (e: IOException) {
        throw ParseException("Cannot open project", "Failed to read $path:\n\n${e.message}")
    }
    // The last directories are loaded only after the file has parsed.
    return readProject(bytes, path).also { it.lastDirs().load() }
}

/** Writes the project to its file when it has unsaved changes, or always with [force]. */
fun saveProject(project: Project, force: Boolean) {
    // A project without a file is never written here.
    val file = project.file ?: return
    project.saveRequests()
    // Without force, the file is written only when the project is modified or its selection
    // differs from lastSelections. A file never read or written maps to null there, so a null
    // selection also skips the write.
    if (!force && !project.modified.get() && lastSelections[file] == project.lastSelectedKey) return
    writeProject(project, file)
}

fun writeProject(project: Project, file: Path) {
    val bytes = project.toProto().encode()
    // Parent folders are created first because createTempFile needs its folder to exist.
    file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
    // The temp file sits in the target's folder so the atomic move stays on one file system; an
    // interrupted write leaves the old file untouched.
    val temp = Files.createTempFile(file.toAbsolutePath().parent, ".project", ".tmp")
    Files.write(temp, bytes)
    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    project.file = file
    lastSelections[file] = project.lastSelectedKey
    project.modified.set(false)
}

/**
 * Compares dotted versions part by part as numbers, with missing or non-numeric parts counted as
 * 0. For example, "1.10" against "1.9" compares 10 with 9 and returns positive, where a plain
 * string compare would say less.
 */
private fun compareVersions(a: String, b: String): Int {
    val x = a.split('.').map { it.toIntOrNull() ?: 0 }
    val y = b.split('.').map { it.toIntOrNull() ?: 0 }
    for (i in 0 until maxOf(x.size, y.size)) {
        val c = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
        if (c != 0) return c
    }
    return 0
}
