/*
 * Handles double taps on a figure preview by writing the caller's zoom and pan state, which
 * Compose then reads when drawing the image.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FigurePreviewTapHandler(
    private val zoomDelegate: MutableFloatState,
    private val panDelegate: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Double tap toggles between the fitted view and a 2.5x zoom, recentring the image.
            onDoubleTap = {
                zoomDelegate.floatValue =
                    if (zoomDelegate.floatValue > 1.01f) {
                        1f
                    } else {
                        2.5f
                    }
                panDelegate.value = Offset.Zero
            }
        )
    }
}
