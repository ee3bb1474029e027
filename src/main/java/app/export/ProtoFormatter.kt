/*
 * Renders protobuf descriptors as highlighted, proto-like source text through a Qt text cursor,
 * and also renders decoded values and keys for display. createDocument picks a top-level writer by
 * descriptor kind and hands it the cursor that DocumentBuilder.build provides; the writers compose
 * the smaller helpers. Most elements pass through writeDocumented, which places leading and
 * trailing source comments around them. Type, method and enum names become anchors only when the
 * ClickHandler accepts their full name. Link writing shares one mutable anchor format across all
 * calls of the singleton.
 */
package app.export

import app.document.DocumentBuilder
import app.license.ColorRole
import app.text.Escaper
import app.ui.Registry
import io.qt.gui.QTextCharFormat
import io.qt.gui.QTextCursor
import io.qt.gui.QTextDocument
import server.ConnectionState

/**
 * Renders protobuf descriptors, values and keys as highlighted text, either into a given cursor or
 * as a new [QTextDocument] via [createDocument], linking the names that the [ClickHandler] accepts.
 */
object ProtoFormatter {
    /**
     * Picks the writer from the runtime kind of the holder, testing the kinds in the order listed;
     * a holder of any other kind throws RuntimeException.
     */
    fun createDocument(desc: FileDescriptorHolder, click: ClickHandler): QTextDocument {
        return when (desc) {
            is FileDescriptor -> DocumentBuilder.build { writeFileDocument(desc, this) }
            is FieldDescriptor -> DocumentBuilder.build { writeFieldDocument(desc, click, this) }
            is MethodDescriptor -> DocumentBuilder.build { writeMethodDocument(desc, click, this) }
            is ServiceDescriptor -> DocumentBuilder.build { writeServiceDocument(desc, click, this) }
            is EnumType -> DocumentBuilder.build { writeEnumDocument(desc, click, this) }
            is ProtoType -> DocumentBuilder.build { writeMessageDocument(desc, click, this) }
            is OneofDescriptor -> DocumentBuilder.build { writeOneofDocument(desc, click, this) }
            else -> throw RuntimeException()
        }
    }

    /**
     * Only the file header plus the syntax or edition statement and the package line are written,
     * not the file's messages or services. The header gets a null source, so it shows the bare
     * file path.
     */
    private fun writeFileDocument(desc: FileDescriptor, cursor: QTextCursor) {
        writeFileHeader(cursor, null, desc)

        // Each branch emits a statement such as syntax = "proto3", and the shared terminator below
        // ends all three with ";" and a blank line.
        when (desc.getSyntax()) {
            Syntax.PROTO2 -> {
                CursorWriter.write(cursor, ColorRole.Keyword, "syntax")
                CursorWriter.write(cursor, ColorRole.Default, " = ")
                CursorWriter.write(cursor, ColorRole.String, "\"proto2\"")
            }

            Syntax.PROTO3 -> {
                CursorWriter.write(cursor, ColorRole.Keyword, "syntax")
                CursorWriter.write(cursor, ColorRole.Default, " = ")
                CursorWriter.write(cursor, ColorRole.String, "\"proto3\"")
            }

            Syntax.EDITION2023 -> {
                CursorWriter.write(cursor, ColorRole.Keyword, "edition")
                CursorWriter.write(cursor, ColorRole.Default, " = ")
                CursorWriter.write(cursor, ColorRole.String, "\"2023\"")
            }
        }
        CursorWriter.write(cursor, ColorRole.Default, ";\n\n")

        // A file with an empty package name gets no package statement.
        if (desc.getPackageName().isNotEmpty()) {
            CursorWriter.write(cursor, ColorRole.Keyword, "package ")
            CursorWriter.write(cursor, ColorRole.Default, desc.getPackageName() + ";\n\n")
        }
    }

