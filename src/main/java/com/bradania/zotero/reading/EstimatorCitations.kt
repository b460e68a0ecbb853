package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.DocumentStructureEstimator.Mention
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.citation.InTextCitation
import com.bradania.zotero.reading.citation.ReferenceCitationResolver

/**
 * Mentions of captioned figures, tables and equations, and numbered bibliography citations, found
 * in the body lines. Each mention points at the block it names, and a mention is announced only
 * when that block is known.
 */
internal fun DocumentStructureEstimator.buildCitationMentions(
    lines: List<Line>,
    roles: List<LineRole>,
    blocks: List<Block>,
): List<Mention> {
    val captionLabels = HashMap<String, String>() // caption key -> the caption's block id
    for (block in blocks) {
        if (block.kind !== BlockKind.CAPTION) continue
        // The first caption with a given key keeps it; captions without text or without a key are
        // skipped.
        captionLabels.putIfAbsent(CaptionLabel.captionKey(block.text ?: continue) ?: continue, block.id)
    }
    val reference = ReferenceCitationResolver.bibliography(blocks)
    // The bibliography's own lines, keyed by page and source index; they are not scanned for citations.
    val announcedReferences = HashSet<Long>()
    if (!reference.isEmpty) {
        for (block in blocks) {
            if (block.kind !== BlockKind.REFERENCE) continue
            for (entry in block.lineMap) {
                // Lines whose page and source index give no key are not recorded, so they are
                // scanned like body text.
                DocumentStructureEstimator.charKey(entry.pageIndex, entry.pdfStartIndex)?.let { announcedReferences += it }
            }
        }
    }
    // With no captions and no bibliography, no line can yield a mention.
    if (captionLabels.isEmpty() && reference.isEmpty) return emptyList()

    val mentions = ArrayList<Mention>()
    for ((lineIndex, line) in lines.withIndex()) {
        val role = roles[lineIndex]
        // A caption cannot cite itself; an equation "(2)" on its own line is not a reference.
        if (role === LineRole.CAPTION || role === LineRole.HEADER_FOOTER || role === LineRole.EQUATION) continue
        // A line with no source index has nowhere to point.
        if (line.startCharIndex < 0) continue
        for (match in CaptionLabel.mentionMatches(line.text)) {
            val noun = match.groups[1]?.value ?: continue
            val number = match.groups[2]?.value ?: continue
            var markEnd = match.range.last + 1
            // The exact noun and number is tried first; the leading-integer key is only a
            // fallback.
            val blockId = captionLabels[CaptionLabel.key(noun, number)]
                ?: CaptionLabel.leadingIntegerKey(CaptionLabel.key(noun, number))?.let { captionLabels[it] }?.let { id ->
                    // Only the number's leading integer names a caption, so the mark ends at the
                    // number's first dot; without such a dot there is no mention.
                    val dot = number.indexOf('.')
                    // A dot at index 0 leaves no leading integer before it, so that also gives no
                    // mention.
                    if (dot <= 0) return@let null
                    // For example, "Fig. 2.1" with the number starting at offset 5 has its dot at
                    // 1, so markEnd is 6 and the mark reads "Fig. 2".
                    markEnd = match.groups[2]!!.range.first + dot
                    id
                }
                ?: continue
            val markStart = match.range.first
            val pdfStart = line.pdfIndex(markStart)
            mentions += Mention(
                line.pageIndex,
                pdfStart,
                LinePdfMap.endIndex(line.startCharIndex, markEnd, line.pdfInserted, line.pdfOmitted) - pdfStart,
                match.value.substring(0, markEnd - match.range.first),
                blockId,
            )
        }
        // Lines of the bibliography itself are skipped; a marker that matches no entry gets no link.
        if (!reference.isEmpty &&
            DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex) !in announcedReferences
        ) {
            for (citation in InTextCitation.mentions(line.text)) {
                // The whole marker links to one entry, the first of its numbers found in the
                // bibliography; with "[3,4]" and no entry 3, it links to entry 4.
                val entry = citation.numbers.firstNotNullOfOrNull { reference.byNumber[it] } ?: continue
                val markerMentionStart = line.pdfIndex(citation.start)
                mentions += Mention(
                    line.pageIndex,
                    markerMentionStart,
                    LinePdfMap.endIndex(line.startCharIndex, citation.start + citation.length, line.pdfInserted, line.pdfOmitted) - markerMentionStart,
                    citation.text,
                    entry.blockId,
                    CitationMention.Kind.REFERENCE,
                )
            }
        }
    }
    return mentions
}

