package app.export

/** One option of a field's documentation line, such as `default = 5` or `packed = true`. */
class OptionEntry(private val name: String, private val value: OptionValue) {
    fun getName() = name
    fun getValue() = value
}

/** An option's value; each kind is also the display value it is written as. */
sealed interface OptionValue

class NumberValue(text: String) : TextDisplay(text), OptionValue

class BooleanValue(value: Boolean) : BoolDisplay(value), OptionValue

class StringValue(value: String) : ObjectDisplay(value), OptionValue

class EnumValueRef(private val enumType: EnumDescriptor, number: Int) :
    EnumValueDisplay(enumType.findValue(number)?.name(), number), OptionValue {
    fun getEnumType() = enumType
}
