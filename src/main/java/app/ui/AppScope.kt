/*
 * Tracks the open windows in registration order and exposes an observable flag that is true while
 * more than one is registered.
 */
package app.ui

import framework.Property
import framework.PropertyRef

/** The program's open windows. */
object AppScope {
    private val windowList = mutableListOf<ProjectService>()
    /**
     * Recomputed after every register and unregister, so listeners see size > 1 changes as they
     * happen.
     */
    private val multiple = Property(false)

    fun windows(): List<ProjectService> = windowList.toList()

    fun hasMultipleWindows(): PropertyRef<Boolean> = multiple

    fun register(window: ProjectService) {
        windowList.add(window)
        multiple.set(windowList.size > 1)
    }

    fun unregister(window: ProjectService) {
        windowList.remove(window)
        multiple.set(windowList.size > 1)
    }

    /** The window after [window], wrapping around; null when it is the only one. */
    fun nextWindow(window: ProjectService): ProjectService? {
        if (windowList.size < 2) return null
        val index = windowList.indexOf(window)
        // Wraps around, e.g. with three windows the one at index 2 yields index 0; an unregistered
        // window gives indexOf -1, so the first window is returned.
        return windowList[(index + 1) % windowList.size]
    }

    fun newWindow(): ProjectService = ProjectService().also {
        it.openStartTabs()
        it.show()
    }
}
