/*
 * Applies pinch and drag gestures on a figure preview to the caller's zoom and pan state, once per
 * transform event.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FigurePreviewTransformHandler(
    private val zoomDelegate: MutableFloatState,
    private val panDelegate: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures { _, panChange, zoomChange, _ ->
            zoomDelegate.floatValue =
                (zoomDelegate.floatValue * zoomChange).coerceIn(minimumValue = 1f, maximumValue = 8f)
            // Pan changes add onto the stored offset with no limit applied here.
            panDelegate.value = panDelegate.value + panChange
        }
    }
}
