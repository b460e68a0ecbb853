package com.bradania.zotero.reader

import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs

/**
 * Pure arbitration for the shelf edge swipe: tells a one-finger horizontal stroke on the
 * edge apart from everything else that lands near an edge, such as vertical panning or
 * multi-finger gestures. Kept free of any gesture-framework state so it can be unit-tested.
 */
internal object EdgeSwipeStroke {

    /**
     * Which way a stroke moves the shelf, or `null` when it is not a shelf swipe.
     *
     * A stroke qualifies if it clears the distance threshold **or** is a fling. Either way
     * it must be predominantly horizontal by [Tuning.directionRatio], and a fling must also
     * have travelled more than [Tuning.flickMinimumTravel] horizontally.
     *
     * More than one finger ([fingers]) is never a shelf swipe.
     *
     * @return `+1` (next recent) for a leftward swipe, `-1` (previous) for a rightward one.
     */
    fun shelfStep(dx: Float, dy: Float, vx: Float, vy: Float, tuning: Tuning, fingers: Int): Int? {
        // Multi-finger strokes are rejected before any distance or speed test.
        if (fingers > 1) return null
        val r = tuning.directionRatio
        // With directionRatio 2 and dy 25, dx 60 passes (60 > 50), but dx 40 does not.
        val horizontal =
            (abs(dx) > tuning.minimumDistance && abs(dx) > abs(dy) * r) ||
                (abs(vx) > tuning.minimumVelocity && abs(vx) > abs(vy) * r &&
                    abs(dx) > tuning.flickMinimumTravel)
        return when {
            !horizontal -> null
            // The sign of dx decides the direction even for a fling; vx is never consulted.
            dx < 0f -> +1
            else -> -1
        }
    }

    /**
     * How many fingers are down: pointers that are pressed and of touch, stylus or eraser
     * type. A mouse or trackpad pointer never counts.
     */
    fun fingersDown(pointers: List<Pair<PointerType, Boolean>>): Int =
        pointers.count { (type, down) ->
            down && (type == PointerType.Touch || type == PointerType.Stylus || type == PointerType.Eraser)
        }

    data class Tuning(
        /** Minimum horizontal travel for a deliberate swipe. */
        val minimumDistance: Float,
        /** Minimum horizontal fling speed. */
        val minimumVelocity: Float,
        /** How dominant the horizontal movement must be over the vertical movement. */
        val directionRatio: Float,
        /** What a fling must have travelled horizontally to be believed. */
        val flickMinimumTravel: Float,
    )
}
