package com.bradania.zotero.annotations

import android.graphics.RectF

import org.json.JSONObject

/**
 * A page rect in Zotero's annotation-position shape. Top is `top_left.y`, bottom
 * `bottom_right.y`.
 */
data class AnnotationPosition(
    val topLeftX: Double,
    val topLeftY: Double,
    val bottomRightX: Double,
    val bottomRightY: Double,
    val page: Int, // 1-based
) {
    /** Wire form: the x/y position object with `top_left`, `bottom_right` and `page`. */
    fun toWireJson(): JSONObject = JSONObject()
        .put("bottom_right", JSONObject().put("x", bottomRightX).put("y", bottomRightY))
        .put("page", page)
        .put("top_left", JSONObject().put("x", topLeftX).put("y", topLeftY))

    /**
     * The rect is copied without normalizing, so an inverted rect keeps top below bottom.
     */
    companion object {
        /**
         * Build a position from a page-space rect. [pageIndex] is 0-based here, 1-based in the
         * result.
         */
        fun fromPageRect(rect: RectF, pageIndex: Int): AnnotationPosition = AnnotationPosition(
            rect.left.toDouble(),
            rect.top.toDouble(),
            rect.right.toDouble(),
            rect.bottom.toDouble(),
            pageIndex + 1,
        )
    }
}