    /**
     * Groups take a separate path: their text is the group's message body, headed by the group
     * field itself. Other fields get a header, their own line, and then the definition of the type
     * they refer to.
     */
    private fun writeFieldDocument(desc: FieldDescriptor, click: ClickHandler, cursor: QTextCursor) {
        if (desc.getFieldType() == FieldType.GROUP) {
            writeMessageBody(cursor, desc, click)
        } else {
            writeFileHeader(cursor, desc.getSourceInfo(), desc.getParent().getFile())
            writeField(cursor, desc, click = click)

            // For a map field the value field decides which definition follows. For example,
            // map<string, Foo> is followed by the definition of Foo, and a map with a scalar value
            // adds nothing more.
            val typeField = if (desc.isMap()) {
                desc.getValueField()
            } else {
                desc
            }

            // Scalar types have no definition to show, so nothing follows the field line for them.
            if (typeField.getFieldType() == FieldType.MESSAGE) {
                cursor.insertText("\n")
                writeMessageDefinition(cursor, typeField.getMessageType(), click)
            } else if (typeField.getFieldType() == FieldType.ENUM) {
                cursor.insertText("\n")
                writeEnum(cursor, typeField.getEnumType(), click)
            }
        }
    }

    /**
     * The rpc line comes first, then the request message definition, then the response definition.
     */
    private fun writeMethodDocument(desc: MethodDescriptor, click: ClickHandler, cursor: QTextCursor) {
        writeFileHeader(cursor, desc.getSourceInfo(), desc.getService().getFile())
        writeMethod(cursor, desc, "", click)
        cursor.insertText("\n")
        writeMessageDefinition(cursor, desc.getInputType(), click)
        // When request and response are the same type, its definition is written only once.
        if (desc.getInputType() != desc.getOutputType()) {
            cursor.insertText("\n")
            writeMessageDefinition(cursor, desc.getOutputType(), click)
        }
    }

    private fun writeServiceDocument(desc: ServiceDescriptor, click: ClickHandler, cursor: QTextCursor) {
        writeService(cursor, desc, click)
    }

    private fun writeEnumDocument(desc: EnumType, click: ClickHandler, cursor: QTextCursor) {
        writeEnum(cursor, desc, click)
    }

    private fun writeMessageDocument(desc: ProtoType, click: ClickHandler, cursor: QTextCursor) {
        writeMessageDefinition(cursor, desc, click)
    }

    /**
     * A oneof is shown in isolation under the header of the file that holds its parent message,
     * without the parent message's declaration.
     */
    private fun writeOneofDocument(desc: OneofDescriptor, click: ClickHandler, cursor: QTextCursor) {
        writeFileHeader(cursor, desc.getSourceInfo(), desc.getParent().getFile())
        writeOneof(cursor, desc, "", click)
    }

    // Shows the declaring file, and the line when known, in the header style.
    fun writeFileHeader(cursor: QTextCursor, source: SourceInfo?, file: FileDescriptor) {
        cursor.mergeCharFormat(Registry.styles.headerCharFormat())
        cursor.setBlockFormat(Registry.styles.headerBlockFormat())
        val location = if (source != null) {
            source.getFile().getPath() + ":" + (source.getLine() + 1)
        } else {
            file.getPath()
        }
        CursorWriter.write(cursor, ColorRole.Filename, location + "\n")
        cursor.mergeCharFormat(Registry.styles.bodyCharFormat())
        cursor.setBlockFormat(Registry.styles.bodyBlockFormat())
    }

    /**
     * Nothing is written for a null comment or for one that is empty once newlines are trimmed
     * from both ends.
     */
    fun writeComment(cursor: QTextCursor, comment: String?, indent: String) {
        if (comment == null) {
            return
        }
        val trimmed = comment.trim('\n')
        if (trimmed.isNotEmpty()) {
            // The text after "//" is kept exactly as it appears, including any leading space. For
            // example, " a\n b" with indent "  " gives "  // a" and "  // b" on two lines.
            val commentedLines = trimmed.split("\n").joinToString("\n") { prefixLine(indent, it) }
            CursorWriter.write(cursor, ColorRole.Comment, commentedLines + "\n")
        }
    }

    private fun prefixLine(indent: String, line: String) = indent + "//" + line

