/*
 * Reports a row's layout coordinates to the text registry under the item's id, and does nothing
 * when there is no registry.
 */
package com.bradania.zotero.reading

import androidx.compose.ui.layout.LayoutCoordinates

internal class RowPlacedCallback(
    private val env: ReadingRowEnv,
    private val item: ReadingItem,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        env.textRegistry?.rowPlaced(item.id, coordinates)
    }
}
