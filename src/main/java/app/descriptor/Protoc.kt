package app.descriptor

import app.export.validateDescriptorSet
import app.proto.ProtocPathType
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException
import kotlin.io.path.extension
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withContext

class ParseException(val title: String, message: String?) : Exception(message) {
    fun title() = title
}

enum class Status { RUNNING, OKAY, ERROR }

/** Where a protoc run reports its state and output. */
interface ProtocOutput {
    fun clear()
    fun setStatus(status: Status, text: String)
    fun setTitle(title: String)
    fun setMessage(message: String)
}

/** One code generation output: a language such as java and the folder protoc writes it to. */
data class OutputPath(private val checked: Boolean, private val language: String, private val path: String) {
    fun checked() = checked
    fun language() = language
    fun path() = path
}

/** The protoc that the build ships: system property `app.protoc`, else target/protoc/protoc. */
fun builtinProtocPath(): Path {
    // An empty property value is ignored.
    System.getProperty("app.protoc")?.takeIf { it.isNotEmpty() }?.let { return Path.of(it) }
    // This is relative to the process's current directory.
    val local = Path.of("target", "protoc", "protoc").toAbsolutePath()
    if (Files.exists(local)) return local
    // This looks next to the folder of the code source; runCatching covers a missing code source
    // or an unconvertible URI.
    val location = runCatching { Path.of(Project::class.java.protectionDomain.codeSource.location.toURI()) }.getOrNull()
    // It falls back to the local path even when that file is absent, so the caller can report
    // which path was not found.
    return location?.parent?.resolve("protoc")?.resolve("protoc")?.takeIf { Files.exists(it) } ?: local
}

/** The protoc executable for a choice; null when the system has none on PATH or the custom path is empty. */
fun resolveProtoc(type: ProtocPathType, custom: String): Path? = when (type) {
    ProtocPathType.PATH_BUILTIN -> builtinProtocPath()
    // The first executable file named protoc in PATH order wins; empty PATH entries are skipped.
    ProtocPathType.PATH_SYSTEM -> System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
        .map { Path.of(it, "protoc") }.firstOrNull { Files.isExecutable(it) }
    ProtocPathType.PATH_CUSTOM -> custom.trim().takeIf { it.isNotEmpty() }?.let { Path.of(it) }
}

/**
 * Runs [protoc] with [args] and [extraArgs] in [workDir]; returns its output. A failure is a [ParseException] with
 * protoc's output; cancelling [job] stops the process.
 */
fun executeCommand(job: Job, output: ProtocOutput, protoc: Path?, args: List<String>, extraArgs: List<String>, text: String,
                   workDir: Path? = null): String {
    if (protoc == null) throw ParseException("Protoc not found", "No protoc executable is selected.")
    if (!Files.isRegularFile(protoc)) throw ParseException("Protoc not found", "The protoc executable does not exist:\n\n$protoc")
    // Output goes to a file instead of a pipe, so protoc never blocks on a full pipe while this
    // thread only polls.
    val log = Files.createTempFile("protoc", ".log")
    try {
        val process = try {
            ProcessBuilder(listOf(protoc.toString()) + args + extraArgs)
                .redirectErrorStream(true).redirectOutput(log.toFile())
                .apply { if (workDir != null) directory(workDir.toFile()) }
                .start()
        } catch (e: IOException) {
            throw ParseException("Protoc not started", "Failed to run $protoc:\n\n${e.message}")
        }
        // Polling every 50 ms lets a cancelled job stop protoc within about that time.
        while (!process.waitFor(50, TimeUnit.MILLISECONDS)) {
            if (!job.isActive) {
                process.destroyForcibly()
                // A CancellationException, not a ParseException, so CompileClosure reports
                // "Cancelled" and rethrows.
                throw CancellationException("Protoc cancelled")
            }
        }
        val result = Files.readString(log).trim()
        if (process.exitValue() != 0) {
            throw ParseException("Protoc failed (exit code ${process.exitValue()})",
                result.ifEmpty { "protoc gave no output; arguments:\n$text" })
        }
        if (result.isNotEmpty()) output.setMessage(result)
        return result
    } finally {
        // The log is removed on every path, including cancellation and exit failure.
        Files.deleteIfExists(log)
    }
}

