package app.ui

import app.license.AppContext
import app.license.ColorRole
import app.license.ColorSettings
import app.license.ColorMode
import framework.Emitter
import framework.Property
import io.qt.gui.QColor
import io.qt.gui.QFont
import io.qt.gui.QGuiApplication
import io.qt.gui.QPalette
import io.qt.gui.QTextBlockFormat
import io.qt.gui.QTextCharFormat

/** The look: colour mode (Light or Dark), the colours per role, and the text styles of the documentation view. */
object Registry {
    val styleChanged = Emitter<Unit>()
    val themeChanged = Emitter<Unit>()
    private val mode = Property(ColorMode.Light)

    /**
     * The text styles are created on first use.
     */
    val styles: TextStyles by lazy { TextStyles() }

    init {
        // Any mode change emits themeChanged first and then styleChanged.
        mode.changed.connect { _ -> themeChanged.emit(Unit); styleChanged.emit(Unit) }
    }

    fun colorMode(): Property<ColorMode> = mode

    /** Takes the colour mode from the application's palette: a dark window background means Dark. */
    fun followPalette() {
        val window = QGuiApplication.palette().color(QPalette.ColorRole.Window)
        // Lightness runs from 0 to 255, and anything below 128 counts as Dark.
        mode.set(if (window.lightness() < 128) ColorMode.Dark else ColorMode.Light)
    }

    /** The colours per role, from the saved colours of the user's data. */
    val colorSettings: ColorSettings by lazy { ColorSettings(AppContext.settings().colors.get()) }

    /**
     * Returns the current colour of the role's slot in colorSettings.
     */
    fun color(role: ColorRole): QColor = colorSettings.slotFor(role).currentColor()
}

/** The character and block formats of the documentation view's header and body. */
class TextStyles {
    fun headerCharFormat() = QTextCharFormat().apply {
        setFontWeight(QFont.Weight.Bold.value())
        setFontPointSize(13.0)
    }

    fun headerBlockFormat() = QTextBlockFormat().apply { setBottomMargin(8.0) }

    fun bodyCharFormat() = QTextCharFormat().apply {
        setFontWeight(QFont.Weight.Normal.value())
        setFontPointSize(10.0)
    }

    fun bodyBlockFormat() = QTextBlockFormat().apply { setBottomMargin(0.0) }
}
