package framework

/** Where re-evaluations of update functions and other deferred work run. */
abstract class Dispatcher {
    abstract fun dispatch(task: () -> Unit)

    /** A signal on which update functions using this dispatcher re-run as well. */
    open val trigger: Signal<*>? get() = null

    companion object {
        /** Runs work at once, in the calling thread. */
        val Default: Dispatcher = object : Dispatcher() {
            override fun dispatch(task: () -> Unit) = task()
        }

        /** Posts work to the UI event loop once one is installed ([MainThread.post]), else runs it at once. */
        val Main: Dispatcher = object : Dispatcher() {
            override fun dispatch(task: () -> Unit) {
                val post = MainThread.post
                if (post != null) post(task) else task()
            }
        }

        @get:JvmName("getMainAlias")
        val main: Dispatcher get() = Main

        /** Runs work at once and re-runs update functions whenever [signal] fires. */
        fun of(signal: Signal<*>): Dispatcher = object : Dispatcher() {
            override fun dispatch(task: () -> Unit) = task()
            override val trigger: Signal<*> get() = signal
        }
    }
}

typealias UpdateMode = Dispatcher

/** Hooks that the UI installs at start; without them everything runs in the calling thread. */
object MainThread {
    @Volatile
    var post: ((() -> Unit) -> Unit)? = null

    /** Ties a listener's lifetime to its owner: called with the owner and the listener's disconnect function. */
    @Volatile
    var ownerHook: ((Any, () -> Unit) -> Unit)? = null
}

/**
 * Runs [block] now and again (through [dispatcher]) whenever a property it read through [track] changes or a signal
 * given to [triggerOn] fires, until [dispose].
 */
open class UpdateFunction internal constructor(
    private val dispatcher: Dispatcher,
    private val block: UpdateFunction.() -> Unit,
) {
    private val dependencies = mutableListOf<Connection>()
    private val triggers = mutableListOf<Connection>()
    private var scheduled = false
    private var running = false
    private var rerun = false
    private var disposed = false

    internal fun start() {
        dispatcher.trigger?.let { triggerOn(it) }
        run()
    }

    fun <T> track(property: PropertyRef<T>): T {
        dependencies += property.changed.connect { schedule() }
        return property.get()
    }

    fun <T> watch(property: PropertyRef<T>): T = track(property)
    fun <T> binding(property: PropertyRef<T>): T = track(property)
    operator fun <T> get(property: PropertyRef<T>): T = track(property)

    fun triggerOn(signal: Signal<*>) {
        triggers += signal.connect { _ -> schedule() }
    }

    fun dispose() {
        disposed = true
        clear(dependencies)
        clear(triggers)
    }

    private fun schedule() {
        if (disposed) return
        if (running) {
            rerun = true
            return
        }
        if (scheduled) return
        scheduled = true
        dispatcher.dispatch {
            scheduled = false
            if (!disposed) run()
        }
    }

    private fun run() {
        running = true
        try {
            do {
                rerun = false
                clear(dependencies)
                block()
            } while (rerun && !disposed)
        } finally {
            running = false
        }
    }

    private fun clear(list: MutableList<Connection>) {
        list.forEach { it.dispose() }
        list.clear()
    }
}

typealias Binding = UpdateFunction

fun updateFunction(dispatcher: Dispatcher, block: UpdateFunction.() -> Unit): UpdateFunction =
    UpdateFunction(dispatcher, block).also { it.start() }

fun bind(dispatcher: Dispatcher, block: Binding.() -> Unit): Binding = updateFunction(dispatcher, block)

fun <T> updateVariable(dispatcher: Dispatcher, compute: UpdateFunction.() -> T): PropertyScope<T> = PropertyScope(dispatcher, compute)
