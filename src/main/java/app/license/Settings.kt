/*
 * Keeps the user's preferences as observable properties seeded from the user data and written back
 * through store.update on every change. Single values each write their own field through setting.
 * The export, copy and shared groups rebuild their whole message from all of the group's
 * properties whenever any one changes. Derived values, such as the custom folder's path status and
 * the resolved protoc path, are recomputed on the default dispatcher from the properties they
 * track.
 */
package app.license

import app.descriptor.resolveProtoc
import app.proto.BinaryEncoding
import app.proto.DirMode
import app.proto.ExportCopySettings
import app.proto.ExportFormat
import app.proto.ExportSettings
import app.proto.NewlineFormat
import app.proto.NodeScopeValue
import app.proto.ProjectDir
import app.proto.Userdata
import app.ui.PathStatus
import app.ui.ProjectFolders
import framework.Dispatcher
import framework.Property
import framework.PropertyRef
import framework.updateVariable
import java.nio.file.Path

/** The user's settings: every property is read from the user data and written back to it when it changes. */
class Settings(private val store: UserdataStore) {
    /**
     * This is a snapshot taken at construction and used only for initial values; projectDir reads
     * store.data afresh on each call instead.
     */
    private val data = store.data

    /**
     * Wires a new property so that each change is copied into the stored Userdata through write.
     */
    private fun <T> setting(initial: T, write: Userdata.(T) -> Userdata) =
        Property(initial).also { p -> p.changed.connect { v -> store.update { it.write(v) } } }

    /**
     * An empty stored string becomes a null Path and a null Path is stored as an empty string, so
     * "" and null map onto each other.
     */
    private fun pathSetting(initial: String, write: Userdata.(String) -> Userdata) =
        setting(initial.ifEmpty { null }?.let(Path::of)) { write(it?.toString() ?: "") }

    val dirModeSetting = setting(data.project_dir_type) { copy(project_dir_type = it) }
    val customDirSetting = setting(data.project_dir_custom) { copy(project_dir_custom = it) }
    /**
     * This is null unless the custom mode is chosen, and it is recomputed when either tracked
     * setting changes.
     */
    val dirError: PropertyRef<PathStatus?> = updateVariable(Dispatcher.Default) {
        if (track(dirModeSetting) == DirMode.CUSTOM) PathStatus.of(track(customDirSetting)) else null
    }
    /**
     * A missing stored value counts as true.
     */
    val openedProjectSetting = setting(data.update_project_dir ?: true) { copy(update_project_dir = it) }

    val protocModeSetting = setting(data.default_protoc_path_type) { copy(default_protoc_path_type = it) }
    val customProtocSetting = setting(data.default_protoc_path_custom) { copy(default_protoc_path_custom = it) }
    val protocOverrideSetting: PropertyRef<Path?> = updateVariable(Dispatcher.Default) {
        resolveProtoc(track(protocModeSetting), track(customProtocSetting))
    }
    val protocPath = pathSetting(data.last_protoc_executable_dir) { copy(last_protoc_executable_dir = it) }
    val lastLicenseDir = pathSetting(data.last_license_dir) { copy(last_license_dir = it) }

    val showIconsSetting = setting(data.show_icons_in_menus ?: true) { copy(show_icons_in_menus = it) }
    /**
     * A stored limit of 0 or less falls back to DEFAULT_NODE_LIMIT; for example, 0 gives
     * 1,000,000.
     */
    val nodeLimitSetting = setting(data.max_tree_nodes.takeIf { it > 0 } ?: DEFAULT_NODE_LIMIT) { copy(max_tree_nodes = it) }

    val recentProjects = setting(data.recent_projects) { copy(recent_projects = it) }
    val colors = setting(data.colors) { copy(colors = it) }

    /**
     * A group missing from the user data starts from the defaults in the companion.
     */
    val copySettings = ScopeSettings(data.copy_settings ?: DEFAULT_COPY) { s -> store.update { it.copy(copy_settings = s) } }
    val exportSettings = ScopeSettings(data.export_settings ?: DEFAULT_EXPORT) { s -> store.update { it.copy(export_settings = s) } }
    val sharedSettings = SharedExportSettings(data.export_copy_settings ?: DEFAULT_SHARED) { s ->
        store.update { it.copy(export_copy_settings = s) }
    }
    val fontSettings = FontSettings(setting(data.font_source_code) { copy(font_source_code = it) })

    fun current() = this
    fun parseLimit() = nodeLimitSetting
    fun lastProtocDir() = protocPath
    fun defaultProtocType() = protocModeSetting
    fun defaultProtocCustom() = customProtocSetting

