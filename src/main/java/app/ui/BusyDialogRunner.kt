/*
 * Runs a suspending task while a busy dialog with a cancel action is shown, and returns the task's
 * result. The task runs as an async child of a coroutineScope, and the caller awaits it. The
 * finally blocks close the dialog whether the task finishes, fails or is cancelled.
 */
package app.ui

import framework.AppHost
import io.qt.gui.QIcon
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import layouts.addMessage

object BusyDialogRunner {
    /**
     * The block is moved onto Dispatchers.IO, and input blocking is always on.
     */
    suspend fun <T> run(widget: QWidget, icon: QIcon?, title: String, message: String, block: suspend () -> T) = runWithBusyDialog(widget, icon, title, message, true) { withContext(Dispatchers.IO) { block() } }
    suspend fun <T> runWithBusyDialog(
        widget: QWidget,
        icon: QIcon?,
        title: String,
        message: String,
        blockInput: Boolean = true,
        block: suspend () -> T
    ) = coroutineScope {
        val deferred = async { block() }
        if (blockInput) {
            AppHost.current().isBlockInputEvents = true
            var window: BusyDialog? = null
            // The dialog only appears if the task is still running after a short delay.
            val windowCreationJob = launch {
                // Fast tasks never show a dialog. Input stays blocked for these 100 ms; after
                // that, blocking is lifted and the dialog takes over.
                delay(100)
                AppHost.current().isBlockInputEvents = false
                window = createBusyDialog(widget, deferred, icon, title, message)
            }
            try {
                deferred.await()
            } finally {
                // The job must be cancelled here. Otherwise coroutineScope would wait for it and
                // then open a dialog after the task has already ended.
                windowCreationJob.cancel()
                AppHost.current().isBlockInputEvents = false
                // The window is null when the task finished within the delay.
                window?.let { if (!it.isDisposed) it.disposeLater() }
            }
        } else {
            val window = createBusyDialog(widget, deferred, icon, title, message)
            try {
                deferred.await()
            } finally {
                if (!window.isDisposed) window.disposeLater()
            }
        }
    }

    private fun cancelDeferred(job: Deferred<*>) {
        job.cancel()
    }

    private fun addMessage(message: String, layout: QVBoxLayout) {
        layout.addMessage(message, wordWrap = true)
    }

    private fun <T> createBusyDialog(
        widget: QWidget,
        job: Deferred<T>,
        icon: QIcon?,
        title: String,
        message: String
    ) = BusyDialog(widget).apply {
        // Pressing cancel cancels the deferred, so the pending await throws CancellationException
        // to the caller.
        onCancel { cancelDeferred(job) }
        setupContent { addMessage(message, it) }
        setDialogIcon(icon)
        minimumWidth = 600
        windowTitle = title
        show()
    }
}
