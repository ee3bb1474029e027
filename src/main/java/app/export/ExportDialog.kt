/*
 * Builds an export dialog with option radio groups across the top, a status label, a read-only
 * preview below them, and copy and save buttons. The radio groups are bound to the scope settings.
 * When the scope settings or export options change, contentUpdate builds a new exporter from the
 * current values and refreshes the preview text, the label and whether each button is enabled. A
 * separate update function watches the chosen format and enables only the option groups that apply
 * to it. Each update function is disposed when its owning widget emits destroyed. Both buttons
 * first pass the license check in canStartExport, close the dialog once they succeed, and show a
 * message box on IOException.
 */
package app.export

import io.qt.core.QMetaObject.Slot0
import io.qt.core.Qt.TextInteractionFlags
import io.qt.gui.QTextOption.WrapMode
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QPlainTextEdit
import io.qt.widgets.QPushButton
import io.qt.widgets.QRadioButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget
import app.ui.BusyDialogRunner
import app.ui.DialogBuilder
import app.ui.ExportTab
import app.ui.FileDialogs
import app.ui.Icons
import app.ui.MessageBoxes
import app.widgets.InfoLabel
import app.widgets.RadioGroupBuilder
import app.widgets.createRadioButtons
import app.widgets.text
import app.widgets.wrapLabel
import app.license.AppContext
import app.license.LicenseDialogs
import app.proto.BinaryEncoding
import app.proto.ExportFormat
import app.proto.ExportScope
import app.proto.FormatStyle
import app.proto.NodeScopeValue
import framework.UpdateFunction
import framework.UpdateMode
import framework.updateFunction
import java.io.IOException

/**
 * tab supplies the parent widget, document, project and source; tree supplies the node selection
 * that is previewed, copied and saved.
 */
class ExportDialog(val tab : ExportTab, tree : SelectionTree) : DialogBuilder(tab.widget()) {

    // ==== Data

    val scopeSettings = AppContext.scopeSettings()
    private val exportOptions = AppContext.exportOptions()
    private val previewEdit =  QPlainTextEdit()
    /**
     * Fixed at construction. When false, the scope buttons are placeholders not bound to settings,
     * and createExporter forces the ALL scope.
     */
    private val hasSelection: Boolean

    // ==== Initialization of dialog appearance

    init {
        // The selection is loaded before hasSelection is read, so the flag is set from the loaded
        // state.
        tree.loadSelectedOnce()
        hasSelection = tree.hasSelection()

        previewEdit.isReadOnly = true
        // With a restricted license the flags are set to none, so the preview text cannot be
        // selected or copied by hand, in line with the blocked Copy button.
        if (AppContext.license().restricted().value())
            previewEdit.setTextInteractionFlags(TextInteractionFlags())
        previewEdit.setWordWrapMode(WrapMode.NoWrap)
        // Keeps the preview font in step with the font settings; the function is disposed when the
        // editor is destroyed.
        val fontUpdate = updateFunction(UpdateMode.Default) { updateFont(this) }
        previewEdit.destroyed.connect(Slot0 { fontUpdate.dispose() })
        val label = QLabel()
        // The layout is built before the buttons are created, which places the option row, label
        // and preview above the buttons.
        build { buildLayout(label) }

        // ==== Create buttons
        val buttonCopy = this.buttonCopy(tree)
        val buttonSave = this.buttonSave(tree)

        // ==== Finalize dialog and bind stuff

        enableStatusLabel()
        // Each run rebuilds the preview, so every change to settings or options shows its effect
        // at once.
        val contentUpdate = updateFunction(UpdateMode.Default) {
            refreshContent(tree, label, buttonCopy, buttonSave)
        }

        contentUpdate.triggerOn(scopeSettings.changed())
        contentUpdate.triggerOn(exportOptions.changed())

        // Disposing on the dialog's destroyed signal stops refreshes from reaching widgets that no
        // longer exist.
        destroyed.connect(Slot0 { contentUpdate.dispose() })

        // ==== Modify general dialog settings

        setWindowTitle("Export")
        setWindowIcon(Icons.export())
        // Width comes from the layout's size hint; height is fixed at 600 pixels to give room to
        // the preview.
        resize(sizeHint().width(), 600)
    }

