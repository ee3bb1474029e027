/*
 * Declares capability interfaces that the menu checks components against; each exposes nullable
 * actions, and a null action means the component offers none. Several carry defaults that chain:
 * OpenFileSource routes its convertPathAction into PathConverter's actionConvertPath, and
 * NewFileSource sets that to null, so a new-file source converts no paths unless it overrides.
 * ActionHost lets a component pass further components to the menu through a Notifier.
 */
package app.ui

import framework.Action
import framework.AsyncAction
import framework.PageAction
import framework.Property
import framework.TabLifecycle
import java.nio.file.Path

// The component interfaces that MainMenuBar binds its entries to (see MainMenuBar.updateMenuState).

interface NewFileSource : OpenFileSource {
    /**
     * Defaults to the shared ProjectFileActions entry, the same action object for every
     * implementer.
     */
    val actionNewFile: Action? get() = ProjectFileActions.newFile
    override val convertPathAction: AsyncAction? get() = null
}

interface OpenFileSource : PathConverter {
    val convertPathAction: AsyncAction?
    val actionOpenFile: Action? get() = ProjectFileActions.openFile
    /**
     * Returns the AsyncAction unchanged as an Action, so it is null whenever convertPathAction is.
     */
    override val actionConvertPath: Action? get() = convertPathAction
}

interface FileActions {
    val actionSave: Action?
    val actionSaveAs: Action?
    val actionRename: Action?
    val actionDelete: Action?
}

interface ExportSource {
    val actionExport: Action? get() = null
}

interface CopySource {
    val actionCopy: Action?
}

interface DeleteSource {
    val actionDelete: Action?
}

interface MoveSource {
    val actionMoveUp: Action?
    val actionMoveDown: Action?
}

interface PathConverter {
    val actionConvertPath: Action?
}

interface HistorySource {
    val historyVisible: Property<Boolean>?
}

interface NavigationSource {
    val actionBack: Action?
    val actionForward: Action?
}

interface Descriptor {
    val actionDescriptor: Action?
}

interface Tree {
    val actionExpand: Action?
    val actionExpandRecursively: Action?
    val actionExpandAll: Action?
    val actionCollapse: Action?
    val actionCollapseRecursively: Action?
    val actionCollapseParent: Action?
    val actionCollapseAll: Action?
    val actionCollapseOthers: Action?
    val actionCollapseOthersRecursively: Action?
}

interface Compile {
    val actionCompile: Action?
}

interface Generate {
    val actionGenerateCode: Action?
}

interface Tab {
    val actionCloseTab: Action?
}

/** A component that offers further components (its [Notifier]) to the menu. */
interface ActionHost {
    /**
     * Null by default, meaning the host offers no further components.
     */
    fun components(): Notifier? = null
}

interface QObjectConnectable : ActionHost {
    val observers: Notifier
    /**
     * Overrides ActionHost so that observers becomes the components offered.
     */
    override fun components(): Notifier? = observers
}

/** The project tab's actions, offered to the menu as Descriptor, Duplicate and Move Up / Move Down. */
interface ProjectModelContract : Descriptor, MoveSource {
    val selectCompilerAction: Action
    val selectFirstAction: Action
    val duplicateServerAction: Action
    val moveUpAction: Action
    val moveDownAction: Action

    /**
     * The nullable property and the non-null duplicateAction() both give duplicateServerAction.
     */
    val actionDuplicate: Action? get() = duplicateServerAction
    fun duplicateAction(): Action = duplicateServerAction
    /**
     * Descriptor's entry runs selectCompilerAction.
     */
    override val actionDescriptor: Action? get() = selectCompilerAction
    override val actionMoveUp: Action? get() = moveUpAction
    override val actionMoveDown: Action? get() = moveDownAction
}

/** A data file's panel: Save, Save As, Rename / Move and Delete. */
interface FileActionSource : ActionHost, FileActions {
    val messages: Notifier
    val saveAsAction: AsyncAction
    val renameAction: AsyncAction
    val saveAction: AsyncAction
    val deleteAction: AsyncAction
    val folderPath: Path

    /**
     * Offers the panel's messages Notifier as its further components.
     */
    override fun components(): Notifier? = messages
    override val actionSave: Action? get() = saveAction
    override val actionSaveAs: Action? get() = saveAsAction
    override val actionRename: Action? get() = renameAction
    override val actionDelete: Action? get() = deleteAction
}

interface TabItem : Tab {
    val closeAction: TabLifecycle
    /**
     * closeAction, a TabLifecycle, serves as the Close Tab action.
     */
    override val actionCloseTab: Action? get() = closeAction
}

interface TabPage {
    val pageState: PageAction
}

/** What the Export dialog needs from the tab it was opened from. */
interface ExportTab {
    /**
     * Gives the window the dialog works in.
     */
    fun widget(): ProjectService
    fun document(): Document
    /**
     * source and document may name different documents; DataTab returns the same one for both.
     */
    fun source(): Document
    fun project(): app.descriptor.Project
}
