/*
 * Holds the state of one drag on an annotation and paints the dragged box. The drag is either a
 * resize or move of an area box, or a move of a rotated text mark. A caller starts with begin or
 * beginTextMove, and each stores a Drag only when the touch lands on the box or one of its
 * handles. After that, move updates the current box, and end or cancel clears the drag. The Drag's
 * rotation picks the path: a non-null value means a text move clamped by FreeTextRotation, and
 * null means an area resize clamped by AreaHighlightEdit.
 */
package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.hypot

/** Interactive geometry for one PDF annotation currently being inspected or moved. */
class AnnotationGeometryEditor(private val density: Float) {
    private var drag: Drag? = null
    private val borderPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
            pathEffect = DashPathEffect(floatArrayOf(6f * density, 4f * density), 0f)
        }
    private val fillPaint = Paint()
    private val handleFill =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
        }
    private val handleStroke =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * density
        }
    private val square = RectF()

    val draggingId: String?
        get() = drag?.id

    /** How far a dragged text mark has moved; null unless a text move is in progress. */
    val textOffset: Pair<Float, Float>?
        get() {
            val active = drag ?: return null
            // An area drag has a null rotation, so it never reports a text offset.
            active.rotation ?: return null
            return active.current.left - active.start.left to active.current.top - active.start.top
        }

    fun beginTextMove(
        id: String,
        box: ViewBox,
        color: Int,
        page: ViewBox,
        rotation: Float,
        padding: Float,
        x: Float,
        y: Float,
    ): Boolean {
        if (!FreeTextRotation.viewContains(x, y, box.left, box.top, box.right, box.bottom, rotation, padding)) {
            return false
        }
        // The non-null rotation is what later routes move and drawDrag down the text path. The
        // handle is always BODY and the minimum side is zero.
        drag = Drag(id, AreaHandle.BODY, box, x, y, page, 0f, color, box, rotation)
        return true
    }

    private val cornerReach: Float
        get() = density * 23f

    private val bodySlop: Float
        get() = density * 8f

    fun begin(
        id: String,
        box: ViewBox,
        color: Int,
        page: ViewBox,
        pageScale: Float,
        x: Float,
        y: Float,
    ): Boolean {
        val handle =
            AreaHighlightEdit.handleAt(
                box,
                x,
                y,
                cornerReach,
                bodySlop,
            ) ?: return false
        // The minimum side grows with the page scale. For example, pageScale 2 gives 32, which
        // clamped then keeps as the smallest allowed side.
        drag = Drag(id, handle, box, x, y, page, pageScale * 16f, color, box)
        return true
    }

    fun move(
        x: Float,
        y: Float,
    ) {
        val active = drag ?: return
        // Once moved is set, the slop is no longer checked. At density 3, the slop is 18 pixels,
        // and a jitter smaller than that leaves moved false, so end returns null.
        if (
            active.moved ||
            hypot(x - active.startX, y - active.startY) >= MOVE_SLOP_DP * density
        ) {
            active.moved = true
            val rotation = active.rotation
            if (rotation != null) {
                // Offsets are always taken from the first touch and applied to the start box, so
                // repeated calls never add up error.
                val (dx, dy) =
                    FreeTextRotation.clampedOffset(
                        active.start,
                        x - active.startX,
                        y - active.startY,
                        rotation,
                        active.page,
                    )
                active.current = active.start.offset(dx, dy)
            } else {
                val raw = AreaHighlightEdit.resized(active.start, active.handle, x - active.startX, y - active.startY)
                active.current = AreaHighlightEdit.clamped(raw, active.page, active.minSide)
            }
        }
    }

    fun end(commit: Boolean): Result? {
        val active = drag ?: return null
        // The drag is cleared before the result is built, so a second call to end returns null.
        drag = null
        return if (commit && active.moved && active.current != active.start) {
            Result(
                active.id,
                active.current,
                active.current.left - active.start.left,
                active.current.top - active.start.top,
            )
        } else {
            null
        }
    }

    fun cancel() {
        drag = null
    }

    fun drawDrag(canvas: Canvas) {
        val active = drag ?: return
        // A text drag is painted by the caller, shifted by textOffset.
        if (active.rotation != null) return
        // Keeps the mark's RGB and replaces its alpha with 0x47, giving a translucent fill.
        fillPaint.color = (active.color and 0x00FFFFFF) or 0x47000000
        val box = active.current
        canvas.drawRect(box.left, box.top, box.right, box.bottom, fillPaint)
        drawFrame(canvas, box.left, box.top, box.right, box.bottom, active.color)
    }

    fun drawFrame(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        color: Int,
    ) {
        // Forces full alpha so the frame and handles stay opaque even when the mark's colour is
        // translucent.
        val opaque = color or 0xFF000000.toInt()
        borderPaint.color = opaque
        handleStroke.color = opaque
        canvas.drawRect(left, top, right, bottom, borderPaint)
        drawHandle(canvas, left, top)
        drawHandle(canvas, right, top)
        drawHandle(canvas, left, bottom)
        drawHandle(canvas, right, bottom)
    }

    private fun drawHandle(
        canvas: Canvas,
        cx: Float,
        cy: Float,
    ) {
        val half = 7f * density
        val radius = 2f * density
        // Reuses one RectF for every handle, calling RectF.set with left, top, right and bottom.
        // This makes a 14 dp square centred on the corner.
        square[cx - half, cy - half, cx + half] = cy + half
        canvas.drawRoundRect(square, radius, radius, handleFill)
        canvas.drawRoundRect(square, radius, radius, handleStroke)
    }

    /**
     * The current box starts equal to the start box, and end treats the two being equal as no
     * change.
     */
    private class Drag(
        val id: String,
        val handle: AreaHandle,
        val start: ViewBox,
        val startX: Float,
        val startY: Float,
        val page: ViewBox,
        val minSide: Float,
        val color: Int,
        var current: ViewBox,
        val rotation: Float? = null,
        var moved: Boolean = false,
    )

    class Result(
        val id: String,
        val box: ViewBox,
        val dx: Float,
        val dy: Float,
    )

    private companion object {
        const val MOVE_SLOP_DP = 6f
    }
}