    // Leading comments, then the element itself, then its trailing comment.
    fun writeDocumented(cursor: QTextCursor, source: SourceInfo?, indent: String = "", function: () -> Unit) {
        writeComment(cursor, source?.getLeadingComments(), indent)
        function()

        val trimmedSuffix = source?.getTrailingComments()?.trim('\n')
        // There are three cases. With no trailing comment, only a newline is written. A trailing
        // comment of several lines goes on its own lines below the element. A trailing comment of
        // one line stays on the element's line after two spaces.
        if (trimmedSuffix.isNullOrEmpty()) {
            cursor.insertText("\n")
        } else if (trimmedSuffix.contains('\n')) {
            cursor.insertText("\n")
            writeComment(cursor, trimmedSuffix, indent)
        } else {
            CursorWriter.write(cursor, ColorRole.Comment, "  // " + trimmedSuffix.trim() + "\n")
        }
    }

    /**
     * Shared by every link that is written; writeLinkedText changes its href before each use.
     */
    private val anchorFormat = QTextCharFormat()
    private val plainFormat = QTextCharFormat()

    init {
        anchorFormat.setAnchor(true)
        // Merging plainFormat after a link clears the anchor flag and resets the href, so text
        // written afterwards is not part of the link.
        plainFormat.setAnchor(false)
        plainFormat.setAnchorHref("")
    }

    /**
     * When the handler rejects the href, the text is written with the same role but without an
     * anchor.
     */
    private fun writeLinkedText(cursor: QTextCursor, role: ColorRole, text: String, href: String, click: ClickHandler) {
        if (click.isLink(href)) {
            anchorFormat.setAnchorHref(href)
            cursor.mergeCharFormat(anchorFormat)
            CursorWriter.write(cursor, role, text)
            cursor.mergeCharFormat(plainFormat)
        } else {
            CursorWriter.write(cursor, role, text)
        }
    }

    /**
     * Writes the type as it would appear in a declaration. Map types recurse into the key and
     * value fields. Enum and message names are written relative to the file of the field's parent
     * and linked by their full name.
     */
    fun writeFieldType(cursor: QTextCursor, fd: FieldDescriptor, click: ClickHandler) {
        if (fd.isMap()) {
            CursorWriter.write(cursor, ColorRole.Keyword, "map")
            CursorWriter.write(cursor, ColorRole.Default, "<")
            writeFieldType(cursor, fd.getKeyField(), click)
            CursorWriter.write(cursor, ColorRole.Default, ", ")
            writeFieldType(cursor, fd.getValueField(), click)
            CursorWriter.write(cursor, ColorRole.Default, ">")
        } else if (fd.getFieldType() == FieldType.ENUM) {
            writeLinkedText(cursor, ColorRole.TypeEnum, fd.getEnumType().getRelativeName(fd.getParent().getFile()), fd.getEnumType().getFullName(), click)
        } else if (fd.getFieldType() == FieldType.MESSAGE) {
            // Delimited message fields get a "group " prefix here, in addition to the separate
            // GROUP field type handled below.
            if (fd.isDelimited()) {
                CursorWriter.write(cursor, ColorRole.Keyword, "group ")
            }
            writeLinkedText(cursor, ColorRole.TypeMessage, fd.getMessageType().getRelativeName(fd.getParent().getFile()), fd.getMessageType().getFullName(), click)
        } else if (fd.getFieldType() == FieldType.GROUP) {
            CursorWriter.write(cursor, ColorRole.Keyword, "group ")
            // Group types use the message's short name rather than the relative name.
            writeLinkedText(cursor, ColorRole.TypeMessage, fd.getMessageType().getName(), fd.getMessageType().getFullName(), click)
        } else {
            // Scalar types print the lower-cased name of their FieldType constant.
            CursorWriter.write(cursor, ColorRole.TypeBuiltin, fd.getFieldType().name.lowercase())
        }
    }

    fun writeField(cursor: QTextCursor, fd: FieldDescriptor, indent: String = "", click: ClickHandler) {
        // For a group field, the comments come from the group's message type, not from the field.
        writeDocumented(cursor, if (fd.getFieldType() == FieldType.GROUP) fd.getMessageType().getSourceInfo() else fd.getSourceInfo(), indent) {
            writeFieldLine(cursor, indent, fd, click)
        }
    }

