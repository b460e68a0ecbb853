/*
 * Turns pointer gestures into strokes on a NoteInkSheet and draws that sheet's ink on a Canvas
 * inside a vertically scrolling box. Each gesture starts a sheet Touch, feeds it samples through
 * along, and ends with release when the pointer lifts or cancel otherwise. A second pressed finger
 * abandons the stroke and hands the gesture to scrollWithFingers, which moves the shared
 * ScrollState. The pen and input settings are read through rememberUpdatedState holders, so the
 * gesture handler, restarted only for a new sheet, always sees their current values.
 */
package com.bradania.zotero.reader

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.bradania.zotero.ink.NoteInkSheet
import com.bradania.zotero.ink.drawNoteInk
import kotlinx.coroutines.launch

/**
 * The handwriting surface of a sticky note. Strokes are kept in 1000-unit-wide sheet
 * coordinates and scaled to the width the area is rendered at; the area scrolls vertically.
 */
@Composable
fun StickyInkArea(
    sheet: NoteInkSheet,
    noteColor: Color,
    penColorArgb: Int,
    penWidthDp: Float,
    fingerDraws: Boolean,
    buttonErases: Boolean,
    placeholder: String,
    contentDescription: String,
    modifier: Modifier = Modifier,
) {
    val scroll = rememberScrollState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current
    // Color and width are paired so that both are read together, from their latest values, when a
    // stroke is released or drawn.
    val colorState = rememberUpdatedState(penColorArgb to penWidthDp)
    val fingersState = rememberUpdatedState(fingerDraws)
    val eraserButtonState = rememberUpdatedState(buttonErases)
    BoxWithConstraints(
        modifier
            .background(noteColor.copy(alpha = 0.10f))
            .semantics(mergeDescendants = false) { this.contentDescription = contentDescription },
    ) {
        val width = maxWidth
        // Pixels per sheet unit: a 400 px wide area gives 0.4. The coerceAtLeast keeps zoom above
        // zero at zero width, so the division below stays finite.
        val zoom = with(density) { width.toPx().coerceAtLeast(1f) / 1000f }
        // sheet height in sheet units, scaled back to pixels
        val heightUnits = sheet.sheetHeight(with(density) { maxHeight.toPx() } / zoom)
        // Converts the sheet height back to dp for the canvas: 2000 units at zoom 0.4 become 800
        // px.
        val height = with(density) { (heightUnits * zoom).toDp() }
        // The handler is not restarted when the width changes, so it reads the current zoom
        // through this holder at each gesture start.
        val zoomNow = rememberUpdatedState(zoom)
        Box(Modifier.fillMaxSize().verticalScroll(scroll)) {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(height)
                    // keyed by the sheet so the gesture handler restarts only when the sheet changes
                    .pointerInput(sheet) {
                        awaitEachGesture {
                            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Main)
                            val stylus = down.type == PointerType.Stylus || down.type == PointerType.Eraser
                            // A finger down is ignored when fingerDraws is off; its events stay
                            // unconsumed.
                            if (!stylus && !fingersState.value) return@awaitEachGesture
                            // The gesture erases if it comes from a hardware eraser end, if the
                            // sheet's tool is ERASER, or if a stylus has its secondary button
                            // pressed while buttonErases is on.
                            val eraser = down.type == PointerType.Eraser ||
                                sheet.tool == NoteInkSheet.Tool.ERASER ||
                                (stylus && eraserButtonState.value && currentEvent.buttons.isSecondaryPressed)
                            // The launch lambda lets the touch run its write blocks in the
                            // composition's coroutine scope instead of inside the pointer handler.
                            val touch = sheet.Touch(
                                zoom = zoomNow.value,
                                startMillis = down.uptimeMillis,
                                erasing = eraser,
                                eraseRadiusPx = ERASE_RADIUS_DP.dp.toPx(),
                                launch = { write -> scope.launch { write() } },
                            )
                            down.consume()
                            // The down itself is the first sample, so a tap that never moves still
                            // reaches the touch.
                            touch.along(listOf(down.toSample()))
                            val first = down
                            var event = awaitPointerEvent()
                            while (true) {
                                // Counts every pressed pointer in the event, not only the one that
                                // started the stroke.
                                val pointers = event.changes.count { it.pressed }
                                if (pointers > 1) {
                                    // a second pointer turns this into a scroll
                                    touch.cancel()
                                    scrollWithFingers(scroll, event)
                                    return@awaitEachGesture
                                }
                                // Only the pointer that went down is followed; if it drops out of
                                // the event, the stroke is cancelled rather than kept.
                                val change = event.changes.firstOrNull { it.id == first.id }
                                if (change == null) {
                                    touch.cancel()
                                    return@awaitEachGesture
                                }
                                change.consume()
                                // Lifting commits the stroke with the pen color and width read at
                                // this moment, so a change made mid-stroke applies to it.
                                if (!change.pressed) {
                                    val (color, widthDp) = colorState.value
                                    touch.release(color, widthDp.dp.toPx())
                                    return@awaitEachGesture
                                }
                                // Intermediate positions batched between frames go first, in
                                // order, followed by the current one, so fast strokes keep their
                                // detail.
                                touch.along(
                                    change.historical.map { change.toSample(it.position, it.uptimeMillis) } +
                                        change.toSample()
                                )
                                event = awaitPointerEvent()
                            }
                        }
                    },
            ) {
                // Draws with the current pen settings, converting the width from dp to pixels
                // here.
                drawNoteInk(
                    sheet = sheet,
                    zoom = zoom,
                    penColorArgb = colorState.value.first,
                    penWidthPx = colorState.value.second.dp.toPx(),
                )
            }
        }
        // The placeholder shows only while the sheet has no finished strokes and no stroke in
        // progress.
        if (sheet.strokes.isEmpty() && sheet.live == null) {
            Text(
                text = placeholder,
                modifier = Modifier.align(Alignment.Center),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}

/** Converts one pointer position to a model sample. */
private fun PointerInputChange.toSample(
    at: Offset = position,
    millis: Long = uptimeMillis,
): NoteInkSheet.Sample = NoteInkSheet.Sample(
    position = at,
    millis = millis,
    // touch input gets a fixed pressure
    pressure = if (type == PointerType.Touch) 0.5 else pressure.coerceIn(0f, 1f).toDouble(),
)

/**
 * Scrolls by the movement of the pressed pointers, event by event, until every pointer has lifted.
 */
private suspend fun AwaitPointerEventScope.scrollWithFingers(scroll: ScrollState, first: PointerEvent) {
    var event = first
    while (true) {
        val pointers = event.changes.filter { it.pressed }
        if (pointers.isEmpty()) return
        // Mean vertical movement of the pressed pointers: fingers moving down 10 and 20 px give
        // 15, and dispatching -15 makes the content follow the fingers.
        val fallen = pointers.map { it.position.y - it.previousPosition.y }.average().toFloat()
        scroll.dispatchRawDelta(-fallen)
        // Every change is consumed so that no other handler acts on this scroll.
        event.changes.forEach { it.consume() }
        event = awaitPointerEvent()
    }
}

/** Radius of the area an erasing touch clears, in dp. */
private const val ERASE_RADIUS_DP = 10f
