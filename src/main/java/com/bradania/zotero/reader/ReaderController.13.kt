package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.export.NotesFolderSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ReaderController(private val scope: CoroutineScope) : NotesFolderSync.Source {
    private var document: OpenPdfDocument? = null
    private val edits = ReaderUndo()
    private val markupPress = Mutex()

    /**
     * Adds a text markup annotation of the given kind over the current selection.
     */
    private fun annotateSelection(kind: String) {
        if (!requirePaidEdit()) return
        val doc = document ?: return
        if (selection == null) return
        scope.launch {
            // One markup press at a time.
            markupPress.withLock {
                // The selection is read again under the lock because it can change or be cleared
                // between launch and lock acquisition; the earlier check only avoids launching
                // needlessly.
                val sel = selection ?: return@withLock
                val lines = sel.spans.mapNotNull { span ->
                    val quads = spanRects(doc, span)
                    // Spans that yield no rectangles are dropped, so a selection with none ends
                    // the press without any edit.
                    if (quads.isEmpty()) return@mapNotNull null
                    // A single span takes the whole selection text, while several spans each keep
                    // only their own text.
                    Triple(span.pageIndex, quads, if (sel.spans.size == 1) sel.text else spanText(doc, span))
                }
                if (lines.isEmpty()) return@launch
                // Asks how to treat positions that may already carry this kind of markup.
                val same = lines.flatMap { (page, rects, _) ->
                    rects.map { AnnotationPosition.fromPageRect(it, page) }
                }
                when (answerRepeatedMarkup(kind, same)) {
                    // This outcome leaves the selection in place, unlike the others.
                    MarkupRepeat.Decision.AlreadyMarked -> return@launch
                    is MarkupRepeat.Decision.Remove, is MarkupRepeat.Decision.Recolor -> {
                        clearSelection()
                        afterAnnotationEdit()
                    }
                    MarkupRepeat.Decision.Create -> {
                        edits.grouped { addTextMarkup(kind, lines) }
                        HintCenter.featureUsed(HintId.READER_BASICS)
                        clearSelection()
                        afterAnnotationEdit()
                    }
                }
            }
        }
    }

    companion object
}
