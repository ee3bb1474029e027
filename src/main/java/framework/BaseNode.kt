package framework

import io.qt.gui.QIcon

/** A node of a tree shown in a view: children, parent, selection and dirty state, title and icon per column. */
abstract class BaseNode {
    var parent: BaseNode? = null

    private val childList = mutableListOf<BaseNode>()

    open val children: List<BaseNode> get() = childList
    open fun children(): List<BaseNode> = children

    open val childCount: Int get() = children().size

    val index: Int get() = parent?.children()?.indexOf(this) ?: 0
    fun index(): Int = index

    open var selected = false
    open val included: Boolean get() = selected

    var isDirty = false
        private set

    open fun setDirty(dirty: Boolean) {
        isDirty = dirty
    }

    /** Fires with this node when its title changes. */
    val titleChanges = Emitter<BaseNode>()

    fun titleChanged() = titleChanges.emit(this)

    open fun titleAt(i: Int): String = ""

    open fun iconAt(i: Int): QIcon? = null

    open fun getSelf(): Any = this

    /** Calls [block] on this node and all its descendants, parents first. */
    fun visit(block: (BaseNode) -> Unit) {
        block(this)
        for (child in children()) child.visit(block)
    }

    fun addChild(child: BaseNode, index: Int = childList.size) {
        child.parent = this
        childList.add(index, child)
    }

    fun removeChild(index: Int): BaseNode = childList.removeAt(index).also { it.parent = null }

    fun clearChildren() {
        childList.forEach { it.parent = null }
        childList.clear()
    }
}

/** A root node holding a list of values; those that are nodes are its children. */
class Holder<T>(vararg items: T) : BaseNode() {
    private val items = items.toMutableList()

    override val children: List<BaseNode> get() = items.filterIsInstance<BaseNode>()

    init {
        children.forEach { it.parent = this }
    }

    operator fun get(index: Int): T = items[index]

    operator fun set(index: Int, value: T) {
        (items.getOrNull(index) as? BaseNode)?.parent = null
        (value as? BaseNode)?.parent = this
        if (index == items.size) items.add(value) else items[index] = value
    }
}
