package com.bradania.zotero.reader

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

/**
 * Drags the sticky-note panel. Drag amounts arrive in pixels and are converted with
 * [density] before being added to the panel position, which is then clamped by
 * [StickyPanelGeometry] against the bounds in the latest frame.
 */
internal class StickyNoteDragHandler(
    private val density: Density,
    private val latestFrame: State<FloatArray>,
    private val dragged: MutableState<Pair<Float, Float>?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, amount ->
            change.consume()
            // The frame is read on every drag event, so bounds that change mid-drag apply at once.
            val f = latestFrame.value
            // The first drag starts from the frame's f[0] and f[1]. Later drags build on the last
            // clamped value, so the panel never passes the bounds.
            val (x, y) = dragged.value ?: (f[0] to f[1])
            dragged.value =
                StickyPanelGeometry.clamp(
                    x + amount.x / density,
                    y + amount.y / density,
                    f[2], f[3], f[4], f[5],
                )
        }
    }
}
