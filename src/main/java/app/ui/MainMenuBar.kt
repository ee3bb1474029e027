/*
 * Builds the main window's menu bar and keeps its entries pointed at whichever focused widget or
 * workspace component can serve them. Most entries are ActionRef proxies that hold no behaviour of
 * their own. updateMenuState rebinds each one to the matching action of the first candidate that
 * implements the right interface, or binds null when none does. The same pass switches the undo
 * group's stack and the History toggle's source. It runs again whenever focus moves within this
 * window or the workspace components report a change. A few entries are instead enabled or
 * disabled from the license state or from whether several windows are open.
 */
package app.ui

import io.qt.core.Qt
import io.qt.gui.QAction
import io.qt.gui.QIcon
import io.qt.gui.QKeySequence
import io.qt.widgets.QApplication
import io.qt.widgets.QMenu
import io.qt.widgets.QMenuBar
import io.qt.widgets.QWidget
import app.descriptor.Project
import app.export.UndoGroup
import app.license.licenseState
import app.menu.addSuspendAction
import framework.ActionRef
import framework.Property
import framework.PropertyRef
import framework.StateBox
import framework.addActionRef
import framework.connectToQObject
import framework.onSignal
import framework.onSignalValue

/**
 * Owned by one ProjectService window. The menu reacts only to focus inside that window, so each
 * window's menu bar tracks its own widgets.
 */
class MainMenuBar(val window: ProjectService) : QMenuBar(window) {
    /**
     * Each ActionRef field is a proxy entry whose target is replaced on every updateMenuState
     * call. Its text is set here, while its shortcut and icon are set where it is added to a menu.
     */
    private val newFileAction = ActionRef(text = "New File")
    private val openFileAction = ActionRef(text = "Open File...")
    private val saveAction = ActionRef(text = "Save")
    private val saveAsAction = ActionRef(text = "Save As...")
    private val renameAction = ActionRef(text = "Rename / Move...")
    private val deleteFileAction = ActionRef(text = "Delete")
    private val exportAction = ActionRef(text = "Export...")
    private val copyAction = ActionRef(text = "Copy")
    private val duplicateAction = ActionRef(text = "Duplicate")
    private val deleteItemAction = ActionRef(text = "Delete")
    private val moveUpAction = ActionRef(text = "Move Up")
    private val moveDownAction = ActionRef(text = "Move Down")
    private val convertPathAction = ActionRef(text = "Convert Absolute/Relative")
    /**
     * Undo and Redo in the Edit menu are created from this group, so they act on whatever stack
     * updateMenuState last passed to setStack, which may be null.
     */
    private val undoGroup = UndoGroup()
    /**
     * True only while some candidate implements HistorySource; it drives the enabled state of the
     * History toggle.
     */
    private val historyAvailable = Property(false)
    /**
     * Follows the current HistorySource's historyVisible through bindSource, and is forced to
     * false when no candidate provides one.
     */
    private val historyChecked = StateBox(false)
    private val backAction = ActionRef(text = "Back")
    private val forwardAction = ActionRef(text = "Forward")
    private val descriptorAction = ActionRef(text = "Descriptor")
    private val expandAction = ActionRef(text = "Expand")
    private val expandRecursivelyAction = ActionRef(text = "Expand Recursively")
    private val expandAllAction = ActionRef(text = "Expand All")
    private val collapseAction = ActionRef(text = "Collapse")
    private val collapseRecursivelyAction = ActionRef(text = "Collapse Recursively")
    private val collapseParentAction = ActionRef(text = "Collapse Parent")
    private val collapseAllAction = ActionRef(text = "Collapse All")
    private val collapseOthersAction = ActionRef(text = "Collapse Others")
    private val collapseOthersRecursivelyAction = ActionRef(text = "Collapse Others Recursively")
    private val compileAction = ActionRef(text = "Compile")
    private val generateCodeAction = ActionRef(text = "Generate Code")
    private val closeTabAction = ActionRef(text = "Close Tab")
    /**
     * The last focused widget belonging to this window. It is kept when focus moves to another
     * window, so the menu keeps its previous bindings there.
     */
    private var currentWidget: QWidget? = null
    /**
     * Supplies the workspace candidates that come after currentWidget in updateMenuState, and
     * signals when they change.
     */
    private val components = Notifier(window.workspace)

