package com.bradania.zotero.translation

import com.bradania.zotero.reading.ScriptRun

/**
 * Pure layout math for painting translations over PDF pages: where each
 * unit's translation lands, how large its text can be, and why a unit is
 * left unpainted ([TranslationPageOverlayLayout.PlaceRefusal]).
 */
object TranslationPageOverlayLayout {

    /** Smallest font size allowed when a unit's own body size is unknown. */
    const val ABSOLUTE_LEGIBLE_FLOOR = 8f

    const val FALLBACK_BODY_SIZE = 12f

    /** A line box taller than this many font sizes spans more than one line. */
    const val HONEST_LINE_HEIGHT = 1.9f

    /** Below this fill ratio a fitted translation is too sparse to paint. */
    const val PAINTWORTHY_FILL = 0.25f

    const val REBUILD_DEBOUNCE_MS = 400L

    const val CAUTION_MARK = "\u2009\u26a0\ufe0e"

    const val CAUTION_ALPHA = 0.55f

    private val EMAIL = Regex("[^\\s@]+@[^\\s@]+")

    /** Scales the alpha of [argb] by [CAUTION_ALPHA]. */
    fun cautionInk(argb: Int): Int = (Math.round(((argb ushr 24) and 0xFF) * CAUTION_ALPHA) shl 24) or (argb and 0x00FFFFFF)

    /** Three quarters of [size], never below 5. */
    fun legibleFloor(size: Float): Float = maxOf(5f, size * 0.75f)

    /** Fitted size for the median paragraph line height, or null when no paragraph has measured lines. */
    fun bodyFontSize(ast: OverlayAst, fitting: TranslationTextFitting): Float? {
        val heights = ast.blocks
            .filter { it.kind == "paragraph" && it.lines.any { l -> l.utf16Length != null } }
            .flatMap { block ->
                block.lines.map { it.rect.height }
                    .filter { h -> h > 1f }
            }
        return fontSize(heights, fitting)
    }

    private fun fontSize(lineHeights: List<Float>, fitting: TranslationTextFitting): Float? {
        if (lineHeights.isEmpty()) return null

        return fitting.largestSize(lineHeights.sorted()[lineHeights.size / 2])
    }

    /** Like [bodyFontSize] for one unit's blocks, ignoring swollen lines. */
    private fun unitFontSize(
        blocks: List<OverlayBlock>,
        fitting: TranslationTextFitting,
    ): Float? {
        val heights = blocks
            .filter { b -> b.lines.any { l -> l.utf16Length != null } }
            .flatMap { block ->
                block.lines
                    .filterNot { l -> isSwollen(l.rect, l.fontSize) }
                    .map { it.rect.height }
                    .filter { h -> h > 1f }
            }
        return fontSize(heights, fitting)
    }

    /** Whether a line box is taller than [HONEST_LINE_HEIGHT] font sizes, i.e. likely covers more than one line. */
    private fun isSwollen(rect: PdfRect, fontSize: Float?): Boolean {
        val f = fontSize ?: return false
        return f > 0 && rect.height > f * HONEST_LINE_HEIGHT
    }

    /** A swollen line clamped to [HONEST_LINE_HEIGHT] font sizes, keeping its maxY edge. */
    private fun clampedLineRect(rect: PdfRect, fontSize: Float?): PdfRect =
        when {
            !isSwollen(rect, fontSize) -> rect
            else -> PdfRect(
                minX = rect.minX,
                minY = rect.maxY - fontSize!! * HONEST_LINE_HEIGHT,
                maxX = rect.maxX,
                maxY = rect.maxY,
            )
        }

