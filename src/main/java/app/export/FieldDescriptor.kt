/*
 * Wraps one protobuf field definition inside its parent message type and derives what the exporter
 * needs from it: a presence category, a packing decision, the wire size and bytes of a single
 * scalar value, a NotesFormat and a list of option entries. The tag size, field type, default text
 * and packable flag are computed once at construction, and packed is then set by the init block at
 * the end. resolveTypes must run before anything that reads messageType or enumType: isMap on
 * repeated message fields, getLabel, createFormat for enums and the first getOptionList for enum
 * defaults. computeSize and writeTo apply the same omission and tag rules, so the size predicted
 * for a value matches the bytes written for it.
 */
package app.export

import com.google.protobuf.CodedOutputStream
import com.google.protobuf.DescriptorProtos
import com.google.protobuf.DescriptorProtos.FeatureSet
import com.google.protobuf.DescriptorProtos.FeatureSet.RepeatedFieldEncoding
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label
import com.google.protobuf.WireFormat

/**
 * The name handed to CodeGeneration is the parent's full name and the field name joined by a dot,
 * so field "id" in "pkg.Msg" becomes "pkg.Msg.id".
 */
class FieldDescriptor(
    private val fieldProto: DescriptorProtos.FieldDescriptorProto,
    private val parent: ProtoType
) : CodeGeneration(parent.fullName + "." + fieldProto.name, null) {
    private val accessor = FieldKey(this)
    fun getFieldProto() = fieldProto
    fun getParent() = parent
    override fun getAccessor() = accessor

    private val jsonName = fieldProto.jsonName
    fun getJsonName() = jsonName

    private val number = fieldProto.number
    fun getNumber() = number

    /**
     * Computed once from the field number; computeSize adds it only for unpacked fields.
     */
    private val tagSize: Long = WireSizes.tagSize(number)
    fun getTagSize() = tagSize

    private val fieldType = FieldType.fromNumber(fieldProto.type.number)

    private val defaultValue = when (fieldType) {
        FieldType.INT32, FieldType.SINT32, FieldType.SFIXED32 -> 0
        FieldType.ENUM -> 0
        FieldType.INT64, FieldType.SINT64, FieldType.SFIXED64 -> 0L
        FieldType.UINT32, FieldType.FIXED32 -> 0.toUInt()
        FieldType.UINT64, FieldType.FIXED64 -> 0.toULong()
        FieldType.DOUBLE -> 0.0
        FieldType.FLOAT -> 0.0f
        FieldType.BOOL -> false
        FieldType.STRING -> Utf8String.empty()
        FieldType.BYTES -> byteArrayOf()
        FieldType.GROUP, FieldType.MESSAGE -> null
    }

    /**
     * Check if the given value is the default value (or null) and so omitted.
     */
    fun isDefaultValue(fieldValue: Any?): Boolean {
        if (fieldValue == null) return true
        if (getLabel() != FieldPresence.IMPLICIT) return false

        // Message and group values are not compared here; a non-null one with IMPLICIT presence
        // reaches the else branch and throws.
        return when (fieldType) {
            FieldType.INT32, FieldType.SINT32, FieldType.SFIXED32,
            FieldType.ENUM -> (fieldValue as Int) == 0

            FieldType.INT64, FieldType.SINT64, FieldType.SFIXED64 -> fieldValue as Long == 0L
            FieldType.UINT32, FieldType.FIXED32 -> fieldValue as UInt == 0.toUInt()
            FieldType.UINT64, FieldType.FIXED64 -> fieldValue as ULong == 0.toULong()
            // Comparing raw bits means -0.0 is not treated as default because its sign bit is set,
            // so it is still written; NaN is also written.
            FieldType.DOUBLE -> (fieldValue as Double).toRawBits() == 0L
            FieldType.FLOAT -> (fieldValue as Float).toRawBits() == 0
            FieldType.BOOL -> !(fieldValue as Boolean)
            FieldType.STRING -> (fieldValue as Utf8String).text().isEmpty()
            FieldType.BYTES -> (fieldValue as ByteArray).isEmpty()
            else -> throw RuntimeException()
        }
    }

    /**
     * Holds the descriptor's default text only when one was explicitly given; createFormat and
     * buildOptions both test it for null.
     */
    private val defaultText = if (fieldProto.hasDefaultValue()) {
        fieldProto.defaultValue
    } else null

    /**
     * Deferred so buildOptions first runs on getOptionList, by which time resolveTypes should have
     * set enumType for enum defaults.
     */
    private val lazyOptions = lazy { buildOptions() }

    /**
     * Returns 0 for an omitted value, otherwise the tag size (left out when packed) plus the
     * payload size. Example: an unpacked int32 holding 300 needs a 2-byte varint, giving tagSize +
     * 2; a negative int32 is sign-extended by the library and takes 10 bytes.
     */
    fun computeSize(fieldValue: Any?): Long {
        if (isDefaultValue(fieldValue)) return 0L
        val tagLength = if (packed) 0L else tagSize
        val value = when (fieldType) {
            FieldType.INT32 -> CodedOutputStream.computeInt32SizeNoTag(fieldValue as Int)
            FieldType.SINT32 -> CodedOutputStream.computeSInt32SizeNoTag(fieldValue as Int)
            FieldType.SFIXED32, FieldType.FIXED32, FieldType.FLOAT -> 4
            FieldType.INT64 -> CodedOutputStream.computeInt64SizeNoTag(fieldValue as Long)
            FieldType.SINT64 -> CodedOutputStream.computeSInt64SizeNoTag(fieldValue as Long)
            FieldType.SFIXED64, FieldType.FIXED64, FieldType.DOUBLE -> 8
            // toInt keeps the bits and the library reads them as unsigned, so 4294967295u becomes
            // -1 and still sizes as a 5-byte varint.
            FieldType.UINT32 -> CodedOutputStream.computeUInt32SizeNoTag((fieldValue as UInt).toInt())
            FieldType.UINT64 -> CodedOutputStream.computeUInt64SizeNoTag((fieldValue as ULong).toLong())
            FieldType.BOOL -> 1
            // The length is the UTF-8 byte count, not the character count, so "é" counts as 2
            // bytes.
            FieldType.STRING -> WireSizes.lengthDelimitedSize(((fieldValue as Utf8String).byteSize()))
            FieldType.BYTES -> WireSizes.lengthDelimitedSize((fieldValue as ByteArray).size)
            else -> throw RuntimeException()
        }
        return tagLength + value.toLong()
    }

    /**
     * The checks run in the same order as in computeSize so that the written bytes match the
     * computed size; the tag carries the wire type of the field type.
     */
    fun writeTo(stream: CodedOutputStream, fieldValue: Any?) {
        if (isDefaultValue(fieldValue)) return

        if (!packed) stream.writeTag(number, fieldType.wireType())
        when (fieldType) {
            FieldType.INT32 -> stream.writeInt32NoTag(fieldValue as Int)
            FieldType.SINT32 -> stream.writeSInt32NoTag(fieldValue as Int)
            FieldType.SFIXED32 -> stream.writeSFixed32NoTag(fieldValue as Int)
            FieldType.INT64 -> stream.writeInt64NoTag(fieldValue as Long)
            FieldType.SINT64 -> stream.writeSInt64NoTag(fieldValue as Long)
            FieldType.SFIXED64 -> stream.writeSFixed64NoTag(fieldValue as Long)
            FieldType.UINT32 -> stream.writeUInt32NoTag((fieldValue as UInt).toInt())
            // The bit pattern is kept by toInt, so large unsigned values are written unchanged as
            // four bytes.
            FieldType.FIXED32 -> stream.writeFixed32NoTag((fieldValue as UInt).toInt())
            FieldType.UINT64 -> stream.writeUInt64NoTag((fieldValue as ULong).toLong())
            FieldType.FIXED64 -> stream.writeFixed64NoTag((fieldValue as ULong).toLong())
            FieldType.DOUBLE -> stream.writeDoubleNoTag(fieldValue as Double)
            FieldType.FLOAT -> stream.writeFloatNoTag(fieldValue as Float)
            FieldType.BOOL -> stream.writeBoolNoTag(fieldValue as Boolean)
            // The library writes a varint length prefix before the UTF-8 bytes.
            FieldType.STRING -> stream.writeByteArrayNoTag((fieldValue as Utf8String).bytes())
            FieldType.BYTES -> stream.writeByteArrayNoTag(fieldValue as ByteArray)
            else -> throw RuntimeException()
        }
    }

    fun getFieldType() = fieldType

    /**
     * Reads messageType only for repeated message fields, because && stops early; for those fields
     * calling this before resolveTypes throws on the lateinit property.
     */
    fun isMap() = fieldProto.label == Label.LABEL_REPEATED && fieldType == FieldType.MESSAGE && messageType.isMapEntry()

    /**
     * Groups are always delimited. A non-map message field is delimited if its own feature says
     * DELIMITED, or if it does not say LENGTH_PREFIXED and the file default is delimited; map
     * fields never are.
     */
    fun isDelimited() =
        fieldProto.type == FieldDescriptorProto.Type.TYPE_GROUP ||
                (fieldProto.type == FieldDescriptorProto.Type.TYPE_MESSAGE && !isMap() &&
                        ((fieldProto.options.features.messageEncoding == FeatureSet.MessageEncoding.DELIMITED) ||
                                (fieldProto.options.features.messageEncoding != FeatureSet.MessageEncoding.LENGTH_PREFIXED &&
                                        parent.file.defaultDelimited())))

    fun getOptionList() = lazyOptions.value
    /**
     * The order of checks matters. Maps are tested before plain repeated fields because they are
     * repeated too, and proto3 optional is tested before oneof because such a field also carries a
     * oneof index. Any field left over takes the file default, except that message and group
     * fields become OPTIONAL unless that default is REQUIRED.
     */
    fun getLabel() = when {
        isMap() -> FieldPresence.MAP
        fieldProto.label == FieldDescriptorProto.Label.LABEL_REPEATED -> FieldPresence.REPEATED
        fieldProto.label == FieldDescriptorProto.Label.LABEL_REQUIRED ||
                fieldProto.options.features.fieldPresence == FeatureSet.FieldPresence.LEGACY_REQUIRED -> FieldPresence.REQUIRED

        fieldProto.proto3Optional -> FieldPresence.OPTIONAL
        fieldProto.hasOneofIndex() -> FieldPresence.ONEOF
        fieldProto.options.features.fieldPresence == FeatureSet.FieldPresence.EXPLICIT -> FieldPresence.OPTIONAL

        fieldProto.options.features.fieldPresence == FeatureSet.FieldPresence.IMPLICIT -> FieldPresence.IMPLICIT
        else -> when (val parentPresence = parent.file.defaultFieldPresence) {
            FieldPresence.REQUIRED -> FieldPresence.REQUIRED
            else -> when (fieldType) {
                FieldType.MESSAGE, FieldType.GROUP -> FieldPresence.OPTIONAL
                else -> parentPresence
            }
        }
    }

    // Only varint, 64-bit and 32-bit wire types can be packed
    private val packable = fieldProto.label == Label.LABEL_REPEATED &&
            (fieldType.wireType() == WireFormat.WIRETYPE_VARINT || fieldType.wireType() == WireFormat.WIRETYPE_FIXED64
                    || fieldType.wireType() == WireFormat.WIRETYPE_FIXED32)

    /**
     * Assigned in the init block at the end, which runs after packable has been initialized
     * because Kotlin runs initializers in declaration order.
     */
    private val packed: Boolean
    fun isPackable() = packable
    fun isPacked() = packed

    /**
     * Set only by resolveTypes; reading either one before that throws.
     */
    lateinit var messageType: ProtoType
    lateinit var enumType: EnumDescriptor
    var oneofDescriptor: OneofDescriptor? = null

    /**
     * Looks up the type name exactly as stored in the descriptor. The exception message drops its
     * first character, so ".pkg.Msg" is reported as "pkg.Msg".
     */
    fun resolveTypes(messageMap: Map<String, ProtoType>, enumMap: Map<String, EnumDescriptor>) {
        when (fieldType) {
            FieldType.MESSAGE, FieldType.GROUP -> {
                messageType =
                    messageMap[fieldProto.typeName] ?: throw UnresolvedTypeException(fieldProto.typeName.substring(1))
            }

            FieldType.ENUM -> {
                enumType = enumMap[fieldProto.typeName] ?: throw UnresolvedTypeException(fieldProto.typeName.substring(1))
            }

            else -> { /* No action */ }
        }
    }

    /**
     * A map entry's key is field 1 and its value field 2. getValue throws if the entry type lacks
     * that number, and a non-map field throws before the lookup.
     */
    fun getKeyField(): FieldDescriptor {
        if (!isMap()) throw RuntimeException()
        return messageType.getFields().getValue(1)
    }

    fun getValueField(): FieldDescriptor {
        if (!isMap()) throw RuntimeException()
        return messageType.getFields().getValue(2)
    }

    /**
     * Explicit presence (OPTIONAL, REQUIRED or ONEOF) sets the optional flag; IMPLICIT, REPEATED
     * and MAP leave it false. Singular message and group fields share WrapperType.instance, and
     * repeated or map message fields get no format.
     */
    fun createFormat(): NotesFormat? {
        val presence = getLabel()
        val optional = presence == FieldPresence.OPTIONAL || presence == FieldPresence.REQUIRED || presence == FieldPresence.ONEOF
        val hasDefaultValue = defaultText != null
        return when (fieldType) {
            FieldType.INT32, FieldType.SINT32, FieldType.SFIXED32 -> Int32Format(optional, hasDefaultValue)
            FieldType.ENUM -> EnumFormat(enumType, optional, hasDefaultValue)
            FieldType.INT64, FieldType.SINT64, FieldType.SFIXED64 -> Int64Format(optional, hasDefaultValue)
            FieldType.UINT32, FieldType.FIXED32 -> UInt32Format(optional, hasDefaultValue)
            FieldType.UINT64, FieldType.FIXED64 -> UInt64Format(optional, hasDefaultValue)
            FieldType.DOUBLE -> DoubleFormat(optional, hasDefaultValue)
            FieldType.FLOAT -> FloatFormat(optional, hasDefaultValue)
            FieldType.BOOL -> BoolFormat(optional, hasDefaultValue)
            FieldType.STRING -> StringFormat(optional, hasDefaultValue)
            FieldType.BYTES -> BytesFormat(optional, hasDefaultValue)
            FieldType.GROUP, FieldType.MESSAGE -> {
                if (presence != FieldPresence.REPEATED && presence != FieldPresence.MAP) {
                    WrapperType.instance
                } else null
            }
        }
    }

    /**
     * Entries come in a fixed order: default, packed, deprecated, lazy and weak. Integer defaults
     * are parsed and printed again, so "+5" becomes "5" and text that cannot be parsed throws.
     */
    private fun buildOptions(): List<OptionEntry> {
        val list = mutableListOf<OptionEntry>()
        if (defaultText != null) {
            val value: OptionValue = when (fieldType) {
                FieldType.INT32, FieldType.SINT32, FieldType.SFIXED32 -> NumberValue(
                    defaultText.toInt().toString()
                )

                FieldType.ENUM -> {
                    // Throws if no enum value has the default's name.
                    val enumValue = enumType.valueList().first { it.name() == defaultText }
                    EnumValueRef(enumType, enumValue.number())
                }

                FieldType.INT64, FieldType.SINT64, FieldType.SFIXED64 -> NumberValue(
                    defaultText.toLong().toString()
                )

                FieldType.UINT32, FieldType.FIXED32 -> NumberValue(defaultText.toUInt().toString())
                FieldType.UINT64, FieldType.FIXED64 -> NumberValue(defaultText.toULong().toString())
                FieldType.DOUBLE -> NumberValue(defaultText.toDoubleOrNull()?.toString() ?: defaultText) // inf, -inf, nan as written
                FieldType.FLOAT -> NumberValue(defaultText.toFloatOrNull()?.toString() ?: defaultText)
                FieldType.BOOL -> BooleanValue(defaultText.toBoolean())
                FieldType.STRING -> StringValue(defaultText)
                // Bytes defaults are kept as the descriptor's text without decoding.
                FieldType.BYTES -> StringValue(defaultText)
                else -> throw RuntimeException()
            }
            list += OptionEntry("default", value)
        }
        // Emitted for every packable field, whether packed is true or false.
        if (packable) {
            list += OptionEntry("packed", BooleanValue(packed))
        }
        if (fieldProto.options.deprecated) {
            list += OptionEntry("deprecated", BooleanValue(true))
        }
        if (fieldProto.options.lazy) {
            list += OptionEntry("lazy", BooleanValue(true))
        }
        if (fieldProto.options.weak) {
            list += OptionEntry("weak", BooleanValue(true))
        }
        return list
    }

    /**
     * In proto2 a field is packed only when the option is set true. In proto3 it is packed unless
     * the option is explicitly false, so a repeated int32 with no option is packed. In edition
     * 2023 the repeated-field encoding feature decides, falling back to the file default when
     * unset.
     */
    init {
        packed = if (packable) {
            when (parent.file.syntax) {
                Syntax.PROTO2 ->
                    fieldProto.options.packed
                Syntax.PROTO3 ->
                    !fieldProto.options.hasPacked() || fieldProto.options.packed
                Syntax.EDITION2023 ->
                    when (fieldProto.options.features.repeatedFieldEncoding) {
                        RepeatedFieldEncoding.PACKED -> true
                        RepeatedFieldEncoding.EXPANDED -> false
                        else -> parent.file.defaultPacked()
                    }
            }
        } else false
    }
}
