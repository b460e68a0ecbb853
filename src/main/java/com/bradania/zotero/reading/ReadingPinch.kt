package com.bradania.zotero.reading

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FormatSize
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.bradania.zotero.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.roundToInt

const val READING_SCALE_MIN = 0.7f
const val READING_SCALE_MAX = 2.2f
const val READING_SCALE_STEP = 0.1f

/** Snap radius (±4%) around the base size within which a settled scale becomes exactly 1.0f. */
const val READING_SCALE_SNAP = 0.04f

/** Smallest scale change that is reported while pinching. */
const val READING_SCALE_EPSILON = 0.005f

/** Zoom change a two-finger gesture needs before it starts scaling. */
const val READING_PINCH_DEAD_BAND = 0.12f

/** How long the percentage badge stays up before it hides. */
private const val SCALE_BADGE_LINGER_MS = 900L

/**
 * For example, 0.75 gives 0.7, because 0.65 is clamped up to the minimum.
 */
fun readingScaleSmaller(scale: Float): Float =
    (scale - READING_SCALE_STEP).coerceAtLeast(READING_SCALE_MIN)

fun readingScaleLarger(scale: Float): Float =
    (scale + READING_SCALE_STEP).coerceAtMost(READING_SCALE_MAX)

/**
 * The value a gesture settles on: clamped to the supported range, snapped to
 * 1.0f within the snap radius, otherwise rounded to two decimals.
 */
fun settledReadingScale(value: Float): Float {
    val clamped = value.coerceIn(READING_SCALE_MIN, READING_SCALE_MAX)
    // A value of 1.03 snaps to 1.0, while 1.05 stays 1.05.
    if (abs(clamped - 1f) <= READING_SCALE_SNAP) return 1f
    // For example, 1.234 becomes 1.23.
    return (clamped * 100).roundToInt() / 100f
}

/**
 * Remembers the reading scale state and restarts the badge timer whenever the
 * shown value or the hold flag changes.
 */
@Composable
fun rememberReadingScale(): ReadingScaleState {
    val state = remember { ReadingScaleState() }
    val shown = state.badge
    val hold = state.badgeHold
    // A new badge value or hold flag cancels the running delay and restarts it. While the hold
    // flag is false, the badge stays up.
    LaunchedEffect(shown, hold) {
        // While the badge is shown and held, linger, then hide it.
        if (state.badge != null && state.badgeHold) {
            delay(SCALE_BADGE_LINGER_MS)
            state.badge = null
        }
    }
    return state
}

