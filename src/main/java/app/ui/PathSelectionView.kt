/*
 * Presents a path model's selection and offers a single action that converts the selected paths.
 * The action is enabled only while some selected row has a non-null entry in the model.
 */
package app.ui

import framework.AsyncAction

class PathSelectionView(
    val pathModel: PathModel<*>,
) : SelectionPresenter(pathModel), OpenFileSource {
    // Converts the selected paths in one direction: to relative if any of them can be, otherwise to absolute.
    override val convertPathAction: AsyncAction = AsyncAction {
        val rows = selectionModel().selectedRows().map { it.row() }
        val conversion = if (rows.any { pathModel[it] == PathConversion.TO_RELATIVE }) {
            PathConversion.TO_RELATIVE
        } else {
            PathConversion.TO_ABSOLUTE
        }
        for (row in rows) {
            // Only rows already marked with the chosen conversion are converted. A selection of
            // one TO_RELATIVE row and one TO_ABSOLUTE row converts only the first.
            if (pathModel[row] == conversion) {
                pathModel.convert(row, conversion)
            }
        }
    }

    init {
        // Enablement is recomputed when items change, when data changes, once at construction, and
        // on refresh.
        pathModel.items.changed.connect(::updateCanConvert)
        pathModel.dataChanged.connect { _, _, _ ->
            updateCanConvert()
        }
        updateCanConvert()
    }

    private fun updateCanConvert() {
        convertPathAction.enabled.set(selectionModel().selectedRows().any {
            pathModel[it.row()] != null
        })
    }
    
    override fun refresh() {
        updateCanConvert()
        super.refresh()
    }
}