    /**
     * The blocks a unit paints over: its own blocks, or the caption of a
     * lone figure or table. Null when a block is missing, a figure or table
     * has no caption, or a painted block is not a paragraph, caption or
     * heading.
     */
    private fun paintedBlocks(
        unit: ReadingTranslationUnit,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
    ): List<OverlayBlock>? {
        val blocks = unit.blockIDs.mapNotNull { id ->
            sourceByReadingId[id]?.let { ast.byId[it] }
        }
        if (blocks.size != unit.blockIDs.size) return null
        val painted = if (
            blocks.size == 1 &&
            (blocks[0].kind == "figure" || blocks[0].kind == "table")
        ) {
            // A figure or table unit paints over its caption.
            val caption = blocks[0].captionBlockId?.let { ast.byId[it] }
                ?: return null
            if (caption.kind != "caption") return null
            listOf(caption)
        } else {
            blocks
        }
        if (painted.isEmpty()) return painted
        val usable = painted.all { b ->
            b.kind == "paragraph" ||
                b.kind == "caption" ||
                b.kind == "heading"
        }
        if (!usable) return null

        return painted
    }

    data class Segment(val pageIndex: Int, val rect: PdfRect, val weight: Int)

    /**
     * Two runs belong to one region when their lines align vertically
     * (or the next run opens a new line just below) and overlap in x.
     */
    private fun follows(line: PdfRect?, next: PdfRect): Boolean {
        if (line == null) return false
        val overlap = minOf(line.maxY, next.maxY) - maxOf(line.minY, next.minY)
        if (overlap > minOf(line.height, next.height) / 2) return true // same line
        val dy = line.minY - next.maxY
        if (dy < -minOf(line.height, next.height) / 2) return false // next run sits above
        if (dy > maxOf(line.height, next.height) * 1.5f) return false // a big jump down: next paragraph
        // the runs must overlap horizontally
        return next.minX < line.maxX && line.minX < next.maxX
    }

    /**
     * The regions a unit's lines occupy: lines that follow each other on the
     * same page join one region, tiny regions are dropped, and overlapping
     * regions are merged.
     */
    private fun segments(blocks: List<OverlayBlock>): List<Segment> {
        val within = blocks
            .flatMap { block ->
                val areas = mutableListOf<Segment>()
                var previous: PdfRect? = null
                var previousPage = -1
                for (line in block.lines) {
                    val weight = line.utf16Length ?: maxOf(1, block.textLength / maxOf(1, block.lines.size))
                    val rect = clampedLineRect(line.rect, line.fontSize)
                    val last = areas.lastOrNull()
                    if (last != null && previousPage == line.pageIndex && follows(previous, rect)) {
                        areas[areas.lastIndex] = Segment(last.pageIndex, last.rect.union(rect), last.weight + weight)
                    } else {
                        areas.add(Segment(line.pageIndex, rect, weight))
                    }
                    previous = rect
                    previousPage = line.pageIndex
                }
                areas.filter { it.rect.width > 1f && it.rect.height > 1f }.map { region ->
                    region.copy(weight = maxOf(1, region.weight))
                }
            }
        return merged(within)
    }

    private fun lieOnEachOther(a: PdfRect, b: PdfRect): Boolean {
        val overlap = a.intersection(b) ?: return false
        return overlap.width > 2f && overlap.height > 2f
    }

    /** Merges overlapping segments on the same page until none overlap. */
    private fun merged(segments: List<Segment>): List<Segment> {
        val merged = segments.toMutableList()
        var i = 0
        while (i < merged.size) {
            var restart = false
            for (j in i + 1 until merged.size) {
                if (merged[i].pageIndex == merged[j].pageIndex &&
                    lieOnEachOther(merged[i].rect, merged[j].rect)
                ) {
                    merged[i] = Segment(
                        merged[i].pageIndex,
                        merged[i].rect.union(merged[j].rect),
                        (merged[i].weight + merged[j].weight),
                    )
                    merged.removeAt(j)
                    restart = true
                    break
                }
            }
            i = if (restart) 0 else i + 1
        }
        return merged
    }

    /** Line boxes of the blocks of the given kinds, by page. */
    private fun protectedRegions(
        ast: OverlayAst,
        kinds: Set<String>,
    ): Map<Int, List<PdfRect>> {
        val result = HashMap<Int, MutableList<PdfRect>>()
        for (block in ast.blocks) {
            if (block.kind !in kinds) continue
            for (line in block.lines) {
                if (line.rect.width > 1f && line.rect.height > 1f) {
                    result.getOrPut(line.pageIndex) { mutableListOf() }.add(line.rect)
                }
            }
        }
        return result
    }

