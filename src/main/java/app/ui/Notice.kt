/*
 * Wraps a Unit emitter for argument-free listeners, and adapts Kotlin lambdas into Qt slots for
 * two- and three-argument signals.
 */
package app.ui

import framework.Connection
import framework.Emitter
import io.qt.core.QMetaObject
import io.qt.core.QObject

/** A signal without a value, for listeners that take no argument. */
class Notice {
    private val emitter = Emitter<Unit>()

    fun connect(listener: () -> Unit): Connection = emitter.connect { _ -> listener() }

    fun emit() = emitter.emit(Unit)
}

internal fun <A, B, C> QObject.Signal3Default1<A, B, C>.connect(block: (A, B, C) -> Unit): QMetaObject.Connection =
    connect(QMetaObject.Slot3<A, B, C> { a, b, c -> block(a, b, c) })

internal fun <A, B> QObject.Signal2<A, B>.connect(block: (A, B) -> Unit): QMetaObject.Connection =
    connect(QMetaObject.Slot2<A, B> { a, b -> block(a, b) })