    private fun writeFieldLine(cursor: QTextCursor, indent: String, field: FieldDescriptor, click: ClickHandler) {
        // The indent is inserted as plain text, before the coloured parts are written.
        cursor.insertText(indent)
        writeKey(cursor, FieldKey(field), click)
        CursorWriter.write(cursor, ColorRole.Default, ";")
    }

    /**
     * Leaves the brace open; writeMessageBody writes the members and the closing brace after it.
     */
    private fun writeFieldHeader(
        cursor: QTextCursor,
        fd: FieldDescriptor,
        click: ClickHandler
    ) {
        writeKey(cursor, FieldKey(fd), click)
        CursorWriter.write(cursor, ColorRole.Default, " {")
    }

    /**
     * Lays out a group field like a message, with its members indented two spaces. The closing
     * brace has no newline after it, unlike writeMessageDefinition.
     */
    fun writeMessageBody(cursor: QTextCursor, fd: FieldDescriptor, click: ClickHandler) {
        val message = fd.getMessageType()
        val source = message.getSourceInfo()
        writeFileHeader(cursor, source, message.getFile())
        writeDocumented(cursor, source) {
            writeFieldHeader(cursor, fd, click)
        }

        // Each member ends its own line through writeDocumented. The extra newline between members
        // gives one blank line between them, and none after the last one. Members that are neither
        // fields nor oneofs write nothing, but a separator may still follow them.
        message.getMembers().forEach { member ->
            if (member is FieldDescriptor) {
                writeField(cursor, member, "  ", click)
            } else if (member is OneofDescriptor) {
                writeOneof(cursor, member, "  ", click)
            }
            if (member != message.getMembers().last()) {
                cursor.insertText("\n")
            }
        }
        CursorWriter.write(cursor, ColorRole.Default, "}")
    }

    private fun writeMessageHeader(cursor: QTextCursor, md: ProtoType, click: ClickHandler) {
        CursorWriter.write(cursor, ColorRole.Keyword, "message ")
        // The message is shown by its full name, which also serves as the link target.
        writeLinkedText(cursor, ColorRole.TypeMessage, md.getFullName(), md.getFullName(), click)
        CursorWriter.write(cursor, ColorRole.Default, " {")
    }

    /**
     * Writes the header and then the whole message, with its members indented two spaces, between
     * "message Name {" and "}". Its doc comment comes before the message line.
     */
    fun writeMessageDefinition(cursor: QTextCursor, md: ProtoType, click: ClickHandler) {
        val source = md.getSourceInfo()
        writeFileHeader(cursor, source, md.getFile())
        writeDocumented(cursor, source) { writeMessageHeader(cursor, md, click) }

        md.getMembers().forEach { member ->
            if (member is FieldDescriptor) {
                writeField(cursor, member, "  ", click)
            } else if (member is OneofDescriptor) {
                writeOneof(cursor, member, "  ", click)
            }

            if (member != md.getMembers().last()) {
                cursor.insertText("\n")
            }
        }

        // This closing brace ends with a newline, so a definition can be followed directly by more
        // text.
        CursorWriter.write(cursor, ColorRole.Default, "}\n")
    }

    /**
     * The service name is coloured but never linked.
     */
    private fun writeServiceHeader(cursor: QTextCursor, sd: ServiceDescriptor) {
        CursorWriter.write(cursor, ColorRole.Keyword, "service ")
        CursorWriter.write(cursor, ColorRole.Service, sd.getFullName())
        CursorWriter.write(cursor, ColorRole.Default, " {")
    }

    fun writeService(cursor: QTextCursor, sd: ServiceDescriptor, click: ClickHandler) {
        val source = sd.getSourceInfo()
        writeFileHeader(cursor, source, sd.getFile())
        writeDocumented(cursor, source) { writeServiceHeader(cursor, sd) }

        // The deprecation option is the only service option that is rendered. A blank line
        // separates it from the methods only when methods follow.
        if (sd.isDeprecated()) {
            CursorWriter.write(cursor, ColorRole.Keyword, "  option deprecated")
            CursorWriter.write(cursor, ColorRole.Default, " = true;\n")
            if (sd.getMethods().isNotEmpty()) {
                cursor.insertText("\n")
            }
        }

        // Methods are separated by one blank line, in the same way as message members.
        sd.getMethods().forEach { method ->
            writeMethod(cursor, method, "  ", click)
            if (method != sd.getMethods().last()) {
                cursor.insertText("\n")
            }
        }
        CursorWriter.write(cursor, ColorRole.Default, "}\n")
    }

