/*
 * Holds five proto3 enum options for an export, namely output format, node scope, binary encoding,
 * formatting style and export scope, plus the ProtoAdapter that serializes them. Tags run 1 to 5
 * in declaration order, and each field's default is its zero-numbered constant. Fields at their
 * default are not written, and decoding starts from the same defaults, so an all-default message
 * encodes to nothing but its unknown bytes. Every field takes the same guarded decode: a number
 * the enum lacks is kept as an unknown varint, so it survives a rewrite.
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

class ExportSettings(
    val format: ExportFormat = ExportFormat.PROTOBUF,
    val nodeScope: NodeScopeValue = NodeScopeValue.ALL,
    val encoding: BinaryEncoding = BinaryEncoding.BINARY,
    val formatting: FormatStyle = FormatStyle.PRETTY_PRINT,
    val exportScope: ExportScope = ExportScope.ROOT_NODE,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<ExportSettings, Nothing>(ADAPTER, unknownFields) {
    override fun newBuilder(): Nothing = throw AssertionError("Builders are deprecated and only available in a javaInterop build; see https://square.github.io/wire/wire_compiler/#kotlin")

    /**
     * Unknown bytes count toward equality, so settings that differ only in preserved enum numbers
     * are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is ExportSettings) return false
        if (unknownFields != other.unknownFields) return false
        if (format != other.format) return false
        if (nodeScope != other.nodeScope) return false
        if (encoding != other.encoding) return false
        if (formatting != other.formatting) return false
        if (exportScope != other.exportScope) return false
        return true
    }

    /**
     * Cached in the base class's hashCode with 0 as the not-yet-computed mark; the multiplication
     * by 37 may overflow Int, which only wraps.
     */
    override fun hashCode(): Int {
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + format.hashCode()
            result = result * 37 + nodeScope.hashCode()
            result = result * 37 + encoding.hashCode()
            result = result * 37 + formatting.hashCode()
            result = result * 37 + exportScope.hashCode()
            super.hashCode = result
        }
        return result
    }

    /**
     * Enums print by constant name, as format=JSON; unknown bytes are omitted.
     */
    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """format=$format"""
        result += """nodeScope=$nodeScope"""
        result += """encoding=$encoding"""
        result += """formatting=$formatting"""
        result += """exportScope=$exportScope"""
        return result.joinToString(prefix = "ExportSettings{", separator = ", ", postfix = "}")
    }

    /**
     * Every parameter defaults to the current value, so copy(format = ExportFormat.JSON) switches
     * the format and keeps everything else, unknown bytes included.
     */
    fun copy(
        format: ExportFormat = this.format,
        nodeScope: NodeScopeValue = this.nodeScope,
        encoding: BinaryEncoding = this.encoding,
        formatting: FormatStyle = this.formatting,
        exportScope: ExportScope = this.exportScope,
        unknownFields: ByteString = this.unknownFields,
    ): ExportSettings = ExportSettings(format, nodeScope, encoding, formatting, exportScope, unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<ExportSettings> = object : ProtoAdapter<ExportSettings>(
            FieldEncoding.LENGTH_DELIMITED,
            ExportSettings::class,
            "type.googleapis.com/pb.ExportSettings",
            Syntax.PROTO_3,
            null,
            "userdata.proto"
        ) {
            // Each enum present costs one key byte plus a one-byte varint, since every number here
            // is below 128: format JSON alone gives 2 plus the length of the unknown bytes.
            override fun encodedSize(value: ExportSettings): Int {
                var size = value.unknownFields.size
                if (value.format != ExportFormat.PROTOBUF) size += ExportFormat.ADAPTER.encodedSizeWithTag(1, value.format)
                if (value.nodeScope != NodeScopeValue.ALL) size += NodeScopeValue.ADAPTER.encodedSizeWithTag(2, value.nodeScope)
                if (value.encoding != BinaryEncoding.BINARY) size += BinaryEncoding.ADAPTER.encodedSizeWithTag(3, value.encoding)
                if (value.formatting != FormatStyle.PRETTY_PRINT) size += FormatStyle.ADAPTER.encodedSizeWithTag(4, value.formatting)
                if (value.exportScope != ExportScope.ROOT_NODE) size += ExportScope.ADAPTER.encodedSizeWithTag(5, value.exportScope)
                return size
            }

            // Tags go out in ascending order, then the unknown bytes, which are the same bytes
            // encodedSize counted.
            override fun encode(writer: ProtoWriter, value: ExportSettings) {
                if (value.format != ExportFormat.PROTOBUF) ExportFormat.ADAPTER.encodeWithTag(writer, 1, value.format)
                if (value.nodeScope != NodeScopeValue.ALL) NodeScopeValue.ADAPTER.encodeWithTag(writer, 2, value.nodeScope)
                if (value.encoding != BinaryEncoding.BINARY) BinaryEncoding.ADAPTER.encodeWithTag(writer, 3, value.encoding)
                if (value.formatting != FormatStyle.PRETTY_PRINT) FormatStyle.ADAPTER.encodeWithTag(writer, 4, value.formatting)
                if (value.exportScope != ExportScope.ROOT_NODE) ExportScope.ADAPTER.encodeWithTag(writer, 5, value.exportScope)
                writer.writeBytes(value.unknownFields)
            }

            // Runs opposite to the forward encoder because ReverseProtoWriter builds its buffer
            // back to front; the result has the same byte order.
            override fun encode(writer: ReverseProtoWriter, value: ExportSettings) {
                writer.writeBytes(value.unknownFields)
                if (value.exportScope != ExportScope.ROOT_NODE) ExportScope.ADAPTER.encodeWithTag(writer, 5, value.exportScope)
                if (value.formatting != FormatStyle.PRETTY_PRINT) FormatStyle.ADAPTER.encodeWithTag(writer, 4, value.formatting)
                if (value.encoding != BinaryEncoding.BINARY) BinaryEncoding.ADAPTER.encodeWithTag(writer, 3, value.encoding)
                if (value.nodeScope != NodeScopeValue.ALL) NodeScopeValue.ADAPTER.encodeWithTag(writer, 2, value.nodeScope)
                if (value.format != ExportFormat.PROTOBUF) ExportFormat.ADAPTER.encodeWithTag(writer, 1, value.format)
            }

            // Starting from the defaults the encoders omit means an empty input decodes to a value
            // equal to ExportSettings().
            override fun decode(reader: ProtoReader): ExportSettings {
                var format: ExportFormat = ExportFormat.PROTOBUF
                var nodeScope: NodeScopeValue = NodeScopeValue.ALL
                var encoding: BinaryEncoding = BinaryEncoding.BINARY
                var formatting: FormatStyle = FormatStyle.PRETTY_PRINT
                var exportScope: ExportScope = ExportScope.ROOT_NODE
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An unknown format number, say 4, leaves format at PROTOBUF and records
                        // tag 1 = 4 as an unknown varint, which encode later writes back after the
                        // known fields.
                        1 -> try { format = ExportFormat.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        2 -> try { nodeScope = NodeScopeValue.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        3 -> try { encoding = BinaryEncoding.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        4 -> try { formatting = FormatStyle.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        // A number beyond those of ExportScope's constants leaves exportScope at
                        // ROOT_NODE and is kept under tag 5 the same way.
                        5 -> try { exportScope = ExportScope.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
                            reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
                        }
                        else -> reader.readUnknownField(tag)
                    }
                }
                // The unknown fields collected here include both tags outside 1 to 5 and enum
                // numbers rejected by the catch branches.
                return ExportSettings(format, nodeScope, encoding, formatting, exportScope, unknownFields)
            }

            // Redaction clears only the unknown bytes, preserved enum numbers among them; the five
            // known options are kept.
            override fun redact(value: ExportSettings): ExportSettings = value.copy(unknownFields = ByteString.EMPTY)
        }
    }
}
