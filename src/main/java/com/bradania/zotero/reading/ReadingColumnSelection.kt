package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** `anchor`/`focus` are global character offsets. */
internal data class ReadingColumnSelection(val anchor: Int, val focus: Int) {
    /**
     * Anchor exceeds focus after a backward drag; start and end always give the ordered range.
     */
    val start: Int get() = minOf(anchor, focus)
    val end: Int get() = maxOf(anchor, focus)
    val isEmpty: Boolean get() = start == end

    companion object {
        /**
         * Given a drag from [anchorStart, anchorEnd) and the focus word [focusWordStart,
         * focusWordEnd), decide the expanded selection: if the focus is at or after the
         * anchor word start, the selection is anchored at anchorStart; otherwise it anchors at
         * anchorEnd so the drag direction flips.
         */
        fun extendByWord(
            anchorStart: Int,
            anchorEnd: Int,
            focus: Int,
            focusWordStart: Int,
            focusWordEnd: Int
        ): ReadingColumnSelection =
            if (focus >= anchorStart) {
                ReadingColumnSelection(anchorStart, maxOf(anchorEnd, focusWordEnd))
            } else {
                // Backward example: anchor word [10,15) and focus word [3,7) give (15, 3),
                // covering 3..15.
                ReadingColumnSelection(anchorEnd, minOf(anchorStart, focusWordStart))
            }
    }
}

// Geometry of the drawn handles, in dp (converted to px at the call site). HANDLE_REACH is
// generous so the thumb can grab the knob, not just the thin stem.
private const val HANDLE_REACH_DP = 28f
private const val HANDLE_KNOB_DP = 6f

// While a finger holds the dragged end near the top/bottom edge of the viewport, the list scrolls
// on its own (up/down) instead of needing the finger lifted and re-placed so the text under it
// scrolls into reach. AUTOSCROLL_BAND_DP is how deep the trigger zone is from each edge;
// AUTOSCROLL_MAX_STEP_DP is the per-frame scroll when the finger sits fully at the very edge (it
// ramps linearly from 0 at the band's inner boundary to this at the edge), so the speed eases in
// rather than jumping to full scroll the instant the finger crosses the line.
private const val AUTOSCROLL_BAND_DP = 60f
private const val AUTOSCROLL_MAX_STEP_DP = 18f


/**
 * Long-press the column text to select, then drag the words.
 *
 * **Handle drag:** pressing within [HANDLE_REACH_DP] of an end's caret grabs that end and grows or
 * shrinks the selection from the *other* fixed end — the edge-drag a native text selection offers.
 *
 * **Long-press + drag:** a press that [input] hands to the selection and that isn't on a handle waits
 * for the long-press timeout. A quick lift then is a TAP — it clears any active selection (no-op
 * otherwise). Letting it cross the timeout still and dragging selects WORD-BY-WORD from the pressed
 * word: dragging over another word extends the selection from the pressed word through that word.
 */
