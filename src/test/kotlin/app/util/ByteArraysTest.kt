package app.util

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Test

class ByteArraysTest {
    @Test
    fun `stripByte removes every carriage return`() {
        val bytes = "a\r\nb\r\n\r".toByteArray()
        assertArrayEquals("a\nb\n".toByteArray(), ByteArrays.stripByte(bytes, 13))
    }
}
