/*
 * Turns a tree of decoded protobuf nodes into ProtoJSON text, either as a string capped by an
 * output limit or streamed as UTF-8 to an OutputStream. export first runs markSelected over the
 * tree and picks a node with findExportNode. exportText or exportToStream then pass a writer to
 * writeTree, which builds a Jackson generator and walks the nodes through writeNode. Message
 * fields go through writeFieldEntry, where shouldWrite drops empty or default-valued fields unless
 * the export scope forces them. Well-known protobuf types are re-parsed from their raw bytes by
 * the converters map, and each falls back to a plain JSON object when parsing fails.
 */
package app.export

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.core.util.DefaultIndenter
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter
import com.google.protobuf.Any as ProtoAny
import com.google.protobuf.BoolValue
import com.google.protobuf.BytesValue
import com.google.protobuf.DoubleValue
import com.google.protobuf.Duration as ProtoDuration
import com.google.protobuf.FieldMask as ProtoFieldMask
import com.google.protobuf.FloatValue
import com.google.protobuf.Int32Value
import com.google.protobuf.Int64Value
import com.google.protobuf.InvalidProtocolBufferException
import com.google.protobuf.ListValue as ProtoListValue
import com.google.protobuf.StringValue
import com.google.protobuf.Struct as ProtoStruct
import com.google.protobuf.Timestamp as ProtoTimestamp
import com.google.protobuf.UInt32Value
import com.google.protobuf.UInt64Value
import com.google.protobuf.Value as ProtoValue
import com.google.protobuf.util.Durations
import com.google.protobuf.util.FieldMaskUtil
import com.google.protobuf.util.Timestamps
import framework.BaseNode
import app.proto.NodeScopeValue
import app.proto.IndentStyle
import app.proto.FieldNameMode
import app.proto.FormatStyle
import app.proto.ExportScope
import util.OutputLimitException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.StringWriter
import java.io.Writer

/**
 * typeMap is read only by writeAny, to decode the payload of an Any whose type has no entry in
 * converters.
 */
