package app.text

/** Escapes text for a quoted string in Protocol Buffers text format. */
object Escaper {
    fun escape(text: String): String = buildString {
        for (c in text) {
            when (c) {
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\'' -> append("\\'")
                else -> if (c < ' ' || c == '\u007f') append("\\%03o".format(c.code)) else append(c)
            }
        }
    }
}
