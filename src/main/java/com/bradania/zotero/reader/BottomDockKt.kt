@file:JvmName("BottomDockKt")

package com.bradania.zotero.reader

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Reports this composable's laid-out bounds into [dock] as [key].
 *
 * This modifier only *reports*. Lifting is opt-in via [standsClearOf].
 *
 * Withdraws [key] on dispose as well.
 *
 * No-op without a dock.
 */
fun Modifier.dockedAtBottom(dock: BottomDock?, key: String): Modifier {
    if (dock == null) return this
    return composed {
        // Keyed on dock and key: if either changes, the old key is withdrawn from the old dock.
        DisposableEffect(dock, key) { onDispose { dock.withdraw(key) } }
        // report() drops identical rects, so relayouts without movement write no state.
        onGloballyPositioned { coordinates -> dock.report(key, coordinates.boundsInRoot()) }
    }
}

/**
 * Lifts this composable clear of the panels reported into [dock] that
 * [clearOf] accepts, keeping [gap] between them.
 *
 * The lift comes from the previous layout pass: the modifier maps where this
 * panel would stand without its own lift and stores that only on real
 * movement, so the padding does not feed back into the lift.
 *
 * No-op without a dock.
 */
fun Modifier.standsClearOf(
    dock: BottomDock?,
    gap: Dp = 10.dp,
    clearOf: (String) -> Boolean = BottomDock.discClearsOf
): Modifier {
    if (dock == null) return this
    return composed {
        // Null until the first layout, so the first frame is drawn at lift 0.
        var hypothetical by remember { mutableStateOf<Rect?>(null) }
        val density = LocalDensity.current
        // Lift arithmetic is in pixels, then rounded up to the whole pixel
        // before converting to dp for the padding.
        val current = hypothetical
        val lift = if (current != null) {
            // Example: a gap of 10.dp at density 2.5 is 25 px, and a raw lift of 60.2 becomes 61.
            BottomDock.wholePixels(dock.lift(current, with(density) { gap.toPx() }, clearOf))
        } else {
            0f
        }
        padding(bottom = with(density) { lift.toDp() })
            .onGloballyPositioned(remember(lift) {
                { coordinates ->
                    // This pass's offsets have the previous lift baked in; remap so
                    // the hypothetical rect is where the panel stands at lift 0.
                    val next = coordinates.boundsInRoot().translate(0f, lift)
                    // The half-pixel threshold keeps rounding jitter from restarting the lift
                    // loop.
                    if (BottomDock.moved(hypothetical, next)) hypothetical = next
                }
            })
    }
}
