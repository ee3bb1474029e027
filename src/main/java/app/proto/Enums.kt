/*
 * Declares the proto3 enums used by the settings messages, each constant with the wire number it
 * carries, and an adapter for each built by one reified helper. Each adapter is given the constant
 * numbered 0 as its default, the value proto3 uses for an absent enum field. A few type aliases
 * give extra names to two of the enums; they are the same types, not separate ones.
 */
package app.proto

import com.squareup.wire.EnumAdapter
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.Syntax
import com.squareup.wire.WireEnum

/**
 * fromValue scans enumValues on each call and returns null for a number no constant carries, which
 * EnumAdapter turns into EnumConstantNotFoundException during decode; ProtocPathType's adapter,
 * for example, maps 2 to PATH_CUSTOM and 5 to null.
 */
inline fun <reified E> wireEnumAdapter(default: E): ProtoAdapter<E> where E : Enum<E>, E : WireEnum =
    object : EnumAdapter<E>(E::class, Syntax.PROTO_3, default) {
        override fun fromValue(value: Int): E? = enumValues<E>().firstOrNull { it.value == value }
    }

enum class FileType(override val value: Int) : WireEnum {
    /**
     * The wire form is the value argument, not the ordinal, so reordering constants leaves stored
     * bytes unchanged while changing a number does change them.
     */
    SINGLE(0), STREAM(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<FileType> = wireEnumAdapter(SINGLE) }
}

enum class ProtocPathType(override val value: Int) : WireEnum {
    PATH_BUILTIN(0), PATH_SYSTEM(1), PATH_CUSTOM(2);
    companion object { @JvmField val ADAPTER: ProtoAdapter<ProtocPathType> = wireEnumAdapter(PATH_BUILTIN) }
}

/**
 * ProtocPathSetting, ProtocMode and ProtocPathType name one type, so their values and the single
 * ADAPTER are shared among them.
 */
typealias ProtocPathSetting = ProtocPathType
typealias ProtocMode = ProtocPathType

enum class WorkDirectoryType(override val value: Int) : WireEnum {
    DEFAULT(0), CUSTOM(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<WorkDirectoryType> = wireEnumAdapter(DEFAULT) }
}

/**
 * DirMode is WorkDirectoryType under another name, with the same constants and adapter.
 */
typealias DirMode = WorkDirectoryType

enum class NotesFormat(override val value: Int) : WireEnum {
    PLAIN_TEXT(0), MARKDOWN(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<NotesFormat> = wireEnumAdapter(PLAIN_TEXT) }
}

enum class ExportFormat(override val value: Int) : WireEnum {
    PROTOBUF(0), JSON(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<ExportFormat> = wireEnumAdapter(PROTOBUF) }
}

/** Which nodes are exported: all, or the selection starting at the document root or at the lowest node holding it. */
enum class NodeScopeValue(override val value: Int) : WireEnum {
    ALL(0), SELECTED_FROM_ROOT(1), SELECTED_FROM_LOWEST_POSSIBLE(2);
    companion object { @JvmField val ADAPTER: ProtoAdapter<NodeScopeValue> = wireEnumAdapter(ALL) }
}

enum class BinaryEncoding(override val value: Int) : WireEnum {
    BINARY(0), HEX(1), BASE64(2);
    companion object { @JvmField val ADAPTER: ProtoAdapter<BinaryEncoding> = wireEnumAdapter(BINARY) }
}

enum class FormatStyle(override val value: Int) : WireEnum {
    PRETTY_PRINT(0), COMPACT(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<FormatStyle> = wireEnumAdapter(PRETTY_PRINT) }
}

/** Which fields holding their default value are written explicitly in ProtoJSON. */
enum class ExportScope(override val value: Int) : WireEnum {
    ROOT_NODE(0), SELECTED_NODES(1), ALL_NODES(2);
    companion object { @JvmField val ADAPTER: ProtoAdapter<ExportScope> = wireEnumAdapter(ROOT_NODE) }
}

enum class HexCase(override val value: Int) : WireEnum {
    LOWERCASE(0), UPPERCASE(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<HexCase> = wireEnumAdapter(LOWERCASE) }
}

enum class Base64Alphabet(override val value: Int) : WireEnum {
    STANDARD(0), URL_SAFE(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<Base64Alphabet> = wireEnumAdapter(STANDARD) }
}

enum class FieldNameMode(override val value: Int) : WireEnum {
    NAME_JSON(0), NAME_ORIGINAL(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<FieldNameMode> = wireEnumAdapter(NAME_JSON) }
}

enum class EnumFormat(override val value: Int) : WireEnum {
    NAME(0), NUMBER(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<EnumFormat> = wireEnumAdapter(NAME) }
}

enum class IndentStyle(override val value: Int) : WireEnum {
    SPACES(0), TAB(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<IndentStyle> = wireEnumAdapter(SPACES) }
}

enum class NewlineFormat(override val value: Int) : WireEnum {
    UNIX(0), WINDOWS(1);
    companion object { @JvmField val ADAPTER: ProtoAdapter<NewlineFormat> = wireEnumAdapter(UNIX) }
}
