package com.bradania.zotero.themes

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DragIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/**
 * The pointerInput block restarts whenever a different drag instance is passed.
 */
private fun Modifier.followOutlineDrag(
    drag: OutlineDragState,
    onDrop: (String, OutlineDragState.Target) -> Unit,
    follow: (Float, Float, Float, Float) -> Unit,
): Modifier = pointerInput(drag) {
    awaitPointerEventScope {
        followOutlineDragBlock(drag, follow, onDrop)
    }
}

/**
 * Watches one press per gesture. When lifting is allowed and the pointer stays
 * within touch slop for 300 ms, [onLift] gets the press's y position and the
 * current position. A release within touch slop counts as a tap; moving beyond
 * the slop abandons the gesture.
 */
private suspend fun PointerInputScope.pressesAndLifts(
    canLift: () -> Boolean,
    onTap: () -> Unit,
    onLift: (Float, Offset) -> Unit,
) = awaitEachGesture {
    // Presses already consumed elsewhere still start a gesture, but they can never produce a tap.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Read once per press, so a change to canLift during the gesture does not apply until the next
    // press.
    val lift = canLift()
    var current = down
    while (true) {
        val event =
            if (lift) {
                // The wait is counted from the press, not from the last event. For example, a
                // press at 1000 ms with the latest move at 1180 ms leaves 120 ms. A result of zero
                // or less yields null, which lifts at once.
                val remaining = 300L - (current.uptimeMillis - down.uptimeMillis)
                if (remaining <= 0L) null
                else withTimeoutOrNull(remaining) {
                    awaitPointerEvent()
                }
            } else {
                awaitPointerEvent()
            }
        if (event == null) {
            onLift(down.position.y, current.position)
            return@awaitEachGesture
        }
        // If the pressed pointer is missing from an event, the gesture is dropped without a tap or
        // a lift.
        current = event.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
        when {
            !current.pressed -> break
            (current.position - down.position).getDistance() > viewConfiguration.touchSlop -> return@awaitEachGesture
        }
    }
    // The loop breaks on release before checking distance, so a release beyond the slop is caught
    // here.
    val moved = (current.position - down.position).getDistance() > viewConfiguration.touchSlop
    if (!down.isConsumed && !current.isConsumed && !moved) onTap()
}

@Composable
private fun DragGhost(label: String, top: Float, heading: Boolean) {
    val shape = RoundedCornerShape(10.dp)
    val border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = .6f))
    // The offset lambda is rebuilt only when top changes.
    val ghostOffset: Density.() -> IntOffset = remember(top) {
        { IntOffset(24.dp.roundToPx(), top.roundToInt()) }
    }
    Surface(
        Modifier.offset(ghostOffset)
            .widthIn(max = 480.dp)
            .rotate(-1.2f),
        shape,
        tonalElevation = 6.dp,
        shadowElevation = 10.dp,
        border = border,
    ) {
        Row(Modifier.padding(8.dp), verticalAlignment = Alignment.Top) {
            Icon(
                Icons.Outlined.DragIndicator,
                null,
                Modifier.padding(end = 4.dp).size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Text(
                label,
                style = if (heading) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
