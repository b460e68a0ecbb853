/*
 * Builds a cleaned text query for a similarity search from a PDF character selection, a stored
 * highlight or a reading-mode block. Each public factory first finds a matching SourceBlock, then
 * calls `of`. `of` prefers the block's non-blank text over the caller's fallback text, cleans it
 * with PassageExtractor, and returns null when nothing usable is left. The page comes from the
 * block's first line when there is one, otherwise from the caller.
 */
package com.bradania.zotero.similar

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.reading.SourceBlock
import kotlin.ranges.IntRange
import kotlin.ranges.coerceAtLeast

data class SimilarQuery(
    val text: String,
    val page: Int,
    val blockId: String?,
    val mode: Mode,
) {
    enum class Mode { PDF, READING }

    companion object {
        /**
         * A line overlaps when its span [pdfStartIndex, pdfEnd) meets the inclusive range. For
         * example, range 10..20 matches a line starting at 20 but not one starting at 21; lines
         * with a negative start or zero length never match.
         */
        fun fromPdfSelection(
            sources: Map<String, SourceBlock>,
            pageIndex: Int,
            range: IntRange,
            text: String?,
        ): SimilarQuery? {
            // First block with a line on this page that overlaps the selected character range.
            val block = sources.values.firstOrNull { block ->
                block.lines.any { line ->
                    line.pageIndex == pageIndex &&
                        line.pdfStartIndex >= 0 &&
                        line.length > 0 &&
                        line.pdfStartIndex <= range.last &&
                        range.first < line.pdfEnd
                }
            }
            // If no block overlaps, the block is null and the selected text is used with the given
            // page.
            return of(block, text, pageIndex, Mode.PDF)
        }

        fun fromAnnotation(
            sources: Map<String, SourceBlock>,
            annotation: StoredHighlight,
            mode: Mode,
        ): SimilarQuery? =
            of(blockOf(annotation, sources), annotation.displayText, annotation.pageIndex, mode)

        fun fromReadingBlock(block: SourceBlock?, fallback: String?, pageIndex: Int): SimilarQuery? =
            of(block, fallback, pageIndex, Mode.READING)

        /**
         * The anchor id is tried first; an id that is absent or not in the map falls through to
         * scanning for the first block whose textRange finds the highlight.
         */
        private fun blockOf(
            annotation: StoredHighlight,
            sources: Map<String, SourceBlock>,
        ): SourceBlock? =
            annotation.anchorBlockId?.let(sources::get)
                ?: sources.values.firstOrNull { block -> block.textRange(annotation) != null }

        private fun of(
            block: SourceBlock?,
            fallback: String?,
            page: Int,
            mode: Mode,
        ): SimilarQuery? {
            // Block text wins even when a fallback is given; blank block text falls back instead.
            val raw = block?.text?.takeUnless { it.isBlank() } ?: fallback ?: return null
            val text = PassageExtractor.clean(raw)?.takeIf { it.isNotBlank() } ?: return null
            // For a block starting on page 3, the query says page 3 even if the caller passed page
            // 4.
            val resolvedPage = block?.lines?.firstOrNull()?.pageIndex ?: page
            // Negative pages such as -1 are clamped to 0.
            return SimilarQuery(
                text = text,
                page = resolvedPage.coerceAtLeast(0),
                blockId = block?.id,
                mode = mode,
            )
        }
    }
}
