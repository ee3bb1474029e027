/*
 * Bridges Qt signals, widgets and the event loop to the framework's signals, actions and
 * coroutines. Extension functions connect Qt signals to lambdas, with or without their arguments,
 * for as long as an owner QObject lives, or by launching a UI coroutine per emission. addActionRef
 * and ActionButton route clicks to Action.trigger and mirror its enabled state and text.
 * AppHost.install, run once on the UI thread after the QApplication exists, sets MainThread.post
 * to queue tasks that User events wake and ownerHook to drop listeners with their QObject owner.
 */
package framework

import io.qt.core.QCoreApplication
import io.qt.core.QEvent
import io.qt.core.QMetaObject
import io.qt.core.QMetaObject.AbstractPrivateSignal0
import io.qt.core.QMetaObject.AbstractPrivateSignal1
import io.qt.core.QMetaObject.AbstractPrivateSignal2
import io.qt.core.QObject
import io.qt.core.QTimer
import io.qt.gui.QAction
import io.qt.gui.QIcon
import io.qt.gui.QKeySequence
import io.qt.widgets.QPushButton
import io.qt.widgets.QWidget
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Slot0 ignores the signal's arguments, so the one- and two-argument overloads can share the same
 * body.
 */
fun AbstractPrivateSignal0.onSignal(block: () -> Unit) = connect(QMetaObject.Slot0 { block() })
fun <A> AbstractPrivateSignal1<A>.onSignal(block: () -> Unit) = connect(QMetaObject.Slot0 { block() })
fun <A, B> AbstractPrivateSignal2<A, B>.onSignal(block: () -> Unit) = connect(QMetaObject.Slot0 { block() })

fun <A> AbstractPrivateSignal1<A>.onSignal1(block: (A) -> Unit) = connect(QMetaObject.Slot1<A> { block(it) })
fun <A, B> AbstractPrivateSignal2<A, B>.onSignal2(block: (A, B) -> Unit) = connect(QMetaObject.Slot2<A, B> { a, b -> block(a, b) })

/**
 * The functions down to connectSlot only forward to onSignal1 or onSignal and add no behaviour of
 * their own.
 */
fun <A> AbstractPrivateSignal1<A>.onSignalValue(block: (A) -> Unit) = onSignal1(block)
fun <A> AbstractPrivateSignal1<A>.connectTo(block: (A) -> Unit) = onSignal1(block)

fun AbstractPrivateSignal0.onEmit(block: () -> Unit) = onSignal(block)
fun <A> AbstractPrivateSignal1<A>.onEmit(block: () -> Unit) = onSignal(block)
fun AbstractPrivateSignal0.whenEmitted(block: () -> Unit) = onSignal(block)
fun <A> AbstractPrivateSignal1<A>.whenEmitted(block: () -> Unit) = onSignal(block)
fun AbstractPrivateSignal0.connectCall(block: () -> Unit) = onSignal(block)
fun <A> AbstractPrivateSignal1<A>.connectCall(block: () -> Unit) = onSignal(block)
fun AbstractPrivateSignal0.connectSlot(block: () -> Unit) = onSignal(block)
fun <A> AbstractPrivateSignal1<A>.connectSlot(block: () -> Unit) = onSignal(block)

/** Connects [block] for as long as [owner] lives. */
fun AbstractPrivateSignal0.connectToQObject(owner: QObject, block: () -> Unit) {
    val slot = QMetaObject.Slot0 { block() }
    connect(slot)
    // When owner is destroyed, only this slot is disconnected; the signal's other connections
    // stay.
    owner.destroyed.connect(QMetaObject.Slot0 { disconnect(slot) })
}

fun <A> AbstractPrivateSignal1<A>.connectToQObject(owner: QObject, block: (A) -> Unit) {
    val slot = QMetaObject.Slot1<A> { block(it) }
    connect(slot)
    owner.destroyed.connect(QMetaObject.Slot0 { disconnect(slot) })
}

fun <A, B> AbstractPrivateSignal2<A, B>.connectToQObject(owner: QObject, block: (A, B) -> Unit) {
    val slot = QMetaObject.Slot2<A, B> { a, b -> block(a, b) }
    connect(slot)
    owner.destroyed.connect(QMetaObject.Slot0 { disconnect(slot) })
}

fun <T> Signal<T>.connectToQObject(owner: QObject, block: (T) -> Unit) {
    val connection = connect(block)
    // The same lifetime rule applies to a framework Signal: the owner's destroyed signal disposes
    // the Connection.
    owner.destroyed.connect(QMetaObject.Slot0 { connection.dispose() })
}

/** A UI coroutine that is cancelled when [owner] is destroyed, so that it writes nothing to a disposed widget. */
fun launchCoroutine(owner: QObject, block: suspend CoroutineScope.() -> Unit): Job =
    launchCoroutine(block).also { job -> owner.destroyed.onSignal { job.cancel() } }

/**
 * Every emission starts a separate coroutine in mainScope, and earlier ones keep running, so
 * several can overlap and none is cancelled with a widget.
 */
