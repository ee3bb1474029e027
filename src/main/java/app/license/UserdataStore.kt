package app.license

import app.proto.Userdata
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * The user's data, read from [file] at start and written back whenever it changes. The file is
 * ~/.config/mouse-melon/userdata.pb unless system property `mousemelon.userdata` or environment variable
 * `MOUSE_MELON_USERDATA` names another path.
 */
class UserdataStore(val file: Path) {
    var data: Userdata = read(file)
        private set

    fun update(change: (Userdata) -> Userdata) {
        val next = change(data)
        if (next == data) return
        data = next
        Files.createDirectories(file.toAbsolutePath().parent)
        val temp = Files.createTempFile(file.toAbsolutePath().parent, file.fileName.toString(), ".tmp")
        Files.write(temp, Userdata.ADAPTER.encode(next))
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        fun defaultFile(): Path {
            val configured = System.getProperty("mousemelon.userdata") ?: System.getenv("MOUSE_MELON_USERDATA")
            if (!configured.isNullOrEmpty()) return Path.of(configured)
            return Path.of(System.getProperty("user.home"), ".config", "mouse-melon", "userdata.pb")
        }

        private fun read(file: Path): Userdata = try {
            if (Files.isRegularFile(file)) Userdata.ADAPTER.decode(Files.readAllBytes(file)) else Userdata()
        } catch (e: IOException) {
            Userdata()
        }
    }
}
