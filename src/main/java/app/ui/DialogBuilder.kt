/*
 * Lays out an optional header icon, drawn at 48 pixels, beside a content column, above a footer
 * row of buttons, and runs each button's work one at a time. Action buttons run suspending work in
 * a coroutine; setBusy records each button's enabled state and disables all of them before the
 * work, then restores the recorded states afterwards unless the dialog was disposed meanwhile.
 * Subclasses add to the footer through addFooterWidget and insertFooterWidget, and the optional
 * status label names the running action.
 */
package app.ui

import framework.launchCoroutine
import framework.onSignal
import io.qt.core.Qt
import io.qt.gui.QIcon
import io.qt.widgets.QDialog
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QPushButton
import io.qt.widgets.QVBoxLayout
import io.qt.widgets.QWidget

/**
 * A modal dialog with an optional header icon beside its content and a row of buttons; it is deleted when closed.
 */
open class DialogBuilder(parent: QWidget?) : QDialog(parent) {
    private val headerIcon = QLabel()
    private val contentLayout = QVBoxLayout()
    private val buttonLayout = QHBoxLayout()
    private var statusLabel: QLabel? = null
    /**
     * Empty while no action runs; it holds the states that setBusy(null) puts back.
     */
    private var enabledBefore = listOf<Pair<QPushButton, Boolean>>()

    init {
        setModal(true)
        setAttribute(Qt.WidgetAttribute.WA_DeleteOnClose)
        headerIcon.hide()
        QVBoxLayout(this).apply {
            addLayout(QHBoxLayout().apply {
                addWidget(headerIcon, 0, Qt.AlignmentFlag.AlignTop)
                addSpacing(10)
                addLayout(contentLayout, 1)
            }, 1)
            addSpacing(10)
            addLayout(buttonLayout, 0)
        }
        // The stretch goes in first, so widgets added later sit to its right and insertWidget at 0
        // places widgets to its left.
        buttonLayout.addStretch()
    }

    fun build(block: QVBoxLayout.() -> Unit) = contentLayout.block()

    /**
     * setContent, setupContent and build all fill the same content layout.
     */
    fun setContent(block: (QVBoxLayout) -> Unit) = build(block)

    fun setupContent(block: (QVBoxLayout) -> Unit) = build(block)

    fun setHeaderIcon(icon: QIcon?) {
        if (icon != null) headerIcon.setPixmap(icon.pixmap(48))
        headerIcon.setVisible(icon != null)
    }

    fun setDialogIcon(icon: QIcon?) = setHeaderIcon(icon)

    /** Shows a status line left of the buttons; it names the button action that is running. */
    fun enableStatusLabel() {
        // Inserted at 0 with stretch 1 so it takes the space left of the buttons; further calls
        // change nothing.
        if (statusLabel == null) statusLabel = QLabel().also { buttonLayout.insertWidget(0, it, 1) }
    }

    /** Adds a button that runs [action] in a coroutine; the dialog's buttons are disabled meanwhile. */
    fun createActionButton(icon: QIcon?, text: String, isDefault: Boolean, action: suspend () -> Unit): QPushButton {
        val button = addFooterWidget(QPushButton(icon ?: QIcon(), text))
        button.setDefault(isDefault)
        button.clicked.onSignal {
            launchCoroutine {
                setBusy(text)
                try {
                    action()
                } finally {
                    // finally restores the buttons even when the action throws, but not once the
                    // dialog is disposed.
                    if (!isDisposed) setBusy(null)
                }
            }
        }
        return button
    }

    /** Adds a button that runs [action] and then closes the dialog. */
    fun addButton(icon: QIcon?, text: String, action: suspend () -> Unit): QPushButton =
        createActionButton(icon, text, false) {
            action()
            // Accept is skipped if the action throws or the dialog has already been disposed.
            if (!isDisposed) accept()
        }

    fun addCancelButton(): QPushButton = addCloseButton("Cancel")

    fun addCloseButton(text: String = "Close"): QPushButton = addFooterWidget(QPushButton(text)).also {
        // Cancel and Close both reject, so rejected handlers such as BusyDialog's cancel action
        // run.
        it.clicked.onSignal { reject() }
    }

    protected fun <W : QWidget> addFooterWidget(widget: W): W = widget.also { buttonLayout.addWidget(it) }

    /**
     * Goes at the far left with stretch 1; BusyDialog puts its progress bar here.
     */
    protected fun insertFooterWidget(widget: QWidget) = buttonLayout.insertWidget(0, widget, 1)

    private fun setBusy(action: String?) {
        // The status reads, for example, Save... while the Save button's action runs.
        statusLabel?.setText(if (action == null) "" else "$action...")
        if (action != null) {
            // Buttons in the content area are found too; if A was enabled and B disabled, both are
            // disabled, and afterwards only A is enabled again.
            val buttons = findChildren(QPushButton::class.java)
            enabledBefore = buttons.map { it to it.isEnabled }
            buttons.forEach { it.setEnabled(false) }
        } else {
            enabledBefore.forEach { (button, enabled) -> button.setEnabled(enabled) }
            enabledBefore = emptyList()
        }
    }
}
