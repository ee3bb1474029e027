/*
 * Checks how Property notifies listeners and how StateBox mirrors a bound source. Listeners hear
 * only real changes, disposed connections go silent, and nowAndOnChange runs once immediately
 * before it starts listening.
 */
package framework

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class PropertyTest {
    @Test
    fun `set notifies listeners of changes only`() {
        val property = Property(1)
        val seen = mutableListOf<Int>()
        property.changed().connect { seen += it }
        property.set(2)
        // Setting the current value again is not a change, so seen gets only 2 and 3.
        property.set(2)
        property.set(3)
        assertEquals(listOf(2, 3), seen)
        assertEquals(3, property.get())
    }

    @Test
    fun `disposed connection is no longer called`() {
        val property = Property("a")
        var calls = 0
        val connection = property.changes().subscribe { calls++ }
        property.set("b")
        connection.dispose()
        property.set("c")
        assertEquals(1, calls)
    }

    @Test
    fun `nowAndOnChange runs at once with the owner as receiver`() {
        val property = Property(1)
        val owner = StringBuilder()
        property.nowAndOnChange(owner) { append(it) }
        property.set(2)
        assertEquals("12", owner.toString())
    }

    @Test
    fun `state box writes through to its bound source`() {
        val source = Property(false)
        val box = StateBox(false)
        box.bindSource(source)
        source.set(true)
        assertEquals(true, box.get())
        box.set(false)
        assertEquals(false, source.get())
        // After unbinding, writes to the box no longer reach the source, which stays false.
        box.bindSource(null)
        box.set(true)
        assertFalse(source.get())
    }
}
