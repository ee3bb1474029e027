/*
 * Gives FieldDescriptor property-style and get-style aliases for its accessors. Each one only
 * forwards to an existing member, and getPresence returns the same value as label.
 */
package app.export

val FieldDescriptor.number: Int get() = getNumber()

val FieldDescriptor.fieldType: FieldType get() = getFieldType()
val FieldDescriptor.label: FieldPresence get() = getLabel()
val FieldDescriptor.jsonName: String get() = getJsonName()
val FieldDescriptor.isMap: Boolean get() = isMap()
val FieldDescriptor.isPackable: Boolean get() = isPackable()
val FieldDescriptor.isPacked: Boolean get() = isPacked()
val FieldDescriptor.isDelimited: Boolean get() = isDelimited()
val FieldDescriptor.keyField: FieldDescriptor get() = getKeyField()
val FieldDescriptor.valueField: FieldDescriptor get() = getValueField()
val FieldDescriptor.parent: ProtoType get() = getParent()

fun FieldDescriptor.getPresence(): FieldPresence = getLabel()
fun FieldDescriptor.getOptions(): List<OptionEntry> = getOptionList()
fun FieldDescriptor.getMessageType(): ProtoType = messageType
fun FieldDescriptor.getEnumType(): EnumDescriptor = enumType
