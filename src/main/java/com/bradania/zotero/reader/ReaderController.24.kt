package com.bradania.zotero.reader

import android.graphics.RectF
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.export.NotesFolderSync

class ReaderController : NotesFolderSync.Source {
    /** A text selection between two points, with its spans and text. */
    data class ActiveSelection(
        val start: TextPoint,
        val end: TextPoint,
        val spans: List<SelectionSpan>,
        val text: String,
    ) {
        /** The page the selection starts on. */
        val pageIndex: Int
            get() = start.page
    }

    /** One pending point placement: the page and point. */
    data class PagePointDraft(
        val kind: ArmedTool.PlaceKind,
        val pageIndex: Int,
        val pageX: Double,
        val pageY: Double,
    ) {

        /** A zero-area position at the point (page numbers are 1-based). */
        val position: AnnotationPosition
            get() = AnnotationPosition(pageX, pageY, pageX, pageY, pageIndex + 1)

        /** The degenerate rect at the point. */
        val pointRect: RectF
            get() = RectF(pageX.toFloat(), pageY.toFloat(), pageX.toFloat(), pageY.toFloat())
    }

    /**
     * Markup made while reading: its positions, its text, its rects by page, and
     * optionally the block and range it came from.
     */
    class ReadingMarkup(
        val positions: List<AnnotationPosition>,
        val text: String,
        val rectsByPage: Map<Int, List<RectF>>,
        val sourceBlockId: String? = null,
        val blockRange: IntRange? = null,
    )

    /**
     * Not a data class, so two requests compare by identity even when target and serial match; the
     * serial is the only field that tells apart requests for the same target.
     */
    class ReadingRevealRequest(
        val target: ReaderTarget,
        val serial: Int,
    )

    /**
     * Declaration order gives each tab its ordinal.
     */
    enum class SidebarTab { THUMBNAILS, ANNOTATIONS, OUTLINE, FIGURES }

    /** A kind of annotation that can be hidden in the reader. */
    enum class HideOption { MARKUP, STICKY, INK }

    /**
     * Empty companion object; its only use here is as a receiver for extension members declared as
     * ReaderController.Companion.
     */
    companion object
}
