package app.descriptor

import app.export.ProtoFile
import app.util.randomName
import framework.Property
import framework.launchCoroutine
import io.qt.core.QDir
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Paths
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Holds the protoc run settings for a project: output paths, extra arguments and a per-file check
 * list. Each change is reported to the project, and run() launches protoc with a snapshot of these
 * settings.
 */
class ProtocRunner(private val project: Project) {
    val outputs = Property<List<OutputPath>>(listOf())
    val extraArgs = Property("")
    val fileSelected = Property<List<Boolean>>(listOf())

    /**
     * The most recently launched run; run() cancels it before starting another, so only one run is
     * active at a time.
     */
    var job: Job? = null
        private set

    init {
        outputs.changed().connect { project.reportChange() }
        extraArgs.changed().connect { project.reportChange() }
        fileSelected.changed().connect { project.reportChange() }

        // Keeps the descriptor file list that fileSelected currently indexes into, so old
        // selections can be matched to new files by name.
        var oldValue: List<ProtoFile>? = null
        project.descriptor().changed().connectValue { value ->
            if (oldValue == null && (value?.files()?.size ?: -1) == fileSelected.get().size) {
                // First load, reconcile
                oldValue = value?.files()
            } else {
                // A null descriptor clears the selection to an empty list.
                fileSelected.set(value?.let { descriptor ->
                    if (oldValue != null && !fileSelected.get().all { it }) {
                        // Preserve old descriptor selection
                        val oldFileNames =
                                fileSelected.get().mapIndexedNotNull { index, s ->
                                    if (s) {
                                        // The index is valid because the selection list was built
                                        // from oldValue's files.
                                        oldValue!![index].name()
                                    } else {
                                        null
                                    }
                                }.toSet()
                        descriptor.files().map { proto ->
                            oldFileNames.contains(
                                    proto.name()
                            )
                        }
                    } else {
                        descriptor.files().map { true }
                    }
                } ?: listOf())
                oldValue = value?.files()
            }
        }
    }

    /**
     * Run the protoc command.
     * @param output Where the run reports its state and output.
     */
    fun run(output: ProtocOutput) {
        job?.cancel()

        output.clear()
        output.setStatus(Status.RUNNING, "Starting")

        // Copy inputs
        val outputs = outputs.get()
        // One argument per line; blank lines are dropped.
        val extraArgs = extraArgs.get().split("\n").filter { it.isNotEmpty() }
        val descriptorBytes = project.descriptorBytes.get()
        val protocExecutable = project.protocSettings().executable().get()
        val args = project.protocSettings().arguments().get()

        // Validate input
        try {
            // Validation failures are reported through the catch below. Output-path checks run
            // only when no extra arguments are given.
            descriptorBytes ?: throw ParseException(
                    "Not started",
                    "First go to the compiler page to compile proto files or load a descriptor."
            )
            if (fileSelected.get().none { it }) throw ParseException(
                    "Not started", "Check one or more proto files."
            )
            if (extraArgs.isEmpty()) {
                if (outputs.isEmpty()) throw ParseException("Not started", "Add an output path.")
                if (outputs.none { it.checked() }) throw ParseException(
                        "Not started", "Check one or more output paths."
                )
                if (outputs.filter { it.checked() }.any { it.language().isEmpty() }) throw ParseException(
                        "Not started", "Select a programming language for the output path by double clicking in the \"Language\" column."
                )
            }
        } catch (e: ParseException) {
            output.setStatus(Status.ERROR, e.title())
            // The title always becomes the status text; the title and message panel are set only
            // when a message exists.
            if (e.message != null) {
                output.setTitle(e.title())
                output.setMessage(e.message!!)
            }
            return
        }

        // Temp name
        val tempDescriptorPath = Paths.get(QDir.tempPath(), randomName())
        // Argument order: descriptor input, one --<language>_out=<path> per checked output (for
        // example language "java" and path "gen" give --java_out=gen), extra arguments, then the
        // checked proto names.
        val protocArgs = mutableListOf("--descriptor_set_in=$tempDescriptorPath").apply {
            outputs.filter { it.checked() }.forEach { this += "--${it.language()}_out=${it.path()}" }
            addAll(extraArgs)

            // Add selected protos
            val files = project.descriptor().get()!!.files()
            // Assumes fileSelected has the same length as the descriptor's files, which the
            // listener in init maintains.
            fileSelected.get().forEachIndexed { index, selected ->
                if (selected) {
                    this += files[index].name()
                }
            }
        }

        val workDir = project.settings().workDir()
        // Execute protoc
        this.job = launchCoroutine {
            // The coroutine's own Job is passed to executeCommand.
            val job = coroutineContext[Job]!!

            try {
                // Execute in IO thread
                withContext(Dispatchers.IO) {
                    // Execute the command
                    val tempArgsPath = Paths.get(QDir.tempPath(), randomName())
                    try {
                        try {
                            // Write input to file
                            Files.write(tempDescriptorPath, descriptorBytes!!)

                            // Write protoc input file
                            val argsString = protocArgs.joinToString("\n") + "\n"
                            tempArgsPath.writeText(argsString)

                            // Execute
                            ensureActive()
                            executeCommand(
                                    job, output, protocExecutable, args, listOf("@$tempArgsPath"), argsString, workDir
                            )
                        } catch (e: IOException) {
                            // I/O failures are converted so the outer catch reports them as an
                            // error status.
                            throw ParseException("Failed", e.message)
                        }
                    } finally {
                        // Both temporary files are deleted even on failure or cancellation. Delete
                        // errors are ignored, for example when a file was never written.
                        try {
                            Files.delete(tempDescriptorPath)
                        } catch (_: IOException) {
                        }
                        try {
                            Files.delete(tempArgsPath)
                        } catch (_: IOException) {
                        }
                    }
                }
                // Reached only when no exception escaped. Cancellation is not caught here, so a
                // cancelled run sets no final status.
                output.setStatus(Status.OKAY, "Executed successfully")
            } catch (e: ParseException) {
                output.setStatus(Status.ERROR, e.title())
                if (e.message != null) {
                    output.setTitle(e.title())
                    output.setMessage(e.message!!)
                }
            }
        }
    }
}