    /** The folder new projects go to: the custom folder when chosen and usable, else ~/Mouse Melon Projects. */
    fun projectFolder(): Path =
        if (dirModeSetting.get() == DirMode.CUSTOM && dirError.get() == PathStatus.Ok) Path.of(customDirSetting.get())
        else ProjectFolders.defaultDir()

    /** Follows a project opened or saved in [folder] when the user asked for it. */
    fun projectOpened(folder: Path) {
        // When following is on, the folder becomes the custom project folder and the mode switches
        // to custom, each step writing the user data.
        if (!openedProjectSetting.get()) return
        customDirSetting.set(folder.toString())
        dirModeSetting.set(DirMode.CUSTOM)
    }

    /**
     * An unknown path gives a fresh ProjectDir, and nothing is stored until setProjectDir is
     * called.
     */
    fun projectDir(path: String): ProjectDir = store.data.project_dirs[path] ?: ProjectDir()

    /**
     * Adds or replaces the entry for path; the map plus keeps every other entry.
     */
    fun setProjectDir(path: String, dir: ProjectDir) = store.update { it.copy(project_dirs = it.project_dirs + (path to dir)) }

    companion object {
        const val DEFAULT_NODE_LIMIT = 1_000_000
        val DEFAULT_EXPORT = ExportSettings(ExportFormat.PROTOBUF, NodeScopeValue.ALL, BinaryEncoding.BINARY)
        val DEFAULT_COPY = ExportSettings(ExportFormat.JSON, NodeScopeValue.SELECTED_FROM_ROOT, BinaryEncoding.HEX)
        /**
         * Newlines default to the platform's: WINDOWS when the line separator is CR LF, otherwise
         * UNIX.
         */
        val DEFAULT_SHARED = ExportCopySettings(
            wrapWidth = 76, indentSpaces = 2, endWithNewline = true,
            newlineFormat = if (System.lineSeparator() == "\r\n") NewlineFormat.WINDOWS else NewlineFormat.UNIX
        )
    }
}

/** Which nodes are exported and how: the Export dialog's choices, and the same for Edit -> Copy. */
class ScopeSettings(saved: ExportSettings, save: (ExportSettings) -> Unit) : ColorSettingsBase() {
    val exportFormat = property(saved.format)
    val nodeScope = property(saved.nodeScope)
    val encoding = property(saved.encoding)
    val formatting = property(saved.formatting)
    val exportScope = property(saved.exportScope)

    init {
        // A change to any one property saves all five together, so the stored message matches the
        // whole group after each change.
        changed().connect { _ -> save(ExportSettings(exportFormat.get(), nodeScope.get(), encoding.get(), formatting.get(), exportScope.get())) }
    }

    fun format() = exportFormat
    fun scope() = nodeScope
    fun encoding() = encoding
    fun formatting() = formatting
    fun explicitExport() = exportScope
}

/** The export settings shared by Export and Copy. */
class SharedExportSettings(saved: ExportCopySettings, save: (ExportCopySettings) -> Unit) : ColorSettingsBase() {
    val hexAlphabet = property(saved.hexCase)
    val base64Alphabet = property(saved.base64Alphabet)
    val wrapEnabled = property(saved.wrapEnabled)
    val wrapWidth = property(saved.wrapWidth)
    val fieldNameMode = property(saved.fieldNameMode)
    val enumFormat = property(saved.enumFormat)
    val indentStyle = property(saved.indentStyle)
    val indentSpaces = property(saved.indentSpaces)
    val newlineFormat = property(saved.newlineFormat)
    val endWithNewline = property(saved.endWithNewline)

    init {
        // The arguments are positional, so their order must match the ExportCopySettings
        // constructor's parameter order.
        changed().connect { _ ->
            save(ExportCopySettings(hexAlphabet.get(), base64Alphabet.get(), wrapEnabled.get(), wrapWidth.get(), fieldNameMode.get(),
                enumFormat.get(), indentStyle.get(), indentSpaces.get(), newlineFormat.get(), endWithNewline.get()))
        }
    }

    /**
     * Gives the separator exports use: CR LF for WINDOWS, and LF for every other format.
     */
    fun lineSeparator() = if (newlineFormat.get() == NewlineFormat.WINDOWS) "\r\n" else "\n"
}

/** The source-code font, saved as QFont's description string; [font] makes the QFont only when the UI asks. */
class FontSettings(val sourceCode: Property<String>) {
    /**
     * Because this is lazy, the mapped property is made once and shared by all callers of font(),
     * and each change of sourceCode produces a new QFont through sourceCodeFont.
     */
    private val qtFont by lazy { sourceCode.map { sourceCodeFont(it) } }

    fun font(): PropertyRef<io.qt.gui.QFont> = qtFont
}
