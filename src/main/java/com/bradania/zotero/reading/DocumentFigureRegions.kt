package com.bradania.zotero.reading

import com.bradania.zotero.pdf.TableGrid
import com.bradania.zotero.reading.FigureRegionDetector.Caption
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Figure and table regions derived from a document's structure: caption geometry, fencing of
 * regions against prose, and region blocks for captioned and uncaptioned floats.
 */
object DocumentFigureRegions {

    /** Furthest a table caption may sit below a frame and still be bound to it. */
    private const val CAPTION_BIND_MAX_GAP = 320f

    /** How far a caption may reach up into the frame it is bound to. */
    private const val CAPTION_BIND_MAX_SLACK = 3f

    /** Minimum letters and digits before two captions on one page count as copies of each other. */
    private const val CAPTION_COPY_MIN_LETTERS = 16

    /** A caption line taller than this many median line heights is an outlier. */
    private const val CAPTION_LINE_HEIGHT_OUTLIER = 2f

    /** Most words a line may hold before a run-on note's leading lines stop reading as cells. */
    private const val CELL_MAX_WORDS = 3

    /** A heading this much larger than body type is a title rather than a cell. */
    private const val FRAME_HEADING_SIZE_RATIO = 1.05f

    /** A paragraph line of at least this median length reads as prose inside a frame. */
    private const val FRAME_PROSE_LINE_LENGTH = 50

    /** Fewer lines than this cannot show a paragraph's line lengths. */
    private const val FRAME_PROSE_MIN_LINES = 3

    /** A heading carries at least this many letters to hold a word. */
    internal const val HEADING_MIN_LETTERS = 2

    /** Margin around a region within which text counts as its interior. */
    private const val INTERIOR_MARGIN = 6f

    /** Highest median interior line length for a region to read as a table. */
    private const val MAX_CELL_MEDIAN_LENGTH = 24

    const val MAX_STANDALONE_SCAN_PAGES = 200

    /** Minimum height left over after fencing a region. */
    private const val MIN_FENCED_HEIGHT = 40f

    /** Minimum interior text lines for a rule frame to read as a table. */
    private const val MIN_FRAME_CELL_LINES = 2

    /**
     * Fewest grid columns for a grid to read as a table.
     */
    private const val MIN_GRID_COLUMNS = 2

    /**
     * Fewest rows holding two or more filled cells for a grid to read as a table.
     */
    private const val MIN_GRID_ROWS = 2

    /** Minimum interior text lines before a standalone region is called a table. */
    private const val MIN_TABLE_CELL_LINES = 6

    /** Clearance kept between a region and the prose around it. */
    private const val PROSE_CLEARANCE = 9f

    /** Share of function words at which a run reads as prose. */
    private const val PROSE_FUNCTION_WORD_SHARE = 0.2

    /** A paragraph over this many characters is prose. */
    private const val PROSE_MIN_LENGTH = 160

    /** A body line must span at least this share of the body's median line width to be running text. */
    private const val RUNNING_MEASURE_SHARE = 0.8f

    /** Minimum height for a standalone region. */
    private const val STANDALONE_MIN_HEIGHT = 60f

    /** Minimum width for a standalone region. */
    private const val STANDALONE_MIN_WIDTH = 120f

