package app.menu

import framework.launchCoroutine
import framework.onSignal
import io.qt.gui.QAction
import io.qt.gui.QIcon
import io.qt.gui.QKeySequence
import io.qt.widgets.QMenu

/** Adds a menu entry whose [action] runs as a UI coroutine when the entry is triggered. */
fun QMenu.addSuspendAction(
    text: String,
    icon: QIcon? = null,
    shortcut: QKeySequence? = null,
    action: (suspend () -> Unit)? = null,
): QAction {
    val entry = QAction(text, this)
    if (icon != null) entry.setIcon(icon)
    if (shortcut != null) entry.setShortcut(shortcut)
    if (action != null) entry.triggered.onSignal { launchCoroutine { action() } }
    addAction(entry)
    return entry
}