    private fun updateFont(updateFunction: UpdateFunction) {
        // watch returns the current font and records the dependency, so a change to the font
        // setting runs updateFont again.
        previewEdit.setFont(updateFunction.watch(AppContext.fontSettings().font()))
    }

    private fun QVBoxLayout.buildLayout(label: QLabel) {
        val options = QHBoxLayout()
        options.addLayout(QVBoxLayout().apply {
            text("Export:")

            // With no selection, only "All nodes" is offered and checked; the two selection
            // choices are shown disabled and are not tied to scopeSettings.scope().
            if (hasSelection)
                createRadioButtons(scopeSettings.scope()) { createScopeButtons() }
            else {
                addWidget(QRadioButton("All nodes").apply { isChecked = true })
                listOf(
                    "Selection, from document root",
                    "Selection, from lowest possible node").forEach {
                    addWidget(QRadioButton(it).apply { isEnabled = false })
                }
            }

            addStretch()
        }, 0)
        options.addSpacing(20)
        options.addLayout(QVBoxLayout().apply {
            text("Format:")
            createRadioButtons(scopeSettings.format()) { createFormatButtons() }
            addStretch()
        }, 0)
        options.addSpacing(20)
        val formatBinary = QWidget()
        QVBoxLayout(formatBinary).apply {
            text("Encoding:")
            createRadioButtons(scopeSettings.encoding()) { createEncodingButtons() }
            addStretch()
            setContentsMargins(0, 0, 0, 0)
        }
        options.addWidget(formatBinary)
        options.addSpacing(20)
        val formatJson = QWidget()
        QVBoxLayout(formatJson).apply {
            text("Formatting:")
            createRadioButtons(scopeSettings.formatting()) { createFormattingButtons() }
            addStretch()
            setContentsMargins(0, 0, 0, 0)
        }
        options.addWidget(formatJson)
        options.addSpacing(20)
        val formatOptions = QWidget()
        QVBoxLayout(formatOptions).apply {
            addLayout(QHBoxLayout().apply {
                text("Explicitly export:")
                addWidget(InfoLabel("Fields that are set to their default value (null, 0, \"\", etc.) are usually omitted in the JSON object.\nUse this option to export them anyway."))
                addStretch()
            }, 0)
            createRadioButtons(scopeSettings.explicitExport()) { createExplicitButtons() }
            addStretch()
            setContentsMargins(0, 0, 0, 0)
        }
        options.addWidget(formatOptions)
        options.addStretch()

        // Watches the format setting through updateFormatEnabled; it is disposed when the options
        // layout is destroyed.
        val formatUpdate = updateFunction(UpdateMode.Default) {
            updateFormatEnabled(formatBinary, formatJson, formatOptions, this)
        }
        options.destroyed.connect(Slot0 { formatUpdate.dispose() })

        addLayout(options, 0)
        addSpacing(10)
        addWidget(wrapLabel(label))
        // Stretch factor 1 gives the preview all spare vertical space, while the option row was
        // added with 0.
        addWidget(previewEdit, 1)

    }

    private fun RadioGroupBuilder.createScopeButtons() {
        listOf(Pair("All nodes", NodeScopeValue.ALL),
            Pair("Selection, from document root", NodeScopeValue.SELECTED_FROM_ROOT),
            Pair("Selection, from lowest possible node", NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE)
        ).forEach { (label, value) ->
            radio(value, label)
        }
    }

    private fun RadioGroupBuilder.createFormatButtons() {
        radio(ExportFormat.PROTOBUF, "Protocol Buffers")
        radio(ExportFormat.JSON, "ProtoJSON")
    }

    private fun RadioGroupBuilder.createEncodingButtons() {
        listOf(Pair("Binary", BinaryEncoding.BINARY),
            Pair("Hex encoded", BinaryEncoding.HEX),
            Pair("Base64 encoded", BinaryEncoding.BASE64))
            .forEach { (label, value) ->  radio(value, label) }
    }

    private fun RadioGroupBuilder.createFormattingButtons() {
        listOf(Pair("Pretty print", FormatStyle.PRETTY_PRINT),
            Pair("Compact", FormatStyle.COMPACT))
            .forEach { (label, value) -> radio(value, label) }
    }

