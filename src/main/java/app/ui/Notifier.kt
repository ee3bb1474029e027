package app.ui

import framework.Connection
import framework.Emitter
import framework.Signal

/**
 * The components that something currently offers to the menu: a tab's widget sets them with [update] or [invoke];
 * a window's notifier follows the current tab of its [workspace]. [collectInto] lists them, nested ones included.
 */
class Notifier(private val workspace: WindowWorkspace? = null) {
    private val emitter = Emitter<Unit>()
    private var items: List<Any> = emptyList()
    private var nested: List<Connection> = emptyList()

    init {
        workspace?.currentTab?.changed?.connect { _ -> follow(workspace.components()) }
    }

    fun changes(): Signal<Unit> = emitter

    fun update(vararg items: Any?) = follow(items.filterNotNull())

    operator fun invoke(item: Any?) = update(item)

    fun collectInto(list: MutableList<Any>) {
        for (item in items) {
            if (item in list) continue
            list.add(item)
            (item as? ActionHost)?.components()?.takeIf { it !== this }?.collectInto(list)
        }
    }

    private fun follow(newItems: List<Any>) {
        nested.forEach { it.dispose() }
        items = newItems
        nested = newItems.mapNotNull { item ->
            (item as? ActionHost)?.components()?.takeIf { it !== this }?.changes()?.connect { _ -> emitter.emit(Unit) }
        }
        emitter.emit(Unit)
    }
}