    /**
     * The vertical glyph band of a line: a band of its font size centred in
     * the box, when the box is taller than the font and not swollen.
     */
    private fun glyphBand(box: PdfRect, fontSize: Float?): PdfRect {
        val size = if (fontSize != null && fontSize > 0 && box.height > fontSize && !isSwollen(box, fontSize)) {
            fontSize
        } else {
            return box
        }
        val mid = (box.minY + box.maxY) / 2
        return PdfRect(box.minX, mid - size / 2, box.maxX, mid + size / 2)
    }

    private class TextLine(
        val blockId: String,
        val pageIndex: Int,
        val rect: PdfRect,
        val tolerance: Float, // vertical overlap allowed before the line counts as hidden: a third of the font size
    )

    private fun textLines(ast: OverlayAst): List<TextLine> {
        val visual = setOf("figure", "table", "equation")
        return ast.blocks
            .filterNot { it.kind in visual }
            .flatMap { block ->
                block.lines.map { line ->
                    val band = glyphBand(line.rect, line.fontSize)
                    line.fontSize?.let { size -> TextLine(block.id, line.pageIndex, band, size / 3) } ?: TextLine(block.id, line.pageIndex, band, band.height / 3)
                }
            }
    }

    /** Whether a segment overlaps any drawing enough to cover it. */
    private fun covers(seg: PdfRect, drawings: List<PdfRect>?): Boolean = drawings?.any { drawing ->
        val hit = seg.intersection(drawing) ?: return@any false
        val segArea = seg.area
        hit.area > segArea * 0.10f || hit.area > drawing.area * 0.25f
    } == true

    /** Whether any equation reaches into the segment's patch. */
    private fun reachesInto(seg: PdfRect, equations: List<PdfRect>?): Boolean {
        if (equations == null) return false
        val patch = TranslationTextFitting.patchRect(seg)

        return equations.any { eq ->
            val o = patch.intersection(eq) ?: return@any false
            o.height > 1f && o.width > 8f
        }
    }

    /** Whether a patch hides part of a text line. */
    private fun hides(patch: PdfRect, line: TextLine): Boolean {
        val overlap = patch.intersection(line.rect) ?: return false

        return overlap.height > line.tolerance && overlap.width >= minOf(8f, line.rect.width / 2)
    }

    /** Whether two units' regions overlap enough to clash. */
    private fun collides(rect: PdfRect, other: PdfRect, line: Float): Boolean {
        val overlap = rect.intersection(other) ?: return false
        if (overlap.height <= 4f || overlap.width <= 8f) return false
        if (overlap.height >= line * 0.75f && overlap.width >= minOf(rect.width, other.width) * 0.5f) {
            return true
        }

        return overlap.area > minOf(rect.area, other.area) * 0.15f
    }

    class Ground(
        val regions: Map<String, List<Segment>>,
        val refusals: Map<String, PlaceRefusal>,
    )