    init {
        // `now` is null when focus leaves the application, so the safe call makes the window check
        // fail and the event is ignored.
        QApplication.instance()!!.focusChanged.connectToQObject(this) { _, now ->
            if (now?.window() == window) {
                currentWidget = now
                updateMenuState()
            }
        }
        // A component change can add or remove providers without any focus change, so the bindings
        // are refreshed here too.
        components.changes().subscribe(UpdateMenuStateClosure(this))

        addMenu(QMenu("&File").apply {
            trackAppEnabled(addSuspendAction("New Project...", Icons.newProjectIcon(), ctrlShiftShortcut(Qt.Key.Key_N), NewProjectClosure(window)))
            trackAppEnabled(addSuspendAction("Open Project...", Icons.openIcon(), ctrlShiftShortcut(Qt.Key.Key_O), OpenProjectClosure(window)))
            // Fills the submenu from the catalog's example list; each entry opens its path in this
            // window's service when triggered.
            val examplesMenu = QMenu()
            for ((name, path) in ProjectCatalog.exampleProjects()) {
                val action = examplesMenu.addAction(Icons.newProjectIcon(), name)!!
                action.triggered.onSignal { window.openProject(path!!) }
            }
            // This entry has no shortcut and no callback and only carries the examples submenu.
            // trackAppEnabled returns the action so setMenu can be chained.
            trackAppEnabled(addSuspendAction("Open Example Project", Icons.openIcon(), null, null)).setMenu(examplesMenu)
            addSeparator()
            addActionRef(newFileAction, Icons.newFileIcon(), standardShortcut(QKeySequence.StandardKey.New))
            addActionRef(openFileAction, Icons.openIcon(), standardShortcut(QKeySequence.StandardKey.Open))
            addSeparator()
            addActionRef(saveAction, Icons.saveIcon(), standardShortcut(QKeySequence.StandardKey.Save))
            addActionRef(saveAsAction, Icons.saveAsIcon(), standardShortcut(QKeySequence.StandardKey.SaveAs))
            addActionRef(renameAction, Icons.renameIcon())
            // Ctrl+Delete is used for deleting a file, while the Edit menu's item delete takes the
            // platform's standard Delete key, so the two never share a shortcut.
            addActionRef(deleteFileAction, Icons.deleteIcon(), ctrlShortcut(Qt.Key.Key_Delete))
            addSeparator()
            addActionRef(exportAction, Icons.exportIcon(), ctrlShortcut(Qt.Key.Key_E))
            addSeparator()
            // Exit is not passed to trackAppEnabled, so it stays available whatever the license
            // state.
            addSuspendAction("Exit") { quitApplication(window) }
        })!!

        addMenu(QMenu("&Edit").apply {
            // Shortcuts and icons are set on the group's actions after creation, because they are
            // not ActionRefs and do not go through addActionRef.
            addAction(undoGroup.createUndoAction(this)!!.apply {
                setShortcut(ctrlShortcut(Qt.Key.Key_Z))
                setIcon(Icons.undoIcon())
            })
            addAction(undoGroup.createRedoAction(this)!!.apply {
                setShortcut(ctrlShiftShortcut(Qt.Key.Key_Z))
                setIcon(Icons.redoIcon())
            })
            addSeparator()
            addActionRef(copyAction, Icons.copyIcon(), standardShortcut(QKeySequence.StandardKey.Copy))
            addActionRef(duplicateAction, Icons.copyIcon(), ctrlShortcut(Qt.Key.Key_D))
            addActionRef(deleteItemAction, Icons.deleteIcon(), standardShortcut(QKeySequence.StandardKey.Delete))
            addActionRef(moveUpAction, Icons.moveUpIcon(), altShortcut(Qt.Key.Key_Up))
            addActionRef(moveDownAction, Icons.moveDownIcon(), altShortcut(Qt.Key.Key_Down))
            addActionRef(convertPathAction, Icons.convertPathIcon(), ctrlShortcut(Qt.Key.Key_Slash))
        })!!

        addMenu(QMenu("&View").apply {
            // The History shortcut is Ctrl+Y on Mac and Ctrl+H on every other platform.
            val shortcut = ctrlShortcut(if (ProjectCatalog.platform() == Platform.Mac) Qt.Key.Key_Y else Qt.Key.Key_H)
            createCheckableAction("History", historyAvailable, historyChecked, shortcut, Icons.historyIcon()).also { addAction(it) }
            addSeparator()
            addActionRef(backAction, Icons.backIcon(), altShortcut(Qt.Key.Key_Left))
            addActionRef(forwardAction, Icons.forwardIcon(), altShortcut(Qt.Key.Key_Right))
            addSeparator()
            addSuspendAction("Projects", Icons.projectsIcon(), functionKey(Qt.Key.Key_F4)) { window.showPage(TabContext.Page.PROJECTS) }
            addSuspendAction("Preferences", Icons.preferencesIcon()) { window.showPage(TabContext.Page.PREFERENCES) }
            addActionRef(descriptorAction, Icons.newFileIcon(), functionKey(Qt.Key.Key_F12))
            addSeparator()
            // Always enabled. When triggered it calls revealInFileManager on the current project,
            // and does nothing when no project is open.
            createAction(ProjectCatalog.revealActionText(), Property(true), Project::revealInFileManager, ctrlShortcut(Qt.Key.Key_R), Icons.openIcon()).also { addAction(it) }
        })!!

        addMenu(QMenu("&Tree").apply {
            // Tree entries have no icons. Each bracket or backslash key comes plain, with Ctrl,
            // with Ctrl+Shift, and once with Shift for Collapse Parent.
            addActionRef(expandAction, null, functionKey(Qt.Key.Key_BracketLeft))
            addActionRef(expandRecursivelyAction, null, ctrlShortcut(Qt.Key.Key_BracketLeft))
            addActionRef(expandAllAction, null, ctrlShiftShortcut(Qt.Key.Key_BracketLeft))
            addActionRef(collapseAction, null, functionKey(Qt.Key.Key_BracketRight))
            addActionRef(collapseRecursivelyAction, null, ctrlShortcut(Qt.Key.Key_BracketRight))
            addActionRef(collapseParentAction, null, shiftShortcut(Qt.Key.Key_BracketRight))
            addActionRef(collapseAllAction, null, ctrlShiftShortcut(Qt.Key.Key_BracketRight))
            addActionRef(collapseOthersAction, null, functionKey(Qt.Key.Key_Backslash))
            addActionRef(collapseOthersRecursivelyAction, null, ctrlShortcut(Qt.Key.Key_Backslash))
        })!!

        addMenu(QMenu("&Actions").apply {
            addActionRef(compileAction, Icons.compileIcon(), functionKey(Qt.Key.Key_F6))
            addActionRef(generateCodeAction, Icons.compileIcon(), functionKey(Qt.Key.Key_F7))
        })!!

        addMenu(QMenu("&Window").apply {
            addActionRef(closeTabAction, Icons.closeTabIcon(), ctrlShortcut(Qt.Key.Key_W))
            addSeparator()
            // These two are enabled only while AppScope reports more than one window, since both
            // need another window to act on.
            trackMultipleWindows(addSuspendAction("Next Window", Icons.nextWindowIcon(), ctrlShortcut(Qt.Key.Key_QuoteLeft), NextWindowClosure(window)))
            trackMultipleWindows(addSuspendAction("Move Tab to Next Window", Icons.moveTabIcon(), null, MoveTabToNextWindowClosure(window)))
            addSeparator()
            // A new window is opened through AppScope rather than this window, but it is still
            // gated by the license state.
            trackAppEnabled(addSuspendAction("New Window", Icons.newWindowIcon(), null, NewWindowClosure(AppScope)))
            trackAppEnabled(addSuspendAction("Move Tab to New Window", Icons.moveTabIcon(), null, MoveTabToNewWindowClosure(window)))
        })!!

        addMenu(QMenu("&Help").apply {
            addSuspendAction("Documentation", Icons.documentationIcon(), functionKey(Qt.Key.Key_F1)) { window.showPage(TabContext.Page.DOCUMENTATION) }
            addSuspendAction("License", Icons.licenseIcon()) { window.showPage(TabContext.Page.LICENSE) }
            addSuspendAction("Updates", Icons.updatesIcon()) { window.showPage(TabContext.Page.UPDATES) }
            addSuspendAction("Contact", Icons.contactIcon()) { window.showPage(TabContext.Page.CONTACT) }
            addSeparator()
            // These entries go through closures rather than switching pages, unlike the Help pages
            // above.
            addSuspendAction("Acme Editor Website", Icons.websiteIcon(), action = HomeWebsiteClosure())
            addSuspendAction("Online Documentation", Icons.websiteIcon(), action = DocumentationWebsiteClosure())
            addSuspendAction("Protocol Buffers Website", Icons.websiteIcon(), action = ProtobufWebsiteClosure())
            addSuspendAction("Buy Acme Editor", Icons.websiteIcon(), action = PurchaseWebsiteClosure())
            addSeparator()
            addSuspendAction("About", Icons.aboutIcon()) { window.showPage(TabContext.Page.ABOUT) }
        })!!
    }

