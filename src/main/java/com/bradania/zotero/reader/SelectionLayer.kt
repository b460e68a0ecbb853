package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect

/**
 * Paints the selected-text rectangles and the two drag handles at the ends of the selection.
 *
 * The start handle sits below the first line, the end handle below the last. [onCleared] fires
 * when the selection is dismissed by a tap.
 */
class SelectionLayer(
    private val onCleared: () -> Unit,
) : PageOverlay {

    /** Empty when nothing is selected. */
    var rects: List<Rect> = emptyList()

    val isActive get() = rects.isNotEmpty()

    private val selectionPaint = Paint().apply { color = 0x553679E0 }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3679E0.toInt() }

    /**
     * Centres of the two drag handles, in page-bitmap pixels: start under the selection's first
     * line, end under its last. Exposed so a finger can be hit-tested against them.
     */
    fun startHandleCenter(): PointF? =
        rects.firstOrNull()?.let { PointF(it.left.toFloat(), it.bottom + HANDLE_RADIUS) }

    fun endHandleCenter(): PointF? =
        rects.lastOrNull()?.let { PointF(it.right.toFloat(), it.bottom + HANDLE_RADIUS) }

    override val ridesThePage get() = false

    override fun draw(canvas: Canvas) {
        for (r in rects) canvas.drawRect(r, selectionPaint)
        startHandleCenter()?.let { canvas.drawCircle(it.x, it.y, HANDLE_RADIUS, handlePaint) }
        endHandleCenter()?.let { canvas.drawCircle(it.x, it.y, HANDLE_RADIUS, handlePaint) }
    }

    /**
     * A tap while a selection is showing dismisses it and notifies [onCleared]; returns whether
     * the tap was consumed.
     */
    override fun tap(x: Float, y: Float, settled: Boolean): Boolean {
        // Any tap while a selection shows clears it; position and [settled] are ignored.
        if (rects.isEmpty()) return false
        rects = emptyList()
        onCleared()
        return true
    }

    /**
     * Unlike a tap, this does not call [onCleared].
     */
    override fun clear() { rects = emptyList() }

    companion object {
        const val HANDLE_RADIUS = 14f
    }
}
