/*
 * Builds the settings page for exporting and copying, with a description block, a row of copy-only
 * option groups and a row of option groups shared by export and copy. Each radio group, check box
 * and spin box is given a field of AppContext.settings to display and edit: copySettings for the
 * copy row and sharedSettings for the shared row. Three updateFunction blocks on the main
 * dispatcher read a setting through binding and enable or disable the widgets that depend on it.
 * Each block is disposed when the Qt object it is connected to emits destroyed. Everything is
 * assembled inside init through nested apply blocks, and the finished content widget is passed to
 * setWidget at the end.
 */
package app.ui

import app.license.AppContext
import app.proto.BinaryEncoding
import app.proto.Base64Alphabet
import app.proto.EnumFormat
import app.proto.ExportFormat
import app.proto.ExportScope
import app.proto.FieldNameMode
import app.proto.FormatStyle
import app.proto.HexCase
import app.proto.IndentStyle
import app.proto.NewlineFormat
import app.proto.NodeScopeValue
import app.widgets.CheckBox
import app.widgets.ClickableLabel
import app.widgets.InfoLabel
import app.widgets.NoteText
import app.widgets.OptionGroup
import app.widgets.SettingsPageBase
import app.widgets.addLabel
import app.widgets.createRadioButtons
import framework.Dispatcher
import framework.updateFunction
import io.qt.core.QMetaObject
import io.qt.core.Qt
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/**
 * The page keeps no fields of its own. Every widget lives in the layout tree, and every value
 * lives in AppContext.settings.
 */