    /**
     * Builds "rpc Name (stream In) returns (stream Out) {}". Each "stream " marks client or server
     * streaming. The input and output names are relative to the service's file.
     */
    private fun writeMethodLine(cursor: QTextCursor, indent: String, method: MethodDescriptor, click: ClickHandler) {
        cursor.insertText(indent)
        CursorWriter.write(cursor, ColorRole.Keyword, "rpc ")
        writeLinkedText(cursor, ColorRole.Method, method.getName(), method.getFullName(), click)
        CursorWriter.write(cursor, ColorRole.Default, " (")
        if (method.isClientStreaming()) {
            CursorWriter.write(cursor, ColorRole.Keyword, "stream ")
        }
        writeLinkedText(cursor, ColorRole.TypeMessage, method.getInputType().getRelativeName(method.getService().getFile()), method.getInputType().getFullName(), click)
        CursorWriter.write(cursor, ColorRole.Default, ") ")
        CursorWriter.write(cursor, ColorRole.Keyword, "returns")
        CursorWriter.write(cursor, ColorRole.Default, " (")
        if (method.isServerStreaming()) {
            CursorWriter.write(cursor, ColorRole.Keyword, "stream ")
        }
        writeLinkedText(cursor, ColorRole.TypeMessage, method.getOutputType().getRelativeName(method.getService().getFile()), method.getOutputType().getFullName(), click)
        CursorWriter.write(cursor, ColorRole.Default, ")")
        // A deprecated method puts its option block on the next line, at the same indent as the
        // rpc line.
        if (method.isDeprecated()) {
            CursorWriter.write(cursor, ColorRole.Default, "\n" + indent + "{ ")
            CursorWriter.write(cursor, ColorRole.Keyword, "option deprecated")
            CursorWriter.write(cursor, ColorRole.Default, " = true; }")
        } else {
            CursorWriter.write(cursor, ColorRole.Default, " {}")
        }
    }

    /**
     * The method comments and the line break come from writeDocumented; the indent is "  " inside
     * a service and "" when the method stands alone.
     */
    fun writeMethod(cursor: QTextCursor, md: MethodDescriptor, indent: String = "", click: ClickHandler) {
        writeDocumented(cursor, md.getSourceInfo(), indent) {
            writeMethodLine(cursor, indent, md, click)
        }
    }

    /**
     * The two-space indent is fixed here, because enum values are written only inside an enum
     * body.
     */
    private fun writeEnumValueLine(cursor: QTextCursor, value: EnumValueDescriptor) {
        CursorWriter.write(cursor, ColorRole.EnumValue, "  " + value.getName())
        CursorWriter.write(cursor, ColorRole.FieldNumber, " = " + value.getNumber())
        CursorWriter.write(cursor, ColorRole.Default, ";")
    }

    /**
     * The body includes the "enum Name {" line and the closing brace. The enum's own trailing
     * comment therefore lands after "}", since writeDocumented wraps the whole body.
     */
    private fun writeEnumBody(cursor: QTextCursor, ed: EnumType, click: ClickHandler) {
        CursorWriter.write(cursor, ColorRole.Keyword, "enum ")
        writeLinkedText(cursor, ColorRole.TypeEnum, ed.getFullName(), ed.getFullName(), click)
        CursorWriter.write(cursor, ColorRole.Default, " {\n")
        // Each value carries its own comments at indent "  ", and values are separated by blank
        // lines in the same way as message members.
        ed.getValues().forEach { value ->
            writeDocumented(cursor, value.getSourceInfo(), "  ") {
                writeEnumValueLine(cursor, value)
            }
            if (value != ed.getValues().last()) {
                cursor.insertText("\n")
            }
        }
        CursorWriter.write(cursor, ColorRole.Default, "}")
    }

