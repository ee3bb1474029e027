package app.export

import io.qt.gui.QUndoGroup
import io.qt.gui.QUndoStack

/** The undo stacks of all documents; Undo and Redo act on the stack of the focused one. */
class UndoGroup : QUndoGroup() {
    fun setStack(stack: QUndoStack?) {
        // A stack is added only once. Null leaves no stack active.
        if (stack != null && stack !in stacks()) addStack(stack)
        setActiveStack(stack)
    }
}
