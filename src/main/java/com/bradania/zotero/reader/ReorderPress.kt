package com.bradania.zotero.reader

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.changedToUpIgnoreConsumed
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import java.util.concurrent.CancellationException

/**
 * Decides what a press on a reorder zone turns into.
 *
 * A release is a tap unless a touch (not a mouse) was held for at least [hold] millis.
 * While down, a press already [taken] elsewhere is left alone, one that has not moved
 * past the slop waits, and one past the slop lifts if it comes from a mouse or has been
 * held long enough.
 */
object ReorderPress {

  /**
   * LIFT is when the zone takes the touch; LEFT_ALONE is a gesture the zone does not claim.
   */
  enum class Step {
    WAIT,
    TAP,
    LEFT_ALONE,
    LIFT,
  }

  fun step(
    mouse: Boolean,
    downAt: Long,
    eventAt: Long,
    moved: Offset,
    up: Boolean,
    taken: Boolean,
    slop: Float,
    hold: Long,
  ): Step =
    when {
      // A mouse release is always a tap. A touch held for hold or longer ends as LEFT_ALONE, so a
      // long press never taps.
      up -> if (mouse || eventAt - downAt < hold) Step.TAP else Step.LEFT_ALONE
      taken -> Step.LEFT_ALONE
      // Slop is checked before time, so a held touch that has not moved keeps waiting rather than
      // lifting.
      moved.getDistance() <= slop -> Step.WAIT
      mouse || eventAt - downAt >= hold -> Step.LIFT
      else -> Step.LEFT_ALONE
    }
}

/**
 * Drives a row reorder from this pointer input: a tap, a hold-then-drag for touch, or an
 * immediate drag for a mouse. Only horizontal drag deltas are reported.
 */
internal suspend fun PointerInputScope.reorderDrag(callbacks: () -> ReorderCallbacks) {
    awaitEachGesture {
        // Only an unconsumed down starts a gesture
        val first = awaitFirstDown(requireUnconsumed = true)
        val pending = callbacks()
        if (!pending.startsAt(first.position)) return@awaitEachGesture
        val mouse = first.type == PointerType.Mouse
        val slop = viewConfiguration.touchSlop
        val hold = if (mouse) 0L else viewConfiguration.longPressTimeoutMillis
        // Last known pointer position while the press is being resolved
        var at = first.position
        val step = if (mouse) {
            awaitPress(first.id, first.uptimeMillis, first.position, true, slop, hold) { at = it }
        } else {
            // For touch, a press still unresolved when the hold elapses becomes a drag; the null
            // timeout result maps to LIFT.
            withTimeoutOrNull(hold) {
                awaitPress(first.id, first.uptimeMillis, first.position, false, slop, hold) { at = it }
            } ?: ReorderPress.Step.LIFT
        }
        when (step) {
            ReorderPress.Step.TAP -> pending.onTap?.invoke()
            // awaitPress never returns WAIT; it is listed only to make the when exhaustive.
            ReorderPress.Step.LEFT_ALONE, ReorderPress.Step.WAIT -> {}
            ReorderPress.Step.LIFT -> {
                // Callbacks are fetched anew at each use, so later recompositions take effect
                // mid-gesture. If onStart refuses, the gesture ends with nothing reported.
                if (!callbacks().onStart()) return@awaitEachGesture
                // The movement made during the hold opens the drag
                val opening = (at - first.position).x
                // Without this, any movement within slop made during the hold would be lost from
                // the row offset.
                if (opening != 0f) callbacks().onDrag(opening)
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        val them = event.changes.firstOrNull { it.id == first.id }
                        // Losing the pointer mid-drag cancels rather than commits.
                        if (them == null) {
                            callbacks().onCancel()
                            return@awaitEachGesture
                        }
                        if (them.changedToUpIgnoreConsumed()) {
                            callbacks().onEnd()
                            return@awaitEachGesture
                        }
                        val dx = them.positionChange().x
                        // Consumed even when zero; only the horizontal delta is reported
                        them.consume()
                        if (dx != 0f) callbacks().onDrag(dx)
                    }
                } catch (cause: CancellationException) {
                    callbacks().onCancel()
                    throw cause
                }
            }
        }
    }
}

/** Awaits the resolution of the press of pointer [id], reporting each position to [onMovement]. */
private suspend fun AwaitPointerEventScope.awaitPress(
    id: PointerId,
    downAt: Long,
    from: Offset,
    mouse: Boolean,
    slop: Float,
    hold: Long,
    onMovement: (Offset) -> Unit
): ReorderPress.Step {
    while (true) {
        val event = awaitPointerEvent()
        // A pointer that leaves this event's changes ends the press without a tap or a drag.
        val them = event.changes.firstOrNull { it.id == id } ?: return ReorderPress.Step.LEFT_ALONE
        onMovement(them.position)
        // The movement is measured from the down position, not from the previous event.
        val step = ReorderPress.step(
            mouse = mouse,
            downAt = downAt,
            eventAt = them.uptimeMillis,
            moved = them.position - from,
            up = them.changedToUpIgnoreConsumed(),
            taken = them.isConsumed,
            slop = slop,
            hold = hold
        )
        if (step != ReorderPress.Step.WAIT) return step
    }
}

/**
 * Remembers the drag callbacks that reorder [key] within [state]. [physical] reports deltas
 * as they are instead of mirroring them in an RTL layout, [onTap] is forwarded for a plain tap,
 * [startsAt] decides where a press may start, and [onCommit] receives the new key order when a
 * drag ends.
 */
@Composable
fun <K : Any> rememberRowDragCallbacks(
    state: ReorderRowState<K>,
    key: K,
    physical: Boolean = false,
    onTap: (() -> Unit)? = null,
    startsAt: (Offset) -> Boolean = { true },
    onCommit: (List<K>) -> Unit
): () -> ReorderCallbacks {
    val haptic = LocalHapticFeedback.current
    val mirrored = !physical && LocalLayoutDirection.current == LayoutDirection.Rtl
    val committed by rememberUpdatedState(onCommit)
    val opted by rememberUpdatedState(onTap)
    val reachAt by rememberUpdatedState(startsAt)
    // Only these keys rebuild the callbacks. onCommit, onTap and startsAt are read through updated
    // state at call time.
    return remember(state, key, mirrored, haptic) {
        val callbacks = ReorderCallbacks(
            onStart = {
                val began = state.begin(key)
                if (began) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                began
            },
            onDrag = { physicalDx -> state.dragBy(rowDelta(physicalDx, mirrored)) },
            onEnd = { state.end()?.let(committed) },
            onCancel = state::cancel,
            onTap = onTap?.let { { opted?.invoke() } },
            startsAt = { at -> reachAt(at) }
        )
        // Every call returns the same remembered instance.
        fun() = callbacks
    }
}

/**
 * For example, rowDelta(5f, true) is -5f, and rowDelta(5f, false) is 5f.
 */
fun rowDelta(physicalDx: Float, rtl: Boolean): Float = if (rtl) -physicalDx else physicalDx
