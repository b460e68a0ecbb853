/*
 * Draws an item's stored and in-progress ink over its content and turns pointer gestures into
 * drawing or erasing through a shared ReadingInkController. The draw pass reads the controller's
 * hidden flag and live stroke, which the gesture loop writes, so the live stroke is redrawn as
 * points arrive. A drawing gesture collects samples and hands them to commit when the pointer
 * lifts. An erasing gesture calls eraseAt at each position and then endErase.
 */
package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import kotlin.coroutines.cancellation.CancellationException

/** Ink erase radius, in dp. */
private const val ERASE_RADIUS_DP = 12f

/**
 * Draws the item's ink strokes and the live stroke over the content and lets the pointer draw or
 * erase ink, as [input] assigns the pointer's owner. Without an available [controller] the
 * modifier is returned unchanged.
 */
@Composable
fun Modifier.readingInk(
    controller: ReadingInkController?,
    input: ReadingColumnInput,
    item: ReadingItem,
    geometry: () -> InkGeometry?,
): Modifier {
    // With no usable controller, the modifier adds neither drawing nor pointer handling.
    if (controller == null || !controller.available) return this
    val density = LocalDensity.current.density
    // The radius scales with screen density, e.g. a density of 2.5 gives 12 * 2.5 = 30 px.
    val eraseRadiusPx = ERASE_RADIUS_DP * density
    return drawWithContent {
            drawContent()
            val geo = geometry() ?: return@drawWithContent
            if (!controller.hidden) {
                // The hidden flag hides only the stored strokes; the live stroke below is still
                // drawn.
                for (stroke in controller.resolved(item.inkBucket, geo, density)) {
                    drawPolyline(stroke.points, Color(stroke.colorArgb), stroke.widthPx)
                }
            }
            // Only the item whose id matches the live stroke shows it, so other items sharing the
            // controller skip it.
            controller.live?.takeIf { it.itemId == item.id }?.let { live ->
                drawPolyline(live.points, Color(live.colorArgb), live.widthPx)
            }
        }
        .pointerInput(controller, input, item.id) {
            // The pointerInput block restarts when the controller, input or item id changes, which
            // drops any gesture in progress.
            awaitEachGesture {
                // A down that another handler already consumed still starts a gesture here.
                val down = awaitFirstDown(requireUnconsumed = false)
                // For any other owner the gesture returns without consuming, leaving the pointer
                // to other handlers.
                val eraser = when (input.owner(down.type, currentEvent.buttons.isSecondaryPressed)) {
                    ReadingColumnOwner.INK_ERASE -> true
                    ReadingColumnOwner.INK_DRAW -> false
                    else -> return@awaitEachGesture
                }
                val geo = geometry() ?: return@awaitEachGesture
                // The down is consumed only after the owner check and the geometry check both
                // pass.
                down.consume()
                val points = mutableListOf(
                    ReadingInkController.Sample(down.position, down.uptimeMillis, down.pressure),
                )
                // The pen color and width are read once, so a change made mid-stroke does not
                // affect this stroke.
                val colorArgb = controller.penColorArgb
                val widthPx = controller.penWidthPx(density)
                if (eraser) {
                    controller.eraseAt(item, geo, down.position, eraseRadiusPx, density)
                } else {
                    controller.live = ReadingInkController.LiveStroke(
                        item.id,
                        points.map { it.position },
                        colorArgb,
                        widthPx,
                    )
                }
                try {
                    while (true) {
                        val event = awaitPointerEvent()
                        // One pressed pointer is normal; a second pressed pointer aborts the
                        // stroke.
                        if (event.changes.count { it.pressed } >= 2) {
                            // Two or more pressed pointers cancel the stroke; nothing is committed.
                            if (eraser) controller.endErase() else controller.live = null
                            break
                        }
                        // Only the first pointer's change is followed. If an event has no change
                        // for it, the gesture ends as if the pointer were lifted.
                        val change = event.changes.firstOrNull { it.id == down.id }
                        if (change != null) {
                            if (eraser) {
                                controller.eraseAt(item, geo, change.position, eraseRadiusPx, density)
                            } else {
                                points.add(
                                    ReadingInkController.Sample(change.position, change.uptimeMillis, change.pressure),
                                )
                                controller.live = ReadingInkController.LiveStroke(
                                    item.id,
                                    points.map { it.position },
                                    colorArgb,
                                    widthPx,
                                )
                            }
                            change.consume()
                            // While the pointer stays pressed, the loop keeps waiting; a release
                            // falls through to finish the gesture.
                            if (change.pressed) continue
                        }
                        if (eraser) controller.endErase() else {
                            // The live stroke is cleared before commit, and commit receives the
                            // full sample list with times and pressures.
                            controller.live = null
                            controller.commit(item, geo, points, density)
                        }
                        break
                    }
                } catch (e: CancellationException) {
                    // A cancelled gesture ends like a two-pointer cancel; nothing is committed.
                    if (eraser) controller.endErase() else controller.live = null
                    // Rethrowing keeps the coroutine's cancellation going after the cleanup.
                    throw e
                }
            }
        }
}

/** Draws [points] as a round-capped, round-joined polyline, or as a dot for a single point. */
private fun DrawScope.drawPolyline(points: List<Offset>, color: Color, widthPx: Float) {
    if (points.isEmpty()) return
    // A single point has no segment to draw, so it becomes a circle of radius widthPx / 2 (e.g.
    // width 6 gives radius 3), which matches the stroke's width.
    if (points.size == 1) {
        drawCircle(color = color, radius = widthPx / 2f, center = points[0])
        return
    }
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = widthPx, cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
