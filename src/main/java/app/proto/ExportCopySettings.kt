/*
 * Holds the ten output options of one proto3 settings message, covering hex case, Base64 alphabet,
 * line wrapping, field naming, enum rendering, indentation and line endings, together with the
 * ProtoAdapter that reads and writes it. Field numbers run 1 to 10 in declaration order. Encoding
 * skips each field equal to its default and decoding starts from those defaults, so a message with
 * all defaults encodes to its unknown bytes alone. Enum numbers outside the known constants are
 * kept as unknown varint fields instead of failing the decode, so they reach the output again when
 * the message is re-encoded.
 */
package app.proto

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

/**
 * Instances are immutable; a change is made with copy, which carries the unknown bytes along
 * unless they are replaced.
 */
class ExportCopySettings(
    val hexCase: HexCase = HexCase.LOWERCASE,
    val base64Alphabet: Base64Alphabet = Base64Alphabet.STANDARD,
    val wrapEnabled: Boolean = false,
    val wrapWidth: Int = 0,
    val fieldNameMode: FieldNameMode = FieldNameMode.NAME_JSON,
    val enumFormat: EnumFormat = EnumFormat.NAME,
    val indentStyle: IndentStyle = IndentStyle.SPACES,
    val indentSpaces: Int = 0,
    val newlineFormat: NewlineFormat = NewlineFormat.UNIX,
    val endWithNewline: Boolean = false,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ExportCopySettings, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown bytes take part in equality, so two settings with the same visible options but
     * different unknown bytes compare unequal, and a caller that skips work when old and new
     * values are equal will treat them as changed.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ExportCopySettings) return false
        if (unknownFields != other.unknownFields) return false
        if (hexCase != other.hexCase) return false
        if (base64Alphabet != other.base64Alphabet) return false
        if (wrapEnabled != other.wrapEnabled) return false
        if (wrapWidth != other.wrapWidth) return false
        if (fieldNameMode != other.fieldNameMode) return false
        if (enumFormat != other.enumFormat) return false
        if (indentStyle != other.indentStyle) return false
        if (indentSpaces != other.indentSpaces) return false
        if (newlineFormat != other.newlineFormat) return false
        if (endWithNewline != other.endWithNewline) return false
        return true
    }

    /**
     * Each step multiplies by 37 and adds the next field's hash, letting Int overflow wrap; the
     * result is cached in the base class's hashCode, where 0 means not yet computed.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + hexCase.hashCode()
            result = result * 37 + base64Alphabet.hashCode()
            result = result * 37 + wrapEnabled.hashCode()
            result = result * 37 + wrapWidth.hashCode()
            result = result * 37 + fieldNameMode.hashCode()
            result = result * 37 + enumFormat.hashCode()
            result = result * 37 + indentStyle.hashCode()
            result = result * 37 + indentSpaces.hashCode()
            result = result * 37 + newlineFormat.hashCode()
            result = result * 37 + endWithNewline.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * unknownFields are not printed, so two unequal values can print the same text.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """hexCase=$hexCase"""
        result += """base64Alphabet=$base64Alphabet"""
        result += """wrapEnabled=$wrapEnabled"""
        result += """wrapWidth=$wrapWidth"""
        result += """fieldNameMode=$fieldNameMode"""
        result += """enumFormat=$enumFormat"""
        result += """indentStyle=$indentStyle"""
        result += """indentSpaces=$indentSpaces"""
        result += """newlineFormat=$newlineFormat"""
        result += """endWithNewline=$endWithNewline"""
        return result.joinToString(prefix = "ExportCopySettings{", separator = ", ", postfix = "}")
    }

    /**
     * Every parameter defaults to the current value, so copy(wrapWidth = 80) changes one option
     * and keeps all others, including the unknown bytes.
     */
    fun copy(
        hexCase: HexCase = this.hexCase,
        base64Alphabet: Base64Alphabet = this.base64Alphabet,
        wrapEnabled: Boolean = this.wrapEnabled,
        wrapWidth: Int = this.wrapWidth,
        fieldNameMode: FieldNameMode = this.fieldNameMode,
        enumFormat: EnumFormat = this.enumFormat,
        indentStyle: IndentStyle = this.indentStyle,
        indentSpaces: Int = this.indentSpaces,
        newlineFormat: NewlineFormat = this.newlineFormat,
        endWithNewline: Boolean = this.endWithNewline,
        unknownFields: ByteString = this.unknownFields,
    ): ExportCopySettings = ExportCopySettings(hexCase, base64Alphabet, wrapEnabled, wrapWidth, fieldNameMode, enumFormat, indentStyle, indentSpaces, newlineFormat, endWithNewline, unknownFields)

    companion object {
        // @JvmField lets Java code read ExportCopySettings.ADAPTER as a static field.
        @JvmField
        val ADAPTER: ProtoAdapter<ExportCopySettings> = object : ProtoAdapter<ExportCopySettings>(
            FieldEncoding.LENGTH_DELIMITED,
            ExportCopySettings::class,
            "type.googleapis.com/pb.ExportCopySettings",
            Syntax.PROTO_3,
            null,
            "userdata.proto"
        ) {
            // The sum must match what encode writes. Each present field costs one key byte for
            // tags 1 to 10 plus its varint: hexCase UPPERCASE adds 1 + 1 = 2, wrapWidth 80 adds 1
            // + 1 = 2 and wrapWidth 200 adds 1 + 2 = 3, while a negative int32 takes a 10-byte
            // varint.
            override fun encodedSize(value: ExportCopySettings): Int {
                var size = value.unknownFields.size
                if (value.hexCase != HexCase.LOWERCASE) size += HexCase.ADAPTER.encodedSizeWithTag(1, value.hexCase)
                if (value.base64Alphabet != Base64Alphabet.STANDARD) size += Base64Alphabet.ADAPTER.encodedSizeWithTag(2, value.base64Alphabet)
                if (value.wrapEnabled != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(3, value.wrapEnabled)
                if (value.wrapWidth != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(4, value.wrapWidth)
                if (value.fieldNameMode != FieldNameMode.NAME_JSON) size += FieldNameMode.ADAPTER.encodedSizeWithTag(5, value.fieldNameMode)
                if (value.enumFormat != EnumFormat.NAME) size += EnumFormat.ADAPTER.encodedSizeWithTag(6, value.enumFormat)
                if (value.indentStyle != IndentStyle.SPACES) size += IndentStyle.ADAPTER.encodedSizeWithTag(7, value.indentStyle)
                if (value.indentSpaces != 0) size += ProtoAdapter.INT32.encodedSizeWithTag(8, value.indentSpaces)
                if (value.newlineFormat != NewlineFormat.UNIX) size += NewlineFormat.ADAPTER.encodedSizeWithTag(9, value.newlineFormat)
                if (value.endWithNewline != false) size += ProtoAdapter.BOOL.encodedSizeWithTag(10, value.endWithNewline)
                return size
            }

            // Known fields go out in tag order, then the unknown bytes, so fields preserved from
            // an earlier decode end up after the known ones.
            override fun encode(writer: ProtoWriter, value: ExportCopySettings) {
                if (value.hexCase != HexCase.LOWERCASE) HexCase.ADAPTER.encodeWithTag(writer, 1, value.hexCase)
                if (value.base64Alphabet != Base64Alphabet.STANDARD) Base64Alphabet.ADAPTER.encodeWithTag(writer, 2, value.base64Alphabet)
                if (value.wrapEnabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.wrapEnabled)
                if (value.wrapWidth != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.wrapWidth)
                if (value.fieldNameMode != FieldNameMode.NAME_JSON) FieldNameMode.ADAPTER.encodeWithTag(writer, 5, value.fieldNameMode)
                if (value.enumFormat != EnumFormat.NAME) EnumFormat.ADAPTER.encodeWithTag(writer, 6, value.enumFormat)
                if (value.indentStyle != IndentStyle.SPACES) IndentStyle.ADAPTER.encodeWithTag(writer, 7, value.indentStyle)
                if (value.indentSpaces != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.indentSpaces)
                if (value.newlineFormat != NewlineFormat.UNIX) NewlineFormat.ADAPTER.encodeWithTag(writer, 9, value.newlineFormat)
                if (value.endWithNewline != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.endWithNewline)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer prepends, so the calls run from the unknown bytes down to tag 1
            // and the finished bytes match the forward encoder's order.
            override fun encode(writer: ReverseProtoWriter, value: ExportCopySettings) {
                writer.writeBytes(value.unknownFields)
                if (value.endWithNewline != false) ProtoAdapter.BOOL.encodeWithTag(writer, 10, value.endWithNewline)
                if (value.newlineFormat != NewlineFormat.UNIX) NewlineFormat.ADAPTER.encodeWithTag(writer, 9, value.newlineFormat)
                if (value.indentSpaces != 0) ProtoAdapter.INT32.encodeWithTag(writer, 8, value.indentSpaces)
                if (value.indentStyle != IndentStyle.SPACES) IndentStyle.ADAPTER.encodeWithTag(writer, 7, value.indentStyle)
                if (value.enumFormat != EnumFormat.NAME) EnumFormat.ADAPTER.encodeWithTag(writer, 6, value.enumFormat)
                if (value.fieldNameMode != FieldNameMode.NAME_JSON) FieldNameMode.ADAPTER.encodeWithTag(writer, 5, value.fieldNameMode)
                if (value.wrapWidth != 0) ProtoAdapter.INT32.encodeWithTag(writer, 4, value.wrapWidth)
                if (value.wrapEnabled != false) ProtoAdapter.BOOL.encodeWithTag(writer, 3, value.wrapEnabled)
                if (value.base64Alphabet != Base64Alphabet.STANDARD) Base64Alphabet.ADAPTER.encodeWithTag(writer, 2, value.base64Alphabet)
                if (value.hexCase != HexCase.LOWERCASE) HexCase.ADAPTER.encodeWithTag(writer, 1, value.hexCase)
            }

            // Every var starts at the value the encoders omit, so an absent field decodes to the
            // same default the sender held.
            override fun decode(reader: ProtoReader): ExportCopySettings {
                var hexCase: HexCase = HexCase.LOWERCASE
                var base64Alphabet: Base64Alphabet = Base64Alphabet.STANDARD
                var wrapEnabled: Boolean = false
                var wrapWidth: Int = 0
                var fieldNameMode: FieldNameMode = FieldNameMode.NAME_JSON
                var enumFormat: EnumFormat = EnumFormat.NAME
                var indentStyle: IndentStyle = IndentStyle.SPACES
                var indentSpaces: Int = 0
                var newlineFormat: NewlineFormat = NewlineFormat.UNIX
                var endWithNewline: Boolean = false
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // A number HexCase does not define leaves hexCase at LOWERCASE and records
                        // the raw number as an unknown varint under tag 1: reading tag 1 with
                        // value 7 yields LOWERCASE here, and re-encoding writes tag 1 = 7 back
                        // from unknownFields.
                        1 -> try { hexCase = HexCase.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try { base64Alphabet = Base64Alphabet.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> wrapEnabled = ProtoAdapter.BOOL.decode(reader)
                        // Any int32 is accepted, zero and negative included; no range is checked
                        // here, and the same holds for indentSpaces.
                        4 -> wrapWidth = ProtoAdapter.INT32.decode(reader)
                        5 -> try { fieldNameMode = FieldNameMode.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        6 -> try { enumFormat = EnumFormat.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        7 -> try { indentStyle = IndentStyle.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        8 -> indentSpaces = ProtoAdapter.INT32.decode(reader)
                        9 -> try { newlineFormat = NewlineFormat.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        10 -> endWithNewline = ProtoAdapter.BOOL.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // unknownFields holds both the tags outside 1 to 10 and any enum numbers kept by
                // the catch branches.
                return ExportCopySettings(hexCase, base64Alphabet, wrapEnabled, wrapWidth, fieldNameMode, enumFormat, indentStyle, indentSpaces, newlineFormat, endWithNewline, unknownFields)
            }

            // Redaction drops only the unknown bytes; all ten options stay as they are.
            override fun redact(value: ExportCopySettings): ExportCopySettings = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
