/*
 * Tests that settings persist in the user-data file across AppContext restarts, their defaults for
 * a new user, where the file lives, how recent projects are tracked, and how stored export options
 * become ExportSettings for the exporters. Each test starts AppContext on a file under a temporary
 * directory. It then calls start again on the same path to simulate a relaunch and reads back
 * through the new instance. Settings are Property objects, so the round-trip test writes and
 * compares them generically.
 */
package app.license

import app.export.ExportConfig
import app.export.ExportSettings as ExporterSettings
import app.proto.Base64Alphabet
import app.proto.BinaryEncoding
import app.proto.DirMode
import app.proto.EnumFormat
import app.proto.ExportFormat
import app.proto.ExportScope
import app.proto.FieldNameMode
import app.proto.FormatStyle
import app.proto.HexCase
import app.proto.IndentStyle
import app.proto.NewlineFormat
import app.proto.NodeScopeValue
import app.proto.ProjectDir
import app.proto.ProtocPathType
import app.proto.RecentProject
import app.proto.SavedColor
import app.ui.PathStatus
import framework.Property
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class SettingsTest {
    @Test
    fun `each setting is written to the user data file and read back`(@TempDir dir: Path) {
        // The config directory does not exist beforehand, yet the values still read back, so
        // saving creates it.
        val file = dir.resolve("config/userdata.pb")
        // Pairs of a getter for one Property and the value to store; a getter is kept instead of
        // the Property because each restart creates new Settings objects, and the newline format
        // is chosen as whichever one is not the default so that the stored value is visible after
        // reading back.
        val values: List<Pair<(Settings) -> Property<*>, Any?>> = listOf(
            { s: Settings -> s.dirModeSetting } to DirMode.CUSTOM,
            { s: Settings -> s.customDirSetting } to dir.toString(),
            { s: Settings -> s.openedProjectSetting } to false,
            { s: Settings -> s.protocModeSetting } to ProtocPathType.PATH_CUSTOM,
            { s: Settings -> s.customProtocSetting } to "/opt/protoc",
            { s: Settings -> s.protocPath } to dir,
            { s: Settings -> s.lastLicenseDir } to dir.resolve("licences"),
            { s: Settings -> s.showIconsSetting } to false,
            { s: Settings -> s.nodeLimitSetting } to 42,
            { s: Settings -> s.recentProjects } to listOf(RecentProject("/p/a.mmproj", "A")),
            { s: Settings -> s.colors } to mapOf(3 to SavedColor(0x112233, 0x445566)),
            { s: Settings -> s.fontSettings.sourceCode } to "Monospace,11,-1,5,50,0,0,0,0,0",
            { s: Settings -> s.copySettings.exportFormat } to ExportFormat.PROTOBUF,
            { s: Settings -> s.copySettings.nodeScope } to NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE,
            { s: Settings -> s.copySettings.encoding } to BinaryEncoding.BASE64,
            { s: Settings -> s.copySettings.formatting } to FormatStyle.COMPACT,
            { s: Settings -> s.copySettings.exportScope } to ExportScope.ALL_NODES,
            { s: Settings -> s.exportSettings.exportFormat } to ExportFormat.JSON,
            { s: Settings -> s.exportSettings.nodeScope } to NodeScopeValue.SELECTED_FROM_ROOT,
            { s: Settings -> s.exportSettings.encoding } to BinaryEncoding.HEX,
            { s: Settings -> s.exportSettings.formatting } to FormatStyle.COMPACT,
            { s: Settings -> s.exportSettings.exportScope } to ExportScope.SELECTED_NODES,
            { s: Settings -> s.sharedSettings.hexAlphabet } to HexCase.UPPERCASE,
            { s: Settings -> s.sharedSettings.base64Alphabet } to Base64Alphabet.URL_SAFE,
            { s: Settings -> s.sharedSettings.wrapEnabled } to true,
            { s: Settings -> s.sharedSettings.wrapWidth } to 40,
            { s: Settings -> s.sharedSettings.fieldNameMode } to FieldNameMode.NAME_ORIGINAL,
            { s: Settings -> s.sharedSettings.enumFormat } to EnumFormat.NUMBER,
            { s: Settings -> s.sharedSettings.indentStyle } to IndentStyle.TAB,
            { s: Settings -> s.sharedSettings.indentSpaces } to 7,
            { s: Settings -> s.sharedSettings.newlineFormat } to
                    if (Settings.DEFAULT_SHARED.newlineFormat == NewlineFormat.UNIX) NewlineFormat.WINDOWS else NewlineFormat.UNIX,
            { s: Settings -> s.sharedSettings.endWithNewline } to false,
        )
        val first = AppContext.start(file).settings
        for ((property, value) in values) {
            // The list holds Property<*>, so a cast is needed to call set with an Any? value.
            @Suppress("UNCHECKED_CAST")
            (property(first) as Property<Any?>).set(value)
        }
        // Project directories are stored per project file path.
        first.setProjectDir("/p/a.mmproj", ProjectDir("/exports", listOf("/data")))

        val second = AppContext.start(file).settings
        for ((property, value) in values) assertEquals(value, property(second).get())
        assertEquals(ProjectDir("/exports", listOf("/data")), second.projectDir("/p/a.mmproj"))
        // The custom directory set above exists, so its status is Ok and it becomes the project
        // folder.
        assertEquals(PathStatus.Ok, second.dirError.get())
        assertEquals(dir, second.projectFolder())
    }

    @Test
    fun `defaults for a new user`(@TempDir dir: Path) {
        val file = dir.resolve("userdata.pb")
        val settings = AppContext.start(file).settings
        // A new user gets the default directory mode with no directory status, and the project
        // folder falls back to a fixed folder under the user's home.
        assertEquals(DirMode.DEFAULT, settings.dirModeSetting.get())
        assertNull(settings.dirError.get())
        assertEquals(Path.of(System.getProperty("user.home"), "Mouse Melon Projects"), settings.projectFolder())
        assertEquals(true, settings.openedProjectSetting.get())
        assertEquals(ProtocPathType.PATH_BUILTIN, settings.defaultProtocType().get())
        assertEquals(true, settings.showIconsSetting.get())
        // The parse node limit defaults to one million.
        assertEquals(1_000_000, AppContext.instance.settings().parseLimit().value())
        assertEquals(ExportFormat.JSON, settings.copySettings.exportFormat.get())
        // Copy settings and scope settings keep separate defaults: copying uses SELECTED_FROM_ROOT
        // and HEX, while the scope settings start at ALL and BINARY.
        assertEquals(NodeScopeValue.SELECTED_FROM_ROOT, settings.copySettings.nodeScope.get())
        assertEquals(BinaryEncoding.HEX, settings.copySettings.encoding.get())
        assertEquals(NodeScopeValue.ALL, AppContext.scopeSettings().scope().get())
        assertEquals(BinaryEncoding.BINARY, AppContext.scopeSettings().encoding().get())
        assertEquals(IndentStyle.SPACES, AppContext.exportOptions().indentStyle.get())
        assertEquals(2, AppContext.exportOptions().indentSpaces.get())
        assertEquals(HexCase.LOWERCASE, AppContext.exportOptions().hexAlphabet.get())
        assertEquals(emptyList<RecentProject>(), AppContext.settings().recentProjects.get())
        // Reading defaults creates no file.
        assertFalse(Files.exists(file))

        // A custom mode with no directory entered reports Empty, and a missing path reports
        // DoesNotExist; with the missing path, projectFolder still gives the default folder.
        settings.dirModeSetting.set(DirMode.CUSTOM)
        assertEquals(PathStatus.Empty, settings.dirError.get())
        settings.customDirSetting.set(dir.resolve("missing").toString())
        assertEquals(PathStatus.DoesNotExist, settings.dirError.get())
        assertEquals(Path.of(System.getProperty("user.home"), "Mouse Melon Projects"), settings.projectFolder())
    }

    @Test
    fun `a system property points the user data elsewhere`(@TempDir dir: Path) {
        val file = dir.resolve("elsewhere.pb")
        // The system property overrides the default user-data location; finally clears it because
        // it is process-wide.
        System.setProperty("mousemelon.userdata", file.toString())
        try {
            assertEquals(file, UserdataStore.defaultFile())
            // start without a path uses that location, so a restart on the explicit file sees the
            // stored limit.
            AppContext.start().settings.nodeLimitSetting.set(5)
            assertEquals(5, AppContext.start(file).settings.parseLimit().get())
        } finally {
            System.clearProperty("mousemelon.userdata")
        }
    }

    @Test
    fun `opened and created projects become recent and move the project folder`(@TempDir dir: Path) {
        val projects = AppContext.start(dir.resolve("userdata.pb")).workspace.projects
        // Creating and opening projects puts them in the recent list with the latest first;
        // reopening First moves it to the front without a duplicate and makes its directory the
        // project folder.
        projects.create("First", dir.resolve("a/first.mmproj"))
        projects.create("Second", dir.resolve("b/second.mmproj"))
        projects.open(dir.resolve("a/first.mmproj"))
        assertEquals(listOf("First", "Second"), AppContext.settings().recentProjects.get().map { it.name })
        assertEquals(dir.resolve("a"), AppContext.settings().projectFolder())
        // The recent list is persisted, still with two entries.
        assertEquals(2, AppContext.start(dir.resolve("userdata.pb")).settings.recentProjects.get().size)
    }

    @Test
    fun `saved export settings reach the exporters`(@TempDir dir: Path) {
        // Shared settings and the scope's formatting are stored, then AppContext is restarted so
        // that ExportConfig reads them back from the file.
        AppContext.start(dir.resolve("userdata.pb")).settings.sharedSettings.run {
            hexAlphabet.set(HexCase.UPPERCASE); wrapEnabled.set(true); wrapWidth.set(8); indentStyle.set(IndentStyle.TAB)
            newlineFormat.set(NewlineFormat.WINDOWS); fieldNameMode.set(FieldNameMode.NAME_ORIGINAL)
        }
        AppContext.scopeSettings().formatting.set(FormatStyle.COMPACT)
        AppContext.start(dir.resolve("userdata.pb"))
        // WINDOWS becomes the \r\n separator, and wrapping enabled with width 8 becomes wrapWidth
        // 8; fields not set here are expected at their ExportSettings defaults.
        val settings = ExportConfig(AppContext.exportOptions(), AppContext.scopeSettings(), NodeScopeValue.ALL).settings()
        assertEquals(ExporterSettings(hexCase = HexCase.UPPERCASE, wrapWidth = 8, formatting = FormatStyle.COMPACT,
            indentStyle = IndentStyle.TAB, lineSeparator = "\r\n", endWithNewline = true, fieldNameMode = FieldNameMode.NAME_ORIGINAL), settings)
    }
}
