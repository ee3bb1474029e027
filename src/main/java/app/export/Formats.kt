/*
 * Each format class records two flags: whether the field is optional and whether it has a default
 * value. The scalar formats differ only by class, the enum format adds its enum type, and singular
 * message fields share one instance.
 */
package app.export

/** How a field's value is read and shown, chosen by FieldDescriptor.createFormat from its type and presence. */
sealed class NotesFormat(val optional: Boolean, val hasDefaultValue: Boolean)

class Int32Format(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class Int64Format(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class UInt32Format(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class UInt64Format(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class DoubleFormat(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class FloatFormat(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class BoolFormat(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class StringFormat(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)
class BytesFormat(optional: Boolean, hasDefaultValue: Boolean) : NotesFormat(optional, hasDefaultValue)

/**
 * The only format that holds more than the two flags.
 */
class EnumFormat(val enumType: EnumDescriptor, optional: Boolean, hasDefaultValue: Boolean) :
    NotesFormat(optional, hasDefaultValue)

/** The one format of singular message fields. */
class WrapperType private constructor() : NotesFormat(true, false) {
    companion object {
        /**
         * Built once, with optional set and no default; the private constructor leaves this as the
         * only instance.
         */
        val instance = WrapperType()
    }
}
