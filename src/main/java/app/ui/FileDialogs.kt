/*
 * Wraps Qt's static file dialogs as suspend functions that hand a chosen Path, or a list of them,
 * back to a coroutine. Every call first derives a start folder string with startDir, then turns
 * the dialog's string result into a path with chosen and records a folder in lastDir when one is
 * given. getExistingDirectory and getOpenFileName forward their arguments unchanged to
 * selectDirectory and selectFile.
 */
package app.ui

import framework.Property
import io.qt.widgets.QFileDialog
import io.qt.widgets.QWidget
import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CancellationException

/**
 * File dialogs that start in the first existing folder among [candidates] (a file candidate stands for its folder)
 * and remember the chosen folder in `lastDir`. Cancelling the dialog cancels the calling coroutine.
 */
object FileDialogs {
    suspend fun selectDirectory(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?): Path {
        // getExistingDirectory returns its string directly, without the .result the other dialogs
        // need; the chosen folder itself is stored, not its parent.
        val dir = chosen(QFileDialog.getExistingDirectory(parent, title, startDir(candidates)))
        lastDir?.set(dir)
        return dir
    }

    suspend fun selectFile(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?, filter: String): Path =
        remember(chosen(QFileDialog.getOpenFileName(parent, title, startDir(candidates), filter).result), lastDir)

    suspend fun selectFiles(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?, filter: String): List<Path> {
        // The result list may be null; null or empty ends the coroutine just as a single cancelled
        // dialog does.
        val files = QFileDialog.getOpenFileNames(parent, title, startDir(candidates), filter).result?.map { Path.of(it) }
        if (files.isNullOrEmpty()) throw CancellationException("No file selected")
        // Only the first file's folder is remembered.
        lastDir?.set(files.first().parent)
        return files
    }

    suspend fun saveFile(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?, filter: String): Path =
        remember(chosen(QFileDialog.getSaveFileName(parent, title, startDir(candidates), filter).result), lastDir)

    suspend fun getExistingDirectory(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?) =
        selectDirectory(parent, title, candidates, lastDir)

    suspend fun getOpenFileName(parent: QWidget?, title: String, candidates: List<Path?>, lastDir: Property<Path?>?, filter: String) =
        selectFile(parent, title, candidates, lastDir, filter)

    /**
     * Candidates are tried in order: null and nonexistent ones are skipped, a folder is used as is
     * and a file gives its parent. For example, [null, /a/b.proto] yields "/a"; when none exists,
     * an empty string goes to Qt.
     */
    private fun startDir(candidates: List<Path?>): String = candidates.firstNotNullOfOrNull { path ->
        when {
            path == null -> null
            Files.isDirectory(path) -> path
            Files.isRegularFile(path) -> path.parent
            else -> null
        }
    }?.toString() ?: ""

    /**
     * Qt returns an empty string when the dialog is cancelled, so empty and null both throw
     * instead of producing a path.
     */
    private fun chosen(file: String?): Path =
        if (file.isNullOrEmpty()) throw CancellationException("No file selected") else Path.of(file)

    private fun remember(file: Path, lastDir: Property<Path?>?): Path = file.also { lastDir?.set(it.parent) }
}
