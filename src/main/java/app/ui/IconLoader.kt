/*
 * Loads classpath resources as bytes or UTF-8 text and builds Qt pixmaps and icons from them.
 * Every pixmap goes through loadPixmap, which caches it by path, and loadIcon caches whole icons
 * by name, so both caches last for the life of the object. Icon files are looked up under icons/
 * in a folder named by mode prefix and size.
 */
package app.ui

import io.qt.gui.QIcon
import io.qt.gui.QPixmap
import java.io.IOException

object IconLoader {
    private val pixmapCache = mutableMapOf<String, QPixmap>()
    private val iconCache = mutableMapOf<String, QIcon>()

    val logoIcon: QIcon by lazy {
        val icon = QIcon()
        for (size in listOf(16, 24, 32, 48, 64, 96, 128, 256, 512, 1024)) {
            icon.addPixmap(loadPixmap("logo/$size.png"))
        }
        icon
    }

    fun loadPixmap(file: String): QPixmap {
        return pixmapCache.getOrPut(file) {
            QPixmap().also {
                // A resource that exists but does not decode as an image throws here, and getOrPut
                // then stores nothing for that path.
                if (!it.loadFromData(readResource(file))) {
                    throw IOException("Failed to load \":$file\"")
                }
            }
        }
    }

    fun iconPixmap(name: String, mode: QIcon.Mode, size: Int): QPixmap {
        val prefix = when (mode) {
            QIcon.Mode.Normal -> ""
            QIcon.Mode.Active -> "hot"
            QIcon.Mode.Disabled -> "disabled"
            else -> throw RuntimeException()
        }
        // For example, Active mode at size 24 for "save" gives icons/hot24/save.png.
        val path = "icons/$prefix$size/$name.png"
        return loadPixmap(path)
    }

    fun loadIcon(name: String, maxSize: Int, isEnabledState: Boolean): QIcon {
        // The cache key is the name alone, so a later call with another maxSize or isEnabledState
        // returns the icon built first.
        return iconCache.getOrPut(name) {
            val icon = QIcon()
            for (size in listOf(16, 24, 32, 48, 64)) {
                if (size <= maxSize) {
                    if (isEnabledState) {
                        for (mode in listOf(QIcon.Mode.Normal, QIcon.Mode.Active, QIcon.Mode.Disabled)) {
                            val pixmap = iconPixmap(name, mode, size)
                            icon.addPixmap(pixmap, mode)
                        }
                    } else {
                        val pixmap = iconPixmap(name, QIcon.Mode.Normal, size)
                        icon.addPixmap(pixmap)
                    }
                }
            }
            icon
        }
    }

    fun readText(file: String): String {
        return String(readResource(file), Charsets.UTF_8)
    }

    fun readResource(file: String): ByteArray {
        // A missing resource gives null from getResourceAsStream and becomes an IOException, while
        // a found stream is closed after reading.
        return javaClass.classLoader.getResourceAsStream(file)?.use { s -> s.readAllBytes() }
            ?: throw IOException("Resource \"$file\" not found")
    }
}