class ExportSettingsPage: SettingsPageBase() {
    init {
        val contentWidget = QWidget().apply {
            QVBoxLayout(this).apply {
                // The description text is grouped in its own widget so that its margins and
                // maximum width can be set apart from the option rows below.
                val descriptionWidget = QWidget().apply {
                    val layout = QVBoxLayout(this)
                    addLabel(layout, "With the export function (File → Export) and the copy function (Edit → Copy) "
                            + "you can export data in Protocol Buffers or <a href=\"https://protobuf.dev/programming-guides/json/\">ProtoJSON</a> format.",
                        wordWrap = true).apply {
                        // With external links enabled, QLabel opens the ProtoJSON link itself when
                        // it is clicked, instead of only emitting linkActivated.
                        setOpenExternalLinks(true)
                    }
                    layout.addLayout(QHBoxLayout().apply {
                        // Top alignment keeps the bullet level with the first line of the notes
                        // beside it, however tall that column grows.
                        addLabel(this, "•", alignment = Qt.Alignment(Qt.AlignmentFlag.AlignTop))
                        // The stretch factor of 1 passed with this column gives it all the width
                        // the bullet does not use.
                        addLayout(QVBoxLayout().apply {
                            addLabel(this, "The copy and export function are mostly the same.")
                            NoteText.addNote(this, "The copy function immediately exports the selected nodes to the clipboard.")
                            NoteText.addNote(this, "The export function shows a dialog first and also has the ability to export to a file.")
                        }, 1)
                    }, 0)
                    NoteText.addNote(layout, "Currently, there is no paste functionality in Mouse Melon. (except for pasting in text fields)")
                    NoteText.addNote(layout, "We can make support for other formats. For example, if you would like to paste Protocol Buffers data into a hex editor, "
                            + "let us know what program you're using, so we can let the applications integrate seamlessly.")
                    // Zero margins let the description line up with the option rows added directly
                    // to the outer layout.
                    layout.setContentsMargins(0, 0, 0, 0)
                    // The width is capped at 800 pixels, so the word-wrapped text does not stretch
                    // across a wide window.
                    setMaximumWidth(800)
                }
                addWidget(descriptionWidget)

                // The spacings around the bold headings separate the description and the two
                // option rows vertically.
                addSpacing(15)
                addLabel(this, "<b>Copy settings</b>")
                addSpacing(10)
                addLayout(QHBoxLayout().apply {
                    val generalGroup = OptionGroup("General").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Format:")
                        // These radio buttons edit copySettings.exportFormat, and the same setting
                        // drives formatUpdate below, which enables one of the two format groups.
                        createRadioButtons(layout, AppContext.settings.copySettings.exportFormat) {
                            addButton(ExportFormat.PROTOBUF, "Protocol Buffers")
                            addButton(ExportFormat.JSON, "ProtoJSON")
                        }

                        layout.addSpacing(10)
                        addLabel(layout, "Root node:")
                        // The root-node choice is part of the General group, so it stays editable
                        // whichever format is selected.
                        createRadioButtons(layout, AppContext.settings.copySettings.nodeScope) {
                            addButton(NodeScopeValue.SELECTED_FROM_ROOT, "Document root")
                            addButton(NodeScopeValue.SELECTED_FROM_LOWEST_POSSIBLE, "Lowest possible node")
                        }
                        layout.addStretch()
                    }
                    // This group is enabled only while exportFormat is PROTOBUF, as set by
                    // formatUpdate.
                    val protoBuffersGroup = OptionGroup("Protocol Buffers").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Encoding:")
                        createRadioButtons(layout, AppContext.settings.copySettings.encoding) {
                            addButton(BinaryEncoding.HEX, "Hexadecimal")
                            addButton(BinaryEncoding.BASE64, "Base64")
                        }
                        layout.addStretch()
                    }
                    // This group is enabled only while exportFormat is JSON.
                    val protoJsonGroup = OptionGroup("ProtoJSON").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Formatting:")
                        createRadioButtons(layout, AppContext.settings.copySettings.formatting) {
                            addButton(FormatStyle.PRETTY_PRINT, "Pretty print")
                            addButton(FormatStyle.COMPACT, "Compact")
                        }

                        layout.addSpacing(10)
                        layout.addLayout(QHBoxLayout().apply {
                            addLabel(this, "Explicitly export:")
                            // The info label holds the longer explanation, so the heading row
                            // stays a single short line.
                            addWidget(InfoLabel("Fields that are set to their default value (null, 0, \"\", etc.) are usually omitted in the JSON object.\nUse this option to export them anyway."))
                            addStretch()
                        }, 0)
                        // The three scopes widen step by step: only the root node, then the root
                        // plus the selected nodes, then every exported node.
                        createRadioButtons(layout, AppContext.settings.copySettings.exportScope) {
                            addButton(ExportScope.ROOT_NODE, "Only root node")
                            addButton(ExportScope.SELECTED_NODES, "Root node and selected nodes")
                            addButton(ExportScope.ALL_NODES, "All exported nodes")
                        }
                        layout.addStretch()
                    }
                    addWidget(generalGroup)
                    addSpacing(20)
                    addWidget(protoBuffersGroup)
                    addSpacing(20)
                    addWidget(protoJsonGroup)
                    // The trailing stretch of 1 takes up the spare width, so the three groups stay
                    // packed on the left at their natural size.
                    addStretch(1)
                    // Only the group of the selected copy format is editable
                    val formatUpdate = updateFunction(Dispatcher.Main) {
                        // Reading the setting through binding lets this block follow later changes
                        // to exportFormat, not just its value at construction.
                        val selected: ExportFormat = binding(AppContext.settings.copySettings.exportFormat)
                        protoBuffersGroup.isEnabled = (selected == ExportFormat.PROTOBUF)
                        protoJsonGroup.isEnabled = (selected == ExportFormat.JSON)
                    }
                    // Stop updating once the layout is gone
                    destroyed.connect(QMetaObject.Slot0 { formatUpdate.dispose() })
                }, 0)
                addSpacing(15)
                addLabel(this, "<b>Shared Export and Copy settings</b>")
                addSpacing(10)
                addLayout(QHBoxLayout().apply {
                    // These settings sit under sharedSettings, so they apply to both File → Export
                    // and Edit → Copy.
                    val hexGroup = OptionGroup("Hex / Base64").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Hex alphabet:")
                        createRadioButtons(layout, AppContext.settings.sharedSettings.hexAlphabet) {
                            addButton(HexCase.LOWERCASE, "Lowercase (0-9, a-f)")
                            addButton(HexCase.UPPERCASE, "Uppercase (0-9, A-F)")
                        }
                        layout.addSpacing(10)
                        addLabel(layout, "Base64 alphabet:")
                        createRadioButtons(layout, AppContext.settings.sharedSettings.base64Alphabet) {
                            addButton(Base64Alphabet.STANDARD, "Standard (with \"+\" and \"/\")")
                            addButton(Base64Alphabet.URL_SAFE, "URL-safe (with \"-\" and \"_\")")
                        }
                        layout.addSpacing(10)
                        addLabel(layout, "Line wrapping:")
                        layout.addLayout(QHBoxLayout().apply {
                            val wrapCheck = CheckBox(AppContext.settings.sharedSettings.wrapEnabled, "Wrap line at")
                            // The allowed range starts at 1, so the wrap width can never be set to
                            // zero or a negative number.
                            val wrapSpin = IntSpinBox(AppContext.settings.sharedSettings.wrapWidth, 1..Int.MAX_VALUE, 4)
                            // Clicking the "characters" text clicks the check box, so the whole
                            // phrase "Wrap line at … characters" acts as one toggle.
                            val charactersLabel = ClickableLabel("characters", false, wrapCheck::click)
                            addWidget(wrapCheck)
                            addWidget(wrapSpin)
                            addWidget(charactersLabel)
                            addStretch()
                            // The width is only editable while wrapping is enabled
                            val wrapUpdate = updateFunction(Dispatcher.Main) {
                                wrapSpin.isEnabled = binding(AppContext.settings.sharedSettings.wrapEnabled)
                            }
                            // This disposal follows the spin box's lifetime, which ends together
                            // with the row it sits in.
                            wrapSpin.destroyed.connect(QMetaObject.Slot0 { wrapUpdate.dispose() })
                        }, 0)
                        layout.addStretch()
                    }
                    val fieldGroup = OptionGroup("ProtoJSON").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Field name:")
                        createRadioButtons(layout, AppContext.settings.sharedSettings.fieldNameMode) {
                            addButton(FieldNameMode.NAME_JSON, "JSON name (camelCase)")
                            addButton(FieldNameMode.NAME_ORIGINAL, "Original name")
                        }
                        layout.addSpacing(10)
                        addLabel(layout, "Enum format:")
                        createRadioButtons(layout, AppContext.settings.sharedSettings.enumFormat) {
                            addButton(EnumFormat.NAME, "Export name (string)")
                            addButton(EnumFormat.NUMBER, "Export number (int)")
                        }
                        layout.addSpacing(10)
                        addLabel(layout, "When pretty-printing:")
                        // The TAB button is placed by addButton. The SPACES button is made with
                        // createButton so that it can share a row with its spin box and label.
                        createRadioButtons(layout, AppContext.settings.sharedSettings.indentStyle) {
                            addButton(IndentStyle.TAB, "Indent with a tab")
                            // The custom row is added to the same outer layout inside the builder,
                            // so it appears directly below the TAB button.
                            layout.addLayout(QHBoxLayout().apply {
                                val indentButton = createButton(IndentStyle.SPACES, "Indent with")
                                // Unlike the wrap width, the indent range starts at 0, so zero
                                // spaces is an allowed count.
                                val indentSpin = IntSpinBox(AppContext.settings.sharedSettings.indentSpaces, 0..100, 4)
                                // Clicking the "spaces" text clicks the SPACES radio button, which
                                // selects that indent style.
                                val spacesLabel = ClickableLabel("spaces", false, indentButton::click)
                                addWidget(indentButton)
                                addWidget(indentSpin)
                                addWidget(spacesLabel)
                                addStretch()
                                // The space count is only editable while indenting with spaces
                                val indentUpdate = updateFunction(Dispatcher.Main) {
                                    // For example, with TAB selected the comparison is false and
                                    // the spin box is disabled; selecting SPACES makes it true.
                                    indentSpin.isEnabled = binding(AppContext.settings.sharedSettings.indentStyle) == IndentStyle.SPACES
                                }
                                indentSpin.destroyed.connect(QMetaObject.Slot0 { indentUpdate.dispose() })
                            }, 0)
                        }
                        layout.addStretch()
                    }
                    val newlineGroup = OptionGroup("Newlines").apply {
                        val layout = QVBoxLayout(this)
                        addLabel(layout, "Newline format:")
                        createRadioButtons(layout, AppContext.settings.sharedSettings.newlineFormat) {
                            addButton(NewlineFormat.WINDOWS, "Windows (\\r\\n)")
                            addButton(NewlineFormat.UNIX, "Unix (\\n)")
                        }
                        layout.addSpacing(10)
                        // This check box is bound straight to endWithNewline, and no other control
                        // depends on it, so it needs no update block.
                        layout.addWidget(CheckBox(AppContext.settings.sharedSettings.endWithNewline, "End with a newline"))
                        layout.addStretch()
                    }
                    addWidget(hexGroup)
                    addSpacing(20)
                    addWidget(fieldGroup)
                    addSpacing(20)
                    addWidget(newlineGroup)
                    // As in the copy row, the final stretch keeps the shared groups packed on the
                    // left.
                    addStretch(1)
                }, 0)
                // The closing stretch pushes all the content to the top when the page is taller
                // than it needs.
                addStretch(1)
            }
        }
        // The assembled content widget is passed to the SettingsPageBase through setWidget, after
        // every child and update block has been created.
        setWidget(contentWidget)
    }
}
