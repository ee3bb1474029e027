/*
 * Builds the page where .proto files are compiled into a descriptor: a vertical splitter whose
 * upper pane is a scrolling settings form and whose lower pane holds the compile action. Every
 * form control is bound to a property of the project's settings, so edits are written straight
 * into those settings. Typing, dropping or browsing a work directory or protoc path also moves the
 * matching mode selector to its custom value, while activating the default or built-in option
 * moves it back. The proto-file and import lists are path-list models over the settings' lists,
 * resolved against the settings' base directory. Cancelling the compile action cancels the
 * settings' current compile job, if there is one.
 */
package app.descriptor

import app.license.AppContext
import app.paths.pathOf
import app.proto.ProtocPathSetting
import app.proto.WorkDirectoryType
import app.ui.Icons
import app.ui.FileDialogs
import app.ui.OperatingSystem
import app.ui.PathErrorWidget
import app.ui.PathListModel
import app.ui.PathSelectionView
import app.ui.ProtocStatusWidget
import app.ui.Strings
import app.widgets.ArgumentsEdit
import app.widgets.CheckBox
import app.widgets.FormLayoutBuilder
import app.widgets.OptionSelector
import app.widgets.PathLineEdit
import app.widgets.PathModeSelector
import app.widgets.SettingsPageBase
import app.widgets.addDescription
import app.widgets.addLayoutWidget
import app.widgets.addLine
import app.widgets.indentButton
import app.widgets.indentLabel
import framework.ActionButton
import framework.launchOnSignal

import io.qt.core.Qt
import io.qt.widgets.QAbstractScrollArea
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QPushButton
import io.qt.widgets.QSplitter
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

import java.nio.file.FileSystems

/**
 * The first child added becomes the upper pane (the form) and the second the lower pane (the
 * compile action).
 */
class ProtoCompilerPage(content: DescriptorSplitter) : QSplitter(Qt.Orientation.Vertical, content) {
    private val tab = content.getTab()
    private val project = tab.getProject()
    private val settings = project.getSettings()
    /**
     * The compile action gets a closure over these settings, and cancelJob as the handler it runs
     * when cancelled.
     */
    private val compileAction = CompileAction("Compile", CompileClosure(settings)) { cancelJob() }

