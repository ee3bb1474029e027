package app.export

/** How data is read: one message, or a stream of length-delimited messages. */
enum class ParseMode { SINGLE, STREAM }
