/*
 * Exposes the program's icons as getters and functions. Each one calls icon, which asks IconLoader
 * for the named icon at size 64 on every access, so this object keeps no QIcon of its own. Several
 * names lead to the same icon: error(), errorIcon() and error share one name, and copyIcon,
 * saveIcon, exportIcon and convertPathIcon forward to copy, save, export and convert.
 */
package app.ui

import io.qt.gui.QIcon

/** The program's one icon set; every name reads its PNGs through [IconLoader]. */
object Icons {
    /**
     * The string passed here is the icon's resource name, which can differ from the Kotlin name,
     * as with "save-as" for saveAsIcon.
     */
    private fun icon(name: String): QIcon = IconLoader.loadIcon(name, 64, true)

    /**
     * These are getters, not stored fields, so every read calls icon again.
     */
    val error: QIcon get() = icon("error")
    val warning: QIcon get() = icon("warning")
    val delete: QIcon get() = icon("delete")

    fun error() = error
    fun delete() = delete
    fun server() = icon("server")
    fun duplicate() = icon("duplicate")
    fun disconnect() = icon("disconnect")
    fun download() = icon("download")
    fun list() = icon("list")
    fun export() = icon("export")
    fun copy() = icon("copy")
    fun save() = icon("save")
    fun saveAsIcon() = icon("save-as")
    fun browse() = icon("browse")
    fun addFiles() = icon("add-files")
    fun addFolder() = icon("add-folder")
    fun convert() = icon("convert")
    fun trashIcon() = icon("trash")
    fun buyIcon() = icon("buy")
    fun licenseIcon() = icon("license")
    fun loadIcon() = icon("load")
    fun unloadIcon() = icon("unload")
    fun lockIcon() = icon("lock")
    fun aboutIcon() = icon("about")
    fun backIcon() = icon("back")
    fun forwardIcon() = icon("forward")
    fun closeTabIcon() = icon("close-tab")
    fun compileIcon() = icon("compile")
    fun contactIcon() = icon("contact")
    fun documentationIcon() = icon("documentation")
    fun historyIcon() = icon("history")
    fun moveUpIcon() = icon("move-up")
    fun moveDownIcon() = icon("move-down")
    fun moveTabIcon() = icon("move-tab")
    fun newFileIcon() = icon("new-file")
    fun newProjectIcon() = icon("new-project")
    fun newWindowIcon() = icon("new-window")
    fun nextWindowIcon() = icon("next-window")
    fun openIcon() = icon("open")
    fun preferencesIcon() = icon("preferences")
    fun projectIcon() = icon("project")
    fun projectsIcon() = icon("projects")
    fun undoIcon() = icon("undo")
    fun redoIcon() = icon("redo")
    fun renameIcon() = icon("rename")
    fun updatesIcon() = icon("updates")
    fun websiteIcon() = icon("website")
    fun welcomeIcon() = icon("welcome")

    /**
     * These aliases go through the properties and functions above, so changing a name there
     * changes both spellings.
     */
    fun errorIcon() = error
    fun deleteIcon() = delete
    fun copyIcon() = copy()
    fun saveIcon() = save()
    fun exportIcon() = export()
    fun convertPathIcon() = convert()
    fun questionIcon() = icon("question")
}
