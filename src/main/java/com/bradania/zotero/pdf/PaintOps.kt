package com.bradania.zotero.pdf

import android.graphics.RectF

/** The rectangles a page's content stream paints, in page space. Equality is identity. */
class PaintOps(val rects: List<RectF>,
    /** Per entry of [rects]: whether that mark is flagged hidden. */
    val hidden: BooleanArray) {
    /** The native record is [STRIDE] floats per mark: left, bottom, right, top, in page space,
     *  and a hidden flag. */
    companion object {
        const val STRIDE = 5
        const val COL_LEFT = 0
        const val COL_BOTTOM = 1
        const val COL_RIGHT = 2
        const val COL_TOP = 3
        const val COL_HIDDEN = 4

        fun of(raw: FloatArray): PaintOps {
            // Integer division drops a trailing partial record: 12 floats give 2 marks.
            val count = raw.size / STRIDE
            val rects = ArrayList<RectF>(count)
            val hidden = BooleanArray(count)

            for (i in 0 until count) {
                val o = i * STRIDE

                // RectF takes left, top, right, bottom, so the top column comes second to keep top
                // above bottom.
                rects += RectF(raw[o], raw[o + COL_TOP], raw[o + COL_RIGHT], raw[o + COL_BOTTOM])
                // Any nonzero flag value marks the entry hidden.
                hidden[i] = raw[o + COL_HIDDEN] != 0f
            }

            return PaintOps(rects, hidden)
        }
    }
}
