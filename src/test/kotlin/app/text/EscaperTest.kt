package app.text

import app.paths.pathOf
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class EscaperTest {
    @Test
    fun `escape quotes backslashes and control characters`() {
        assertEquals("a\\\"b\\\\c\\n\\001", Escaper.escape("a\"b\\c\n\u0001"))
    }

    @Test
    fun `empty or missing text names no path`() {
        assertNull("".pathOf())
        assertNull(null.pathOf())
        assertEquals("dir", "dir".pathOf().toString())
    }
}
