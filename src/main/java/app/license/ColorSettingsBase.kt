package app.license

import framework.Callback
import framework.Emitter
import framework.Property
import framework.Signal

/** A group of settings: [property] makes a property whose changes [changed] reports; [theme] reports a change by hand. */
open class ColorSettingsBase {
    private val emitter = Emitter<Unit>()

    fun changed(): Signal<Unit> = emitter

    fun <T> property(initial: T): Property<T> = Property(initial).also { it.changed.connect { _ -> emitter.emit(Unit) } }

    fun theme(): Callback<Unit> = Callback { emitter.emit(Unit) }
}