    /**
     * Unlike the message and service writers, the newline after the closing brace comes from
     * writeDocumented.
     */
    fun writeEnum(cursor: QTextCursor, ed: EnumType, click: ClickHandler) {
        val source = ed.getSourceInfo()
        writeFileHeader(cursor, source, ed.getFile())
        writeDocumented(cursor, source) { writeEnumBody(cursor, ed, click) }
    }

    /**
     * The context description is written only when the display is NoValue, so that an absent value
     * still shows something. The nested call for field values passes a null context, so a nested
     * NoValue writes nothing at all.
     */
    fun writeValue(cursor: QTextCursor, display: DisplayValue, context: Context?) {
        if (context != null && display == NoValue) {
            CursorWriter.write(cursor, ColorRole.Default, CursorWriter.describe(context))
        }

        // An enum value with a name shows as "NAME = n"; without a name it shows as the bare
        // number. Repeated values show only a count: 1 gives "1 item", and 0 or 2 give "0 items"
        // or "2 items".
        when (display) {
            is EnumValueDisplay ->
                if (display.getName() == null) {
                    CursorWriter.write(cursor, ColorRole.Default, display.getNumber().toString())
                } else {
                    CursorWriter.write(cursor, ColorRole.EnumValue, display.getName()!!)
                    CursorWriter.write(cursor, ColorRole.EnumNumber, " = " + display.getNumber())
                }

            is TextDisplay -> CursorWriter.write(cursor, ColorRole.Default, display.getText())
            is ObjectDisplay -> writeObject(cursor, display.getValue())
            is BoolDisplay -> writeObject(cursor, display.getValue())
            is ValueDisplay -> writeObject(cursor, display.getValue())
            is RepeatedDisplay ->
                CursorWriter.write(
                    cursor,
                    ColorRole.Default,
                    if (display.getCount() == 1) "1 item" else display.getCount().toString() + " items",
                )

            is FieldValueDisplay -> {
                // A field with NoValue is shown by its name alone, with no ": " after it.
                CursorWriter.write(cursor, ColorRole.Field, display.getField().getName())
                if (display.getValue() != NoValue) {
                    CursorWriter.write(cursor, ColorRole.Default, ": ")
                    writeValue(cursor, display.getValue(), null)
                }
            }

            is EmptyMessageDisplay -> CursorWriter.write(cursor, ColorRole.Default, "empty message")
            is EmptyGroupDisplay -> CursorWriter.write(cursor, ColorRole.Default, "empty group")
            is StateDisplay ->
                CursorWriter.write(
                    cursor,
                    ColorRole.Default,
                    when (display.getState()) {
                        is ConnectionState.Connected -> "Completed"
                        is ConnectionState.Connecting -> "Aborted"
                        ConnectionState.Idle -> "Running"
                        is ConnectionState.Disconnected -> "Failed"
                    },
                )

            is NoValue -> {}
            is NullDisplay -> CursorWriter.write(cursor, ColorRole.ColorNull, "null")
        }
    }

    /**
     * Utf8String is unwrapped and written again as its plain value. Strings go through
     * formatValue. Byte arrays show only their size, and null shows as "null" in the null colour.
     */
    fun writeObject(cursor: QTextCursor, o: Any?) {
        when (o) {
            is Utf8String -> writeObject(cursor, o.getValue())
            is String -> CursorWriter.write(cursor, ColorRole.String, formatValue(o))
            is ByteArray ->
                CursorWriter.write(
                    cursor,
                    ColorRole.Default,
                    if (o.size == 1) "1 byte" else o.size.toString() + " bytes",
                )

            null -> CursorWriter.write(cursor, ColorRole.ColorNull, "null")
            else -> CursorWriter.write(cursor, ColorRole.Default, o.toString())
        }
    }

