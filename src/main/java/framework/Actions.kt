package framework

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/** Coroutine dispatcher of [Dispatcher.Main]: the UI thread once installed, else the calling thread. */
object MainCoroutineDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext) = MainThread.post != null

    override fun dispatch(context: CoroutineContext, block: Runnable) = Dispatcher.Main.dispatch { block.run() }
}

/** The scope of UI coroutines; they live as long as the application. */
val mainScope = CoroutineScope(SupervisorJob() + MainCoroutineDispatcher)

fun launchCoroutine(block: suspend CoroutineScope.() -> Unit): Job = mainScope.launch(block = block)

/** Something a menu entry or button triggers, enabled or not. */
open class Action protected constructor(enabled: Boolean, text: String, private val block: (Action.() -> Unit)?) {
    constructor(enabled: Boolean = true, block: Action.() -> Unit) : this(enabled, "", block)

    val enabled = Property(enabled)
    private val text = Property(text)

    fun text(): Property<String> = text

    fun trigger() {
        if (enabled.get()) perform()
    }

    protected open fun perform() {
        block?.invoke(this)
    }
}

/** An action whose work suspends; it runs as a UI coroutine. */
open class AsyncAction(enabled: Boolean = true, private val block: suspend AsyncAction.() -> Unit) : Action(enabled, "", null) {
    override fun perform() {
        launchCoroutine { run() }
    }

    suspend fun run() = block()
}

typealias PageAction = AsyncAction

/** A menu's stand-in for the action of whichever component currently provides it. */
class ActionRef(text: String) : Action(false, text, null) {
    private var target: Action? = null
    private var connection: Connection? = null

    fun bind(action: Action?) {
        connection?.dispose()
        connection = null
        target = action
        if (action == null) {
            enabled.set(false)
        } else {
            connection = action.enabled.observe { enabled.set(it) }
        }
    }

    override fun perform() {
        target?.trigger()
    }
}

/** The close action of a tab: closable tabs pass it to [close] when triggered. */
class TabLifecycle(closable: Boolean, private val close: (TabLifecycle) -> Unit) : Action(closable, "", null) {
    override fun perform() = close(this)
}