    /**
     * Maps a platform-standard key to its sequence, so the actual keys can differ between
     * operating systems.
     */
    private fun standardShortcut(key: QKeySequence.StandardKey): QKeySequence {
        return QKeySequence(key)
    }

    /**
     * Adds no modifier: used for F-keys and also for the plain bracket and backslash keys in the
     * Tree menu.
     */
    private fun functionKey(key: Qt.Key): QKeySequence {
        return QKeySequence(key.value())
    }

    private fun altShortcut(key: Qt.Key): QKeySequence {
        // Adding works like a bitwise OR here, because Qt's modifier flags sit in high bits that
        // key codes do not use.
        return QKeySequence(Qt.KeyboardModifier.AltModifier.value() + key.value())
    }

    private fun ctrlShortcut(key: Qt.Key): QKeySequence {
        return QKeySequence(Qt.KeyboardModifier.ControlModifier.value() + key.value())
    }

    private fun shiftShortcut(key: Qt.Key): QKeySequence {
        return QKeySequence(Qt.KeyboardModifier.ShiftModifier.value() + key.value())
    }

    private fun ctrlShiftShortcut(key: Qt.Key): QKeySequence {
        // Ctrl and Shift flags are summed with the key, giving one combined value for a single key
        // chord.
        return QKeySequence(Qt.KeyboardModifier.ControlModifier.value() + Qt.KeyboardModifier.ShiftModifier.value() + key.value())
    }

