package com.bradania.zotero.reader

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

object ReaderChromeLayout {

    fun pageTapTogglesChrome(tap: ReaderPageTap): Boolean =
        !tap.stylus && !tap.talkBackRunning && !tap.isReadingMode && !tap.toolArmed && !tap.findActive

    /** Left/right edge zones for tap-to-turn: x < left band → -1, x > right band → 1, else 0. */
    fun edgeTapTurn(
        x: Float,
        width: Float,
        zone: Float,
        leftCovered: Float = 0f,
        rightCovered: Float = 0f,
    ): Int =
        when {
            // Left wins if the bands overlap. E.g. width 1000, zone 0.2, leftCovered 50: x < 250
            // turns back.
            x < leftCovered + width * zone -> -1
            x > width * (1f - zone) - rightCovered -> 1
            else -> 0
        }

    /**
     * E.g. motion at 1000 ms and down at 1140 ms: 140 < 150, so false.
     */
    fun tapIsOnAStillPage(
        downAtMs: Long,
        lastMotionAtMs: Long,
    ): Boolean = downAtMs - lastMotionAtMs >= SETTLE_WINDOW_MS

    /**
     * Pinning or TalkBack keeps chrome shown whatever the hide request.
     */
    fun isChromeHidden(
        hideRequested: Boolean,
        pinned: Boolean,
        talkBackRunning: Boolean,
    ): Boolean =
        hideRequested && !pinned && !talkBackRunning

    fun pinsChrome(
        toolArmed: Boolean,
        findActive: Boolean,
    ): Boolean = toolArmed || findActive

    fun readingHidesFloatingControls(
        cleanScreen: Boolean,
        chromeVisible: Boolean,
        talkBackRunning: Boolean,
    ): Boolean = cleanScreen && !chromeVisible && !talkBackRunning

    /** A tap only counts if it lands at least this long after the last pointer motion. */
    const val SETTLE_WINDOW_MS = 150L
}

/**
 * Whether a screen-reader is driving the device, judged by touch exploration being enabled.
 * The returned state follows changes while the composable stays in the composition.
 */
@Composable
fun rememberTalkBackRunning(): State<Boolean> {
  val context = LocalContext.current
  val accessibilityManager =
      remember(context) { context.getSystemService(AccessibilityManager::class.java) }
  val running = remember(accessibilityManager) {
    // Seeded from the current setting so the first frame is correct before any change; no manager
    // means not running.
    mutableStateOf(accessibilityManager?.isTouchExplorationEnabled ?: false)
  }
  DisposableEffect(accessibilityManager) {
    val listener =
        AccessibilityManager.TouchExplorationStateChangeListener { running.value = it }
    accessibilityManager?.addTouchExplorationStateChangeListener(listener)
    // Unregistering on dispose or manager change stops the listener from holding and writing this
    // state after the composable leaves.
    onDispose { accessibilityManager?.removeTouchExplorationStateChangeListener(listener) }
  }
  return running
}
