package com.bradania.zotero.reading

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Tracks the latest press position on the figure body (Initial pass observes events before
 *  children get to consume them). */
internal suspend fun AwaitPointerEventScope.trackFigurePress(pressAt: MutableState<Offset>) {
    // Runs until the enclosing pointer-input coroutine is cancelled; each event is read and never
    // consumed.
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Initial)
        // Only the first pointer that went down in this event is recorded; moves and releases
        // leave the position unchanged.
        event.changes
            .firstOrNull { it.pressed && !it.previousPressed }
            ?.let { pressAt.value = it.position }
    }
}