    /** Each unit's regions, and the reasons some units may not be painted there. */
    fun ground(
        units: List<ReadingTranslationUnit>,
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        line: Float,
    ): Ground {
        val drawings = protectedRegions(ast, setOf("figure", "table", "equation"))
        val equations = protectedRegions(ast, setOf("equation"))
        val linesByPage = textLines(ast).groupBy { it.pageIndex }
        val regions = LinkedHashMap<String, List<Segment>>()
        val refusals = HashMap<String, PlaceRefusal>()
        val ownBlocks = HashMap<String, Set<String>>()

        for (unit in units) {
            val painted = paintedBlocks(unit, ast, sourceByReadingId) ?: continue
            val segs = segments(painted)
            if (segs.isEmpty()) continue
            regions[unit.id] = segs
            ownBlocks[unit.id] = painted.mapTo(HashSet()) { it.id }

            if (painted.any { b -> b.lines.any { it.fontSize != null && isSwollen(it.rect, it.fontSize) } }) {
                refusals[unit.id] = PlaceRefusal.SWOLLEN_LINE
                continue
            }
            if (segs.any { covers(it.rect, drawings[it.pageIndex]) || reachesInto(it.rect, equations[it.pageIndex]) }) {
                refusals[unit.id] = PlaceRefusal.DRAWING
                continue
            }
            val own = ownBlocks[unit.id] ?: emptySet()
            val hidesForeign = segs.any { seg ->
                val patch = TranslationTextFitting.patchRect(seg.rect)
                (linesByPage[seg.pageIndex] ?: emptyList()).any { textLine ->
                    textLine.blockId !in own && hides(patch, textLine)
                }
            }
            if (hidesForeign) {
                refusals[unit.id] = PlaceRefusal.FOREIGN_LINE
            }
        }

        // Units whose regions clash with each other are both withheld.
        val placeable = regions.keys.filter { it !in refusals }
        for (i in placeable.indices) {
            for (j in i + 1 until placeable.size) {
                val a = placeable[i]
                val b = placeable[j]
                val clash = (regions[a] ?: emptyList()).any { seg ->
                    (regions[b] ?: emptyList()).any { other ->
                        seg.pageIndex == other.pageIndex && collides(seg.rect, other.rect, line)
                    }
                }
                if (clash) {
                    refusals[a] = PlaceRefusal.SHARED_GROUND
                    refusals[b] = PlaceRefusal.SHARED_GROUND
                }
            }
        }
        return Ground(regions, refusals)
    }

    /**
     * The caution a translation carries: formulas it failed to carry, math
     * that differs from the source, or quantities that changed. Null when
     * none applies.
     */
    fun translationCaution(unit: ReadingTranslationUnit, translation: String): TranslationCaution? {
        if (unit.isMasked && !TranslationPaintMath.carriesFormulas(unit.mathMasks, translation)) {
            return TranslationCaution.FORMULAS_UNPAINTED
        }

        // Units that set scripts as typography are compared with their scripts flattened.
        val sourceReading = TranslationPaintMath.reading(unit.maskedText)
        val source = if (sourceReading.setsScriptsAsTypography) {
            TranslationMathFidelity.withScriptsFlattened(unit.text)
        } else {
            unit.text
        }
        val target = if (sourceReading.setsScriptsAsTypography) {
            TranslationMathFidelity.withScriptsFlattened(translation)
        } else {
            translation
        }
        if (TranslationChecks.mathFidelity(source, target).differs) {
            return TranslationCaution.MATH_CHANGED
        }
        if (!sourceReading.keepsQuantities(translation)) {
            return TranslationCaution.QUANTITY_CHANGED
        }
        return null
    }

