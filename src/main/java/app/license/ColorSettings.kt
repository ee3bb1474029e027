package app.license

import app.proto.SavedColor
import io.qt.gui.QColor

/**
 * Color settings for Mouse Melon
 */
class ColorSettings (
    private val savedData: Map<Int, SavedColor>,
    ) : ColorSettingsBase() {

    /**
     * Color slot for each color role, built from the saved data or from the role's defaults.
     */
    val colorSlots =
        ColorRole.all().associateWith { role ->
            val colors = savedData[role.id]
            (if (colors == null) null else ColorSlotFactory.fromSaved(colors, theme()))
                ?: role.defaultSlot(theme())
        }

    /**
     * Get the color slot for a color role
     *
     * @param role The role to get the color slot for
     * @return The color slot
     */
    fun slotFor(role: ColorRole) = colorSlots[role]!!

    /**
     * Sets the light and dark color of every slot from its color role
     */
    fun applyColors() {
        // colorSlots was built from ColorRole.all(), so slotFor finds an entry for each role
        // iterated here.
        ColorRole.all().forEach {
            // This overwrites colors loaded from saved data with the role defaults, so a later
            // exportSavedData returns the defaults.
            slotFor(it).lightColor.setColor(QColor(it.lightDefault))
            slotFor(it).darkColor.setColor(QColor(it.darkDefault))
        }
    }

    /**
     * Saved data merged with the current color slots
     */
    fun exportSavedData() =
        savedData +
                colorSlots.map { (k, v) ->
                    k.id to v.toRgbPair()
                }

}