    /**
     * The project is looked up when the action is triggered, not when it is created, so the action
     * follows project switches without being rebound.
     */
    private fun createAction(text: String, enabled: PropertyRef<Boolean>, function: (Project) -> Unit, sequence: QKeySequence?, icon: QIcon): QAction {
        val action = QAction(text)
        action.setIcon(icon)
        action.triggered.onSignal { window.workspace.currentProject?.let(function) }
        if (sequence != null) {
            action.setShortcut(sequence)
        }
        // The observer keeps the action's enabled state in step with the property for as long as
        // the property notifies.
        enabled.observe { action.isEnabled = it }
        return action
    }

    private fun createCheckableAction(text: String, enabled: PropertyRef<Boolean>, checked: Property<Boolean>, sequence: QKeySequence?, icon: QIcon): QAction {
        val action = QAction(text)
        action.setIcon(icon)
        // The triggered value is the new checked state, and it is written to the property first.
        // The observer below then pushes the property back to isChecked, so a source that refuses
        // the change resets the toggle.
        action.triggered.onSignalValue { checked.set(it!!) }
        action.isCheckable = true
        if (sequence != null) {
            action.setShortcut(sequence)
        }
        enabled.observe { action.isEnabled = it }
        checked.observe { action.isChecked = it }
        return action
    }