    fun plan(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
        translations: Map<String, String>,
        cutUnits: Set<String>,
        fitting: TranslationTextFitting,
        ground: Ground? = null,
        bodySize: Float? = null,
        label: TranslationAILabel? = null,
        ): Plan {
        if (translations.isEmpty()) return Plan(items = emptyList(), placeWithheld = emptyMap())
        // Precomputed body size and ground may be passed in; otherwise they are computed here.
        val body = bodySize ?: bodyFontSize(ast, fitting)
        val size = body ?: FALLBACK_BODY_SIZE
        val g = ground ?: this.ground(units, ast, sourceByReadingId, size)
        val place = mutableListOf<Item>()
        val refusals = HashMap<String, PlaceRefusal>()
        val kept = HashSet<String>()

        for (unit in units) {
            val raw = translations[unit.id] ?: continue
            val trimmed = raw.trim()
            if (trimmed.isEmpty() || TranslationChecks.carriesInventedMarkup(unit.text, trimmed)) continue

            val segments = g.regions[unit.id] ?: continue
            // Units whose source contains an e-mail address are not painted over.
            if (EMAIL.containsMatchIn(unit.text)) {
                refusals[unit.id] = PlaceRefusal.CONTACT_LINE
                continue
            }

            if (unit.id in cutUnits) {
                kept.add(unit.id)
                continue
            }
            val reason = g.refusals[unit.id]
            if (reason != null) {
                refusals[unit.id] = reason
                continue
            }

            val caution = translationCaution(unit, trimmed)
            val draw = if (caution != null) trimmed + CAUTION_MARK else trimmed
            val paintedBlocks = paintedBlocks(unit, ast, sourceByReadingId) ?: continue
            val bodyFont = unitFontSize(paintedBlocks, fitting)
            val boxes = segments.map { TranslationTextFitting.usableBox(it.rect) }
            val drawResult = label?.appended(draw) ?: draw
            val floor = if (bodyFont != null) legibleFloor(bodyFont) else ABSOLUTE_LEGIBLE_FLOOR
            val suffixExtra = if (drawResult.startsWith(trimmed)) {
                drawResult.length - trimmed.length
            } else if (drawResult.endsWith(draw)) {
                draw.length - trimmed.length
            } else {
                0
            }
            val fit = fitting.flow(
                drawResult,
                boxes,
                segments.map { it.weight },
                bodyFont ?: size,
                floor,
                suffixExtra,
            )
            if (fit.fontSize < floor) {
                refusals[unit.id] = PlaceRefusal.TOO_SMALL
                continue
            }

            // A fit that leaves the regions mostly empty is not painted.
            if (fitting.fillRatio(fit.slices, boxes, fit.fontSize) < PAINTWORTHY_FILL) {
                refusals[unit.id] = PlaceRefusal.SPARSE
                continue
            }
            val labelStart = label?.labelStart(draw)
            val labelText = if (labelStart != null) {
                drawResult.substring(labelStart).trim()
            } else {
                null
            }
            val exclusives = fit.slices.withIndex().lastOrNull { it.value.isNotBlank() }
            val scripts = raisedScripts(
                raisedMarkRanges(unit.raisedMarks, unit.text, drawResult),
                fit.slices,
                drawResult,
            )
            segments.forEachIndexed { i, seg ->
                val slice = fit.slices.getOrNull(i).orEmpty()
                if (slice.isNotBlank()) {
                    val labelLength = if (i == exclusives?.index && labelText != null && labelText.isNotEmpty() && slice.endsWith(labelText)
                        ) {
                            slice.length - labelText.length
                        } else {
                            null
                        }

                    place.add(
                        Item(
                            pageIndex = seg.pageIndex,
                            rect = seg.rect,
                            text = slice,
                            unitId = unit.id,
                            fontSize = fit.fontSize,
                            labelStart = labelLength,
                            scripts = scripts[i],
                            caution = if (i == exclusives?.index) caution else null,
                        )
                    )
                }
            }
        }
        return Plan(items = place, placeWithheld = refusals, cut = kept)
    }

    /**
     * Ranges in [translation] of the raised marks that occur exactly once,
     * as a whole number, in both [source] and [translation].
     */
    fun raisedMarkRanges(marks: List<String>, source: String, translation: String): List<IntRange> = marks.toSet()
        .mapNotNull { mark ->
            val inTranslation = occurrences(mark, translation).singleOrNull() ?: return@mapNotNull null

            if (occurrences(mark, source).size != 1) {
                null
            } else {
                inTranslation
            }
        }
        .sortedBy { it.first }

    private fun occurrences(number: String, text: String): List<IntRange> {
        val hits = mutableListOf<IntRange>()
        var start = text.indexOf(number)
        while (start >= 0) {
            val end = start + number.length
            val glued = (start > 0 && text[start - 1].isDigit()) || (end < text.length && text[end].isDigit())
            if (!glued) hits.add(start until end)
            start = text.indexOf(number, start + 1)
        }
        return hits
    }

    /**
     * Raised runs per slice: each range mapped into the slice that contains
     * it. When the slices cannot be located in [translation], nothing is raised.
     */
    private fun raisedScripts(
        draws: List<IntRange>,
        slices: List<String>,
        translation: String,
    ): List<List<ScriptRun>> {
        val out = List(slices.size) { mutableListOf<ScriptRun>() }
        if (draws.isEmpty()) return out

        val ranges = sliceRanges(slices, translation) ?: return out

        for (range in draws) {
            for ((i, bound) in ranges.withIndex()) {
                if (bound != null && range.first in bound && range.last in bound) {
                    out[i].add(ScriptRun(range.first - bound.first, range.count(), true))
                    break
                }
            }
        }
        return out
    }

