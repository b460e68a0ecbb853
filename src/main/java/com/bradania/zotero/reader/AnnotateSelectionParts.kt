package com.bradania.zotero.reader

import android.graphics.RectF

import com.bradania.zotero.annotations.AnnotationPosition

/**
 * Creates one annotation of [kind] for each part of a selection, in order: every part is turned
 * into page positions and written through [ReaderController.createAnnotation].
 */
class AnnotateSelectionParts(
    private val parts: List<Triple<Int, List<RectF>, String>>,
    private val controller: ReaderController,
    private val kind: String,
) {
    suspend operator fun invoke() {
        // Each part is awaited before the next, so annotations are created in part order.
        for ((page, boxes, committedText) in parts) {
            // Boxes are passed both raw and converted against their own part's page.
            controller.createAnnotation(
                kind,
                boxes.map { AnnotationPosition.fromPageRect(it, page) },
                committedText,
                page,
                boxes,
            )
        }
    }
}
