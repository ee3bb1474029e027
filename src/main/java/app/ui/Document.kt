package app.ui

import app.export.ProtoType
import app.export.ParseMode
import app.export.TreeNode
import app.export.decodeFile
import app.export.wrapFile
import app.proto.FileType
import framework.Property
import io.qt.core.QFile
import io.qt.gui.QUndoStack
import kotlinx.coroutines.Job
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A data file of a project: binary Protocol Buffers data of one message [type], one message or a stream of
 * length-delimited messages ([fileType]). Qt-free apart from the optional [undoStack] that its panel sets and [moveFile].
 */
class Document(val type: ProtoType, val fileType: FileType, path: Path? = null) {
    val file = Property(path)
    val folderPath = Property(path?.toAbsolutePath()?.parent)
    val modified = Property(false)
    /**
     * An untitled document counts as changed until it is first saved.
     */
    val hasChanges = Property(path == null)
    val selection = Property<FileEntry?>(null)
    val selectedNode = Property<FileEntry?>(null)
    val removeRequested = Notice()
    var root: TreeNode = wrapFile(type, parseMode())
        private set
    var job: Job? = null
    /** The project's message types by full name, for google.protobuf.Any in exports. */
    var typeMap: Map<String, ProtoType> = emptyMap()
    var undoStack: QUndoStack? = null

    init {
        // folderPath always follows file.
        file.changed.connect { folderPath.set(it?.toAbsolutePath()?.parent) }
        // hasChanges is true while the document is modified or has no file.
        modified.changed.connect { hasChanges.set(it || file.get() == null) }
    }

    fun path(): Property<Path?> = file

    val displayName: String get() = file.get()?.fileName?.toString() ?: "Untitled"

    fun parseMode(): ParseMode =
        if (fileType == FileType.STREAM) ParseMode.STREAM else ParseMode.SINGLE

    /** Reads and decodes the file; the tree replaces the current one. */
    fun load() {
        val path = file.get() ?: throw IOException("The document has no file")
        // root is replaced only after reading and decoding succeed; on an exception the old tree
        // stays.
        root = decodeFile(type, Files.readAllBytes(path), parseMode())
        modified.set(false)
    }

    fun encode(): ByteArray = root.toByteArray()

    /** Writes the tree to [target] (the current file by default) and makes it the document's file. */
    fun save(target: Path? = file.get()) {
        // An untitled document saved without a target throws here.
        val path = target ?: throw IOException("No file to save to")
        Files.write(path, encode())
        // The file is set only after the write succeeds, so a failed write leaves the document on
        // its old file.
        file.set(path)
        modified.set(false)
        // Set directly because a change of file alone does not recompute hasChanges.
        hasChanges.set(false)
    }

    /** Moves the file to [target]; the document follows it. */
    fun rename(target: Path) {
        val current = file.get()
        // A file that does not exist is not moved; the document just points at target. An existing
        // file at target is overwritten.
        if (current != null && Files.exists(current)) Files.move(current, target, StandardCopyOption.REPLACE_EXISTING)
        file.set(target)
    }

    /** Deletes the file permanently and asks the panel to close. */
    fun deleteFile() {
        // Removal is requested even when the document has no file.
        file.get()?.let { Files.deleteIfExists(it) }
        removeRequested.emit()
    }

    /** Moves the file to the trash and asks the panel to close; when it cannot be moved the file stays and this throws. */
    fun moveFile() {
        val path = file.get()
        if (path != null && Files.exists(path)) {
            // On failure nothing is emitted, so the panel stays open.
            if (!QFile.moveToTrash(path.toString()).success) {
                throw IOException("The file could not be moved to the trash and was kept:\n\n$path")
            }
        }
        removeRequested.emit()
    }

    companion object {
        /**
         * Throws if reading or decoding fails, so no half-loaded document is returned.
         */
        fun open(type: ProtoType, fileType: FileType, path: Path): Document = Document(type, fileType, path).also { it.load() }
    }
}

/** An entry selected in a document's view: the node and its row path from the root. */
class FileEntry(val node: TreeNode, val rows: List<Int>)