    private fun sliceRanges(slices: List<String>, translation: String): List<IntRange?>? {
        val out = mutableListOf<IntRange?>()
        var from = 0

        for (slice in slices) {
            if (slice.isEmpty()) {
                out.add(null)
                continue
            }

            val at = translation.indexOf(slice, from).takeIf { it >= 0 } ?: return null

            if ((from until at).any { !translation[it].isWhitespace() }) return null

            from = at + slice.length
            out.add(at until from)

        }

        return out

    }

    /** Each paintable unit's regions, grouped by page. */
    fun unitRegionsByPage(
        ast: OverlayAst,
        sourceByReadingId: Map<String, String>,
        units: List<ReadingTranslationUnit>,
    ): Map<Int, List<UnitRegion>> {
        val result = mutableMapOf<Int, MutableList<UnitRegion>>()
        for (unit in units) {
            val painted = paintedBlocks(unit, ast, sourceByReadingId) ?: continue

            for (seg in segments(painted)) {
                result.getOrPut(seg.pageIndex) { mutableListOf() }.add(UnitRegion(unit.id, seg.rect))
            }
        }
        return result
    }

    /** How many distinct units in front are withheld for placement reasons. */
    fun placeKeptCount(keptForPlace: Set<String>, unitsInFront: List<String>): Int {
        return unitsInFront.distinct().count { keptForPlace.contains(it) }
    }

    /** Units on the given pages and on the page after the last of them. */
    fun unitsInFront(pages: List<Int>, unitsByPage: Map<Int, List<String>>): List<String> {
        if (pages.isEmpty()) return emptyList()

        val end = pages.max() + 1

        return (pages + end).flatMap { unitsByPage[it] ?: emptyList() }
    }

    fun unitsByPage(regions: Map<Int, List<UnitRegion>>): Map<Int, List<String>> {
        val map = mutableMapOf<Int, List<String>>()
        for ((num, value) in regions) {
            val ids = value.map { it.unitId }.toSet().toList()
            map[num] = ids
        }
        return map
    }

    /**
     * The index range of [units] spanning the units in front of [pages];
     * empty when none of them is.
     */
    fun visibleUnitRange(
        units: List<ReadingTranslationUnit>,
        pages: List<Int>,
        unitsByPage: Map<Int, List<String>>,
    ): IntRange {
        val visible = unitsInFront(pages, unitsByPage).toHashSet()
        var first = -1
        var last = -1

        units.forEachIndexed { index, unit ->
            if (visible.contains(unit.id)) {
                if (first < 0) first = index

                last = index
            }

        }

        if (first < 0) {
            return IntRange.EMPTY
        }

        return first..last
    }

    /**
     * Which unit a tap means: the smallest region under the point, padded a
     * little. Otherwise, when [reachesBelow], the nearest region below the
     * point that spans its x.
     */
    fun unitAt(x: Float, y: Float, regions: List<UnitRegion>?, reachesBelow: Boolean = true): String? {
        regions?.let {
            var bestArea: UnitRegion? = null

            for (r in it) {
                val padded = r.rect.insetBy(-3f, -3f)
                if (padded.contains(x, y) && (bestArea == null || r.rect.area < bestArea.rect.area)) {
                    bestArea = r
                }
            }

            bestArea?.let { return it.unitId }

            if (!reachesBelow) return null

            var nearest: UnitRegion? = null

            for (r in it) {
                if (r.rect.minX <= x &&
                        x <= r.rect.maxX &&
                        r.rect.maxY <= y &&
                        (nearest == null || r.rect.maxY > nearest.rect.maxY)
                ) {
                    nearest = r
                }
            }
            return nearest?.unitId
        }
        return null
    }

    data class UnitRegion(val unitId: String, val rect: PdfRect)