    // Strings are quoted; one with a line break is cut before it, a long one after 90 characters.
    fun formatValue(o: Any?): String =
        when (o) {
            is Utf8String -> formatValue(o.getValue())
            is String -> {
                // Finds the first '\r' or '\n'. For a string with no line break that is over 100
                // characters, the cut point becomes 90. A break past position 100 also moves the
                // cut to 90. For example, "ab\ncd" gives "ab" with the opening quote and then
                // "...". A 150-character string gives its first 90 characters. A string of exactly
                // 100 characters with no break is shown whole in quotes.
                var index = -1
                for (i in o.indices) {
                    if (o[i] == '\r' || o[i] == '\n') {
                        index = i
                        break
                    }
                }
                if (index == -1 && o.length > 100) {
                    index = 90
                }
                if (index > 100) {
                    index = 90
                }
                // A cut string gets "..." instead of a closing quote.
                if (index != -1) {
                    "\"" + o.substring(0, index) + "..."
                } else {
                    "\"$o\""
                }
            }

            is ByteArray -> o.size.toString() + " bytes"
            else -> o.toString()
        }

    /**
     * Unlike writeEnumValueLine, this has no indent and no semicolon, so it can be placed inline.
     */
    fun writeEnumValue(cursor: QTextCursor, e: EnumValueDescriptor) {
        CursorWriter.write(cursor, ColorRole.EnumValue, e.getName())
        CursorWriter.write(cursor, ColorRole.EnumNumber, " = " + e.getNumber())
    }

    /**
     * Writes one key in a form that depends on its kind. Field keys give a full declaration with a
     * label, type, name, number and options. Index, stream, oneof and unknown keys give short
     * labels. Map and list entries show their index or key in square brackets.
     */
    fun writeKey(cursor: QTextCursor, key: KeyField, click: ClickHandler) {
        when (key) {
            is StreamKey -> {
                CursorWriter.write(cursor, ColorRole.Keyword, "stream ")
                CursorWriter.write(cursor, ColorRole.TypeMessage, key.getMessageType().getFullName())
            }

            is IndexKey -> {
                CursorWriter.write(cursor, ColorRole.TypeMessage, key.getMessageType().getFullName())
                // A message key with a null index shows as the type name alone.
                if (key.getIndex() != null) {
                    CursorWriter.write(cursor, ColorRole.SquareBracket, " [")
                    CursorWriter.write(cursor, ColorRole.Default, key.getIndex().toString())
                    CursorWriter.write(cursor, ColorRole.SquareBracket, "]")
                }
            }

            is FieldKey -> {
                val label = key.getField().getPresence()
                // Only these three presence values print a label; any other presence writes no
                // keyword.
                if (label == FieldPresence.REPEATED || label == FieldPresence.OPTIONAL || label == FieldPresence.REQUIRED) {
                    CursorWriter.write(cursor, ColorRole.Keyword, label.name.lowercase() + " ")
                }

                writeFieldType(cursor, key.getField(), click)
                // Group fields skip the name, because writeFieldType has already written "group
                // Name".
                if (key.getField().getFieldType() != FieldType.GROUP) {
                    CursorWriter.write(cursor, ColorRole.Field, " " + key.getField().getName())
                }
                CursorWriter.write(cursor, ColorRole.FieldNumber, " = " + key.getField().getNumber())

                // Options appear as " [name = value, name = value]". The bracket is left out when
                // the list is empty, and no comma follows the last entry.
                val list: List<OptionEntry> = key.getField().getOptions()
                if (list.isNotEmpty()) {
                    CursorWriter.write(cursor, ColorRole.SquareBracket, " [")

                    for (i in list.indices) {
                        CursorWriter.write(cursor, ColorRole.Keyword, list[i].getName())
                        CursorWriter.write(cursor, ColorRole.Default, " = ")
                        val value = list[i].getValue()
                        if (value is TextDisplay) {
                            CursorWriter.write(cursor, ColorRole.Default, value.getText())
                        } else if (value is ObjectDisplay) {
                            writeObject(cursor, value.getValue())
                        } else if (value is BoolDisplay) {
                            writeObject(cursor, value.getValue())
                        } else if (value is ValueDisplay) {
                            writeObject(cursor, value.getValue())
                        } else if (value is EnumValueDisplay) {
                            // An enum option is shown by its name alone; its name is asserted
                            // non-null.
                            CursorWriter.write(cursor, ColorRole.EnumValue, value.getName()!!)
                        } else {
                            // An option value of any other display kind throws, after the earlier
                            // options have already been written.
                            throw RuntimeException()
                        }
                        if (i != list.size - 1) {
                            CursorWriter.write(cursor, ColorRole.Default, ", ")
                        }
                    }
                    CursorWriter.write(cursor, ColorRole.SquareBracket, "]")
                }
            }

            is OneofKey -> {
                CursorWriter.write(cursor, ColorRole.Keyword, "oneof ")
                CursorWriter.write(cursor, ColorRole.Field, key.getOneof().getName())
            }

            is UnknownKey -> {
                CursorWriter.write(cursor, ColorRole.Unknown, "unknown " + key.getWireType().name.lowercase())
                // A null number leaves only "unknown" and the lower-cased wire type name.
                if (key.getNumber() != null) {
                    CursorWriter.write(cursor, ColorRole.FieldNumber, " = " + key.getNumber())
                }
            }

            is IndexedFieldKey -> {
                writeFieldType(cursor, key.getField(), click)
                CursorWriter.write(cursor, ColorRole.Field, " " + key.getField().getName() + " ")
                CursorWriter.write(cursor, ColorRole.SquareBracket, "[")
                CursorWriter.write(cursor, ColorRole.Default, key.getIndex().toString())
                CursorWriter.write(cursor, ColorRole.SquareBracket, "]")
            }

            is Check -> {
                writeFieldType(cursor, key.getField().getValueField(), click)
                CursorWriter.write(cursor, ColorRole.Field, " " + key.getField().getName() + " ")
                CursorWriter.write(cursor, ColorRole.SquareBracket, "[")
                writeObject(cursor, key.getKey())
                CursorWriter.write(cursor, ColorRole.SquareBracket, "]")
            }

            is EscapedKey -> CursorWriter.write(cursor, ColorRole.Default, Escaper.escape(key.getValue()))
        }
    }

