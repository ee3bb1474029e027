package app.ui

import framework.Property
import framework.PropertyRef
import io.qt.core.QAbstractListModel
import io.qt.core.QModelIndex
import io.qt.core.QObject
import io.qt.core.Qt
import java.nio.file.Path

/** A list of paths, each absolute or relative to [base], shown in a [PathSelectionView]. */
abstract class PathModel<T>(val base: PropertyRef<Path?>, parent: QObject?) : QAbstractListModel(parent) {
    abstract val values: Property<List<T>>

    /** The entries, with a [Notice] on every change. */
    val items by lazy { PathItems(values) }

    abstract fun text(item: T): String
    abstract fun fromText(text: String): T

    fun size(): Int = items.get().size

    /** The conversion that the entry at [row] allows, or null. */
    operator fun get(row: Int): PathConversion? =
        items.get().getOrNull(row)?.let { PathConversion.of(text(it), base.get()) }

    fun convert(row: Int, conversion: PathConversion) {
        val base = base.get() ?: return
        val list = items.get().toMutableList()
        list[row] = fromText(PathConversion.convert(text(list[row]), base, conversion))
        items.set(list)
        index(row, 0, QModelIndex()).let { dataChanged.emit(it, it) }
    }

    fun insert(entry: T, index: Int) = insertAll(listOf(entry), index)

    fun insertAll(entries: List<T>, index: Int) {
        val fresh = entries.filter { it !in items.get() }
        if (fresh.isEmpty()) return
        beginInsertRows(QModelIndex(), index, index + fresh.size - 1)
        items.set(items.get().toMutableList().apply { addAll(index, fresh) })
        endInsertRows()
    }

    /** Replaces every entry, as undo and redo do. */
    fun replaceAll(entries: List<T>) {
        beginResetModel()
        items.set(entries)
        endResetModel()
    }

    fun removeRowsAt(rows: List<Int>) {
        for (row in rows.sortedDescending()) {
            beginRemoveRows(QModelIndex(), row, row)
            items.set(items.get().toMutableList().apply { removeAt(row) })
            endRemoveRows()
        }
    }

    /** The entry for [path]: relative to the base when it lies below it, otherwise absolute. */
    fun toEntry(path: Path): T {
        val base = base.get()
        val absolute = path.toAbsolutePath().normalize()
        val text = if (base != null && absolute.startsWith(base.toAbsolutePath().normalize())) {
            base.toAbsolutePath().normalize().relativize(absolute).toString().ifEmpty { "." }
        } else absolute.toString()
        return fromText(text)
    }

    override fun rowCount(parent: QModelIndex?): Int = if (parent != null && parent.isValid) 0 else size()

    override fun data(index: QModelIndex?, role: Int): Any? {
        val item = index?.let { items.get().getOrNull(it.row()) } ?: return null
        return when (role) {
            Qt.ItemDataRole.DisplayRole, Qt.ItemDataRole.EditRole, Qt.ItemDataRole.ToolTipRole -> text(item)
            else -> null
        }
    }
}

/** The proto files or import paths of a project's compiler settings. */
class PathListModel(base: PropertyRef<Path?>, list: Property<List<String>>, parent: QObject?) : PathModel<String>(base, parent) {
    override val values: Property<List<String>> = list

    override fun text(item: String) = item
    override fun fromText(text: String) = text
}

class PathItems<T>(private val property: Property<List<T>>) {
    val changed = Notice()

    init {
        property.changed.connect { _ -> changed.emit() }
    }

    fun get(): List<T> = property.get()

    fun set(list: List<T>) = property.set(list)
}
