/*
 * Shows an error icon and a message for a path status that is neither null nor Ok, and hides
 * itself otherwise. It re-evaluates immediately and on every change of the observed property.
 */
package app.ui

import framework.PropertyRef
import io.qt.widgets.QHBoxLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QWidget
import widgets.IconLabel
import widgets.VisibilityHelper

class PathErrorWidget(variable: PropertyRef<out PathStatus?>) : QWidget() {
    private var label: QLabel? = null

    init {
        variable.nowAndOnChange(this) { status ->
            val showMessage = status != null && status != PathStatus.Ok
            if (showMessage) {
                // The label and row layout are built on the first error and reused for later ones.
                if (label == null) {
                    label = QLabel()
                    QHBoxLayout(this).apply {
                        addWidget(IconLabel(Icons.errorIcon()))
                        addWidget(label!!)
                        addStretch()
                    }
                }
                label!!.setText(when (status) {
                    PathStatus.Empty -> "Please enter a path to a directory"
                    PathStatus.DoesNotExist -> "This directory does not exist"
                    PathStatus.NotADirectory -> "This is not a directory"
                    else -> throw NoWhenBranchMatchedException()
                })
            }
            // This runs for every status, so a later Ok or null hides the row again.
            VisibilityHelper.setShown(this, showMessage)
        }
    }
}
