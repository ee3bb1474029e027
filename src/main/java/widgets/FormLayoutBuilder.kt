/*
 * Fills a QGridLayout row by row, with one row counter shared by every add call. A label reserves
 * its row, so the next field or field layout lands beside it. Any other call clears that
 * reservation, and a field without a pending label takes a new row of its own. Call finish after
 * the last row so that column 1 and the space below take up extra room.
 */
package widgets

import io.qt.core.Qt
import io.qt.widgets.QGridLayout
import io.qt.widgets.QLabel
import io.qt.widgets.QLayout
import io.qt.widgets.QWidget

/**
 * Builds a grid form: labels in column 0 with their fields in column 1, or sections with full-width rows and an
 * optional extra (button or button column) in column 2.
 */
class FormLayoutBuilder {
    private val grid = QGridLayout()
    private var row = 0
    /**
     * Row of the last label still waiting for its field, or null.
     */
    private var labelRow: Int? = null

    /**
     * Example: a label at row 3 sets labelRow to 3 and row to 4. The next field uses row 3 and
     * clears labelRow, and a second field takes row 4.
     */
    private fun fieldRow(): Int = labelRow?.also { labelRow = null } ?: row++

    fun label(text: String) {
        grid.addWidget(QLabel(text), row, 0, Qt.AlignmentFlag.AlignLeft, Qt.AlignmentFlag.AlignTop)
        labelRow = row++
    }

    fun field(widget: QWidget) = grid.addWidget(widget, fieldRow(), 1)

    fun fieldLayout(layout: QLayout) = grid.addLayout(layout, fieldRow(), 1)

    fun spacing(height: Int) {
        labelRow = null
        grid.setRowMinimumHeight(row++, height)
    }

    fun section(title: String) {
        labelRow = null
        // The title spans all three columns.
        grid.addWidget(QLabel(title).also { setBold(it) }, row++, 0, 1, 3)
    }

    fun addLayoutRow(layout: QLayout, extra: QWidget? = null) {
        labelRow = null
        grid.addLayout(layout, row, 0, 1, 2)
        extra?.let { grid.addWidget(it, row, 2, Qt.AlignmentFlag.AlignTop) }
        row++
    }

    fun addWidgetRow(widget: QWidget, extra: QLayout? = null) {
        labelRow = null
        grid.addWidget(widget, row, 0, 1, 2)
        extra?.let { grid.addLayout(it, row, 2, Qt.AlignmentFlag.AlignTop) }
        row++
    }

    fun finish() {
        grid.setColumnStretch(1, 1)
        // Stretches the empty row after the last one, pushing all rows to the top.
        grid.setRowStretch(row, 1)
    }

    fun build(): QGridLayout = grid

    fun gridLayout(): QGridLayout = grid
}
