/*
 * Reverts a single reader edit by applying its inverse to the annotation or ink model, and returns
 * that inverse edit, or null when nothing changed. Annotation edits restore a stored snapshot. An
 * added ink stroke is removed, and a removed one is re-added under the current document id. Each
 * branch calls its refresh callback after changing the model, and group edits throw.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.wireColor

class ReaderSidecarReverter(
    private val annotations: AnnotationDocModel,
    private val ink: InkDocModel,
    private val inkDocumentId: () -> String,
    private val onAnnotationsReverted: suspend () -> Unit,
    private val onInkReverted: () -> Unit,
) : ReaderUndo.Reverter {
    override suspend fun revert(edit: ReaderUndo.Edit, action: String): ReaderUndo.Edit? =
        when (edit) {
            is ReaderUndo.Edit.Annotations -> {
                // onBeforeEdit is detached while reverting and restored afterwards.
                val before = annotations.doc
                val saved = annotations.onBeforeEdit
                annotations.onBeforeEdit = null
                val reverted = try {
                    annotations.revert(edit.snapshot, action)
                } finally {
                    // The finally block puts the hook back even when revert throws.
                    annotations.onBeforeEdit = saved
                }
                onAnnotationsReverted()
                // The inverse holds the document captured before reverting, and is returned only
                // when revert reported a change and a document existed.
                if (reverted && before != null) ReaderUndo.Edit.Annotations(before) else null
            }
            is ReaderUndo.Edit.InkAdded -> {
                val removed = ink.removeStroke(edit.strokeId)
                onInkReverted()
                // A null result from removeStroke yields no inverse edit.
                removed?.let { ReaderUndo.Edit.InkRemoved(it) }
            }
            is ReaderUndo.Edit.InkRemoved -> {
                val stroke = edit.removed.stroke
                val restored = ink.addStroke(
                    pageIndex = edit.removed.pageIndex,
                    documentId = inkDocumentId(),
                    points = stroke.points.mapIndexed { i, point ->
                        InkPoint(
                            point.x.toDouble(), point.y.toDouble(),
                            stroke.times.getOrNull(i)?.toDouble() ?: i * 0.01,
                            stroke.pressures.getOrNull(i)?.toDouble() ?: 0.5,
                        )
                    },
                    colorHex = wireColor(stroke.colorArgb),
                    widthPt = stroke.width.toDouble(),
                )
                onInkReverted()
                restored?.let { ReaderUndo.Edit.InkAdded(it) }
            }
            is ReaderUndo.Edit.Group ->
                error("groups are reverted by ReaderUndo")
        }
}
