package com.bradania.zotero.reader

import androidx.compose.ui.geometry.Offset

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
