package app.export

import util.OutputLimitException
import java.io.Writer

/** Passes text on to [writer] until [limit] characters are written, then throws [OutputLimitException]. */
class IndentingWriter(private val writer: Writer, private val limit: Int) : Writer() {
    private var written = 0L

    override fun write(cbuf: CharArray, off: Int, len: Int) {
        // Room never goes below zero. The part that fits is written before the throw. Example:
        // with limit 10 and 8 written, a write of 5 passes 2 characters on, then throws.
        val room = (limit - written).coerceAtLeast(0).toInt()
        writer.write(cbuf, off, minOf(len, room))
        written += minOf(len, room)
        if (len > room) throw OutputLimitException("Output limit of $limit characters reached")
    }

    override fun flush() = writer.flush()

    override fun close() = writer.close()
}
