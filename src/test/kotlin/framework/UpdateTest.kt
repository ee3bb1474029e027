/*
 * Checks updateFunction, which runs its block once immediately and again when something it depends
 * on changes. It tracks only the properties read during its latest run.
 */
package framework

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class UpdateTest {
    @Test
    fun `only properties read in the last run are tracked`() {
        val useA = Property(true)
        val a = Property(1)
        val b = Property(10)
        var runs = 0
        updateFunction(Dispatcher.Default) {
            runs++
            if (track(useA)) track(a) else track(b)
        }
        // The first run read useA and a; this change re-runs the block, which now reads useA and
        // b, so the later change to a is ignored and runs stays 2.
        useA.set(false)
        a.set(2)
        assertEquals(2, runs)
        b.set(11)
        assertEquals(3, runs)
    }

    @Test
    fun `triggerOn re-runs and dispose stops updates`() {
        val signal = Emitter<Unit>()
        val property = Property(0)
        var runs = 0
        val update = updateFunction(Dispatcher.Default) {
            runs++
            watch(property)
        }
        update.triggerOn(signal)
        signal.emit(Unit)
        assertEquals(2, runs)
        update.dispose()
        signal.emit(Unit)
        property.set(1)
        assertEquals(2, runs)
    }

    @Test
    fun `dispatcher of a signal re-runs on that signal`() {
        val nodesUpdated = Emitter<Unit>()
        var runs = 0
        // Besides the first run, emitting the dispatcher's signal runs the block once more.
        updateFunction(Dispatcher.of(nodesUpdated)) { runs++ }
        nodesUpdated.emit(Unit)
        assertEquals(2, runs)
    }
}