/** Percentage chip showing the current reading text scale. */
@Composable
fun ReadingScaleBadge(state: ReadingScaleState, modifier: Modifier = Modifier) {
    AnimatedVisibility(
        visible = state.badge != null,
        modifier = modifier,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        // Retain the last value so the chip doesn't blank out mid-fade-out
        // (badge goes null while the AnimatedVisibility is still animating).
        val displayed = remember { mutableFloatStateOf(state.badge ?: state.scale) }
        // Updated only while non-null, so the fade-out keeps the last value.
        state.badge?.let { displayed.floatValue = it }

        Surface(
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 3.dp,
            shadowElevation = 4.dp,
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Outlined.FormatSize,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    text = stringResource(
                        R.string.reading_text_scale_percent,
                        (displayed.floatValue * 100).roundToInt(),
                    ),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

private fun pinchAnchor(listState: LazyListState, event: PointerEvent): PinchAnchor? {
    val layout = listState.layoutInfo
    // Anchor on the vertical centroid of the pressed fingers, in list coordinates.
    val pressed = event.changes.filter { it.pressed }
    if (pressed.isEmpty()) return null
    // Average y of the pressed fingers, shifted into the offset space used by visibleItemsInfo.
    val screenY = ((pressed.sumOf { it.position.y.toDouble() } / pressed.size).toFloat() +
        layout.viewportStartOffset).roundToInt()
    // Picks the first item whose bottom edge lies below the fingers. Below the last item it falls
    // back to the last visible one, and with no visible items there is no anchor.
    val item = layout.visibleItemsInfo.firstOrNull {
        screenY < it.offset + it.size
    } ?: layout.visibleItemsInfo.lastOrNull() ?: return null
    // A zero-height item would divide by zero, so it anchors at its top.
    val fraction = if (item.size > 0) {
        ((screenY - item.offset).toFloat() / item.size.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    return PinchAnchor(item.index, fraction, screenY)
}

/**
 * Pinch-to-scale for the reading screens.
 *
 * Watching the Initial pass means we see every event first and consume it
 * only once a pinch is actually underway, so a plain one-finger scroll still
 * works.
 */
fun Modifier.readingPinch(
    listState: LazyListState,
    scope: CoroutineScope,
    scale: () -> Float,
    /** Called with `done = false` while pinching, then with the settled value and `done = true` once the pinch ends. */
    onScale: (scale: Float, done: Boolean) -> Unit,
): Modifier = pointerInput(listState) {
    awaitEachGesture {
        // Starts even if a child already consumed the down, so pinches still begin over scrolling
        // content.
        awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        var baseScale = scale()
        var gestureZoom = 1f
        var zooming = false
        var startDist: Float? = null
        var anchor: PinchAnchor? = null
        do {
            val event = awaitPointerEvent(PointerEventPass.Initial)
            val pressed = event.changes.count { it.pressed }
            if (pressed >= 2) {
                if (!zooming) {
                    // Never reset inside a gesture, so lifting one finger and pressing again keeps
                    // the same base, anchor and accumulated zoom.
                    zooming = true
                    baseScale = scale()
                    // One anchor for the whole gesture, taken when the second
                    // finger lands.
                    anchor = pinchAnchor(listState, event)
                    gestureZoom = 1f
                }
                // calculateZoom is the span ratio against the previous event, so the running
                // product is the total zoom since the second finger landed.
                gestureZoom *= event.calculateZoom()
                // Ratio against the zoom at which the dead band was crossed,
                // so scaling starts from the current size instead of jumping
                // by the dead band.
                val start = startDist
                    ?: gestureZoom.takeIf { abs(it - 1f) >= READING_PINCH_DEAD_BAND }
                if (start != null) {
                    // Scale relative to the zoom at which the dead band was crossed. With
                    // baseScale 1.0 and the band crossed at 1.12, a gesture zoom of 1.4 gives 1.0
                    // × 1.4 / 1.12 = 1.25.
                    val next = (baseScale * gestureZoom / start)
                        .coerceIn(READING_SCALE_MIN, READING_SCALE_MAX)
                    // Compared against the live scale, so tiny jitter never triggers onScale or a
                    // scroll restore.
                    if (abs(next - scale()) >= READING_SCALE_EPSILON) {
                        onScale(next, false)
                        anchor?.let { a -> scope.launch { a.restore(listState) } }
                    }
                    // Latches once the dead band is crossed. It stays fixed for the rest of the
                    // gesture and also turns on consumption and the final commit.
                    startDist = start
                }
            }
            // Consume only once the pinch is past the dead band, so
            // single-finger gestures reach the children untouched.
            if (startDist != null) event.changes.forEach { it.consume() }
        } while (pressed > 0)
        // A gesture that never crosses the dead band reports nothing, so the scale stays
        // untouched.
        if (startDist != null) {
            // All fingers lifted: commit the settled scale and keep the
            // anchored item in place.
            onScale(settledReadingScale(scale()), true)
            anchor?.let { a -> scope.launch { a.restore(listState) } }
        }
    }
}

/** Up-step is offered only while there's headroom — no dead tap. */
fun canGrowReadingText(scale: Float): Boolean = scale < READING_SCALE_MAX - READING_SCALE_EPSILON

/**
 * The epsilon margin absorbs float error from repeated steps, such as 0.7 + 0.1 - 0.1.
 */
fun canShrinkReadingText(scale: Float): Boolean = scale > READING_SCALE_MIN + READING_SCALE_EPSILON