/** The proto files of the settings: listed files, and every .proto file below a listed folder. */
fun protoFiles(settings: CompilerSettings): List<Path> = settings.includeList().get().flatMap { entry ->
    val path = settings.resolve(entry)
    when {
        // Subfolders are searched too; files are sorted within each folder, and use closes the
        // walk stream.
        Files.isDirectory(path) -> Files.walk(path).use { s -> s.filter { it.extension == "proto" && Files.isRegularFile(it) }.sorted().toList() }
        Files.isRegularFile(path) -> listOf(path)
        else -> throw ParseException("File not found", "The proto file or folder does not exist:\n\n$path")
    }
}.distinct()

/** The protoc arguments that compile the settings' proto files into [out]. */
fun compileArguments(settings: CompilerSettings, out: Path): List<String> {
    val files = protoFiles(settings)
    if (files.isEmpty()) throw ParseException("Not started", "Add one or more proto files.")
    val imports = settings.importList().get().map { settings.resolve(it) }.toMutableList()
    if (settings.addDirsProperty.get()) {
        // A file entry contributes its parent folder: "p/a.proto" adds the resolved "p".
        imports += settings.includeList().get().map { settings.resolve(it) }.map { if (Files.isDirectory(it)) it else it.parent }
    }
    // The work directory becomes the only -I only when nothing else gave an import path.
    if (imports.isEmpty()) settings.workDir()?.let { imports.add(it) }
    return buildList {
        add("--descriptor_set_out=$out")
        add("--include_imports")
        add("--include_source_info")
        imports.distinct().forEach { add("-I$it") }
        if (settings.fatalWarningsProperty.get()) add("--fatal_warnings")
        // One argument per line with blank lines dropped; no quote processing, so spaces stay
        // inside an argument.
        addAll(settings.extraArgsProperty.get().lines().filter { it.isNotBlank() })
        files.forEach { add(it.toString()) }
    }
}

/** Compiles the project's proto files with protoc and returns the descriptor set's bytes. */
fun compileDescriptor(settings: CompilerSettings, job: Job, output: ProtocOutput): ByteArray {
    val workDir = settings.workDir()
    // This is checked before the temp file exists, so this error leaves no file behind.
    if (workDir == null || !Files.isDirectory(workDir)) {
        throw ParseException("Not started", "The work directory is not set or is not a folder: ${workDir ?: ""}")
    }
    val protoc = settings.protocPropertyRef.get()
    // The file starts empty and protoc overwrites it; it is deleted after its bytes are read or on
    // failure.
    val out = Files.createTempFile("descriptor", ".pb")
    try {
        val args = compileArguments(settings, out)
        executeCommand(job, output, protoc, args, listOf(), args.joinToString("\n"), workDir)
        return Files.readAllBytes(out)
    } finally {
        Files.deleteIfExists(out)
    }
}

/** The compile job: runs protoc for the project and loads the descriptor, reporting to a [ProtocOutput]. */
class CompileClosure(private val settings: CompilerSettings) {
    suspend operator fun invoke(output: ProtocOutput) {
        // The previous run's job is cancelled; its executeCommand sees this within 50 ms and kills
        // that protoc.
        settings.compileJob?.cancel()
        // invoke must run in a coroutine that has a Job; otherwise the !! throws.
        val job = currentCoroutineContext()[Job]!!
        settings.compileJob = job
        output.clear()
        output.setStatus(Status.RUNNING, "Compiling")
        try {
            val bytes = withContext(Dispatchers.IO) { compileDescriptor(settings, job, output) }
            val parsed = Project.parseDescriptor(bytes)
            validateDescriptorSet(parsed)
            // The loader is reached only after parsing and validation succeed.
            settings.project.descriptorLoader(bytes, parsed)
            output.setStatus(Status.OKAY, "Compiled successfully")
        } catch (e: ParseException) {
            output.setStatus(Status.ERROR, e.title)
            output.setTitle(e.title)
            output.setMessage(e.message ?: "")
        } catch (e: CancellationException) {
            output.setStatus(Status.ERROR, "Cancelled")
            // Rethrowing keeps the coroutine cancelled.
            throw e
        } finally {
            // This is cleared only if no newer run has replaced this job in the meantime.
            if (settings.compileJob === job) settings.compileJob = null
        }
    }
}