internal fun Modifier.readingColumnSelection(
    state: ReadingColumnSelectionState,
    listState: LazyListState,
    scope: CoroutineScope,
    input: ReadingColumnInput,
): Modifier = pointerInput(state, listState, input) {
    val handleReachPx = HANDLE_REACH_DP.dp.toPx()
    val autoScrollBandPx = AUTOSCROLL_BAND_DP.dp.toPx()
    val autoScrollMaxStepPx = AUTOSCROLL_MAX_STEP_DP.dp.toPx()
    awaitEachGesture {
        // Initial pass with requireUnconsumed = false sees every press before child content does,
        // even one a child already consumed.
        val downEvent = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
        // Only presses the input routes to the selection are handled here.
        if (input.owner(downEvent.type, secondaryButton = currentEvent.buttons.isSecondaryPressed) != ReadingColumnOwner.SELECTION) return@awaitEachGesture

        // Grab a handle if the press lands near one — extend that end by its drag.
        val current = state.selection
        if (current != null && !current.isEmpty) {
            val distanceToStart = state.knob(current.start, isStart = true)?.let { (it - downEvent.position).getDistance() }
            val distanceToEnd = state.knob(current.end, isStart = false)?.let { (it - downEvent.position).getDistance() }
            // When both ends are within reach (a short selection), the nearer one wins; on an
            // exact tie minByOrNull keeps the first entry, the start handle.
            val nearestHandle = listOfNotNull(
                distanceToStart?.takeIf { it <= handleReachPx }?.let { true to it },
                distanceToEnd?.takeIf { it <= handleReachPx }?.let { false to it },
            ).minByOrNull { it.second }?.first
            if (nearestHandle != null) {
                downEvent.consume()
                // The end not grabbed stays fixed: grabbing the start (true) anchors at
                // current.end, and the reverse.
                val anchor = if (nearestHandle) current.end else current.start
                trackWithAutoScroll(state, listState, scope, downEvent.id, autoScrollBandPx, autoScrollMaxStepPx) { position -> state.offsetNearest(position)?.let { state.selection = ReadingColumnSelection(anchor, it) } }
                return@awaitEachGesture
            }
        }

        // No handle: long-press + drag selects WORD-BY-WORD from the pressed word. The pressed
        // word's range is the initial anchor, and dragging over another word extends it through
        // the word under the finger.
        // A quick lift is a tap: don't select anything, just clear a prior selection.
        // >= 2 pointers before the timeout = a pinch/zoom (two-finger) gesture, not a long-press.
        val outcome = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
            var result: PressOutcome? = null
            while (result == null) {
                val event = awaitPointerEvent(pass = PointerEventPass.Initial)
                val change = event.changes.firstOrNull { it.id == downEvent.id }
                result = when {
                    change == null -> PressOutcome.OTHER
                    // Any second pressed pointer turns the press into OTHER, so a pinch never
                    // starts a selection.
                    event.changes.count { it.pressed } >= 2 -> PressOutcome.OTHER
                    !change.pressed -> {
                        // Consumed only when there is a selection to clear, so a tap with nothing
                        // selected still reaches the column.
                        if (state.selection != null) change.consume()   // tap clears; don't let it act like a column tap
                        PressOutcome.TAP
                    }
                    (change.position - downEvent.position).getDistance() > viewConfiguration.touchSlop -> PressOutcome.OTHER
                    else -> null
                }
            }
            result
        }
        // The loop block never returns null itself, so null here only means the long-press timeout
        // elapsed with the finger still down and within touch slop.
        if (outcome == null) {
            // Long-press fired: select the pressed word, then word-by-word as the finger drags.
            val pressOffset = state.offsetOnText(downEvent.position) ?: return@awaitEachGesture
            val (anchorWordStart, anchorWordEnd) = state.wordAt(pressOffset)
            state.selection = ReadingColumnSelection(anchorWordStart, anchorWordEnd)
            trackWithAutoScroll(state, listState, scope, downEvent.id, autoScrollBandPx, autoScrollMaxStepPx) { position ->
                val hitOffset = state.offsetNearest(position) ?: return@trackWithAutoScroll
                val (hitWordStart, hitWordEnd) = state.wordAt(hitOffset)
                state.selection = ReadingColumnSelection.extendByWord(anchorWordStart, anchorWordEnd, hitOffset, hitWordStart, hitWordEnd)
            }
        } else if (outcome == PressOutcome.TAP) {
            // A quick tap clears the selection.
            if (state.selection != null) state.clear()
        }
    }
}

/**
 * Tracks the gripped pointer until release, handing each move to [move], and holds the dragged end
 * in frame: while the finger sits within [band] of the viewport's top/bottom, it scrolls the list
 * (speed ramping with how deep into the band it is, capped at [maxStep]) in its own frame-paced
 * coroutine, so the drag keeps selecting the text now scrolled under the finger. Releasing the
 * finger stops the scroll and calls onDragFinished if the selection isn't empty.
 */
