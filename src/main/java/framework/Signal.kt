package framework

/** A handle to one listener of a [Signal]; [dispose] disconnects it. */
fun interface Connection {
    fun dispose()
}

/** A listener that takes no value: `Callback { ... }`, or a reference to a function without parameters. */
fun interface Callback<T> {
    operator fun invoke(): T
}

/** Change notification of a property: listeners run synchronously, in connection order. */
interface Signal<out T> {
    fun connect(listener: (T) -> Unit): Connection

    fun connectValue(listener: (T) -> Unit) = connect(listener)
    fun observe(listener: (T) -> Unit) = connect(listener)
    fun listen(listener: (T) -> Unit) = connect(listener)
    fun onChange(listener: (T) -> Unit) = connect(listener)
    fun addListener(listener: (T) -> Unit) = connect(listener)
    fun subscribe(listener: (T) -> Unit) = connect(listener)

    fun connect(listener: Callback<Unit>) = connect { _ -> listener() }
    fun connectValue(listener: Callback<Unit>) = connect(listener)
    fun observe(listener: Callback<Unit>) = connect(listener)
    fun listen(listener: Callback<Unit>) = connect(listener)
    fun onChange(listener: Callback<Unit>) = connect(listener)
    fun addListener(listener: Callback<Unit>) = connect(listener)
    fun subscribe(listener: Callback<Unit>) = connect(listener)
}

/** A [Signal] that its owner fires with [emit]. */
open class Emitter<T> : Signal<T> {
    private var listeners = listOf<(T) -> Unit>()

    override fun connect(listener: (T) -> Unit): Connection {
        val entry: (T) -> Unit = { listener(it) }
        listeners = listeners + entry
        return Connection { listeners = listeners.filter { it !== entry } }
    }

    open fun emit(value: T) {
        for (listener in listeners) listener(value)
    }
}