    private fun RadioGroupBuilder.createExplicitButtons() {
        radio(ExportScope.ROOT_NODE, "Only root node")
        radio(ExportScope.SELECTED_NODES, "Root node and selected nodes")
        radio(ExportScope.ALL_NODES, "All exported nodes")
    }

    /**
     * For example, choosing JSON disables the encoding group and enables the formatting and
     * explicit-export groups, while PROTOBUF does the reverse.
     */
    private fun updateFormatEnabled(
        formatBinary: QWidget, formatJson: QWidget, formatOptions: QWidget, updateFunction: UpdateFunction
    ) {
        val format = updateFunction.watch(scopeSettings.format())
        formatBinary.isEnabled = format == ExportFormat.PROTOBUF
        formatJson.isEnabled = format == ExportFormat.JSON
        formatOptions.isEnabled = format == ExportFormat.JSON
    }

    /**
     * Builds a new exporter from the current settings on every call. ALL is passed as the third
     * argument only when there is no selection; otherwise null is passed.
     */
    fun createExporter(): Exporter {
        return ExporterBase.create(
            ExportConfig(exportOptions, scopeSettings, if (hasSelection) null else NodeScopeValue.ALL),
            tab.document())
    }

    /**
     * On success the dialog is closed later; on IOException it stays open and shows the exception
     * message, or "Unknown error" when the message is null.
     */
    private fun buttonCopy(tree: SelectionTree) = createActionButton(Icons.copy(), "Copy to Clipboard", false) {
        if (canStartExport(this))
            try {
                createExporter().copyToClipboard(tree)
                disposeLater()
            } catch(e : IOException) {
                MessageBoxes.show(
                    this, Icons.error(), "Copy to Clipboard",
                    e.message ?: "Unknown error", false)
            }
    }

    private fun buttonSave(tree: SelectionTree) = createActionButton(Icons.save(), "Save to File", false) {
        if (canStartExport(this)) {
            // Candidate start folders in order: the last export folder, the source file's parent
            // folder (null if it has no path), then the project's recent folders.
            val directories = listOf(
                tab.project().settings().lastExportDirectory().value(),
                tab.source().path().value()?.parent
            ) + tab.project().recentDirectories()
            val lastDirectory = tab.project().settings().lastExportDirectory()
            // The filter follows the chosen output. JSON uses *.json, PROTOBUF with HEX or BASE64
            // uses *.txt, and raw BINARY gets an empty filter string.
            val filter = when (scopeSettings.format().value()) {
                ExportFormat.JSON -> "JSON files (*.json)"
                ExportFormat.PROTOBUF -> when (scopeSettings.encoding().value()) {
                    BinaryEncoding.BINARY -> ""
                    else -> "Text files (*.txt)"
                }
            }
            val file = FileDialogs.saveFile(this, "Export to File", directories, lastDirectory, filter)
            try {
                // The save runs while a busy dialog is shown; an IOException from saveToFile
                // reaches the catch below and skips disposeLater.
                BusyDialogRunner.run(this, Icons.save(), "Export to File", "Saving file:\n\n$file") {
                    createExporter().saveToFile(tree, file)
                }
                disposeLater()
            } catch (e: IOException) {
                MessageBoxes.show(
                    this,
                    Icons.error(), "Export to File",
                    "Failed to save file:\n\n$file\n\n${e.message}", true
                )
            }
        }
    }

    /**
     * The preview result provides the label message, the preview text and whether copy and save
     * are allowed, so the button states follow the current settings.
     */
    private fun refreshContent(tree: SelectionTree, label: QLabel, copyButton: QPushButton, saveButton: QPushButton) {
        createExporter().createPreview(tree).also { stats ->
            label.setText(stats.message())
            previewEdit.setPlainText(stats.content())
            copyButton.isEnabled = stats.canCopy()
            saveButton.isEnabled = stats.canSave()
        }
    }

    companion object {

        // ==== Static members

        private fun canStartExport(it : ExportDialog) : Boolean {
            // A restricted license shows the "unavailable" dialog on the tab's widget and blocks
            // the export; otherwise the export may start.
            if (AppContext.license().restricted().value()) {
                LicenseDialogs.showUnavailable(it.tab.widget(), "Export", "Exporting data", it)
                return false
            }
            return true
        }
    }
}
