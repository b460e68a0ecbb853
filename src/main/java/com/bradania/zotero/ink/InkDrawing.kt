/*
 * Draws note ink: a lazily built eraser vector icon, and a DrawScope extension that paints a
 * page's saved strokes and then its in-progress stroke. drawNoteInk turns each stroke into canvas
 * points scaled by zoom and hands them to drawTrack, which chooses between a dot and a polyline.
 * Because saved strokes are painted first, the live stroke always lands on top.
 */
package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/**
 * The ink eraser icon: 24dp, drawn on a 960-unit viewport.
 */
val inkEraserIcon: ImageVector by lazy {
    // The group shifts its path down by the full 960-unit viewport height, and clearGroup closes
    // the group before build.
    ImageVector.Builder(
        name = "InkEraser",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 960f,
        viewportHeight = 960f,
    ).addGroup(translationY = 960f)
        .addPath(
            pathData = addPathNodes("M690-240h190v80H610l80-80Zm-500 80-85-85q-23-23-23.5-57t22.5-58l440-456q23-24 56.5-24t56.5 23l199 199q23 23 23 57t-23 57L520-160H190Zm296-80 314-322-198-198-442 456 64 64h262Zm-6-240Z"),
            fill = SolidColor(Color.Black),
        )
        .clearGroup()
        .build()
}

/**
 * Paints a page's ink strokes and its live stroke: a filled disc for a track whose points
 * all coincide — a path with a single move renders nothing — and a rounded stroke for the
 * rest. Stored strokes are scaled by [zoom]; the live one uses the pen's colour and width.
 */
fun DrawScope.drawNoteInk(sheet: NoteInkSheet, zoom: Float, penColorArgb: Int, penWidthPx: Float) {
    // Both points and width are multiplied by zoom, so saved strokes keep their proportions at any
    // scale.
    for (stroke in sheet.strokes) {
        drawTrack(
            points = stroke.points.map { it * zoom },
            color = Color(stroke.colorArgb),
            width = stroke.width * zoom,
        )
    }
    // Only the live points are zoomed. penWidthPx is already in pixels and is used as given.
    sheet.live?.let { live ->
        drawTrack(
            points = live.map { Offset(it.x.toFloat() * zoom, it.y.toFloat() * zoom) },
            color = Color(penColorArgb),
            width = penWidthPx,
        )
    }
}

private fun DrawScope.drawTrack(points: List<Offset>, color: Color, width: Float) {
    if (points.isEmpty()) return
    // A track whose points all coincide, such as a tap, draws a disc instead of a stroke.
    if (points.all { it == points.first() }) {
        // The radius is half the width with a floor of 0.75: width 4 gives 2, while width 1 gives
        // 0.5, raised to 0.75.
        drawCircle(color, radius = (width / 2f).coerceAtLeast(0.75f), center = points.first())
        return
    }
    val path = Path().apply {
        moveTo(points[0].x, points[0].y)
        for (i in 1 until points.size) lineTo(points[i].x, points[i].y)
    }
    // The width floor of 0.75 keeps thin or zero-width strokes visible. Round caps and joins give
    // the line's ends and corners the same roundness as the single-point disc.
    drawPath(
        path = path,
        color = color,
        style = Stroke(width = width.coerceAtLeast(0.75f), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}
