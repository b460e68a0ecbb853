package com.bradania.zotero.reader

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
