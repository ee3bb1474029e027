/*
 * Builds a settings panel whose controls read and write the current settings object from
 * AppContext: the project directory mode and custom directory, the default protoc mode and custom
 * path, menu icons, and a tree node limit. Typing or dropping a non-empty path, or picking one
 * through a Browse dialog, also switches the matching mode setting to CUSTOM or PATH_CUSTOM, so a
 * path and its mode change together. Clicking the descriptive text beside the default or built-in
 * option selects that mode, just like its selector. All wiring happens once in init, and the
 * widgets stack top to bottom in one vertical layout.
 */
package app.ui

import app.export.ResetButton
import app.license.AppContext
import app.license.Settings
import app.proto.DirMode
import app.proto.ProtocMode
import app.util.toPathOrNull
import app.widgets.LayoutHelper
import app.widgets.OptionSelector
import app.widgets.OptionSelectorWithLabel
import app.widgets.PathLineEdit
import app.widgets.PathModeSelector
import app.widgets.SettingCheckBox
import framework.connectSuspending
import io.qt.core.Qt
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import java.nio.file.FileSystems

class GeneralSettingsWidget : QWidget() {
    init {
        val mainLayout = QVBoxLayout(this)

        // Entering a non-empty directory switches to the custom directory mode.
        fun selectCustom(customDir: String) {
            // An empty string leaves the mode unchanged, so clearing the field does not force
            // CUSTOM.
            if (customDir.isNotEmpty()) {
                AppContext.settings.current().dirModeSetting.set(DirMode.CUSTOM)
            }
        }

        val customDirLineEdit = PathLineEdit(AppContext.settings.current().customDirSetting)
        // textEdited is Qt's user-edit signal and is not emitted for programmatic setText, so only
        // typing switches the mode here.
        customDirLineEdit.textEdited.connect(::selectCustom)
        customDirLineEdit.pathDropped.subscribe(::selectCustom)
        customDirLineEdit.placeholderText = "Type, browse, or drag/drop from ${ProjectCatalog.fileManagerName}"
        val customDirBrowseButton = QPushButton(Icons.browse(), "Browse...")
        customDirBrowseButton.clicked.connectSuspending {
            // The dialog's starting location comes from these candidates: the typed path comes
            // first, then the system's first drive root. toPathOrNull may put null in the list.
            val initialCandidates = listOf(
                toPathOrNull(customDirLineEdit.text),
                ProjectCatalog.systemFirstDriveRoot()
            )
            val newDirPath = FileDialogs.getExistingDirectory(
                this@GeneralSettingsWidget, "Select Project Directory",
                initialCandidates, null
            )
            // The mode is set before the directory, matching what typing a path does.
            AppContext.settings.current().dirModeSetting.set(DirMode.CUSTOM)
            AppContext.settings.current().customDirSetting.set(newDirPath.toString())
        }

        LayoutHelper.addSection(mainLayout, "Default directory for projects:")
        mainLayout.addHbox {
            // Stretch 0 keeps the selector at its natural width, while stretch 1 lets the message
            // beside it take the rest of the row.
            addWidget(OptionSelectorWithLabel(AppContext.settings.current().dirModeSetting, DirMode.DEFAULT), 0)
            val defaultDirSelector = OptionSelector.create(ProjectCatalog.defaultProjectDirMessage)
            // Clicking the message selects DEFAULT, so the text acts as part of the option.
            defaultDirSelector.clicked.subscribe { _ ->
                AppContext.settings.current().dirModeSetting.set(DirMode.DEFAULT)
            }
            addWidget(defaultDirSelector, 1)
        }
        mainLayout.addHbox {
            addWidget(OptionSelectorWithLabel(AppContext.settings.current().dirModeSetting, DirMode.CUSTOM))
            addWidget(customDirLineEdit)
            addWidget(customDirBrowseButton)
        }
        // Shows the current settings' dirError beneath the directory rows.
        mainLayout.addWidget(PathErrorWidget(AppContext.settings.current().dirError))
        mainLayout.addWidget(
            SettingCheckBox(
                AppContext.settings.current().openedProjectSetting,
                "Update to folder of last opened/saved project (excluding example projects)"
            )
        )

        mainLayout.addSpacing(10)

        // Entering a non-empty protoc path switches to the custom protoc mode.
        fun selectCustomProtoc(customProtoc: String) {
            if (customProtoc.isNotEmpty()) {
                AppContext.settings.current().protocModeSetting.set(ProtocMode.PATH_CUSTOM)
            }
        }

        val customProtocLineEdit = PathLineEdit(AppContext.settings.current().customProtocSetting)
        customProtocLineEdit.textEdited.connect(::selectCustomProtoc)
        customProtocLineEdit.pathDropped.subscribe(::selectCustomProtoc)
        customProtocLineEdit.placeholderText = "Type, browse, or drag/drop from ${ProjectCatalog.fileManagerName}"
        val customProtocBrowseButton = QPushButton(Icons.browse(), "Browse...")
        customProtocBrowseButton.clicked.connectSuspending {
            // The candidates are the typed path, its parent (useful when the text names the
            // executable file), the currently resolved protocPath, and the default filesystem's
            // first root directory.
            val initialCandidates = listOf(
                toPathOrNull(customProtocLineEdit.text),
                toPathOrNull(customProtocLineEdit.text)?.parent,
                AppContext.settings.current().protocPath.get(),
                FileSystems.getDefault().rootDirectories.first()
            )
            val newProtocPath  = FileDialogs.getOpenFileName(
                this@GeneralSettingsWidget, "Select Protoc Executable",
                initialCandidates, AppContext.settings.current().protocPath,
                if  (ProjectCatalog.hostPlatform == Platform.Windows) "Executables (*.exe)" else ""
            )
            AppContext.settings.current().protocModeSetting.set(ProtocMode.PATH_CUSTOM)
            AppContext.settings.current().customProtocSetting.set(newProtocPath.toString())
        }

        LayoutHelper.addSection(mainLayout, "Default protoc executable: (can be overridden in a project)", wordWrap = true)
        // A single PathModeSelector bound to protocModeSetting supplies the widgets for all three
        // protoc modes below, so they act as one exclusive group.
        val pathModeSelector = PathModeSelector(AppContext.settings.current().protocModeSetting)
        mainLayout.addHbox {
            // AlignTop keeps the selector at the top of the row if the message beside it is
            // taller.
            addWidget(pathModeSelector.getWidget(ProtocMode.PATH_BUILTIN, "Built-in:"), 0, Qt.AlignmentFlag.AlignTop)
            val builtinProtocSelector = OptionSelector.create(ProjectCatalog.protocPathMessage)
            builtinProtocSelector.clicked.subscribe { _ ->
                AppContext.settings.current().protocModeSetting.set(ProtocMode.PATH_BUILTIN)
            }
            addWidget(builtinProtocSelector, 1)
        }
        mainLayout.addWidget(pathModeSelector.getWidget(ProtocMode.PATH_SYSTEM, "System default (using PATH variable)"))
        mainLayout.addHbox {
            addWidget(pathModeSelector.getWidget(ProtocMode.PATH_CUSTOM, "Custom:"))
            addWidget(customProtocLineEdit)
            addWidget(customProtocBrowseButton)
        }
        // Reports protoc status for protocOverrideSetting.
        mainLayout.addWidget(ProtocStatusWidget(AppContext.settings.current().protocOverrideSetting))

        mainLayout.addSpacing(10)

        LayoutHelper.addLayoutSpacer(mainLayout)
        mainLayout.addWidget(
            SettingCheckBox(
                AppContext.settings.current().showIconsSetting,
                "Show icons in menus" +
                        if (ProjectCatalog.hostPlatform == Platform.Mac) " (works after application restart)" else ""
            )
        )

        LayoutHelper.addLayoutSpacer(mainLayout)

        LayoutHelper.addSection(
            mainLayout,
            "To prevent the application from hanging or running out of memory, there is a limit to the maximum number of nodes in a tree with Protocol Buffers data." +
                    " Change this number at your own risk.",
            wordWrap = true)
        mainLayout.addHbox {
            LayoutHelper.addSection(this,"Node limit:")
            addSpacing(10)
            // The spin box edits nodeLimitSetting and accepts values from 1 through 1,000,000,000.
            val nodeLimitSpinBox = IntSpinBox(AppContext.settings.current().nodeLimitSetting, 1 .. 1_000_000_000, 15)
            addWidget(nodeLimitSpinBox)
            val nodeLimitResetButton = ResetButton("Reset")
            // The reset button restores the spin box to Settings.DEFAULT_NODE_LIMIT, passed as
            // text.
            nodeLimitResetButton.bindTo(nodeLimitSpinBox, Settings.DEFAULT_NODE_LIMIT.toString())
            addWidget(nodeLimitResetButton)
            addStretch()
        }

        // The final stretch keeps all sections packed at the top when the panel is taller than its
        // content.
        mainLayout.addStretch()
    }
}