    /**
     * Gives a plain-text version of a key, for example "items [3]" for an indexed field. Oneof,
     * unknown, escaped and any other keys return null.
     */
    fun describeKey(key: KeyField): String? =
        when (key) {
            is FieldKey -> key.getField().getName()
            is IndexedFieldKey -> key.getField().getName() + " [" + key.getIndex() + "]"
            is Check -> key.getField().getName() + " [" + formatValue(key.getKey()) + "]"
            is IndexKey -> key.getMessageType().getName()
            is StreamKey -> key.getMessageType().getName() + " array"
            else -> null
        }

    /**
     * Writes the field's indent, declaration and semicolon; writeOneofBody uses it for each field
     * inside a oneof.
     */
    private fun writeFieldStatement(
        cursor: QTextCursor,
        indent: String,
        field: FieldDescriptor,
        click: ClickHandler
    ) {
        cursor.insertText(indent)
        writeKey(cursor, FieldKey(field), click)
        CursorWriter.write(cursor, ColorRole.Default, ";")
    }

    /**
     * The oneof fields get two more spaces of indent than the oneof line. Each field carries its
     * own comments, and the fields are separated by blank lines.
     */
    private fun writeOneofBody(cursor: QTextCursor, indent: String, od: OneofDescriptor, click: ClickHandler) {
        CursorWriter.write(cursor, ColorRole.Keyword, indent + "oneof ")
        CursorWriter.write(cursor, ColorRole.Field, od.getName())
        CursorWriter.write(cursor, ColorRole.Default, " {\n")
        val innerIndent = indent + "  "
        od.getFields().forEach { field ->
            writeDocumented(cursor, field.getSourceInfo(), innerIndent) {
                writeFieldStatement(cursor, innerIndent, field, click)
            }
            if (field != od.getFields().last()) {
                cursor.insertText("\n")
            }
        }
        // The closing brace has no newline; writeDocumented in writeOneof ends the line.
        CursorWriter.write(cursor, ColorRole.Default, indent + "}")
    }

    fun writeOneof(
        cursor: QTextCursor,
        od: OneofDescriptor,
        indent: String = "",
        click: ClickHandler
    ) {
        // The oneof's doc comment comes before the whole block, and its trailing comment comes
        // after the closing brace.
        writeDocumented(cursor, od.getSourceInfo(), indent) { writeOneofBody(cursor, indent, od, click) }
    }
}
