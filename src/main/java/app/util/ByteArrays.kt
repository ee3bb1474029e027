package app.util

object ByteArrays {
    /** [bytes] without any occurrence of [byte]. */
    fun stripByte(bytes: ByteArray, byte: Byte): ByteArray = bytes.filter { it != byte }.toByteArray()
}
