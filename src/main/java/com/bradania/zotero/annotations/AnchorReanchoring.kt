package com.bradania.zotero.annotations

import com.bradania.zotero.reading.LinePdfMap
import kotlin.math.abs

// Deterministically re-derives geometry for the annotations whose locators an
// accepted PDF change invalidated.
//
// The rule: preserve the SEMANTIC object, not the image — carry an
// annotation's identity and geometry class forward:
//   - span subjects (highlight/underline/note) keep their selected text; we
//     re-resolve that text's range in the successor and emit fresh per-line
//     quads at the document's own page geometry;
//   - point subjects keep their size, and the anchor just re-binds them to
//     the re-resolved block's location.
//
// The renderer only supplies glyph rects for a given text range (the one thing
// that requires the PDF engine); everything else here is pure.
object AnchorReanchoring {

    /** Glyph lookup in PDF-render-space for a page's character range. */
    fun interface SelectionRects {
        suspend fun rects(pageIndex: Int, chars: IntRange): List<AnnotationPosition>
    }

    /**
     * Every subject ends in exactly one outcome: a move, an unresolved id, or the skipped count.
     */
    suspend fun plan(
        subjects: List<AnchorSubject>,
        document: AnchorDocument,
        contentSha1: String?,
        selectionRects: SelectionRects
    ): ReanchorPlan {
        val moves = mutableListOf<ReanchorPlan.Move>()
        val unresolved = mutableListOf<String>()
        var skipped = 0
        for (subject in subjects) {
            val stored = subject.anchor
            // Skipped when there is no anchor, no recorded source hash, or the anchor was already
            // made against this content; a null contentSha1 never matches a non-empty hash.
            if (stored == null || stored.sourceContentSha1.isEmpty() || stored.sourceContentSha1 == contentSha1) {
                skipped++
                continue
            }
            val resolution = StructuralAnchorResolver.resolve(stored, document)
            if (resolution == null) {
                unresolved += subject.id
                continue
            }
            val block = resolution.block
            val newRange: AnchorTextRange?
            val geometry: List<AnnotationPosition>
            if (ReadingAnnotationAnchor.isPointAnchored(subject.kind)) {
                // Point subjects: geometry moves onto the re-resolved block.
                newRange = null
                geometry = pointPositions(subject, block)
            } else {
                newRange = resolution.range
                geometry = if (newRange != null) {
                    // Glyph rects are preferred; whole-line quads cover the case where the
                    // renderer returns none or every rect was degenerate.
                    selectionPositions(newRange, block.lineMap, selectionRects).ifEmpty { lineQuads(newRange, block) }
                } else {
                    block.quads // whole-block anchor keeps the block quad
                }
            }
            // A subject with no geometry is reported unresolved rather than moved to an empty
            // position list.
            if (geometry.isEmpty()) {
                unresolved += subject.id
                continue
            }
            // The quote is rebuilt from the successor's text only when a new range exists;
            // otherwise the stored quote carries over.
            val quote = if (newRange != null && block.text != null) {
                StructuralAnchorResolver.makeQuote(block.text, newRange)
            } else {
                stored.quote
            }
            moves += ReanchorPlan.Move(
                localId = subject.id,
                newPositions = geometry,
                newAnchor = StructuralAnchor(
                    blockID = block.id,
                    blockFingerprint = block.fingerprint,
                    sectionPath = block.sectionPath,
                    range = newRange,
                    quote = quote,
                    sourceContentSha1 = contentSha1.orEmpty(),
                ),
                confidence = resolution.confidence
            )
        }
        return ReanchorPlan(moves, unresolved, skipped)
    }

    /** Per-line quads for [range], mapped through each line's pdf->render map. */
    private suspend fun selectionPositions(
        range: AnchorTextRange,
        lineMap: List<AnchorLine>,
        selectionRects: SelectionRects
    ): List<AnnotationPosition> {
        // An empty range yields nothing here, and lineQuads finds no overlap either, so the
        // subject ends unresolved.
        if (range.length <= 0) return emptyList()
        val out = mutableListOf<AnnotationPosition>()
        for (line in lineMap) {
            // A negative pdfStartIndex marks a line with no PDF character mapping.
            if (line.pdfStartIndex < 0) continue
            val lineStart = line.blockTextOffset
            val overlapStart = maxOf(range.location, lineStart)
            // Overlap is half-open: range 10..25 against a line at offset 20, length 30 gives
            // block 20..25, line-local 0..5.
            val overlapEnd = minOf(range.end, lineStart + line.utf16Length)
            if (overlapEnd <= overlapStart) continue
            // Map the line-local overlap to PDF character ranges, accounting for
            // inserted spaces and omitted characters.
            for (chars in LinePdfMap.ranges(
                line.pdfStartIndex,
                overlapStart - lineStart,
                overlapEnd - lineStart,
                line.insertedSpaces,
                line.omittedCharacters
            )) {
                for (pos in selectionRects.rects(line.pageIndex, chars)) {
                    // Drop zero-width/zero-height hits (e.g. a control character
                    // landing on a word edge) — they carry no ink and would plot
                    // as invisible quads.
                    if (abs(pos.bottomRightX - pos.topLeftX) > 0.0 &&
                        abs(pos.topLeftY - pos.bottomRightY) > 0.0
                    ) {
                        out += pos
                    }
                }
            }
        }
        return out
    }

    /** Point subjects: re-bind the EXISTING geometry onto the re-resolved block,
     *  preserving size. */
    private fun pointPositions(subject: AnchorSubject, block: AnchorBlock): List<AnnotationPosition> {
        val home = block.quads.firstOrNull() ?: return emptyList()
        // Without current geometry there is no size to keep, so the subject ends unresolved.
        val geometry = subject.positions.firstOrNull() ?: return emptyList()
        val w = abs(geometry.bottomRightX - geometry.topLeftX)
        val h = abs(geometry.topLeftY - geometry.bottomRightY)
        // Stickies pin just right of the block's top-right; other point
        // subjects re-anchor at the block's top-left, size preserved.
        val x = if (subject.kind == "sticky_note") home.bottomRightX + 4 * 3.5 else home.topLeftX
        val top = home.topLeftY
        // Zotero quads are top-left/bottom-right in PDF space (y-up: top > bottom).
        return listOf(AnnotationPosition(x, top, x + w, top - h, home.page))
    }

    /** Whole-line quads for the lines [range] overlaps; fallback when no glyph rects come back. */
    private fun lineQuads(range: AnchorTextRange, block: AnchorBlock): List<AnnotationPosition> {
        val out = mutableListOf<AnnotationPosition>()
        for ((i, line) in block.lineMap.withIndex()) {
            val lineEnd = line.blockTextOffset + line.utf16Length
            val overlaps = maxOf(range.location, line.blockTextOffset) < minOf(range.end, lineEnd)
            // block.quads is indexed in step with lineMap; lines beyond the quad list add nothing.
            if (overlaps && i < block.quads.size) out += block.quads[i]
        }
        return out
    }
}