    class Plan(
        val items: List<Item>,
        val placeWithheld: Map<String, PlaceRefusal>,
        /** Units listed as cut; they are not painted. */
        val cut: Set<String> = emptySet(),
    ) {
        /** Units withheld for placement reasons. */
        val keptForPlace: Set<String>
            get() = placeWithheld.keys

        /** One-line account of the plan: units, translated, painted, marked with cautions, and kept with reasons. */
        fun summary(units: Int, translated: Int): String {
            val painted = items.map { it.unitId }.toHashSet().size
            val caution = items.mapNotNull { item -> item.caution?.let { item.unitId to it.wire } }
                .toMap()
                .values
                .groupingBy { it }
                .eachCount()
                .toSortedMap()
            val gaveUp = (cut.map { TranslationCaution.CUT.wire } + placeWithheld.values.map { it.wire })
                .groupingBy { it }
                .eachCount()
                .toSortedMap()
            val otherKept = (translated - painted - cut.size - placeWithheld.size).coerceAtLeast(0)
            val parts = gaveUp.entries.map { "${it.key} ${it.value}" } + listOfNotNull(otherKept.takeIf { it > 0 }?.let { "other $it" })
            val mark = if (caution.isEmpty()) {
                ""
            } else {
                " · marked " + caution.entries.map { "${it.key} ${it.value}" }.joinToString(", ")
            }

            return "units $units · translated $translated · painted $painted" + mark +
                (if (parts.isEmpty()) "" else " · kept " + parts.joinToString(", "))
        }
    }

    data class Item(
        val pageIndex: Int,
        val rect: PdfRect,
        val text: String,
        val unitId: String,
        val fontSize: Float,
        /** Where the appended label starts within [text]. */
        val labelStart: Int? = null,
        /** Raised runs within [text]. */
        val scripts: List<ScriptRun> = emptyList(),
        /** The caution this slice carries, if any. */
        val caution: TranslationCaution? = null,
    ) {
        /**
         * The range of [CAUTION_MARK] when it sits right before the label,
         * or at the end of [text] when there is no label.
         */
        val cautionRange: IntRange?
            get() {
                caution ?: return null

                val payload = labelStart ?: text.length
                val markStart = payload - CAUTION_MARK.length

                if (markStart < 0 || !text.startsWith(CAUTION_MARK, markStart)) return null

                return markStart until payload
            }

        /** The label within [text], if one was split off. */
        val labelRange: IntRange?
            get() = labelStart?.takeIf { it in 0 until text.length }?.let { start -> start until text.length }
    }

    /** Why a unit's translation is not painted. */
    enum class PlaceRefusal(val wire: String) {
        SWOLLEN_LINE("swollen_line"), // a line box spans more than one line
        DRAWING("drawing"), // the region covers a figure, table or equation
        FOREIGN_LINE("foreign_line"), // the patch would hide another block's line
        SHARED_GROUND("shared_ground"), // the region clashes with another unit's region
        TOO_SMALL("too_small"),
        SPARSE("sparse"), // the fit fills too little of the region
        CONTACT_LINE("contact_line"), // the source contains an e-mail address
    }

    enum class TranslationCaution(val wire: String) { CUT("cut"), FORMULAS_UNPAINTED("formulas_unpainted"), MATH_CHANGED("math_changed"), QUANTITY_CHANGED("quantity_changed") }

    class Prepared(
        val bodySize: Float?,
        val ground: Ground,
        val unitRegionsByPage: Map<Int, List<UnitRegion>>,
        val unitsByPage: Map<Int, List<String>>,
    ) {
        companion object {
            fun of(
                ast: OverlayAst,
                sourceByReadingId: Map<String, String>,
                units: List<ReadingTranslationUnit>,
                fitting: TranslationTextFitting,
            ): Prepared {
                val size = TranslationPageOverlayLayout.bodyFontSize(ast, fitting)
                val g = TranslationPageOverlayLayout.ground(units, ast, sourceByReadingId, size ?: TranslationPageOverlayLayout.FALLBACK_BODY_SIZE)
                val regions = TranslationPageOverlayLayout.unitRegionsByPage(ast, sourceByReadingId, units)
                return Prepared(size, g, regions, TranslationPageOverlayLayout.unitsByPage(regions))
            }
        }
    }
}
