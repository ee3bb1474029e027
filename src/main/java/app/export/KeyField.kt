package app.export

/** What a node of the tree stands for: a field, a oneof, a map entry, an element of a list, ... */
sealed class KeyField

/**
 * The node of a field, named by its descriptor.
 */
class FieldKey(val descriptor: FieldDescriptor) : KeyField() {
    fun getField() = descriptor
}

class OneofKey(private val oneof: OneofDescriptor) : KeyField() {
    fun getOneof() = oneof
}

class StreamKey(private val messageType: ProtoType) : KeyField() {
    fun getMessageType() = messageType
}

class IndexKey(private val messageType: ProtoType, private val index: Int?) : KeyField() {
    fun getMessageType() = messageType
    fun getIndex() = index
}

/**
 * An element of a repeated field, by its position in the list.
 */
class IndexedFieldKey(private val field: FieldDescriptor, private val index: Int) : KeyField() {
    fun getField() = field
    fun getIndex() = index
}

/** A map entry, named by its key. */
class Check(private val field: FieldDescriptor, private val key: Any?) : KeyField() {
    fun getField() = field
    /**
     * The key is in its normalized form from MessageNode, or null when the node is not one of that
     * map's entries.
     */
    fun getKey() = key
}

class UnknownKey(private val wireType: WireType, private val number: Int?) : KeyField() {
    fun getWireType() = wireType
    fun getNumber() = number
}

class EscapedKey(private val value: String) : KeyField() {
    fun getValue() = value
}
