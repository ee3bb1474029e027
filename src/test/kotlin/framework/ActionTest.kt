/*
 * Checks that ActionRef stays disabled while unbound, follows the bound action's enabled flag, and
 * runs the action only while it is bound and enabled. Of the three triggers, only the first
 * reaches the action, so runs ends at 1.
 */
package framework

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ActionTest {
    @Test
    fun `action ref forwards to the bound action while it is enabled`() {
        var runs = 0
        val action = Action { runs++ }
        val ref = ActionRef(text = "Save")
        assertFalse(ref.enabled.get())
        ref.bind(action)
        assertTrue(ref.enabled.get())
        ref.trigger()
        action.enabled.set(false)
        assertFalse(ref.enabled.get())
        ref.trigger()
        ref.bind(null)
        ref.trigger()
        assertEquals(1, runs)
    }
}