class ProtoJsonExporter(
    settings: ExportSettings,
    private val typeMap: Map<String, ProtoType>,
) : ExporterBase(settings) {

    /**
     * Keyed by full protobuf type name. Each entry parses the bytes at once and returns a lambda
     * that only writes. A parse error is therefore thrown before anything reaches the generator,
     * which lets callers fall back cleanly.
     */
    private val converters = buildMap<String, (ByteArray) -> (JsonGenerator) -> Unit> {
        put("google.protobuf.Any", ::anyConverter)
        put("google.protobuf.Timestamp", ::timestampConverter)
        put("google.protobuf.Duration", ::durationConverter)
        put("google.protobuf.FieldMask", ::fieldMaskConverter)
        put("google.protobuf.BoolValue", ::boolValueConverter)
        put("google.protobuf.Int32Value", ::int32ValueConverter)
        put("google.protobuf.UInt32Value", ::uint32ValueConverter)
        put("google.protobuf.Int64Value", ::int64ValueConverter)
        put("google.protobuf.UInt64Value", ::uint64ValueConverter)
        put("google.protobuf.StringValue", ::stringValueConverter)
        put("google.protobuf.BytesValue", ::bytesValueConverter)
        put("google.protobuf.FloatValue", ::floatValueConverter)
        put("google.protobuf.DoubleValue", ::doubleValueConverter)
        put("google.protobuf.Struct", ::structConverter)
        put("google.protobuf.Value", ::valueConverter)
        put("google.protobuf.ListValue", ::listValueConverter)
    }

    /**
     * markSelected must run before writing, because writing checks `included` at every level. The
     * ALL node scope selects the whole tree from the root down.
     */
    override fun export(tree: NodeTree): ExportResult {
        markSelected(tree.root, settings.nodeScope == NodeScopeValue.ALL)
        val node = findExportNode(tree.root)
            ?: return ExportResult("ProtoJSON data:", "The selected nodes cannot be exported as ProtoJSON", false, false)
        // When result.limitReached is true, the text is cut off at the limit, and limitNotice is
        // appended to the title to say so.
        val result = exportText(node, outputLimit)
        val title = buildString {
            append("ProtoJSON data:")
            if (result.limitReached) {
                append(limitNotice)
            }
        }
        return ExportResult(title, result.text, true, true)
    }

    override fun actionLabel(rootNode: TreeNode) = "Copy as ProtoJSON"

    /**
     * A null limit writes unbounded into the StringWriter. Otherwise IndentingWriter enforces the
     * limit, and the caught OutputLimitException turns into a partial result: whatever reached the
     * StringWriter before the throw is returned with limitReached set.
     */
    override fun exportText(node: TreeNode, limit: Int?): ExportText {
        val writer = StringWriter()
        var limitReached = false
        try {
            if (limit != null) {
                IndentingWriter(writer, limit)
            } else {
                writer
            }.let { writeTree(node, it) }
        } catch (_: OutputLimitException) {
            limitReached = true
        }
        return ExportText(writer.toString(), limitReached)
    }

    /**
     * `use` closes the OutputStreamWriter, and that also closes the caller's stream. The generator
     * itself never closes its target, because createGenerator disables AUTO_CLOSE_TARGET.
     */
    override fun exportToStream(node: TreeNode, output: OutputStream) {
        OutputStreamWriter(output, Charsets.UTF_8).use { writeTree(node, it) }
    }

    /**
     * Selection flows down and inclusion flows up. childSelected passes an ancestor's selection to
     * every descendant. A RawNode or UnknownNode becomes selected only if one of its children is
     * included. `map` visits every child before `any` is checked; `any` alone would stop marking
     * after the first included child. Example: a selected parent with children [RawNode without
     * children, StringNode] leaves RawNode unselected, selects StringNode, and selects the parent.
     */
    override fun markSelected(node: BaseNode, selected: Boolean): Boolean {
        val childSelected = selected || node.selected
        val hasIncludedChild = node.children.map { markSelected(it, childSelected) }.any { it }
        node.selected = hasIncludedChild || (node !is RawNode && node !is UnknownNode && childSelected)

        return node.included
    }

    /**
     * findExportNode relies on this, and only root messages, containers and root nodes count as
     * exportable.
     */
    override fun isSupportedNode(node: BaseNode) = when (node) {
        is RootMessage, is ContainerNode, is RootNode -> true
        else -> false
    }

    /**
     * With PRETTY_PRINT, arrays and objects share one indenter. For example, SPACES with
     * indentSize 2 indents each level by two spaces and ends lines with settings.lineSeparator.
     * Any other formatting sets no pretty printer, which gives compact output.
     */
    private fun createGenerator(writer: Writer): JsonGenerator {
        val factory = JsonFactory()
        val generator = factory.createGenerator(writer)

        // Without this, generator.close() in writeTree would also close the writer, and the
        // trailing line separator could not be written after it.
        generator.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET)

        if (settings.formatting == FormatStyle.PRETTY_PRINT) {
            val indentString = when (settings.indentStyle) {
                IndentStyle.TAB -> "\t"
                IndentStyle.SPACES -> " ".repeat(settings.indentSize)
            }
            val printer = DefaultPrettyPrinter().apply {
                indentArraysWith(DefaultIndenter(indentString, settings.lineSeparator))
                indentObjectsWith(DefaultIndenter(indentString, settings.lineSeparator))
            }
            generator.setPrettyPrinter(printer)
        }

        return generator
    }

    /**
     * Writes the entire node tree to [writer] as a ProtoJSON stream.
     *
     * Opens a [JsonGenerator] and delegates to [writeNode]. The generator is closed explicitly to
     * flush buffered content before the optional trailing line separator is appended.
     */
    private fun writeTree(node: TreeNode, writer: Writer) {
        val generator = createGenerator(writer)

        writeNode(node, generator)
        generator.close()

        if (settings.endWithNewline) {
            writer.write(settings.lineSeparator)
        }
    }

    /**
     * A RepeatedNode is never written as a single entry. Each of its included elements goes to
     * writeFieldEntry on its own, and that keeps RepeatedNode away from writeNode, which throws
     * for it.
     */
    private fun writeChildren(generator: JsonGenerator, node: TreeNode) {
        for (child in node.children) {
            if (!child.included) {
                continue
            } else if (child is RepeatedNode) {
                for (c in child.children) {
                    if (c.included) {
                        writeFieldEntry(generator, c)
                    }
                }
            } else {
                writeFieldEntry(generator, child)
            }
        }
    }

    /**
     * Dispatches on the node kind and writes exactly one JSON value for each call, recursing for
     * containers.
     */
    private fun writeNode(node: TreeNode, generator: JsonGenerator) {
        when (node) {
            is MessageNode -> {
                generator.writeStartObject()
                // Field names are taken by position, so node.fieldNames must line up index for
                // index with node.children.
                node.children.forEachIndexed { i, child ->
                    if (child.included) {
                        generator.writeFieldName(node.fieldNames[i].toString())
                        writeNode(child, generator)
                    }
                }
                generator.writeEndObject()
            }
            is SpecialNode -> {
                generator.writeStartArray()
                for (child in node.children) {
                    if (child.included) writeNode(child, generator)
                }
                generator.writeEndArray()
            }
            is ListNode -> {
                generator.writeStartArray()
                for (child in node.children) {
                    if (child.included) writeNode(child, generator)
                }
                generator.writeEndArray()
            }
            is BytesNode -> generator.writeBinary(node.value)
            is UInt32Node -> generator.writeRawValue(node.wrapValue().value.toString())
            is UInt64Node -> generator.writeString(node.wrapValue().value.toString())
            is Int32Node -> generator.writeNumber(node.wrapValue().value)
            is LongValueField -> generator.writeString(node.wrapValue().value.toString())
            is IntNode -> generator.writeNumber(node.wrapValue().value)
            is LongNode -> generator.writeString(node.wrapValue().value.toString())
            is ShortNode -> generator.writeNumber(node.wrapValue().value)
            is SInt64Node -> generator.writeString(node.wrapValue().value.toString())
            is UInt32ValueNode -> generator.writeRawValue(node.wrapValue().value.toString())
            is ULongNode -> generator.writeString(node.wrapValue().value.toString())
            is DoubleNode -> generator.writeNumber(node.wrapValue().value)
            is FloatNode -> generator.writeNumber(node.wrapValue().value)
            is StringNode -> generator.writeString(node.wrapValue().value.value)
            is BoolNode -> generator.writeBoolean(node.wrapValue().value)
            is NullField -> generator.writeNull()
            is EnumValueNode -> {
                // A google.protobuf.NullValue enum holding 0 becomes JSON null. Other values are
                // written as a number when EnumFormat.NUMBER is set or the value has no known
                // name, and as the name otherwise.
                if (
                    node.descriptor.enumType.fullName == "google.protobuf.NullValue" &&
                    node.wrapValue().value == 0
                ) {
                    generator.writeNull()
                } else if (settings.enumFormat == app.proto.EnumFormat.NUMBER || node.enumValue.name == null) {
                    generator.writeNumber(node.wrapValue().value)
                } else {
                    generator.writeString(node.enumValue.name)
                }
            }
            is RootMessage, is ProtoMessageNode -> {
                // Well-known types are looked up by full name and rebuilt from node.bytes. A parse
                // failure, or an IllegalArgumentException (for example from Timestamps.toString on
                // an out-of-range timestamp), is swallowed, and the message is then written as an
                // ordinary object of its fields.
                val converter = converters[(node as ProtoNode).protoType.fullName]

                if (converter != null) {
                    try {
                        return converter.invoke(node.bytes).invoke(generator)
                    } catch (_: InvalidProtocolBufferException) {
                    } catch (_: IllegalArgumentException) {
                    }
                }

                generator.writeStartObject()
                writeChildren(generator, node)
                generator.writeEndObject()
            }
            is RepeatedNode -> throw RuntimeException()
            is UnknownNode, is RawNode, is OneofNode, is ReferenceNode -> {
                // These kinds have no JSON form here, and reaching one throws out of the whole
                // export.
                throw RuntimeException()
            }
        }
    }

    /**
     * Determines whether a field should be written to the JSON output.
     *
     * [NullField] nodes of the `google.protobuf.NullValue` enum or of a `google.protobuf.Value`
     * wrapper are never written. Otherwise [ExportSettings.exportScope] may force the field to be
     * written; failing that, fields holding their implicit default value and messages or lists
     * without included children are skipped.
     */
    private fun shouldWrite(node: TreeNode): Boolean {
        // These null checks run before the scope check, so no export scope can force such a field
        // to be written.
        if (node is NullField) {
            val format = node.descriptor.createFormat()

            if (format is EnumFormat && format.enumType.fullName == "google.protobuf.NullValue") {
                return false
            } else if (format is WrapperType &&
                node.descriptor.messageType.fullName == "google.protobuf.Value"
            ) {
                return false
            }
        }

        // ROOT_NODE forces nothing, SELECTED_NODES forces only selected nodes, and ALL_NODES
        // forces every field, including default values.
        if (when (settings.exportScope) {
                ExportScope.ROOT_NODE -> false
                ExportScope.SELECTED_NODES -> node.selected
                ExportScope.ALL_NODES -> true
            }
        ) return true

        // Default-value skipping applies only to fields with IMPLICIT presence. An implicit int32
        // holding 0 is skipped, while an explicit-presence int32 holding 0 is still written.
        // Messages and lists are skipped when none of their children is included, whatever their
        // presence.
        if (when (node) {
                is MessageNode -> node.children.none { it.included }
                is ListNode -> node.children.none { it.included }
                is BytesNode -> node.descriptor.label == FieldPresence.IMPLICIT && node.value.isEmpty()
                is StringNode ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value.isEmpty()
                is LongValueNode ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value == 0L
                is UInt32Node -> node.descriptor.label == FieldPresence.IMPLICIT && node.value.toInt() == 0
                is UInt64Node ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value.toLong() == 0L
                is Int32Node -> node.descriptor.label == FieldPresence.IMPLICIT && node.value == 0
                is LongValueField ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value == 0L
                is FloatNode ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value == 0f
                is DoubleNode ->
                    node.descriptor.label ==
                        FieldPresence.IMPLICIT &&
                        node.value == 0.0
                is NullField -> true

                is SpecialNode, is UnknownNode, is RawNode, is OneofNode, is ReferenceNode, is RepeatedNode -> {
                    // These kinds must not appear as message fields here, and reaching one aborts
                    // the export.
                    throw RuntimeException()
                }
                is RootMessage, is ProtoMessageNode -> false
            }
        ) return false

        return true
    }

    /**
     * The key comes from the field descriptor. NAME_ORIGINAL uses the name as declared, and
     * NAME_JSON uses the descriptor's JSON name, which defaults to lowerCamelCase, so user_id
     * becomes userId. keyField must be a FieldKey, or the cast throws.
     */
    private fun writeFieldEntry(generator: JsonGenerator, node: TreeNode) {
        if (shouldWrite(node)) {
            val field = (node.keyField as FieldKey).descriptor
            val name =
                when (settings.fieldNameMode) {
                    FieldNameMode.NAME_ORIGINAL -> field.name
                    FieldNameMode.NAME_JSON -> field.jsonName
                }
            generator.writeFieldName(name)
            writeNode(node, generator)
        }
    }

    private fun writeAny(any: ProtoAny, generator: JsonGenerator) {
        val typeName = any.typeUrl.substringAfterLast('/')
        val bytes = any.value.toByteArray()
        generator.writeStartObject()
        generator.writeStringField("@type", any.typeUrl)
        var handled = false
        val converter = converters[typeName]

        if (converter != null) {
            try {
                // The parse happens here, before the "value" field name is written, so a failed
                // parse leaves no field name without a value.
                val write = converter(bytes)
                generator.writeFieldName("value")
                write.invoke(generator)
                handled = true
            } catch (_: InvalidProtocolBufferException) {
            } catch (_: IllegalArgumentException) {
            }
        }

        if (!handled) {
            val type = typeMap[typeName]

            if (type != null) {
                try {
                    val node = decodeFile(type, bytes, ParseMode.SINGLE)
                    // The freshly decoded tree has no selection state yet. Selecting it all makes
                    // writeChildren include every field that shouldWrite accepts.
                    markSelected(node, true)
                    writeChildren(generator, node)
                    handled = true
                } catch (_: InvalidProtocolBufferException) {
                }
            }
        }

        if (!handled) {
            generator.writeBinaryField("value", bytes)
        }

        generator.writeEndObject()
    }

    /**
     * Keys are written in the iteration order of fieldsMap, and each value goes through
     * writeValue, which recurses into nested structs and lists.
     */
    private fun writeStruct(struct: ProtoStruct, generator: JsonGenerator) {
        generator.writeStartObject()

        struct.fieldsMap.forEach { (k, v) ->
            generator.writeFieldName(k)
            writeValue(v, generator)
        }

        generator.writeEndObject()
    }

    /**
     * KIND_NOT_SET is written as null, the same as an explicit NULL_VALUE. Numbers are always
     * doubles, as Value stores them.
     */
    private fun writeValue(value: ProtoValue, generator: JsonGenerator) {
        when (value.kindCase) {
            ProtoValue.KindCase.NULL_VALUE -> generator.writeNull()
            ProtoValue.KindCase.STRING_VALUE -> generator.writeString(value.stringValue)
            ProtoValue.KindCase.BOOL_VALUE -> generator.writeBoolean(value.boolValue)
            ProtoValue.KindCase.NUMBER_VALUE -> generator.writeNumber(value.numberValue)
            ProtoValue.KindCase.STRUCT_VALUE -> writeStruct(value.structValue, generator)
            ProtoValue.KindCase.LIST_VALUE -> writeListValue(value.listValue, generator)
            ProtoValue.KindCase.KIND_NOT_SET -> generator.writeNull()
        }
    }

    /**
     * Each element goes through writeValue, so lists nested inside lists or structs recurse as
     * deep as the data goes.
     */
    private fun writeListValue(value: ProtoListValue, generator: JsonGenerator) {
        generator.writeStartArray()

        value.valuesList.forEach {
            writeValue(it, generator)
        }

        generator.writeEndArray()
    }

    /**
     * writeAny may consult converters again for the inner type, so an Any nested in an Any is
     * handled by the same recursion.
     */
    private fun anyConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val any = ProtoAny.parseFrom(bytes)
        return { writeAny(any, it) }
    }

    /**
     * Timestamps.toString produces RFC 3339 text in UTC, and it throws IllegalArgumentException
     * for out-of-range values, which writeNode catches.
     */
    private fun timestampConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val timestamp = ProtoTimestamp.parseFrom(bytes)
        val value = Timestamps.toString(timestamp)
        return { it.writeString(value) }
    }

    /**
     * Durations.toString formats seconds with a trailing "s", for example 1.5s, and rejects
     * invalid durations with IllegalArgumentException.
     */
    private fun durationConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val duration = ProtoDuration.parseFrom(bytes)
        val value = Durations.toString(duration)
        return { it.writeString(value) }
    }

    /**
     * toJsonString converts each path to lowerCamelCase and joins them with commas, so the paths
     * ["user_id", "name"] become "userId,name".
     */
    private fun fieldMaskConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val fieldMask = ProtoFieldMask.parseFrom(bytes)
        val value = FieldMaskUtil.toJsonString(fieldMask)
        return { it.writeString(value) }
    }

    private fun boolValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = BoolValue.parseFrom(bytes).value
        return { it.writeBoolean(value) }
    }

    private fun int32ValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = Int32Value.parseFrom(bytes).value
        return { it.writeNumber(value) }
    }

    /**
     * The protobuf Java API holds uint32 in a signed Int, and toUInt reinterprets its bits, so -1
     * becomes 4294967295, written as an unquoted number.
     */
    private fun uint32ValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = UInt32Value.parseFrom(bytes).value.toUInt().toString()
        return { it.writeRawValue(value) }
    }

    /**
     * int64 values are written as quoted strings, matching the handling of 64-bit fields in
     * writeNode.
     */
    private fun int64ValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = Int64Value.parseFrom(bytes).value.toString()
        return { it.writeString(value) }
    }

    /**
     * The signed Long is reinterpreted as unsigned, so -1 becomes "18446744073709551615", written
     * as a quoted string.
     */
    private fun uint64ValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = UInt64Value.parseFrom(bytes).value.toULong().toString()
        return { it.writeString(value) }
    }

    private fun stringValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = StringValue.parseFrom(bytes).value
        return { it.writeString(value) }
    }

    /**
     * writeBinary base64-encodes the unwrapped bytes, matching how BytesNode fields are written.
     */
    private fun bytesValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = BytesValue.parseFrom(bytes).value.toByteArray()
        return { it.writeBinary(value) }
    }

    private fun floatValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = FloatValue.parseFrom(bytes).value
        return { it.writeNumber(value) }
    }

    private fun doubleValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = DoubleValue.parseFrom(bytes).value
        return { it.writeNumber(value) }
    }

    /**
     * Parsing happens here, and writeStruct renders the struct as a plain JSON object with no
     * wrapper.
     */
    private fun structConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val struct = ProtoStruct.parseFrom(bytes)
        return { writeStruct(struct, it) }
    }

    /**
     * A bare Value becomes whatever JSON value its kind holds, with null when no kind is set.
     */
    private fun valueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = ProtoValue.parseFrom(bytes)
        return { writeValue(value, it) }
    }

    /**
     * A bare ListValue becomes a plain JSON array.
     */
    private fun listValueConverter(bytes: ByteArray): (JsonGenerator) -> Unit {
        val value = ProtoListValue.parseFrom(bytes)
        return { writeListValue(value, it) }
    }
}
