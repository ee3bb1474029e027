/*
 * Holds two observable colors, one per color mode, and each calls the same onChange callback when
 * it changes. Callers can pick a color by mode, read the one for the current mode, or save both.
 */
package app.license

import app.proto.SavedColor
import app.ui.Registry
import framework.Callback
import framework.Property
import io.qt.gui.QColor

class ThemeColors(initialLight: QColor, initialDark: QColor, onChange: Callback<Unit>) {

    val lightColor = Property(initialLight).also {
        it.changes().addListener(onChange)
    }

    val darkColor = Property(initialDark).also {
        it.changes().addListener(onChange)
    }

    fun colorFor(colorMode: ColorMode): Property<QColor> {
        return when (colorMode) {
            ColorMode.Light -> lightColor
            ColorMode.Dark -> darkColor
        }
    }

    fun currentColor(): QColor {
        return colorFor(Registry.colorMode().get()).get()
    }

    /**
     * Packs rgb() of the light color first, then the dark one.
     */
    fun toRgbPair(): SavedColor {
        return SavedColor(lightColor.get().rgb(), darkColor.get().rgb())
    }
}
