package com.bradania.zotero.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import kotlin.math.roundToInt

/** Where the pinch was taken — an item and how far into it — and `y`, where that point stood. */
class PinchAnchor(val index: Int, val fraction: Float, val y: Int) {
    /**
     * Scrolls so that the point [fraction] of the way into item [index] sits at [y]; if the item is
     * not visible, its top is put at [y].
     */
    suspend fun restore(listState: LazyListState) {
        withFrameNanos {} // wait one frame before reading the layout
        val visible = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // E.g. fraction 0.5, size 400, y 100 gives offset 100, putting the item's midpoint at y;
        // with no visible item, -y puts its top there.
        val offset = if (visible != null) (fraction * visible.size).roundToInt() - y else -y
        listState.scrollToItem(index, offset)
    }
}
