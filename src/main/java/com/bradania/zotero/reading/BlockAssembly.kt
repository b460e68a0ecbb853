/*
 * Turns a stream of classified text lines into document blocks (paragraphs, headings, captions,
 * reference entries, equations, running matter) and builds a heading outline from them. Each line
 * goes through take, which may reassign a caption-role line, then to a take method for its role.
 * That method flushes the other open buffers and either extends its own buffer or flushes it and
 * starts a new one. Flushing joins the buffered lines into a Block appended to blocks, which
 * advances the shared readingOrder; currentSectionId links later blocks to the last heading.
 * finish must be called once, after the last line, to flush everything and nest the collected
 * headings.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole

/**
 * Holds the mutable state of one assembly pass, so one instance serves a single document and is
 * read through the pair finish returns.
 */
internal class BlockAssembly(
    val lines: List<DocumentStructureEstimator.Line>,
    val references: ReferenceList,
    val spacing: RowSpacing,
) {
    /**
     * The body font size, used by the next-column caption checks in reopensCaption and
     * continuesCaption.
     */
    val bodySize = DocumentStructureEstimator.paperBodyFontSize(lines)

    /**
     * Blocks in output order; a reopened caption is put back at its old index, so the list is not
     * always in append order.
     */
    val blocks = arrayListOf<DocumentStructureEstimator.Block>()
    /**
     * Advanced only by append, so a reinserted caption reuses its earlier value instead of taking
     * a new one.
     */
    var readingOrder = 0
    /**
     * Set by flushHeading; captions, references and equations flushed later carry it.
     */
    var currentSectionId: String? = null
    /**
     * Captured when a new paragraph starts, so the paragraph keeps the section it began in.
     */
    var paragraphSectionId: String? = null
    /**
     * Pre-incremented in nextBlockId, so the first id is "block-1".
     */
    var blockCounter = 0

    // A heading's font size only sets its outline level when it carries no number (see
    // [levelsBySize]); numbered headings are placed by depth.
    val flatHeadings = arrayListOf<HeadingEntry>()

    // Headings with an anchor depth, by section id.
    val anchoredHeadings = linkedMapOf<String, AnchoredHeading>()

    /**
     * Only the buffer of the line's current role grows; each take method flushes the others first.
     */
    var paragraphBuffer = arrayListOf<DocumentStructureEstimator.Line>()
    var headingBuffer = arrayListOf<DocumentStructureEstimator.Line>()
    var captionBuffer = arrayListOf<DocumentStructureEstimator.Line>()
    var referenceBuffer = arrayListOf<DocumentStructureEstimator.Line>()
    /**
     * The last line routed to the reference list. It is cleared by a heading, paragraph or
     * equation line, but not by running matter or captions, so an entry can continue past page
     * furniture.
     */
    var lastReferenceLine: DocumentStructureEstimator.Line? = null
    /**
     * Whether the open reference buffer continues the previous entry; copied onto its block by
     * flushReference.
     */
    var referenceContinuesEntry = false

    // Per line: whether its reference list marks each entry. Computed once.
    val listMarksEntries = DocumentStructureEstimator.listsMarkTheirEntries(lines, references)
    var equationBuffer = arrayListOf<DocumentStructureEstimator.Line>()

    /**
     * Line indices of the list's boundary headings; takeHeading never merges such a line into an
     * open heading.
     */
    val listHeadings = references.boundaryHeadings.toHashSet()
    /**
     * Boundary headings that are also promoted; they get numbered level 0 and are never recorded
     * as anchored.
     */
    val bodySetListHeadings = listHeadings intersect references.promoted.toSet()
    var headingIsBodySetListHeading = false
    /**
     * Computed in takeHeading from the line before the heading's first line (null for the first
     * line of the document) and stored in its HeadingEntry.
     */
    var headingNumberPieceDepth: Int? = null

    // Headings seen before the first body paragraph are kept apart; they join the outline only
    // when there is at most one of them.
    var hasSeenParagraph = false
    var leadingHeadings = arrayListOf<HeadingEntry>()

    // The last flushed caption and its lines, so a line in the next column can reopen it.
    var lastCaption: Pair<String, List<DocumentStructureEstimator.Line>>? = null

    // Index and reading order of a reopened caption's block, where it is put back when flushed.
    var captionSlot: Pair<Int, Int>? = null

    /**
     * Each call consumes an id, so a caption flushed again after reopening gets a new id.
     */
    fun nextBlockId() = "block-${++blockCounter}"

    /**
     * Builds a block from buffered lines; order is passed only when a reopened caption must keep
     * its earlier reading order.
     */
    fun textBlock(
        estimator: DocumentStructureEstimator,
        kind: DocumentStructureEstimator.BlockKind,
        id: String,
        joined: JoinedLines,
        buffer: List<DocumentStructureEstimator.Line>,
        sectionId: String?,
        withInlineMath: Boolean,
        order: Int? = null,
    ) = DocumentStructureEstimator.Block(
        id = id,
        kind = kind,
        text = joined.text,
        quads = buffer.map { estimator.quad(it) },
        sectionId = sectionId,
        readingOrder = order ?: this.readingOrder,
        lineMap = estimator.lineMap(buffer, joined),
        inlineMath = if (withInlineMath) InlineMathRules.spans(buffer, joined) else null,
        scripts = estimator.scripts(buffer, joined),
    )

    // Reading order counts blocks, not lines.
    fun append(block: DocumentStructureEstimator.Block) {
        // The block records readingOrder before it is incremented, so orders run 0, 1, 2 in append
        // order.
        blocks += block
        readingOrder++
    }

    /**
     * An empty buffer is a no-op, so every take method can flush all other buffers
     * unconditionally.
     */
    fun flushParagraph(estimator: DocumentStructureEstimator) {
        if (paragraphBuffer.isEmpty()) return
        val joined = estimator.joiner.join(paragraphBuffer)
        // A paragraph of real prose ends the front matter.
        if (!hasSeenParagraph && joined.text.length >= 120) {
            hasSeenParagraph = true
            if (leadingHeadings.size <= 1) flatHeadings += leadingHeadings
            leadingHeadings = arrayListOf()
        }
        append(
            textBlock(
                estimator,
                kind = BlockKind.PARAGRAPH,
                id = nextBlockId(),
                joined = joined,
                buffer = paragraphBuffer,
                sectionId = paragraphSectionId,
                withInlineMath = true,
            ),
        )
        paragraphBuffer = arrayListOf()
    }

    /**
     * Joins the open heading lines into one block and records it as an outline entry; its section
     * id is derived from its block id, so it is unique.
     */
    fun flushHeading(estimator: DocumentStructureEstimator) {
        if (headingBuffer.isEmpty()) return
        val joined = estimator.joiner.join(headingBuffer)
        val text = joined.text
        // The largest size among the merged lines is the one compared in levelsBySize.
        val fontSize = headingBuffer.maxOf { it.fontSize }
        val blockId = nextBlockId()
        val sectionId = "heuristic-$blockId"
        append(
            textBlock(
                estimator,
                kind = BlockKind.HEADING,
                id = blockId,
                joined = joined,
                buffer = headingBuffer,
                sectionId = sectionId,
                withInlineMath = false,
            ),
        )

        // Only the first line's anchor, number and position are used, since takeHeading lets
        // unnumbered, unanchored lines merge after it.
        val anchored = headingBuffer.first()
        val anchoredDepth = anchored.anchorDepth?.let(::levelOfDepth)
        // Priority: a body-set list heading is level 0, then a promoted anchor's depth, then the
        // number pattern in the text; null leaves the level to font size in finish.
        val numberedLevel = when {
            headingIsBodySetListHeading -> 0
            anchored.anchorPromoted -> anchoredDepth
            else -> DocumentStructureEstimator.numberedHeadingDepth(anchored.text)?.let(::levelOfDepth)
        }
        // Anchored headings are kept apart so finish can give their blocks a headingLevel, even
        // when no outline is returned.
        if (anchoredDepth != null && !headingIsBodySetListHeading) {
            anchoredHeadings[sectionId] = AnchoredHeading(
                blockId,
                anchoredDepth,
                anchored.anchorPromoted,
                fontSize,
            )
        }
        val heading = HeadingEntry(
            fontSize,
            numberedLevel,
            DocumentStructureEstimator.OutlineNode(
                sectionId,
                text,
                0,
                // Outline pages are 1-based.
                anchored.pageIndex + 1,
                anchored.left,
                anchored.top,
                mutableListOf(),
                listOf(blockId),
            ),
            headingNumberPieceDepth,
        )
        (if (hasSeenParagraph) flatHeadings else leadingHeadings) += heading
        // Set after the heading block is appended, so the heading block and everything after it
        // share this section.
        currentSectionId = sectionId
        headingBuffer = arrayListOf()
    }

    /**
     * Writes the open caption as a block, either at its reopened slot or at the end.
     */
    fun flushCaption(estimator: DocumentStructureEstimator) {
        if (captionBuffer.isEmpty()) return
        val slot = captionSlot
        val block = textBlock(
            estimator,
            kind = BlockKind.CAPTION,
            id = nextBlockId(),
            joined = estimator.joiner.join(captionBuffer),
            buffer = captionBuffer,
            sectionId = currentSectionId,
            withInlineMath = false,
            order = slot?.second,
        )
        if (slot != null) {
            // Inserting does not call append, so readingOrder is not advanced; the index is
            // clamped to the list end.
            blocks.add(minOf(slot.first, blocks.size), block)
            captionSlot = null
        } else {
            append(block)
        }
        // A copy of the lines is kept so a line in the next column can reopen this caption.
        lastCaption = block.id to captionBuffer.toMutableList()
        captionBuffer = arrayListOf()
    }

    // A line that continues the last caption in the next column reopens it: the caption's block
    // leaves the list and its place is kept for when the caption is flushed again.
    fun reopensCaption(estimator: DocumentStructureEstimator, line: DocumentStructureEstimator.Line): Boolean {
        // Only one caption is open at a time, and a line that has its own caption label opens a
        // new caption instead.
        if (captionBuffer.isNotEmpty()) return false
        val (blockId, previous) = lastCaption ?: return false
        if (
            CaptionLabel.captionKey(line.text) != null ||
            !continuesCaptionInNextColumn(line, previous, bodySize)
        ) {
            return false
        }
        // If the block is missing, nothing is removed and the line is handled normally.
        val index = blocks.indexOfFirst { it.id == blockId }
        if (index < 0) return false
        captionSlot = index to blocks[index].readingOrder
        blocks.removeAt(index)
        captionBuffer = ArrayList(previous)
        // Cleared so the same caption is not reopened again before it is flushed.
        lastCaption = null
        return true
    }

    /**
     * The flag belongs to the buffered entry and is reset with it.
     */
    fun flushReference(estimator: DocumentStructureEstimator) {
        if (referenceBuffer.isEmpty()) return
        append(
            textBlock(
                estimator,
                kind = BlockKind.REFERENCE,
                id = nextBlockId(),
                joined = estimator.joiner.join(referenceBuffer),
                buffer = referenceBuffer,
                sectionId = currentSectionId,
                withInlineMath = true,
            ).also { if (referenceContinuesEntry) it.continuesEntry = true },
        )
        referenceBuffer = arrayListOf()
        referenceContinuesEntry = false
    }

    /**
     * Equation lines are reordered before joining; the block gets clipped quads and no inline math
     * or scripts.
     */
    fun flushEquation(estimator: DocumentStructureEstimator) {
        if (equationBuffer.isEmpty()) return
        val ordered = estimator.equationOrder(equationBuffer)
        val text = estimator.equationText(ordered)
        append(
            Block(
                id = nextBlockId(),
                kind = BlockKind.EQUATION,
                text = text,
                quads = ordered.map { estimator.clippedEquationQuad(it) },
                sectionId = currentSectionId,
                readingOrder = readingOrder,
                lineMap = estimator.equationLineMap(ordered, text),
            ),
        )
        equationBuffer = arrayListOf()
    }

    /**
     * index addresses the whole-document arrays (references.inside, listMarksEntries, lines), so
     * lines must be taken in order, one call each.
     */
    fun take(
        estimator: DocumentStructureEstimator,
        index: Int,
        line: DocumentStructureEstimator.Line,
        lineRole: LineRole,
    ) {
        val role = when {
            lineRole != LineRole.CAPTION -> lineRole
            // A caption-role line that continues the open paragraph is read as prose.
            paragraphBuffer.isNotEmpty() && estimator.continuesParagraph(line, paragraphBuffer) ->
                LineRole.PARAGRAPH
            // Both the paragraph and caption buffers can be open here only after a reopened
            // caption; the paragraph is flushed before the caption lines take its place.
            captionBuffer.isNotEmpty() && estimator.continuesListOfFloats(line, captionBuffer) -> {
                // A caption-shaped line continuing a list-of-floats entry is another entry: the
                // open caption lines become a paragraph.
                flushParagraph(estimator)
                paragraphBuffer = captionBuffer
                paragraphSectionId = currentSectionId
                captionBuffer = arrayListOf()
                LineRole.PARAGRAPH
            }
            else -> lineRole
        }
        when {
            // Checked before the reference test, so an open caption absorbs lines even inside the
            // references list.
            extendsCaption(estimator, line, role) -> captionBuffer.add(line)
            // Reference lines go to the list unless they are page furniture or captions.
            references.inside[index] &&
                role != LineRole.HEADER_FOOTER &&
                role != LineRole.CAPTION -> {
                takeReferenceLine(estimator, index, line)
            }
            else -> {
                // The references list ends with its entries.
                if (role == LineRole.HEADING || role == LineRole.PARAGRAPH || role == LineRole.EQUATION) {
                    lastReferenceLine = null
                }
                when (role) {
                    LineRole.HEADER_FOOTER -> takeRunningMatter(estimator, line)
                    LineRole.HEADING -> takeHeading(estimator, index, line)
                    LineRole.CAPTION -> takeCaption(estimator, line)
                    LineRole.EQUATION -> takeEquation(estimator, line)
                    LineRole.PARAGRAPH -> takeParagraph(estimator, line)
                }
            }
        }
    }

    /**
     * The role checks come first, so reopensCaption and its removal of a block run only for lines
     * that could extend a caption.
     */
    fun extendsCaption(
        estimator: DocumentStructureEstimator,
        line: DocumentStructureEstimator.Line,
        role: LineRole,
    ): Boolean = role != LineRole.HEADING &&
        role != LineRole.HEADER_FOOTER &&
        role != LineRole.EQUATION &&
        (reopensCaption(estimator, line) || continuesCaption(estimator, line, role))

    /**
     * False whenever no caption is open.
     */
    fun continuesCaption(
        estimator: DocumentStructureEstimator,
        line: DocumentStructureEstimator.Line,
        role: LineRole,
    ): Boolean {
        val opening = captionBuffer.firstOrNull() ?: return false
        val previous = captionBuffer.last()
        // Pseudo-code under an algorithm caption is the algorithm, not more caption.
        if (
            CaptionLabel.fromCaptionText(opening.text) == CaptionLabel.ALGORITHM &&
            DocumentStructureEstimator.isPseudoCodeLine(line.text)
        ) {
            return false
        }
        // Only caption-role lines can start another caption; other lines are judged on merging
        // alone.
        if (role == LineRole.CAPTION && estimator.opensAnotherCaption(line, previous, opening)) {
            return false
        }
        // Either the line merges with the caption's last line, or it continues the caption in the
        // next column.
        return estimator.canMerge(line, previous) ||
            continuesCaptionInNextColumn(line, captionBuffer, bodySize)
    }

    /**
     * Continuation is decided before flushing: an empty buffer while lastReferenceLine is set
     * means running matter or a caption flushed the list in between.
     */
    fun takeReferenceLine(estimator: DocumentStructureEstimator, index: Int, line: DocumentStructureEstimator.Line) {
        flushParagraph(estimator)
        flushHeading(estimator)
        flushCaption(estimator)
        flushEquation(estimator)
        // A line that starts an entry never merges, even when its geometry allows it.
        if (estimator.canMerge(line, referenceBuffer.lastOrNull()) && !line.startsEntry) {
            referenceBuffer.add(line)
        } else {
            val continuesEntry = lastReferenceLine?.let {
                continuesEntry(estimator, index, line, it, runningMatterBetween = referenceBuffer.isEmpty())
            } ?: false
            flushReference(estimator)
            referenceBuffer = arrayListOf(line)
            referenceContinuesEntry = continuesEntry
        }
        lastReferenceLine = line
    }

    // A line continues the previous entry only if it lies on another page, in the next column, or
    // past running matter it can merge with, and does not open an entry of its own.
    fun continuesEntry(
        estimator: DocumentStructureEstimator,
        index: Int,
        line: DocumentStructureEstimator.Line,
        previous: DocumentStructureEstimator.Line,
        runningMatterBetween: Boolean,
    ): Boolean {
        // On the same page the line must sit in another column: below the previous line's top and
        // clear of it horizontally within 2 units. Example: previous spans 50 to 290, line starts
        // at 300; 300 >= 288, so it is in the next column.
        if (
            previous.pageIndex == line.pageIndex &&
            !(line.top > previous.top && (line.left >= previous.right - 2.0F || line.right <= previous.left + 2.0F)) &&
            !(runningMatterBetween && estimator.canMerge(line, previous)) ||
            line.startsEntry ||
            DocumentStructureEstimator.opensWithEntryLabel(line.text)
        ) {
            return false
        }
        // Otherwise it continues unless its anchor may open an entry; then it continues only if
        // the list marks its entries and the previous text does not end one.
        return !anchorMayOpenAnEntry(line) ||
            listMarksEntries[index] && !DocumentStructureEstimator.endsAnEntry(previous.text)
    }

    /**
     * Each running-matter line becomes its own block with no section, after every buffer is
     * flushed.
     */
    fun takeRunningMatter(estimator: DocumentStructureEstimator, line: DocumentStructureEstimator.Line) {
        flushParagraph(estimator)
        flushHeading(estimator)
        flushCaption(estimator)
        flushReference(estimator)
        flushEquation(estimator)
        // Watermark lines get a block with text and lineMap empty, but their quad is kept.
        if (line.artifact == CoreArtifact.Kind.WATERMARK) {
            // A watermark keeps its place in the geometry but carries no text.
            append(
                DocumentStructureEstimator.Block(
                    id = nextBlockId(),
                    kind = BlockKind.HEADER_FOOTER,
                    text = null,
                    quads = listOf(estimator.quad(line)),
                    sectionId = null,
                    readingOrder = readingOrder,
                    lineMap = emptyList(),
                ),
            )
        } else {
            val joined = estimator.joiner.join(listOf(line))
            append(
                DocumentStructureEstimator.Block(
                    id = nextBlockId(),
                    kind = BlockKind.HEADER_FOOTER,
                    text = joined.text,
                    quads = listOf(estimator.quad(line)),
                    sectionId = null,
                    readingOrder = readingOrder,
                    lineMap = estimator.lineMap(listOf(line), joined),
                ),
            )
        }
    }

    /**
     * The heading buffer is not flushed first, so consecutive heading lines can merge into one
     * heading.
     */
    fun takeHeading(estimator: DocumentStructureEstimator, index: Int, line: DocumentStructureEstimator.Line) {
        flushParagraph(estimator)
        flushCaption(estimator)
        flushReference(estimator)
        flushEquation(estimator)
        // Numbered, anchored and list headings always open a heading of their own.
        if (
            estimator.canMerge(line, headingBuffer.lastOrNull()) &&
            DocumentStructureEstimator.numberedHeadingDepth(line.text) == null &&
            line.anchorDepth == null &&
            !listHeadings.contains(index)
        ) {
            headingBuffer.add(line)
        } else {
            flushHeading(estimator)
            headingBuffer = arrayListOf(line)
            headingIsBodySetListHeading = bodySetListHeadings.contains(index)
            headingNumberPieceDepth = numberPieceDepth(lines.getOrNull(index - 1), line)
        }
    }

    /**
     * The caption buffer stays open so continuesCaption can merge this line.
     */
    fun takeCaption(estimator: DocumentStructureEstimator, line: DocumentStructureEstimator.Line) {
        flushParagraph(estimator)
        flushHeading(estimator)
        flushReference(estimator)
        flushEquation(estimator)
        if (continuesCaption(estimator, line, LineRole.CAPTION)) {
            captionBuffer.add(line)
        } else {
            flushCaption(estimator)
            captionBuffer = arrayListOf(line)
        }
    }

    fun takeEquation(estimator: DocumentStructureEstimator, line: DocumentStructureEstimator.Line) {
        flushParagraph(estimator)
        flushHeading(estimator)
        flushCaption(estimator)
        flushReference(estimator)
        val previous = equationBuffer.lastOrNull()
        // Lines with a cluster join only the same cluster; lines without one merge by geometry,
        // and only after another clusterless line.
        val sameCluster = line.equationCluster != null &&
            line.equationCluster == previous?.equationCluster
        val clusterless = line.equationCluster == null &&
            previous?.equationCluster == null &&
            estimator.canMerge(line, previous)
        if (sameCluster || clusterless) {
            equationBuffer.add(line)
        } else {
            flushEquation(estimator)
            equationBuffer = arrayListOf(line)
        }
    }

    /**
     * The paragraph buffer is not flushed here; breaksParagraph decides whether this line starts a
     * new paragraph.
     */
    fun takeParagraph(estimator: DocumentStructureEstimator, line: DocumentStructureEstimator.Line) {
        flushHeading(estimator)
        flushCaption(estimator)
        flushReference(estimator)
        flushEquation(estimator)
        if (estimator.breaksParagraph(line, paragraphBuffer, spacing)) {
            flushParagraph(estimator)
            paragraphSectionId = currentSectionId
            paragraphBuffer = arrayListOf(line)
        } else {
            paragraphBuffer.add(line)
        }
    }

    /**
     * Returns the blocks and the nested outline; the outline is empty when fewer than two headings
     * qualify.
     */
    fun finish(estimator: DocumentStructureEstimator): Pair<List<DocumentStructureEstimator.Block>, List<DocumentStructureEstimator.OutlineNode>> {
        flushHeading(estimator)
        flushCaption(estimator)
        flushReference(estimator)
        flushEquation(estimator)
        flushParagraph(estimator)
        // With no qualifying paragraph, leading headings still join the outline when there is at
        // most one of them.
        if (!hasSeenParagraph && leadingHeadings.size <= 1) flatHeadings += leadingHeadings
        // Heading blocks of anchored sections report their level.
        val anchored = anchoredLevels(flatHeadings, anchoredHeadings)
        if (anchored.isNotEmpty()) {
            val byId = blocks.associateBy { it.id }
            for ((sectionId, placed) in anchoredHeadings) {
                if (sectionId in anchored) byId[placed.blockId]?.headingLevel = placed.level
            }
        }
        // Heading levels of anchored blocks are set even when no outline is returned.
        if (flatHeadings.size < 2) {
            return blocks to emptyList()
        }
        // Numbered headings are left out, so their sizes do not shift the levels given to
        // unnumbered ones.
        val levels = estimator.levelsBySize(
            flatHeadings
                .filter { it.numberedLevel == null }
                .map(HeadingEntry::fontSize)
                .toSet(),
        )
        // Level priority: anchored level, then numbered level, then font-size level, else 0.
        val entries = flatHeadings.map { heading ->
            (anchored[heading.node.id] ?: heading.numberedLevel ?: levels[heading.fontSize] ?: 0) to heading.node
        }
        return blocks to estimator.nest(entries)
    }
}