    // Rebinds every proxy action to the first focused component that provides it, or unbinds it.
    internal fun updateMenuState() {
        // The current widget goes first, so an interface it implements wins over the same
        // interface on a workspace component. Each firstNotNullOfOrNull takes the earliest match
        // in that order.
        val list = buildList<Any> {
            currentWidget?.also { add(it) }
            components.collectInto(this)
        }
        newFileAction.bind(list.firstNotNullOfOrNull { it as? NewFileSource }?.actionNewFile)
        openFileAction.bind(list.firstNotNullOfOrNull { it as? OpenFileSource }?.actionOpenFile)
        // One provider supplies Save, Save As, Rename and Delete together, so these four always
        // act on the same object.
        val fileActions = list.firstNotNullOfOrNull { it as? FileActions }
        saveAction.bind(fileActions?.actionSave)
        saveAsAction.bind(fileActions?.actionSaveAs)
        renameAction.bind(fileActions?.actionRename)
        deleteFileAction.bind(fileActions?.actionDelete)
        exportAction.bind(list.firstNotNullOfOrNull { it as? ExportSource }?.actionExport)
        copyAction.bind(list.firstNotNullOfOrNull { it as? CopySource }?.actionCopy)
        duplicateAction.bind(list.firstNotNullOfOrNull { it as? ProjectModelContract }?.actionDuplicate)
        deleteItemAction.bind(list.firstNotNullOfOrNull { it as? DeleteSource }?.actionDelete)
        val movable = list.firstNotNullOfOrNull { it as? MoveSource }
        moveUpAction.bind(movable?.actionMoveUp)
        moveDownAction.bind(movable?.actionMoveDown)
        convertPathAction.bind(list.firstNotNullOfOrNull { it as? PathConverter }?.actionConvertPath)

        // With no SelectionPresenter in the list the stack is set to null, and Undo and Redo
        // follow the group with no stack.
        undoGroup.setStack(list.firstNotNullOfOrNull { it as? SelectionPresenter }?.undoStack)

        val shown = list.firstNotNullOfOrNull { it as? HistorySource }?.historyVisible
        // Availability has to be set before the source is rebound, so the toggle's enabled state
        // and its value change in the same pass.
        historyAvailable.set(shown != null)
        historyChecked.bindSource(shown)
        // Without a source, the checked state would keep the last provider's value, so it is
        // cleared here.
        if (shown == null) {
            historyChecked.set(false)
        }
        // Back and Forward are taken from the same NavigationSource so that they step through one
        // history.
        val back = list.firstNotNullOfOrNull { it as? NavigationSource }
        backAction.bind(back?.actionBack)
        forwardAction.bind(back?.actionForward)
        descriptorAction.bind(list.firstNotNullOfOrNull { it as? Descriptor }?.actionDescriptor)
        // All nine tree entries come from one Tree provider, so expand and collapse commands never
        // mix two trees.
        val tree = list.firstNotNullOfOrNull { it as? Tree }
        expandAction.bind(tree?.actionExpand)
        expandRecursivelyAction.bind(tree?.actionExpandRecursively)
        expandAllAction.bind(tree?.actionExpandAll)
        collapseAction.bind(tree?.actionCollapse)
        collapseRecursivelyAction.bind(tree?.actionCollapseRecursively)
        collapseParentAction.bind(tree?.actionCollapseParent)
        collapseAllAction.bind(tree?.actionCollapseAll)
        collapseOthersAction.bind(tree?.actionCollapseOthers)
        collapseOthersRecursivelyAction.bind(tree?.actionCollapseOthersRecursively)
        compileAction.bind(list.firstNotNullOfOrNull { it as? Compile }?.actionCompile)
        generateCodeAction.bind(list.firstNotNullOfOrNull { it as? Generate }?.actionGenerateCode)
        closeTabAction.bind(list.firstNotNullOfOrNull { it as? Tab }?.actionCloseTab)
    }

    private fun trackMultipleWindows(action: QAction) {
        // nowAndOnChange applies the current value at once and then each change, with the action
        // as the lambda receiver.
        AppScope.hasMultipleWindows().nowAndOnChange(action) { isEnabled = it }
    }

    /**
     * Returns its argument so that calls can be chained, as for the examples entry; the other
     * callers ignore the result.
     */
    private fun trackAppEnabled(action: QAction): QAction {
        licenseState().active().nowAndOnChange(action) { isEnabled = it }
        return action
    }
}
