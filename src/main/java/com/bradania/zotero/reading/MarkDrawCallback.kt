package com.bradania.zotero.reading

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

/**
 * Draws a thin rounded bar in the [mark] colour to the row's left.
 */
internal class MarkDrawCallback(private val mark: Color) : (DrawScope) -> Unit {
    override fun invoke(draw: DrawScope) = with(draw) {
        // Keeps 2dp clear at top and bottom. The height is clamped at zero, so a row under 4dp
        // tall gives no negative size.
        val pad = 2.dp.toPx()
        val x = -10.dp.toPx() // bar sits in the left gutter
        drawRoundRect(
            color = mark,
            topLeft = Offset(x, pad),
            size = Size(3.dp.toPx(), (size.height - 2f * pad).coerceAtLeast(0f)),
            cornerRadius = CornerRadius(1.5.dp.toPx()),
        )
    }
}
