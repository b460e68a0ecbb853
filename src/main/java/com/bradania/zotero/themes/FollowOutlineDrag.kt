package com.bradania.zotero.themes

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

// Feeds an active outline drag from the pointer stream: while pressed, the
// position and the scope's size are reported; on release the drag ends and
// its drop is reported.
internal suspend fun AwaitPointerEventScope.followOutlineDrag(
    drag: OutlineDragState,
    follow: (x: Float, y: Float, width: Float, height: Float) -> Unit,
    onDrop: (id: String, target: OutlineDragState.Target) -> Unit,
) {
    // The initial pass, so this sees the events before the children do.
    val pass = PointerEventPass.Initial
    // Never returns; it stops only when the enclosing coroutine is cancelled.
    while (true) {
        val event = awaitPointerEvent(pass)
        // With no active drag, events stay unconsumed and reach the children.
        if (!drag.active) continue
        // Only the first pointer drives the drag.
        val pointer = event.changes.firstOrNull() ?: continue
        if (pointer.pressed) {
            follow(pointer.position.x, pointer.position.y, size.width.toFloat(), size.height.toFloat())
        } else {
            // A null from end() reports no drop.
            drag.end()?.let { (id, target) -> onDrop(id, target) }
        }
        // Consumed, so no other handler acts on these changes.
        event.changes.forEach { it.consume() }
    }
}