/**
 * Mentions of footnote markers in body text, each pointing at the note whose opening carries the
 * same label on that page. A note's page is the page of its block's first quad.
 */
internal fun DocumentStructureEstimator.Companion.footnoteMentions(
    blocks: List<Block>,
    noteIds: Set<String>,
): List<Mention> {
    if (noteIds.isEmpty()) return emptyList()
    val footnotes = HashMap<Pair<Int, String>, String>() // (page, opening label) -> the note's id
    // Sorting by reading order makes putIfAbsent keep the earliest note for a page and label.
    for (block in blocks.sortedBy { it.readingOrder }) {
        if (block.id !in noteIds) continue
        val body = block.text ?: continue
        // Quad pages are one above line page indices, as clippedEquationQuad builds them.
        val bodyPage = block.quads.firstOrNull()?.page ?: continue
        val marker = FootnoteMarker.opening(body) ?: continue
        // The first note in reading order keeps the label.
        footnotes.putIfAbsent(bodyPage to marker, block.id)
    }
    // A block outside the notes that also opens with a raised mark makes the labels of its
    // superscripts ambiguous on its page, so those pairings are dropped.
    for (block in blocks) {
        if (block.id in noteIds) continue
        val body = block.text ?: continue
        val scripts = block.scripts ?: continue
        val bodyPage = block.quads.firstOrNull()?.page ?: continue
        if (!FootnoteMarker.opensWithARaisedMark(body, scripts)) continue
        for (script in scripts) {
            if (script.kind !== InlineScriptRules.Kind.SUPERSCRIPT) continue
            val marker = FootnoteMarker.markerText(script, body)?.trim() ?: continue
            for (label in FootnoteMarker.labels(marker)) {
                // The pairing is removed outright, even if a note had claimed it.
                footnotes.remove(bodyPage to label)
            }
        }
    }
    // If every label was dropped as ambiguous, no marker can resolve.
    if (footnotes.isEmpty()) return emptyList()

    val mentions = ArrayList<Mention>()
    for (block in blocks) {
        if (block.kind !== BlockKind.PARAGRAPH &&
            block.kind !== BlockKind.HEADING && block.kind !== BlockKind.CAPTION
        ) continue
        // The notes themselves are not scanned for markers.
        if (block.id in noteIds) continue
        val body = block.text ?: continue
        val scripts = block.scripts ?: continue
        if (scripts.isEmpty()) continue
        // A block that opens with a raised mark reads as a footnote body, not as a citing one.
        if (FootnoteMarker.opensWithARaisedMark(body, scripts)) continue
        for (script in scripts) {
            if (!FootnoteMarker.isMarker(script, body)) continue
            val marker = FootnoteMarker.markerText(script, body)?.trim() ?: continue
            // A marker may name several labels; the first with a note on the page is the target.
            val labels = FootnoteMarker.labels(marker)
            if (labels.isEmpty()) continue
            // The line is the one whose half-open text range holds the script's start.
            val line = block.lineMap.firstOrNull { script.blockTextOffset in it.blockTextOffset until (it.blockTextOffset + it.utf16Length) }
            // A source index of -1 is a search miss, not a position.
            if (line == null || line.pdfStartIndex < 0) continue
            // The + 1 matches the one-based quad page that keyed the note.
            val noteId = labels.firstNotNullOfOrNull { footnotes[line.pageIndex + 1 to it] } ?: continue
            val startOffset = script.blockTextOffset - line.blockTextOffset
            // A script running past its line is marked only up to the line's end.
            val endOffset = minOf(startOffset + script.utf16Length, line.utf16Length)
            val pdfStart = LinePdfMap.startIndex(line.pdfStartIndex, startOffset, line.insertedSpaces ?: emptyList(), line.omittedCharacters ?: emptyList())
            val pdfEnd = LinePdfMap.endIndex(line.pdfStartIndex, endOffset, line.insertedSpaces ?: emptyList(), line.omittedCharacters ?: emptyList())
            // An empty or inverted source span has nothing to mark.
            if (pdfEnd <= pdfStart) continue
            mentions += Mention(
                line.pageIndex,
                pdfStart,
                pdfEnd - pdfStart,
                marker,
                noteId,
                CitationMention.Kind.FOOTNOTE,
            )
        }
    }
    return mentions
}