private suspend fun AwaitPointerEventScope.trackWithAutoScroll(
    state: ReadingColumnSelectionState,
    listState: LazyListState,
    scope: CoroutineScope,
    pointerId: PointerId,
    band: Float,
    maxStep: Float,
    move: (Offset) -> Unit,
) {
    // The height is read once at drag start; the edge bands follow that height for the whole drag.
    val viewportHeight = size.height.toFloat()
    state.dragging = true
    var scrollJob: Job? = null
    var lastPosition: Offset? = null
    try {
        while (true) {
            val event = awaitPointerEvent(pass = PointerEventPass.Initial)
            // Every change is claimed while the drag is tracked.
            event.changes.forEach { it.consume() }
            // A second finger down = the user is pinching to zoom: stop tracking the drag.
            if (event.changes.count { it.pressed } >= 2) break
            val change = event.changes.firstOrNull { it.id == pointerId } ?: break
            if (!change.pressed) break
            lastPosition = change.position
            move(change.position)
            val step = autoscrollStep(change.position.y, viewportHeight, band, maxStep)
            // At most one scroll job runs at a time; a live job keeps reading lastPosition, so
            // later moves only steer it.
            if (step != 0f && scrollJob?.isActive != true) {
                scrollJob = scope.launch {
                    while (isActive) {
                        // Frame-paced: one scroll step per frame.
                        withFrameNanos { }
                        // Recomputed per frame: the finger can move around while the list scrolls
                        // (the text under it changes, but its screen position is fixed).
                        val position = lastPosition!!
                        val s = autoscrollStep(position.y, viewportHeight, band, maxStep)
                        if (s == 0f) break
                        // scrollBy returns the distance actually scrolled, so 0 means the list
                        // cannot go further that way.
                        if (listState.scrollBy(s) == 0f) break   // reached the end
                        move(position)   // same screen point, now over new text
                    }
                }
            }
        }
    } finally {
        // The finally block also runs when the gesture coroutine is cancelled, so the scroll job
        // never outlives the drag and dragging is always reset.
        scrollJob?.cancel()
        state.dragging = false
    }
    // Reached only when the loop exits by a break, not on cancellation, so onDragFinished fires
    // just for a finished drag.
    val committed = state.selection
    if (committed != null && !committed.isEmpty) {
        state.onDragFinished?.invoke()
    }
}

/**
 * Per-frame auto-scroll speed (px, signed — negative scrolls up, positive down) for a drag finger
 * at [y] in a [height]-tall viewport: zero in the middle, ramping linearly to ±[maxStep] from each
 * edge band's inner boundary to the exact edge.
 */
internal fun autoscrollStep(y: Float, height: Float, band: Float, maxStep: Float): Float {
    // A viewport no taller than both bands together never scrolls. Example: band 60, maxStep 18,
    // height 800: y = 30 gives -18 × 30/60 = -9; y = 785 gives 18 × 45/60 = 13.5; y = -20 (above
    // the view) clamps to -18.
    if (band <= 0f || height <= band * 2f) return 0f
    return when {
        y < band -> -maxStep * ((band - y) / band).coerceIn(0f, 1f)
        y > height - band -> maxStep * ((y - (height - band)) / band).coerceIn(0f, 1f)
        else -> 0f
    }
}

/**
 * Draws a handle at the end of [caret]: a thin vertical stem (the caret itself) plus a dot beyond
 * it — above the line for the start handle, below for the end — so each end reads as a thumb-grip.
 */
internal fun DrawScope.drawSelectionHandle(caret: Rect, isStart: Boolean, color: Color) {
    val stemWidth = 2.dp.toPx()
    val knobRadius = HANDLE_KNOB_DP.dp.toPx()
    // The stem is centred on caret.left, the x of the caret line.
    drawRect(color, topLeft = Offset(caret.left - stemWidth / 2f, caret.top), size = Size(stemWidth, caret.bottom - caret.top))
    // The knob centre sits one radius past the caret end, so the circle just touches the stem.
    val knobY = if (isStart) caret.top - knobRadius else caret.bottom + knobRadius
    drawCircle(color, radius = knobRadius, center = Offset(caret.left, knobY))
}
