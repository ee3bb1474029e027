/*
 * Abstract page node that gives one fixed name and optional icon for every index, and leaves
 * widget creation to subclasses.
 */
package app.ui

import framework.BaseNode
import io.qt.gui.QIcon
import io.qt.widgets.QWidget

abstract class TitledIconPage(val name: String, val icon: QIcon?) : BaseNode() {
    abstract fun createWidget(context: TabContext): QWidget

    /**
     * The index is ignored, so each position gets the same title, and iconAt below likewise.
     */
    override fun titleAt(i: Int): String {
        return name
    }

    override fun iconAt(i: Int): QIcon? {
        return icon
    }

    override fun getSelf(): Any {
        return this
    }
}