fun launchOnSignal(signal: AbstractPrivateSignal0, block: suspend () -> Unit) = signal.onSignal { launchCoroutine { block() } }
fun <A> launchOnSignal(signal: AbstractPrivateSignal1<A>, block: suspend () -> Unit) = signal.onSignal { launchCoroutine { block() } }

fun AbstractPrivateSignal0.connectSuspend(block: suspend () -> Unit) = launchOnSignal(this, block)
fun <A> AbstractPrivateSignal1<A>.connectSuspend(block: suspend () -> Unit) = launchOnSignal(this, block)
fun AbstractPrivateSignal0.connectSuspending(block: suspend () -> Unit) = launchOnSignal(this, block)
fun <A> AbstractPrivateSignal1<A>.connectSuspending(block: suspend () -> Unit) = launchOnSignal(this, block)
fun AbstractPrivateSignal0.onSignalAsync(block: suspend () -> Unit) = launchOnSignal(this, block)
fun <A> AbstractPrivateSignal1<A>.onSignalAsync(block: suspend () -> Unit) = launchOnSignal(this, block)

/** Runs [block] from the UI event loop, after the current event. */
fun runLater(block: () -> Unit) = QTimer.singleShot(0, QMetaObject.Slot0 { block() })

/** Adds a menu entry that stands for [ref]: it triggers it and follows its text and enabled state. */
fun QWidget.addActionRef(ref: ActionRef, icon: QIcon?, shortcut: QKeySequence? = null): QAction {
    val action = QAction(ref.text().get(), this)
    if (icon != null) action.setIcon(icon)
    if (shortcut != null) action.setShortcut(shortcut)
    // trigger checks enabled itself, so a click does nothing while ref is disabled, even if the
    // QAction's state lags.
    action.triggered.onSignal { ref.trigger() }
    // Both listeners apply the current value at once, and through ownerHook they are disposed when
    // the QAction, parented to this widget, is destroyed.
    ref.enabled.nowAndOnChange(action) { isEnabled = it }
    ref.text().nowAndOnChange(action) { text = it }
    addAction(action)
    return action
}

/** A push button that triggers [action] and is enabled while it is. */
class ActionButton(action: Action, icon: QIcon?, text: String) : QPushButton(icon ?: QIcon(), text) {
    init {
        clicked.onSignal { action.trigger() }
        action.enabled.nowAndOnChange(this) { isEnabled = it }
    }
}

/** The running application as the UI sees it; [install] hooks the framework into Qt's event loop. */
class AppHost private constructor() {
    private val inputBlocker = object : QObject() {
        // Returning true swallows the event. Only mouse button, key, wheel and shortcut-override
        // events are stopped, so painting and timers go on while input is blocked.
        override fun eventFilter(watched: QObject?, event: QEvent?): Boolean = when (event?.type()) {
            QEvent.Type.MouseButtonPress, QEvent.Type.MouseButtonRelease, QEvent.Type.MouseButtonDblClick,
            QEvent.Type.KeyPress, QEvent.Type.KeyRelease, QEvent.Type.Wheel, QEvent.Type.ShortcutOverride -> true
            else -> false
        }
    }

    var isBlockInputEvents = false
        set(value) {
            if (value == field) return
            field = value
            // Without a QCoreApplication the value is stored but no filter changes. A later set to
            // the same value returns at the check above, so the filter is not installed then
            // either.
            val app = QCoreApplication.instance() ?: return
            if (value) app.installEventFilter(inputBlocker) else app.removeEventFilter(inputBlocker)
        }

    companion object {
        private var instance: AppHost? = null

        fun current(): AppHost = instance ?: AppHost().also { instance = it }

        /**
         * Call once after the QApplication exists, on the UI thread. Tasks are posted as events to a receiver made
         * here: QCoreApplication.postEvent is thread-safe, and Qt delivers the event in the receiver's (UI) thread.
         */
        fun install() {
            // post may be called from any thread while event() polls on the UI thread, so the
            // queue is a concurrent one.
            val tasks = ConcurrentLinkedQueue<() -> Unit>()
            val receiver = object : QObject() {
                override fun event(event: QEvent?): Boolean {
                    if (event?.type() != QEvent.Type.User) return super.event(event)
                    // Each post call adds one task and posts one event, so each User event runs
                    // one task in the order tasks were added; an empty queue just consumes the
                    // event.
                    val task = tasks.poll() ?: return true
                    try {
                        task()
                    } catch (e: Throwable) {
                        // A failing task goes to the thread's uncaught-exception handler instead
                        // of propagating out of event().
                        Thread.currentThread().let { it.uncaughtExceptionHandler.uncaughtException(it, e) }
                    }
                    return true
                }
            }
            MainThread.post = { task ->
                tasks.add(task)
                QCoreApplication.postEvent(receiver, QEvent(QEvent.Type.User))
            }
            // Owners that are not QObjects keep their listeners until those are disposed by hand.
            MainThread.ownerHook = { owner, dispose ->
                if (owner is QObject) owner.destroyed.connect(QMetaObject.Slot0 { dispose() })
            }
        }
    }
}
