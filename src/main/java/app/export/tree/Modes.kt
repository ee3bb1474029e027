package app.export

/** How data is read: one message, or a stream of length-delimited messages. */
object Protocol {
    enum class ParseMode { SINGLE, STREAM }
}

typealias ParseMode = Protocol.ParseMode


typealias NameMode = app.proto.FieldNameMode
typealias NumberMode = app.proto.EnumFormat
typealias PrettyMode = app.proto.FormatStyle
typealias SelectionMode = app.proto.ExportScope