    /** Captions the document's structure carries, resolved to boxes and labels. A caption with no
     *  quads cannot seed a region, so it never appears here. */
    fun captionGeometry(
        blocks: List<DocumentStructureEstimator.Block>,
        graphics: Map<Int, FigureRegionDetector.PageGraphics> = emptyMap(),
    ): List<Caption> = blocks.mapNotNull { block ->
        if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.quads.isEmpty()) return@mapNotNull null
        val page = block.quads[0].page
        val lines = block.quads.map { Box.of(it) }
        // A caption spread over several pages keeps all its lines.
        val count = if (block.quads.any { it.page != page }) lines.size
            else FigureRegionDetector.captionOwnLineCount(lines, graphics[page]?.rules.orEmpty())
        Caption(block.id, page, captionLines(lines.take(count)).reduce(Box::union), CaptionLabel.fromCaptionText(block.text.orEmpty()))
    }

    /**
     * Given non-empty lines this never returns an empty list, because the median line itself
     * passes the threshold. The reduce in captionGeometry relies on that.
     */
    fun captionLines(lines: List<Box>): List<Box> {
        // Drops lines much taller than the median, unless they share height with a line of normal height.
        val median = lines.map { it.height }.filter { it > 0f }.sorted()
        // With fewer than two positive heights there is nothing to compare against.
        if (median.size < 2) return lines
        val height = median[median.size / 2]
        val short = lines.filter { it.height <= CAPTION_LINE_HEIGHT_OUTLIER * height }
        return lines.filter { it.height <= CAPTION_LINE_HEIGHT_OUTLIER * height || short.any { other -> other.sharedHeight(it) > 0f } }
    }

    /** Extend each captioned region to cover the figure's own text. */
    fun regionsIncludingFigureText(
        regions: Map<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
        captions: List<Caption>,
    ): Map<String, Box> {
        if (regions.isEmpty()) return regions
        val byId = captions.associateBy { it.id }
        // Text blocks confined to a single page, grouped by that page.
        val paragraphsByPage = mutableMapOf<Int, MutableList<FigureRegionDetector.TextBlock>>()
        for (block in blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.PARAGRAPH
                && block.kind != DocumentStructureEstimator.BlockKind.UNKNOWN
                && block.kind != DocumentStructureEstimator.BlockKind.EQUATION
            ) continue
            // Blocks spanning several pages, or with no quads, are skipped; singleOrNull yields
            // null for both.
            val page = block.quads.map { it.page }.toSet().singleOrNull() ?: continue
            paragraphsByPage.getOrPut(page) { mutableListOf() }.add(FigureRegionDetector.TextBlock(
                block.quads.mapIndexed { i, quad ->
                    FigureRegionDetector.TextLine(Box.of(quad), if (i < block.lineMap.size) block.lineMap[i].utf16Length else block.text.orEmpty().length)
                },
            ))
        }
        val bodyLine = bodyLineHeight(blocks)
        return buildMap {
            // Regions without a caption are kept as they are.
            putAll(regions)
            for ((id, bbox) in regions) {
                val caption = byId[id] ?: continue
                // Other captions on the page, and their regions, are passed as claimed so the
                // growth does not take them in.
                val claimed = captions.filter { it.page == caption.page && it.id != id }.flatMap { listOfNotNull(it.bbox, regions[it.id]) }
                val ours = paragraphsByPage[caption.page].orEmpty()
                this[id] = FigureRegionDetector.includeFigureText(bbox, caption.bbox, ours, claimed, bodyLine)
            }
        }
    }

    /**
     * Fence in every figure's region against the running prose and the other captions near it.
     * Tables and algorithms are kept as they are; a region that cannot be fenced is dropped.
     */
    fun fencedFromProse(
        regions: Map<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
        captions: List<Caption>,
    ): Map<String, Box> {
        if (regions.isEmpty()) return regions
        val byId = captions.associateBy { it.id }
        val prose = ProseLines(blocks)

        return buildMap {
            for ((id, region) in regions) {
                // Tables, algorithms and regions whose id has no caption pass through unchanged.
                val caption = byId[id]?.takeIf { it.label != CaptionLabel.TABLE && it.label != CaptionLabel.ALGORITHM }
                if (caption == null) { this[id] = region; continue }
                val others = captions.filter { it.page == caption.page }.filterNot { it.id == id }.map { it.bbox }
                // The other captions on the page fence the region as well as the running prose.
                val obstacles = prose.running(caption.page) + others
                val fenced = fence(region, caption.bbox, obstacles)
                    // Retry with the region narrowed to the caption's horizontal extent.
                    ?: Box(max(region.minX, caption.bbox.minX), region.minY, min(region.maxX, caption.bbox.maxX), region.maxY)
                        .takeIf { it.width >= 40f }?.let { fence(it, caption.bbox, obstacles) }
                // A region that cannot be fenced either way is left out of the result.
                if (fenced != null) this[id] = fenced
            }
        }
    }

    private fun fence(region: Box, caption: Box, prose: List<Box>): Box? {
        // Only obstacles within the horizontal extent of region and caption count.
        val left = min(region.minX, caption.minX) - PROSE_CLEARANCE
        val right = max(region.maxX, caption.maxX) + PROSE_CLEARANCE
        // An obstacle counts only when it lies wholly within the horizontal window. A line wider
        // than region and caption together is ignored, as are the caption's own lines.
        val blocking = prose.filter {
            it.minX >= left && it.maxX <= right &&
                it.maxY > region.minY - PROSE_CLEARANCE && it.minY < region.maxY + PROSE_CLEARANCE &&
                !it.intersects(caption)
        }
        if (blocking.isEmpty()) return region
        // The caption's side of the region divides obstacles into those before and after it.
        val axis = when {
            caption.midY < region.midY -> max(caption.maxY, region.minY)
            caption.midY > region.midY -> min(caption.minY, region.maxY)
            else -> caption.midY
        }
        var minY = region.minY
        var maxY = region.maxY
        for (line in blocking) when {
            line.minY >= axis -> maxY = min(maxY, line.minY - PROSE_CLEARANCE)
            line.maxY <= axis -> minY = max(minY, line.maxY + PROSE_CLEARANCE)
            // An obstacle straddling the axis leaves no place to cut.
            else -> return null
        }
        // A cut leaving under MIN_FENCED_HEIGHT refuses the region rather than keeping a sliver.
        if (maxY - minY < MIN_FENCED_HEIGHT) return null
        return Box(region.minX, minY, region.maxX, maxY)
    }

    /** Median line height of the body paragraphs, or null when there are none. */
    internal fun bodyLineHeight(blocks: List<DocumentStructureEstimator.Block>): Float? {
        // Top and bottom are compared by absolute difference, so their order does not matter. Like
        // the other medians here, this takes the upper middle element for an even count.
        val heights = blocks.filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
            .flatMap { it.quads.map { quad -> abs(quad.top - quad.bottom) } }.filter { it > 0f }.sorted()
        return heights.getOrNull(heights.size / 2)
    }

    /**
     * Whether no long paragraph lies wholly inside the region grown by [PROSE_CLEARANCE]. With a
     * body line height known, a paragraph whose lines are mostly set small does not count.
     */
    fun clearOfProse(region: Box, page: Int, blocks: List<DocumentStructureEstimator.Block>, bodyLineHeight: Float?): Boolean {
        val inHalo = region.inset(-PROSE_CLEARANCE, -PROSE_CLEARANCE)
        return blocks.none {
            // Paragraphs of PROSE_MIN_LENGTH trimmed characters or fewer never block.
            if (it.kind != DocumentStructureEstimator.BlockKind.PARAGRAPH || (it.text ?: "").trim().length <= PROSE_MIN_LENGTH) return@none false
            val spans = it.quads
            // A single line off the page or outside the halo keeps the paragraph from counting.
            if (spans.isEmpty() || spans.any { quad -> quad.page != page || !inHalo.contains(Box.of(quad)) }) return@none false
            // More than half the lines must be at body size. For example, with 5 lines, 3 normal
            // ones give 6 > 5.
            bodyLineHeight == null ||
                spans.count { quad -> !FigureRegionDetector.isSetSmall(Box.of(quad), bodyLineHeight) } * 2 > spans.size
        }
    }

    /**
     * Drops captions that repeat an earlier caption's letters and digits on the same page, and
     * points mentions of a dropped copy at the caption it repeats.
     */
    fun withoutCaptionCopies(result: DocumentStructureEstimator.Result): DocumentStructureEstimator.Result {
        val kept = mutableMapOf<Pair<Int, String>, String>()
        val removedToKept = mutableMapOf<String, String>()
        for (block in result.blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.quads.isEmpty()) continue
            val text = (block.text ?: "").filter { it.isLetterOrDigit() }.lowercase()
            // Short captions are never treated as copies, however alike.
            if (text.length < CAPTION_COPY_MIN_LETTERS) continue
            val firstQuad = block.quads[0]
            // putIfAbsent returns the id already kept for this page and text. The first caption in
            // block order therefore survives, and later copies point at it.
            val existing = kept.putIfAbsent(Pair(firstQuad.page, text), block.id)
            if (existing != null) removedToKept[block.id] = existing
        }
        // The same result instance is returned when nothing was dropped.
        if (removedToKept.isEmpty()) return result
        return DocumentStructureEstimator.Result(
            result.blocks.filterNot { removedToKept.containsKey(it.id) },
            result.outline,
            result.mentions.map { mention ->
                removedToKept[mention.targetBlockId]?.let {
                    DocumentStructureEstimator.Mention(mention.pageIndex, mention.start, mention.length, mention.label, it, mention.kind)
                } ?: mention
            },
            result.bodySize,
            result.profile,
            result.linkedMarkers,
        )
    }

    /** Mentions that target a caption not naming a float are moved to the float caption with the
     *  same caption key, or dropped when there is none. */
    fun mentionsOfFloatsOnly(
        result: DocumentStructureEstimator.Result,
        regionBlocks: List<DocumentStructureEstimator.Block>,
    ): DocumentStructureEstimator.Result {
        // A caption that already owns a region counts as having one when namesFloat judges it.
        val regionIds = regionBlocks.mapNotNull { it.captionBlockId }.toHashSet()
        val refCaptions = result.blocks.filter {
            it.kind == DocumentStructureEstimator.BlockKind.CAPTION &&
                !CaptionLabel.namesFloat(it.text.orEmpty(), it.id in regionIds)
        }
        if (refCaptions.isEmpty()) return result
        val refIds = refCaptions.map { it.id }.toHashSet()
        val crossLabelToFloat = mutableMapOf<String, String>()
        for (block in result.blocks) {
            if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION || block.id in refIds) continue
            // The first float caption in block order with a given key wins.
            CaptionLabel.captionKey(block.text ?: "")?.let { crossLabelToFloat.putIfAbsent(it, block.id) }
        }
        val refToFloat = refCaptions.associate { it.id to CaptionLabel.captionKey(it.text ?: "")?.let(crossLabelToFloat::get) }
        return DocumentStructureEstimator.Result(
            result.blocks,
            result.outline,
            result.mentions.mapNotNull { m ->
                if (m.targetBlockId !in refIds) m
                else refToFloat[m.targetBlockId]?.let {
                    DocumentStructureEstimator.Mention(m.pageIndex, m.start, m.length, m.label, it, m.kind)
                }
            },
            result.bodySize,
            result.profile,
            result.linkedMarkers,
        )
    }

    /** Whether a block of the given wire kind is a caption whose text names a float. */
    fun isFloatCaption(kind: String, text: String, hasRegion: Boolean): Boolean =
        kind == DocumentStructureEstimator.BlockKind.CAPTION.wire && CaptionLabel.namesFloat(text, hasRegion)

    private fun regionQuad(page: Int, region: Box) = DocumentStructureEstimator.Quad(page, region.minX, region.maxY, region.maxX, region.minY)
    /**
     * Coordinates are truncated, so a region at (72.6, 100.2) sized 300.9x150 on page 3 becomes
     * "region-p3-72-100-300x150". Regions that truncate alike share an id.
     */
    private fun regionId(page: Int, region: Box) =
        "region-p$page-${region.minX.toInt()}-${region.minY.toInt()}-${region.width.toInt()}x${region.height.toInt()}"

    /**
     * Region blocks for captions that own geometry, linked to their caption. Captions without a
     * region or without quads yield no block.
     */
    fun figureBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        regions: Map<String, Box>,
    ): List<DocumentStructureEstimator.Block> = blocks.mapNotNull { block ->
        if (block.kind != DocumentStructureEstimator.BlockKind.CAPTION) return@mapNotNull null
        val region = regions[block.id] ?: return@mapNotNull null
        val quad = block.quads.firstOrNull() ?: return@mapNotNull null
        // Only a TABLE label gives a TABLE block; every other label, algorithms included, gives
        // FIGURE.
        val kind = if (CaptionLabel.fromCaptionText(block.text ?: "") == CaptionLabel.TABLE)
            DocumentStructureEstimator.BlockKind.TABLE else DocumentStructureEstimator.BlockKind.FIGURE
        // The block takes its caption's section and reading order, has no text, and links back
        // through the caption's id.
        DocumentStructureEstimator.Block(
            regionId(quad.page, region),
            kind,
            null,
            listOf(regionQuad(quad.page, region)),
            block.sectionId,
            block.readingOrder,
            emptyList(),
            block.id,
        )
    }

    /**
     * Figure or table blocks for leftover regions without a caption, kept when large enough, clear
     * of prose and with an interior that reads as a figure or a table.
     */
    fun standaloneBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        leftovers: Map<Int, List<Box>>,
    ): List<DocumentStructureEstimator.Block> {
        // This is computed only once a candidate passes the size check.
        val bodyLine by lazy { bodyLineHeight(blocks) }
        return buildList {
            // Pages are visited in ascending order, so output order does not depend on map order.
            for ((page, candidates) in leftovers.toSortedMap()) for (region in candidates) {
                if (region.width < STANDALONE_MIN_WIDTH || region.height < STANDALONE_MIN_HEIGHT) continue
                if (!clearOfProse(region, page, blocks, bodyLine)) continue
                val interior = assessInterior(region, page, blocks) ?: continue
                add(DocumentStructureEstimator.Block(
                    regionId(page, region),
                    if (interior.isTable) DocumentStructureEstimator.BlockKind.TABLE else DocumentStructureEstimator.BlockKind.FIGURE,
                    null,
                    listOf(regionQuad(page, region)),
                    interior.sectionId,
                    interior.readingOrder,
                    emptyList(),
                    null,
                ))
            }
        }
    }

    /** Rule frames per page that neither a captioned region nor a standalone figure has claimed. */
    fun unclaimedRuleFrames(
        graphics: Map<Int, FigureRegionDetector.PageGraphics>,
        captions: List<Caption>,
        regions: Map<String, Box>,
        standalone: List<DocumentStructureEstimator.Block>,
    ): Map<Int, List<Box>> {
        // Only captioned regions and standalone FIGURE blocks claim frames; standalone tables do
        // not.
        val figured = buildMap<Int, MutableList<Box>> {
            for (caption in captions) regions[caption.id]?.let { getOrPut(caption.page) { mutableListOf() }.add(it) }
            for (block in standalone) if (block.kind == DocumentStructureEstimator.BlockKind.FIGURE) {
                val quad = block.quads.firstOrNull() ?: continue
                getOrPut(quad.page) { mutableListOf() }.add(Box.of(quad))
            }
        }
        return buildMap {
            for ((page, pageGraphics) in graphics) {
                if (pageGraphics.joinedRules.isEmpty()) continue
                val frames = FigureRegionDetector.uncaptionedRuleFrames(
                    pageGraphics.joinedRules, figured[page].orEmpty(), captions.filter { it.page == page }.map { it.bbox },
                )
                if (frames.isNotEmpty()) this[page] = frames
            }
        }
    }

    /** `TABLE` blocks for uncaptioned rule frames whose interior reads as a table. */
    fun uncaptionedTableBlocks(
        blocks: List<DocumentStructureEstimator.Block>,
        frames: Map<Int, List<Box>>,
        /** Whether a paragraph is a code listing, which never stands in a table. */
        isListing: (DocumentStructureEstimator.Block) -> Boolean = { false },
    ): List<DocumentStructureEstimator.Block> {
        if (frames.isEmpty()) return emptyList()
        return buildList {
            val bodyType = bodyTypeSize(blocks)
            for ((page, found) in frames.toSortedMap()) for (region in found) {
                val interior = assessTableFrame(region, page, blocks, bodyType, isListing) ?: continue
                // The "table-" prefix keeps these ids apart from "region-" ids of the same
                // geometry.
                val id = "table-p$page-${region.minX.toInt()}-${region.minY.toInt()}-${region.width.toInt()}x${region.height.toInt()}"
                add(DocumentStructureEstimator.Block(id, DocumentStructureEstimator.BlockKind.TABLE, null, listOf(regionQuad(page, region)), interior.sectionId, interior.readingOrder, emptyList(), null))
            }
        }
    }

    /**
     * A row counts only with at least two non-empty cells. For example, three columns with rows
     * [a, b, ""] and [c, "", ""] give one counting row, which is too few.
     */
    fun readsAsTable(grid: TableGrid): Boolean =
        grid.columns >= MIN_GRID_COLUMNS && grid.rows.count { row -> row.count { it.isNotEmpty() } >= 2 } >= MIN_GRID_ROWS

    /** The grid as text: one line per row, cells separated by tabs. */
    fun tableText(grid: TableGrid): String = grid.rows.joinToString("\n") { it.joinToString("\t") }

    /** Median font size of the body paragraphs' lines, or null when none is known. */
    private fun bodyTypeSize(blocks: List<DocumentStructureEstimator.Block>): Float? {
        val sizes = blocks.filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
            .flatMap { it.lineMap.mapNotNull { line -> line.fontSize } }
            .filter { it > 0f }.sorted()
        return sizes.getOrNull(sizes.size / 2)
    }

    /**
     * The interior of a rule frame when it reads as a table, or null. Every block with text inside
     * the frame must stand in a table, or be a paragraph that runs on below it as a note.
     */
    private fun assessTableFrame(
        region: Box,
        page: Int,
        blocks: List<DocumentStructureEstimator.Block>,
        bodyTypeSize: Float?,
        isListing: (DocumentStructureEstimator.Block) -> Boolean,
    ): Interior? {
        val inHalo = region.inset(-INTERIOR_MARGIN, -INTERIOR_MARGIN)
        val cellReadingOrders = mutableListOf<Int>()
        var firstCell: Pair<Int, String?>? = null
        var cells = 0
        for (block in blocks) {
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADER_FOOTER
                || block.kind == DocumentStructureEstimator.BlockKind.FIGURE
                || block.kind == DocumentStructureEstimator.BlockKind.TABLE
            ) continue
            val onPage = block.quads.filter { it.page == page }
            val inside = onPage.filter { inHalo.contains(Box.of(it)) }
            if (inside.isEmpty()) continue
            // A block partly inside the frame must be a paragraph running on below it, or the
            // whole frame is refused.
            if (inside.size != onPage.size) {
                // A block that strays out of the frame is accepted only as a note running on below it.
                if (block.kind != DocumentStructureEstimator.BlockKind.PARAGRAPH
                    || !runsOnBelow(block, page, region, inHalo)) return null
            } else if (!standsInATable(block, bodyTypeSize, isListing)) return null
            cells += inside.size
            cellReadingOrders.add(block.readingOrder)
            // firstCell keeps the section of the cell earliest in reading order.
            if (firstCell == null || block.readingOrder < firstCell.first) firstCell = Pair(block.readingOrder, block.sectionId)
        }
        // Fewer than MIN_FRAME_CELL_LINES inside lines means no table.
        if (cells < MIN_FRAME_CELL_LINES || firstCell == null) return null
        val order = cellReadingOrders.minOrNull() ?: firstCell.first
        return Interior(true, order, firstCell.second)
    }

    /** Whether a block lying wholly inside a frame can be part of a table. */
    private fun standsInATable(
        block: DocumentStructureEstimator.Block,
        bodyTypeSize: Float?,
        isListing: (DocumentStructureEstimator.Block) -> Boolean,
    ): Boolean = when (block.kind) {
        DocumentStructureEstimator.BlockKind.CAPTION,
        DocumentStructureEstimator.BlockKind.REFERENCE,
        -> false
        DocumentStructureEstimator.BlockKind.HEADING -> {
            val text = block.text.orEmpty()
            // A heading without a word, such as a lone digit, can be a cell.
            if (!headingHoldsAWord(text)) true
            else {
                // A heading set larger than body type, or a numbered one, is a real heading.
                val size = block.lineMap.mapNotNull { it.fontSize }.maxOrNull()
                // For example, with body type 10, a 10.6 heading exceeds 10.5 and counts as a real
                // heading, refusing the frame.
                !(bodyTypeSize != null && size != null && size > bodyTypeSize * FRAME_HEADING_SIZE_RATIO
                    || DocumentStructureEstimator.numberedHeadingDepth(text) != null)
            }
        }
        DocumentStructureEstimator.BlockKind.PARAGRAPH -> {
            if (isListing(block)) return false
            if (isProseLength(block.text) && readsAsProse(block.text.orEmpty())) return false
            val lengths = block.lineMap.map { it.utf16Length }.sorted()
            // Fewer than FRAME_PROSE_MIN_LINES lines always pass; otherwise the upper median line
            // length must stay under FRAME_PROSE_LINE_LENGTH.
            lengths.size < FRAME_PROSE_MIN_LINES || lengths[lengths.size / 2] < FRAME_PROSE_LINE_LENGTH
        }
        else -> true
    }

    /**
     * Whether a paragraph starts inside the frame with a few short lines and leaves it for good
     * with a line that opens a table note, every line from there on ending just below the frame's top.
     */
    private fun runsOnBelow(
        block: DocumentStructureEstimator.Block,
        page: Int,
        region: Box,
        inHalo: Box,
    ): Boolean {
        val text = block.text ?: return false
        // Text lines are found by quad index, so lineMap must align with quads one to one.
        if (block.lineMap.size != block.quads.size) return false
        val spans = block.quads.indices.filter { block.quads[it].page == page }
        val inside = spans.map { inHalo.contains(Box.of(block.quads[it])) }
        // edge is the first of this page's lines that lies outside the halo. It must be past index
        // 0, so the paragraph starts inside, and no later line may come back in.
        val edge = inside.indexOf(false)
        // indexOf returns -1 when every line lies inside, and that also fails here, since such a
        // block never reaches this check.
        if (edge <= 0 || inside.subList(edge, inside.size).contains(true)) return false
        fun line(index: Int): String? {
            val line = block.lineMap[index]
            // An offset outside the text yields null, which refuses the run-on.
            return if (line.blockTextOffset >= 0 && line.blockTextOffset + line.utf16Length <= text.length)
                text.substring(line.blockTextOffset, line.blockTextOffset + line.utf16Length) else null
        }
        // The lines inside the frame must be short enough to be cells.
        for (index in spans.subList(0, edge)) {
            // For example, a line of four words is too long to be a cell.
            if ((line(index) ?: return false).split(Regex("""\s+""")).count { it.isNotEmpty() } > CELL_MAX_WORDS) return false
        }
        if (!opensATableNote(line(spans[edge]) ?: return false)) return false
        for (index in spans.subList(edge, spans.size)) {
            // Every line from the first one outside the frame on must have maxY within
            // INTERIOR_MARGIN of the frame's minY. With a frame minY of 500, a line reaching 507
            // fails.
            if (Box.of(block.quads[index]).maxY > region.minY + INTERIOR_MARGIN) return false
        }
        return true
    }

    /**
     * Whether a line opens a table note: it starts with `Note`, with a footnote marker, or with a
     * lower-case letter followed by whitespace or an upper-case letter.
     */
    fun opensATableNote(line: String): Boolean {
        val run = line.trimStart()
        if (run.startsWith("Note")) return true
        if (FootnoteMarker.opening(run) != null) return true
        val first = run.firstOrNull() ?: return false
        // "a Significant" and "b value" open a note, "ab" does not, and "Notes" matches through
        // the prefix check above.
        if (!first.isLetter() || !first.isLowerCase()) return false
        val second = run.getOrNull(1) ?: return false
        return second.isWhitespace() || second.isUpperCase()
    }

    /**
     * Binds uncaptioned table frames to an unbound `Table` caption just below them, extending the
     * caption's region over the frame. Frames that get bound are dropped from the returned list;
     * a frame stays when another caption or prose lies in the band between it and the caption.
     */
    fun bindingFramesToCaptionsAbove(
        tables: List<DocumentStructureEstimator.Block>,
        captions: List<Caption>,
        regions: MutableMap<String, Box>,
        blocks: List<DocumentStructureEstimator.Block>,
    ): List<DocumentStructureEstimator.Block> = tables.filter { table ->
        val quad = table.quads.firstOrNull() ?: return@filter true
        val page = quad.page
        val box = Box.of(quad)
        val captionFor = captions.filter { candidate ->
            candidate.page == page
                && candidate.label == CaptionLabel.TABLE
                && regions[candidate.id] == null
                && candidate.bbox.minY >= box.maxY - CAPTION_BIND_MAX_SLACK
                && candidate.bbox.minY - box.maxY <= CAPTION_BIND_MAX_GAP
                && candidate.bbox.sharedWidth(box) > 0f
        }.minWithOrNull(compareBy({ it.bbox.minY }, { it.id })) ?: return@filter true
        // The band between the frame and the caption.
        val reaching = Box(
            min(box.minX, captionFor.bbox.minX), box.maxY,
            max(box.maxX, captionFor.bbox.maxX), box.maxY + max(captionFor.bbox.minY - box.maxY, 0f),
        )
        // An area holds a box when it holds the box's centre, with half-open edges as in
        // containsPoint.
        fun holds(area: Box, target: Box) =
            containsPoint(area, (target.minX + target.maxX) / 2, (target.minY + target.maxY) / 2)
        val namedObstacle = captions.any { other ->
            other.id != captionFor.id && other.page == page && holds(reaching, other.bbox)
        }
        val reachedByProse = blocks.any { flow ->
            flow.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH
                && isProseLength(flow.text)
                && readsAsProse(flow.text.orEmpty())
                && flow.quads.any { flowQuad -> flowQuad.page == page && holds(reaching, Box.of(flowQuad)) }
        }
        // filter keeps a frame by returning true, so a blocked band leaves the frame in the list.
        // A bound frame is dropped, and the caption's region runs from the frame to the caption's
        // minY.
        if (namedObstacle || reachedByProse) true
        else { regions[captionFor.id] = Box(box.minX, box.minY, box.maxX, max(captionFor.bbox.minY, box.maxY)); false }
    }

    private fun containsPoint(region: Box, x: Float, y: Float): Boolean =
        x >= region.minX && x < region.maxX && y >= region.minY && y < region.maxY

    /** Gives each table the id of a standalone table block on the same page that overlaps it by
     *  more than half of the larger of the two. */
    fun keepingIdentities(
        standalone: List<DocumentStructureEstimator.Block>,
        tables: List<DocumentStructureEstimator.Block>,
    ): List<DocumentStructureEstimator.Block> = tables.map { table ->
        val quad = table.quads.firstOrNull() ?: return@map table
        val box = Box.of(quad)
        // The first qualifying standalone table in list order gives its id.
        val transferred = standalone.firstOrNull { claim ->
            val claimQuad = claim.quads.firstOrNull()
            claim.kind == DocumentStructureEstimator.BlockKind.TABLE && claimQuad != null
                && claimQuad.page == quad.page
                && Box.of(claimQuad).let {
                    val sharedWidth = it.sharedWidth(box)
                    val sharedHeight = it.sharedHeight(box)
                    // Both shares must be non-negative, so two negative overlaps cannot multiply
                    // to a positive area. For example, 100x100 and 100x80 boxes sharing 100x70
                    // give 7000 > 5000, so the id transfers.
                    sharedWidth >= 0f && sharedHeight >= 0f && sharedWidth * sharedHeight > max(it.area, box.area) / 2f
                }
        }
        if (transferred != null) table.copying(transferred.id) else table
    }

    /** Drops standalone table blocks that a frame on their page covers more than half of. */
    fun droppingTablePieces(
        standalone: List<DocumentStructureEstimator.Block>,
        frames: Map<Int, List<Box>>,
    ): List<DocumentStructureEstimator.Block> {
        if (frames.isEmpty()) return standalone
        return standalone.filter { piece ->
            val quad = piece.quads.firstOrNull()
            // Non-table pieces, pieces without quads and pieces on pages without frames are always
            // kept.
            piece.kind != DocumentStructureEstimator.BlockKind.TABLE || quad == null
                || (frames[quad.page]?.none { FigureRegionDetector.coversMoreThanHalf(it, Box.of(quad)) } ?: true)
        }
    }

    /** Whether the trimmed text is long enough to be prose. */
    private fun isProseLength(text: String?): Boolean =
        SwiftText.trim(text ?: "", SwiftText::isWhitespaceOrNewline).length > PROSE_MIN_LENGTH

    /** Whether a run of text is a sentence, judged by its share of function words. */
    fun readsAsProse(text: String): Boolean {
        val words = text.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        // With under PROSE_MIN_WORDS words the share is not judged, and the text never reads as
        // prose.
        if (words.size < PROSE_MIN_WORDS) return false
        // Punctuation is trimmed only from the ends. For example, 20 words with 4 function words
        // give 0.2, which reads as prose.
        val functionWords = words.count { it.lowercase().trim('.', ',', ';', ':', '(', ')', '[', ']') in FUNCTION_WORDS }
        return functionWords.toDouble() / words.size >= PROSE_FUNCTION_WORD_SHARE
    }

    // Fewer words than this are too few for the function word share.
    private const val PROSE_MIN_WORDS = 12
    /**
     * The list is trimmed and split on any whitespace, so its line breaks and indentation carry no
     * words.
     */
    internal val FUNCTION_WORDS = ("\n        the of and a an to in is are was were be been being for with on that this these those by as at from we our\n        it its which or not can has have had than then if where when such each let all any into between using also\n        both only there their they but so however thus here while whose whom who what how more most other same some\n    ").trim().split(Regex("""\s+""")).toSet()

    /** Whether the text holds at least [HEADING_MIN_LETTERS] letters. */
    fun headingHoldsAWord(text: String): Boolean =
        text.codePoints().filter { isSwiftLetter(it) }.limit(HEADING_MIN_LETTERS.toLong()).count() >= HEADING_MIN_LETTERS

    private class Interior(val isTable: Boolean, val readingOrder: Int, val sectionId: String?)

    /**
     * The interior of a standalone region, or null when it cannot be one. A reference, or a heading
     * holding a word, inside the region refuses it. Text inside the region makes it a table when
     * there are enough short lines, and refuses it otherwise; a region with no text inside is a
     * figure placed by the blocks after it.
     */
    private fun assessInterior(region: Box, page: Int, blocks: List<DocumentStructureEstimator.Block>): Interior? {
        val inHalo = region.inset(-INTERIOR_MARGIN, -INTERIOR_MARGIN)
        val measures = mutableListOf<Int>()
        val cellReadingOrders = mutableListOf<Int>()
        // Fallback positions for a region with no text inside: the latest text block with a line
        // below it, the latest block of any kind below it, and the latest block on earlier pages.
        var belowFromText: Pair<Int, String?>? = null
        var belowAny: Pair<Int, String?>? = null
        var earlierPage: Pair<Int, String?>? = null
        var firstCell: Pair<Int, String?>? = null
        for (block in blocks) {
            if (block.kind == DocumentStructureEstimator.BlockKind.HEADER_FOOTER
                || block.kind == DocumentStructureEstimator.BlockKind.FIGURE
                || block.kind == DocumentStructureEstimator.BlockKind.TABLE
            ) continue
            val countsAsText = when (block.kind) {
                DocumentStructureEstimator.BlockKind.REFERENCE,
                DocumentStructureEstimator.BlockKind.HEADING,
                -> {
                    // A reference, or a heading holding a word, anywhere inside the halo refuses
                    // the whole region. Otherwise headings and references are not text, but they
                    // can still anchor below the region.
                    if ((block.kind == DocumentStructureEstimator.BlockKind.REFERENCE || headingHoldsAWord(block.text.orEmpty()))
                        && block.quads.any { it.page == page && inHalo.contains(Box.of(it)) }
                    ) return null
                    false
                }
                DocumentStructureEstimator.BlockKind.PARAGRAPH,
                DocumentStructureEstimator.BlockKind.EQUATION,
                DocumentStructureEstimator.BlockKind.UNKNOWN,
                -> true
                else -> false
            }
            for ((i, quad) in block.quads.withIndex()) {
                // This is checked before the page filter, so any block with a quad on an earlier
                // page can serve as the last fallback anchor.
                if (quad.page < page) earlierPage = later(earlierPage, block)
                if (quad.page != page) continue
                val span = Box.of(quad)
                if (!countsAsText) {
                    if (!inHalo.contains(span) && span.minY >= region.maxY) belowAny = later(belowAny, block)
                } else if (inHalo.contains(span)) {
                    measures.add(block.lineMap.getOrNull(i)?.utf16Length ?: block.text.orEmpty().length)
                    cellReadingOrders.add(block.readingOrder)
                    if (firstCell == null || block.readingOrder < firstCell.first) firstCell = Pair(block.readingOrder, block.sectionId)
                } else if (span.minY >= region.maxY) {
                    belowFromText = later(belowFromText, block)
                    belowAny = later(belowAny, block)
                }
            }
        }
        /**
         * With no text inside, the region is a figure placed after the latest block below it. It
         * falls back to the latest block on earlier pages, and to reading order 0 with no section
         * when there is none.
         */
        if (measures.isEmpty()) {
            val anchor = belowFromText ?: belowAny ?: earlierPage
            return Interior(false, anchor?.first ?: 0, anchor?.second)
        }
        val median = measures.sorted()[measures.size / 2]
        /**
         * For example, six inside lines with a median length of 20 make a table. Five lines, or a
         * median of 30, give null.
         */
        if (measures.size >= MIN_TABLE_CELL_LINES && median <= MAX_CELL_MEDIAN_LENGTH) {
            return Interior(true, cellReadingOrders.minOrNull() ?: firstCell?.first ?: 0, firstCell?.second)
        }
        /**
         * Text inside that does not read as table cells refuses the region.
         */
        return null
    }

    /** The later in reading order of a kept position and a block. */
    private fun later(a: Pair<Int, String?>?, b: DocumentStructureEstimator.Block): Pair<Int, String?> {
        // Ties in reading order keep the position already held.
        if (a == null || b.readingOrder > a.first) return Pair(b.readingOrder, b.sectionId)
        return a
    }

    /** Running body lines per page: the lines of paragraphs that mostly span the body's measure. */
    private class ProseLines(private val blocks: List<DocumentStructureEstimator.Block>) {
        private val bodyLineHeight: Float? = DocumentFigureRegions.bodyLineHeight(blocks)
        private val measure: Float?
        private val byPage = HashMap<Int, List<Box>>()

        init {
            val widths = blocks.filter {
                // The measure is the median line width of paragraphs over PROSE_MIN_LENGTH
                // characters; it is null when there are none.
                it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH && it.text.orEmpty().trim().length > PROSE_MIN_LENGTH
            }.flatMap { it.quads.map { quad -> abs(quad.right - quad.left) } }.filter { it > 0f }.sorted()
            measure = if (widths.isEmpty()) null else widths[widths.size / 2]
        }

        /**
         * Results are cached per page. With no measure every page has no running lines.
         */
        fun running(page: Int): List<Box> = byPage.getOrPut(page) {
            val width = this.measure ?: return@getOrPut emptyList()
            blocks.filter { it.kind == DocumentStructureEstimator.BlockKind.PARAGRAPH }
                .map { block -> block.quads.filter { it.page == page }.map { Box.of(it) } }
                .filter { lines ->
                    lines.size >= 3 && lines.count {
                        it.width >= RUNNING_MEASURE_SHARE * width &&
                            (bodyLineHeight == null || !FigureRegionDetector.isSetSmall(it, bodyLineHeight))
                    } >= 2
                }
                .flatten()
        }
    }
}
