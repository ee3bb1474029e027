package framework

/** Read side of an observable value. */
interface PropertyRef<out T> {
    fun get(): T
    val changed: Signal<T>

    val value: T get() = get()
    fun value(): T = get()
    fun changed(): Signal<T> = changed
    fun changes(): Signal<T> = changed

    fun onChange(listener: (T) -> Unit): Connection = changed.connect(listener)
    fun onChange(listener: Callback<Unit>): Connection = changed.connect(listener)

    /** Calls [listener] with the current value now and with every new value. */
    fun observe(listener: (T) -> Unit): Connection {
        listener(get())
        return changed.connect(listener)
    }

    /** Like [observe], with [owner] as the receiver; the listener goes when the owner is destroyed. */
    fun <O : Any> nowAndOnChange(owner: O, listener: O.(T) -> Unit): Connection {
        val connection = observe { owner.listener(it) }
        MainThread.ownerHook?.invoke(owner, connection::dispose)
        return connection
    }

    fun <R> map(transform: (T) -> R): PropertyScope<R> = updateVariable(Dispatcher.Default) { transform(track(this@PropertyRef)) }
}

/** A value that signals every change to listeners, synchronously. */
open class Property<T>(initial: T) : PropertyRef<T> {
    private val emitter = Emitter<T>()
    private var current = initial

    override val changed: Signal<T> get() = emitter

    override fun get() = current

    override var value: T
        get() = current
        set(v) {
            this.set(v)
        }

    open fun set(value: T) {
        if (value == current) return
        current = value
        emitter.emit(value)
    }
}

/**
 * A property that mirrors [bindSource]'s property while one is bound: it takes the source's values and writes its own
 * changes back to it.
 */
class StateBox<T>(initial: T) : Property<T>(initial) {
    private var source: Property<T>? = null
    private var connection: Connection? = null

    fun bindSource(source: Property<T>?) {
        connection?.dispose()
        connection = null
        this.source = source
        if (source != null) {
            connection = source.observe { super.set(it) }
        }
    }

    override fun set(value: T) {
        val source = source
        if (source != null) source.set(value) else super.set(value)
    }
}

/** A read-only property computed by [updateVariable] from the properties it tracks. */
class PropertyScope<T> internal constructor(dispatcher: Dispatcher, compute: UpdateFunction.() -> T) : PropertyRef<T> {
    private val emitter = Emitter<T>()
    private var current: Any? = Unset

    init {
        UpdateFunction(dispatcher) {
            val next = compute()
            val first = current === Unset
            if (first || next != current) {
                current = next
                if (!first) emitter.emit(next)
            }
        }.start()
    }

    override val changed: Signal<T> get() = emitter

    @Suppress("UNCHECKED_CAST")
    override fun get() = current as T

    private object Unset
}
