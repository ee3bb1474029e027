/*
 * Holds a list of strings for a Qt list view and replaces it whole, inside a model reset, so
 * attached views reload.
 */
package server

import io.qt.core.QAbstractListModel
import io.qt.core.QModelIndex
import io.qt.core.Qt

/** The service names a server lists by reflection. */
class ServiceListModel : QAbstractListModel() {
    private var names: List<String> = emptyList()

    fun setNames(value: List<String>) {
        beginResetModel()
        names = value
        endResetModel()
    }

    /**
     * A flat list, so only the invalid root index has rows.
     */
    override fun rowCount(parent: QModelIndex?) = if (parent != null && parent.isValid) 0 else names.size

    /**
     * Out-of-range rows and non-display roles yield null.
     */
    override fun data(index: QModelIndex?, role: Int): Any? =
        if (index != null && role == Qt.ItemDataRole.DisplayRole && index.row() in names.indices) names[index.row()] else null
}
