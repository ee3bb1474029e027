package app.export

/** A field's value read from a getter function as a property. */
interface ValueHolder<T> {
    fun getValue(): T
}

val <T> ValueHolder<T>.value: T get() = getValue()

/** A string with the exact bytes it was decoded from, so that it encodes back unchanged. */
class Utf8String(private val text: String, private val bytes: ByteArray) : ValueHolder<String> {
    override fun getValue() = text
    fun text() = text
    fun bytes() = bytes
    fun byteSize() = bytes.size
    // Emptiness is judged by the bytes.
    fun isEmpty() = bytes.isEmpty()

    /** The text, by which map keys compare. */
    val raw: String get() = text

    override fun toString() = text

    companion object {
        /**
         * One shared instance serves every empty string.
         */
        private val EMPTY = Utf8String("", ByteArray(0))
        fun empty() = EMPTY
    }
}

/** A map key's value in the form by which keys compare. */
val Comparable<*>.raw: Comparable<*> get() = this

enum class ValidationError { MISSING_REQUIRED }

/** What the tree shows as the type of a node. */
class Descriptor(val typeName: String) {
    override fun toString() = typeName
}

object Defaults {
    val nullDescriptor = Descriptor("null")
}

/** Holds a value that its owner builds once. */
class Box<T>(private val value: T) {
    fun get(): T = value
}