    init {
        // Neither pane can be dragged down to zero height, so the form and the compile action both
        // stay visible.
        setChildrenCollapsible(false)
        val scrollArea = QWidget()
        val pathLayout = QVBoxLayout(scrollArea)

        pathLayout.addDescription("On this page you can compile your .proto files into a descriptor (file descriptor set), so you can browse through your services and message types.", wordWrap = true)
        pathLayout.addLine("You can use the Browse/Add buttons or drag/drop files from ${Strings.fileManagerName()}.")
        pathLayout.addLine("Paths can be specified as absolute path or relative to the work directory")
        pathLayout.addSpacing(15)

        val form = FormLayoutBuilder()

        // Work Directory
        val workDirEdit = PathLineEdit(settings.workDirPath).also {
            // Typing and dropping a path both go through selectCustomWorkDir, so entering a path
            // also switches the mode to CUSTOM; clearing the field leaves the mode unchanged.
            it.textEdited.connect(this::selectCustomWorkDir)
            it.pathDropped().subscribe(this::selectCustomWorkDir)
        }
        val workDirBrowse = QPushButton(Icons.browse(), "Browse...")
        launchOnSignal(workDirBrowse.clicked) {
            // The dialog starts from the current work directory and then the project's known
            // directories, and it gets no setting in which to remember the last choice.
            val workDir = FileDialogs.selectDirectory(tab.dialogParent(), "Select Work Directory",
                listOf(settings.workDirPath.get().pathOf()) + project.knownDirs(),
                null
            )

            // A path picked by browsing always switches the mode to CUSTOM, then stores the path.
            settings.workDirType.set(WorkDirectoryType.CUSTOM)
            settings.workDirPath.set(workDir.toString())
        }

        // Clicking the project's default work directory switches back to the default mode
        val defaultWorkDir = OptionSelector.forProperty(project.defaultWorkDir()).also {
            it.activated().subscribe(this::selectDefaultWorkDir)
        }

        form.section("Work directory")
        // One selector bound to workDirType supplies both radios, so the DEFAULT and CUSTOM rows
        // form a single choice.
        val modeSelector = PathModeSelector(settings.workDirType)
        form.addLayoutRow(QHBoxLayout().also {
            it.addWidget(modeSelector.radio(WorkDirectoryType.DEFAULT), 0)
            it.addWidget(defaultWorkDir, 1)
        })
        form.addLayoutRow(QHBoxLayout().also {
            it.addWidget(modeSelector.radio(WorkDirectoryType.CUSTOM), 0)
            it.addWidget(workDirEdit, 1)
        }, workDirBrowse)

        // Shows the status held in workDirStatusRef beneath the work-directory rows.
        form.addWidgetRow(PathErrorWidget(settings.workDirStatusRef))

        // Protoc
        val protocEdit = PathLineEdit(settings.protocPath).also {
            it.textEdited.connect(this::selectCustomProtoc)
            it.pathDropped().subscribe(this::selectCustomProtoc)
        }
        val protocBrowse = QPushButton(Icons.browse(), "Browse...")
        launchOnSignal(protocBrowse.clicked) {
            // The dialog starts from the current protoc path, its parent folder, the global last
            // protoc directory, and finally the first filesystem root, and it records the result
            // in that global setting; only on Windows is it given an .exe filter.
            val protoc = FileDialogs.selectFile(tab.dialogParent(), "Select Protoc Executable",
                listOf(settings.protocPath.get().pathOf(), settings.protocPath.get().pathOf()?.parent, AppContext.settings().lastProtocDir().get(), FileSystems.getDefault().rootDirectories.first()),
                AppContext.settings().lastProtocDir(),
                if (Strings.os() == OperatingSystem.Windows) "Executables (*.exe)" else ""
            )

            // As with the work directory, browsing always switches protoc to PATH_CUSTOM before
            // storing the path.
            settings.protocType.set(ProtocPathSetting.PATH_CUSTOM)
            settings.protocPath.set(protoc.toString())
        }

        form.spacing(15)
        form.section("Protoc executable")
        val protocSelector = PathModeSelector(settings.protocType)
        form.addLayoutRow(QHBoxLayout().also {
            // The null value stands for deferring to the global setting; the radio starts without
            // text, and the listener below fills it in.
            val globalDefault = protocSelector.radio(null, "")
            it.addWidget(globalDefault, 0)
            // Label follows the global protoc setting
            AppContext.settings().defaultProtocType().nowAndOnChange(globalDefault) { setting ->
                globalDefault.setText("Use global setting (${when (setting) {
                    ProtocPathSetting.PATH_BUILTIN -> "built-in"
                    ProtocPathSetting.PATH_CUSTOM -> "custom"
                    ProtocPathSetting.PATH_SYSTEM -> "system"
                }} protoc)")
            }
        })
        form.addLayoutRow(QHBoxLayout().also {
            it.addWidget(protocSelector.radio(ProtocPathSetting.PATH_BUILTIN, "Built-in:"), 0, Qt.AlignmentFlag.AlignTop)
            // Shows the built-in protoc; activating it selects PATH_BUILTIN.
            val builtinProtoc = OptionSelector.forValue(Strings.builtinProtoc()).also { selector ->
                selector.activated().subscribe(this::selectBuiltinProtoc)
            }
            it.addWidget(builtinProtoc, 1)
        })
        form.addWidgetRow(protocSelector.radio(ProtocPathSetting.PATH_SYSTEM, "System default (using PATH variable)"))
        form.addLayoutRow(QHBoxLayout().also {
            it.addWidget(protocSelector.radio(ProtocPathSetting.PATH_CUSTOM, "Custom:"), 0)
            it.addWidget(protocEdit, 1)
        }, protocBrowse)
        // Reports the status of whichever protoc the protocPropertyRef currently resolves to.
        form.addWidgetRow(ProtocStatusWidget(settings.protocPropertyRef))

        // Include
        val includeModel = PathListModel(settings.baseDirPropertyRef, settings.includeList(), this@ProtoCompilerPage)
        val includeView = PathSelectionView(includeModel).also {
            it.setSizeAdjustPolicy(QAbstractScrollArea.SizeAdjustPolicy.AdjustToContents)
        }

        val includeAdd = QPushButton(Icons.addFiles(), "Add Files...")
        launchOnSignal(includeAdd.clicked) {
            val selectedFiles = FileDialogs.selectFiles(tab.dialogParent(), "Add Proto Files", includePaths(),
                project.lastDirs().protoDir(),
                "Proto Files (*.proto)"
            )

            // Each selected file becomes an entry and is inserted at index size(), so new files
            // are appended in the order they were selected.
            includeModel.insertAll(selectedFiles.map { includeModel.toEntry(it) }, includeModel.size())
        }
        val includeDir = QPushButton(Icons.addFolder(), "Add Folder...")
        launchOnSignal(includeDir.clicked) {
            // A folder becomes one entry that stands for every proto file in it, appended at the
            // end of the list.
            val selected = FileDialogs.selectDirectory(tab.dialogParent(), "Add Folder with Proto Files", includePaths(), project.lastDirs().protoDir())
            includeModel.insert(includeModel.toEntry(selected), includeModel.size())
        }
        // The convert button acts on the view's action target, so it affects the entries selected
        // there.
        val convertInclude = ActionButton(includeView.actionTarget(), Icons.convert(), "Convert Absolute/Relative")
        val includeButtons = QVBoxLayout().also {
            it.addWidget(includeAdd)
            it.addWidget(includeDir)
            it.addWidget(convertInclude)
        }

        form.section("Proto files")
        val protoListLabel = QVBoxLayout()
        protoListLabel.addLine("Add individual proto files or add a folder to include all proto files in that folder.")
        protoListLabel.addLine("Imported proto files are included automatically.")
        form.addLayoutRow(protoListLabel)
        form.addWidgetRow(includeView, includeButtons)
        // END Include

        // Import
        val importModel = PathListModel(settings.baseDirPropertyRef, settings.importList(), this@ProtoCompilerPage)
        val importView = PathSelectionView(importModel).also {
            it.setSizeAdjustPolicy(QAbstractScrollArea.SizeAdjustPolicy.AdjustToContents)
        }
        val importAdd = QPushButton(Icons.addFolder(), "Add...")
        launchOnSignal(importAdd.clicked) {
            // Starts from the last import directory, then the last proto directory, then the known
            // directories, and remembers the choice as the import directory.
            val selected = FileDialogs.selectDirectory(tab.dialogParent(), "Add Import Path",
                listOf(project.lastDirs().importDir().get(), project.lastDirs().protoDir().get()) + project.knownDirs(),
                project.lastDirs().importDir())
            importModel.insert(importModel.toEntry(selected), importModel.size())
        }
        val convertImport = ActionButton(importView.actionTarget(), Icons.convert(), "Convert Absolute/Relative")

        val importButtons = QVBoxLayout().also {
            it.addWidget(importAdd)
            it.addWidget(convertImport)
        }

        form.section("Import path")
        // When checked, the directory of every proto file listed above is also used as an import
        // path.
        form.addLayoutRow(indentButton(CheckBox(settings.addDirsProperty, "Add directories of proto files specified above")))
        form.addWidgetRow(importView, importButtons)

        form.section("Options")
        form.addLayoutRow(indentButton(CheckBox(settings.fatalWarningsProperty, "Fatal warnings: fail compilation if a warning occurs")))

        form.section("Extra arguments")
        form.addWidgetRow(indentLabel(QLabel("Put every argument on a new line, do not add quotes.")))
        // Each line of the editor is stored as one argument, with no quote handling.
        form.addWidgetRow(ArgumentsEdit(settings.extraArgsProperty))
        form.finish()

        // The grid is added with stretch 0, so extra height goes to nothing else in this layout.
        pathLayout.addLayout(form.gridLayout(), 0)
        // The form is wrapped in a SettingsPageBase, and the compile action goes below it as the
        // second pane.
        addWidget(SettingsPageBase(scrollArea))
        addLayoutWidget(compileAction)
    }

    /**
     * Exposes the same action the lower pane shows, so other code can trigger or watch it.
     */
    fun compileAction(): CompileAction = compileAction

    private fun cancelJob() {
        // If no compile job is running, nothing happens.
        settings.compileJob?.cancel()
    }

    /**
     * The Unit parameter matches the activated() subscription; only the mode changes, and no path
     * is touched.
     */
    private fun selectBuiltinProtoc(unit: Unit) {
        settings.protocType.set(ProtocPathSetting.PATH_BUILTIN)
    }

    private fun selectCustomWorkDir(s: String) {
        // An empty string means the field was cleared, so the mode is left as it is.
        if (s.isNotEmpty()) {
            project.getSettings().workDirType.set(WorkDirectoryType.CUSTOM)
        }
    }

    private fun selectDefaultWorkDir(unit: Unit) {
        settings.workDirType.set(WorkDirectoryType.DEFAULT)
    }

    private fun selectCustomProtoc(s: String) {
        // As with the work directory, clearing the protoc field does not switch the mode back.
        if (s.isNotEmpty()) {
            settings.protocType.set(ProtocPathSetting.PATH_CUSTOM)
        }
    }

    /**
     * Start directories for the proto dialogs: the last proto directory, then the last import
     * directory, then the project's known directories.
     */
    private fun includePaths() = listOf(project.lastDirs().protoDir().get(), project.lastDirs().importDir().get()) + project.knownDirs()
}
