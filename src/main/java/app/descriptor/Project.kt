/*
 * Holds one open project as observable properties and marks it modified when any property it or
 * its CompilerSettings registers changes. Project owns its CompilerSettings, LastDirs, server
 * list, protoc runner and a lazily built TreeStore, and setting its file also refreshes the
 * settings' default work directory. A compiled descriptor reaches applyDescriptor through
 * descriptorLoader, where it is validated and stored only when its bytes differ from the kept
 * ones. LastDirs keeps a most-recent list of folders picked in dialogs and writes it to the user's
 * settings under the project file's path.
 */
package app.descriptor

import app.export.DescriptorWrapper
import app.export.validateDescriptorSet
import app.grpc.GrpcRequest
import app.license.AppContext
import app.proto.NotesFormat
import app.proto.TreeViewSettings
import com.google.protobuf.DescriptorProtos.FileDescriptorSet
import com.google.protobuf.InvalidProtocolBufferException
import framework.Emitter
import framework.Property
import framework.PropertyRef
import java.awt.Desktop
import java.nio.file.Path

/** The in-memory project of a project tab; saved as [app.proto.Project] by [saveProject]. */
class Project(file: Path?, name: String = "") {
    val name = Property(name)
    val notes = Property("")
    val notesFormat = Property(NotesFormat.PLAIN_TEXT)
    val treeOptions = Property(TreeViewSettings())
    val descriptorBytes = Property<ByteArray?>(null)
    val descriptorSet = Property<DescriptorWrapper?>(null)
    val serverList = ServerList(this)
    val requests = Property<Map<String, GrpcRequest>>(mapOf())
    val modified = Property(false)
    val editorShown = Emitter<Any>()
    val projectEditorShown = Emitter<Any>()
    var lastSelectedKey: String? = null

    private val settings = CompilerSettings(this)
    private val lastDirs = LastDirs(this)
    val codeGeneration = ProtocRunner(this)
    /**
     * Built on first use, so ProjectModel's constructor, which reads serverList and descriptorSet,
     * runs only after those fields exist.
     */
    val treeStore by lazy { TreeStore(this) }

    /** Where a compiled descriptor goes; the project tab points this at DescriptorSplitter.loadFileDescriptor. */
    var descriptorLoader: (ByteArray, FileDescriptorSet) -> Unit = this::applyDescriptor

    var file: Path? = null
        set(value) {
            field = value
            settings.defaultWorkDirText.set(value?.toAbsolutePath()?.parent?.toString() ?: "")
        }

    init {
        // Assigning through the property runs the setter, which the null field initializer does
        // not, so the default work directory is filled at construction.
        this.file = file
        // descriptorSet is not listed because applyDescriptor sets it together with
        // descriptorBytes, which already reports the change.
        for (p in listOf(this.name, notes, notesFormat, treeOptions, descriptorBytes, requests)) p.changed.connect { reportChange() }
    }

    fun getSettings() = settings
    fun settings() = settings
    fun lastDirs() = lastDirs
    fun descriptor(): PropertyRef<DescriptorWrapper?> = descriptorSet
    fun protocSettings() = settings.protocSettings
    fun displayName(): PropertyRef<String> = name

    fun markModified() = modified.set(true)
    fun reportChange() = markModified()

    /** The project's default work directory: the folder of its file. */
    fun defaultWorkDir(): PropertyRef<String> = settings.defaultWorkDirText
    /**
     * Order is the file's folder, the work directory, then the recent folders; duplicates are
     * kept.
     */
    fun knownDirs(): List<Path> = listOfNotNull(file?.parent, settings.workDir()) + lastDirs.recent()
    fun recentDirectories(): List<Path> = lastDirs.recent()

    fun folder(): Path? = file?.toAbsolutePath()?.parent

    fun revealInFileManager() {
        // Does nothing when the project has no file yet.
        Desktop.getDesktop().open((folder() ?: return).toFile())
    }

    /** Validates and keeps a descriptor set; throws [ParseException] when it is not valid. */
    fun applyDescriptor(bytes: ByteArray, parsed: FileDescriptorSet) {
        // Validation runs first, so an invalid set throws before either property is touched.
        validateDescriptorSet(parsed)
        val wrapper = DescriptorWrapper(parsed)
        // Identical bytes leave both properties unchanged, so the tree is not rebuilt and the
        // project is not marked modified; the first descriptor always differs from the null start
        // value.
        if (!bytes.contentEquals(descriptorBytes.get())) {
            // Bytes are set before the wrapper, so listeners of descriptorSet, such as the tree
            // rebuild, see matching bytes.
            descriptorBytes.set(bytes)
            descriptorSet.set(wrapper)
        }
    }

    /**
     * Only method nodes whose page built a request save it; ProjectModel calls this before a
     * rebuild discards the nodes.
     */
    fun saveRequests() = treeStore.model.root.visit { (it as? ServiceGroupNode)?.saveRequest() }

    /**
     * A request for the same method name replaces the earlier one, and each call reports a change
     * through requests.
     */
    fun saveRequest(methodName: String, request: GrpcRequest) = requests.set(requests.get() + (methodName to request))

    companion object {
        fun parseDescriptor(bytes: ByteArray): FileDescriptorSet = try {
            FileDescriptorSet.parseFrom(bytes)
        } catch (e: InvalidProtocolBufferException) {
            // Turns protobuf's parse error into the ParseException that compile output shows with
            // a title.
            throw ParseException("Invalid descriptor", "The file is not a file descriptor set: ${e.message}")
        }
    }
}

/** The folders last used by the project's file dialogs, kept per project file in the user's data. */
class LastDirs(private val project: Project) {
    private val protoDir = Property<Path?>(null)
    private val importDir = Property<Path?>(null)
    private val exportDir = Property<Path?>(null)
    private var recent = listOf<Path>()

    init {
        // Any folder set on one of the three properties goes to the front of the recent list;
        // setting null is ignored.
        for (p in listOf(protoDir, importDir, exportDir)) p.changed.connect { dir -> dir?.let { remember(it) } }
    }

    fun protoDir(): Property<Path?> = protoDir
    fun importDir(): Property<Path?> = importDir
    fun lastExportDirectory(): Property<Path?> = exportDir
    fun recent() = recent

    fun load() {
        val key = project.file?.toString() ?: return
        val saved = AppContext.settings().projectDir(key)
        exportDir.set(saved.lastExportDirectory.takeIf { it.isNotEmpty() }?.let { Path.of(it) })
        // Assigned after exportDir, so whatever exportDir's change put into the list is replaced
        // by the saved list.
        recent = saved.recentDirectories.map { Path.of(it) }
        protoDir.set(recent.firstOrNull())
        importDir.set(recent.firstOrNull())
    }

    private fun remember(dir: Path) {
        // Example: recent [a, b] and dir b give [b, a]; the list holds at most 10 folders.
        recent = (listOf(dir) + recent).distinct().take(10)
        // The in-memory list is updated even without a file; only saving needs the file path as
        // key.
        val key = project.file?.toString() ?: return
        val saved = AppContext.settings().projectDir(key)
        // copy keeps the saved entry's other fields and replaces just these two.
        AppContext.settings().setProjectDir(key, saved.copy(
            lastExportDirectory = exportDir.get()?.toString() ?: "",
            recentDirectories = recent.map { it.toString() }))
    }
}
