package app.license

import app.proto.SavedColor
import framework.Callback
import framework.Property
import io.qt.gui.QColor

/** The colour mode: light or dark theme. */
enum class ColorMode { Light, Dark }

/** A colour used in documentation and fields, with its saved id and default colours (0xRRGGBB) per mode. */
enum class ColorRole(val id: Int, val lightDefault: Int, val darkDefault: Int) {
    /**
     * The id is what gets saved, so each id must stay unique and unchanged.
     */
    Default(1, 0x000000, 0xd4d4d4),
    Keyword(2, 0x0000ff, 0x569cd6),
    String(3, 0xa31515, 0xce9178),
    Comment(4, 0x008000, 0x6a9955),
    Filename(5, 0x808080, 0x9d9d9d),
    TypeMessage(6, 0x267f99, 0x4ec9b0),
    TypeEnum(7, 0x7f5f00, 0xb8d7a3),
    TypeBuiltin(8, 0x0000ff, 0x569cd6),
    Service(9, 0x795e26, 0xdcdcaa),
    Method(10, 0x795e26, 0xdcdcaa),
    Field(11, 0x001080, 0x9cdcfe),
    FieldNumber(12, 0x098658, 0xb5cea8),
    EnumValue(13, 0x0070c1, 0x4fc1ff),
    EnumNumber(14, 0x098658, 0xb5cea8),
    ColorNull(15, 0x0000ff, 0x569cd6),
    SquareBracket(16, 0x808080, 0x808080),
    Unknown(17, 0xa0a0a0, 0x808080),
    ParseErrorBackground(18, 0xffd0d0, 0x5a1d1d);

    fun defaultSlot(onChange: Callback<Unit>) = ThemeColors(QColor(lightDefault), QColor(darkDefault), onChange)

    companion object {
        fun all() = entries
    }
}

object ColorSlotFactory {
    /** The colours saved for a role, or null when the saved entry holds no colour. */
    fun fromSaved(saved: SavedColor, onChange: Callback<Unit>): ThemeColors? =
        if (saved.light == 0 && saved.dark == 0) null
        else ThemeColors(QColor.fromRgba(saved.light), QColor.fromRgba(saved.dark), onChange)
}

fun Property<QColor>.setColor(color: QColor) = set(color)
