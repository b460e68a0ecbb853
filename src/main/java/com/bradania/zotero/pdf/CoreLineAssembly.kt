package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.core.CoreAssembledLines
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.reading.SectionAnchor
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Builds a page's reading lines from core glyphs, falling back to the line merger
 * when the page's characters and assembled lines do not agree
 */
internal object CoreLineAssembly {
    const val EXTRA_WORD_GAP_EM = 0.15f

    class PageLines(
        val lines: List<ReadingLine>,
        /** Whether a character to glyph join was available for the page */
        val throughCoreGlyphs: Boolean,
        /** Glyph for each page character, when the glyphs hold units for the page rotation */
        val characterGlyphs: IntArray?,
    )

    private class Glyphless(
        /** Characters read into the line holding this anchor glyph */
        val after: Map<Int, IntArray>,
        /** Characters read into the next line, before this anchor glyph */
        val leading: Map<Int, IntArray>,
        /** Characters read as lines of their own, each group in character order */
        val alone: List<IntArray>,
    )

    /** Whether live characters line up with live glyphs for this page */
    fun reads(
        join: CoreGlyphJoin?,
        assembled: CoreAssembledLines?,
        pageIndex: Int,
    ): Boolean =
        join != null && assembled != null && !assembled.truncated && assembled.page == pageIndex

    /**
     * Truncated glyphs are treated as absent.
     */
    fun usable(glyphs: CorePageGlyphs?): CorePageGlyphs? =
        glyphs?.takeUnless { it.truncated }

    /**
     * Core lines when the page agrees with them, otherwise word quads run through
     * the line merger
     *
     * `rotation` is only read when characters join with glyphs
     */
    suspend fun pageLines(
        pageIndex: Int,
        glyphs: CorePageGlyphs?,
        styles: CharStyles?,
        rects: FloatArray?,
        rotation: suspend () -> Int,
        sectionAnchors: List<SectionAnchor>,
        debug: (String) -> Unit,
        glyphClip: suspend () -> IntArray?,
        fallback: suspend () -> List<ReadingLine>,
    ): PageLines {
        // Without styles there is nothing to join, so the fallback lines are used.
        if (styles == null) return PageLines(fallback(), throughCoreGlyphs = false, characterGlyphs = null)
        val usable = usable(glyphs)
        val join = usable?.let { CoreGlyphJoin.of(styles, it) }
        // Character glyphs are only kept when the glyphs hold units for the page rotation
        val characterGlyphs = join?.takeIf { CoreGlyphJoin.holdsUnits(usable!!, rotation()) }?.glyphOfCharacter
        val lines = usable?.lines
        val assembled = if (reads(join, lines, pageIndex)) {
            lines(join!!, lines!!, sectionAnchors, characterGlyphs, pageIndex)
        } else if (rects == null) {
            emptyList()
        } else {
            val merger = if (join != null) {
                // The joined characters supply hiding, artifacts and unit glyphs
                ReadingLineMerger(
                    source = ProbeLineSource(
                        styles = join.styles, rectValues = rects,
                        hiddenCharacters = join.hidden, artifactOfCharacter = join.artifactOfCharacter,
                        sectionAnchors = sectionAnchors, glyphOfCharacter = characterGlyphs,
                    ),
                    debug = debug,
                )
            } else {
                // Without a join, the glyph clip stands in
                ReadingLineMerger(
                    source = ProbeLineSource(
                        styles = styles, rectValues = rects,
                        glyphClip = glyphClip(), sectionAnchors = sectionAnchors,
                    ),
                    debug = debug,
                )
            }
            merger.lines(pageIndex)
        }
        // throughCoreGlyphs is true whenever a join exists, even when the merger built the lines.
        return PageLines(assembled, throughCoreGlyphs = join != null, characterGlyphs = characterGlyphs)
    }

    /** A page's lines assembled from its read quad buffer */
    fun lines(
        join: CoreGlyphJoin,
        assembled: CoreAssembledLines,
        sectionAnchors: List<SectionAnchor>,
        unitGlyphs: IntArray?,
        pageIndex: Int,
    ): List<ReadingLine> {
        val glyphOfCharacter = join.glyphOfCharacter
        val glyphCount = join.glyphs.count
        // Characters of each glyph, in character order
        val perGlyph = IntArray(glyphCount)
        // A bucket fill in two passes. Glyphs outside 0 until glyphCount, such as -1 for unjoined
        // characters, are skipped. For glyphOfCharacter [0, -1, 0, 1] this gives perGlyph [2, 1]
        // and charactersOfGlyph [[0, 2], [3]].
        for (glyph in glyphOfCharacter) {
            if (glyph in 0 until glyphCount) perGlyph[glyph]++
        }
        val charactersOfGlyph = Array(glyphCount) { IntArray(perGlyph[it]) }
        val filled = IntArray(glyphCount)
        // Characters are visited in ascending order, so each bucket comes out in character order.
        // filled holds the next free slot of each glyph.
        for (character in glyphOfCharacter.indices) {
            val glyph = glyphOfCharacter[character]
            if (glyph in 0 until glyphCount) charactersOfGlyph[glyph][filled[glyph]++] = character
        }
        val reader = CoreLineReader(
            PageCharacters(
                styles = join.styles,
                hidden = join.hidden,
                artifactOfCharacter = join.artifactOfCharacter,
                sectionAnchors = sectionAnchors,
                glyphOfCharacter = unitGlyphs,
            ),
        )
        val glyphless = glyphless(join, assembled)
        val horizontal = mutableListOf<ReadingLine>()
        val vertical = mutableListOf<ReadingLine>()
        for (index in 0 until assembled.count) {
            val glyphs = assembled.glyphs(index)
            val direction = assembled.direction(index)
            if (direction == 0) {
                horizontal += reader.coreLines(
                    glyphs,
                    charactersOfGlyph,
                    assembled.has(index, 8),
                    glyphless.after,
                    glyphless.leading,
                )
            } else {
                reader.coreTurnedLine(
                    glyphs,
                    charactersOfGlyph,
                    glyphless.after,
                    glyphless.leading,
                    direction,
                )?.let { vertical += it }
            }
        }
        val orphans = mutableListOf<ReadingLine>()
        for (group in glyphless.alone) {
            reader.characterLine(group)?.let { orphans += it }
        }
        val kept = withoutStamps(horizontal, vertical, pageIndex == 0, orphans)
        // Glyph lines in rows, merged with the kept turned and character lines by descending top
        return mergedByTop(
            lines = inRows(horizontal),
            merged = kept.sortedByDescending { top(it) },
        )
    }

    private fun glyphless(join: CoreGlyphJoin, assembled: CoreAssembledLines): Glyphless {
        val styles = join.styles
        val glyphOfCharacter = join.glyphOfCharacter
        val hidden = join.hidden
        fun placed(index: Int): Boolean = glyphOfCharacter[index] >= 0 && hidden?.get(index) != true
        val candidates = (0 until styles.count).filter { index ->
            val unicode = styles.unicode(index)
            // Only unjoined, visible, non-space characters with a positive width and height are
            // candidates, where top is the larger y.
            glyphOfCharacter[index] < 0 && hidden?.get(index) != true && unicode > 32 &&
                unicode != 65534 && !CoreGlyphJoin.isSpaceCharacter(unicode) &&
                !CoreGlyphJoin.isZeroWidth(unicode) && styles.right(index) > styles.left(index) &&
                styles.top(index) > styles.bottom(index)
        }
        if (candidates.isEmpty()) return Glyphless(emptyMap(), emptyMap(), emptyList())
        // On the reading line each center actually falls inside, else the run
        // between placed neighbors reading together
        val lineOfGlyph = IntArray(join.glyphs.count) { -1 }
        for (line in 0 until assembled.count) {
            for (glyph in assembled.glyphs(line)) {
                // A glyph listed on several lines keeps the last line that lists it.
                if (glyph in lineOfGlyph.indices) lineOfGlyph[glyph] = line
            }
        }
        fun inside(line: Int, field: Int): Boolean {
            // The tolerance is the font size when positive, else the box height. With size 10 and
            // a line spanning x 100 to 200, centers from 90 to 210 are accepted.
            val height = styles.size(field).takeIf { it > 0f }?.toDouble()
                ?: (styles.top(field) - styles.bottom(field)).toDouble()
            val centerX = (styles.left(field) + styles.right(field)) / 2.0
            val centerY = (styles.top(field) + styles.bottom(field)) / 2.0
            return centerX >= assembled.minX(line) - height && centerX <= assembled.maxX(line) + height &&
                centerY >= assembled.minY(line) - height && centerY <= assembled.maxY(line) + height
        }
        val after = HashMap<Int, MutableList<Int>>()
        val leading = HashMap<Int, MutableList<Int>>()
        val runs = mutableListOf<MutableList<Int>>()
        for (field in candidates) {
            // The nearest neighbors skip hidden and unjoined characters. A side with no such
            // neighbor gives line -1.
            val earlier = (field - 1 downTo 0).firstOrNull { placed(it) }?.let(glyphOfCharacter::get)
            val later = ((field + 1) until styles.count).firstOrNull { placed(it) }?.let(glyphOfCharacter::get)
            val earlierLine = earlier?.takeIf { it in lineOfGlyph.indices }?.let { lineOfGlyph[it] } ?: -1
            val laterLine = later?.takeIf { it in lineOfGlyph.indices }?.let { lineOfGlyph[it] } ?: -1
            when {
                // Both neighbors on one line, or a center near the earlier line, attach the
                // character after the earlier glyph.
                earlierLine >= 0 && (earlierLine == laterLine || inside(earlierLine, field)) ->
                    after.getOrPut(earlier!!) { mutableListOf() } += field
                laterLine >= 0 && inside(laterLine, field) -> {
                    // Nearest earlier glyph on the later neighbor's line
                    val laterGlyphs = assembled.glyphs(laterLine)
                    // When the later glyph is missing from its own line, indexOf gives -1, the
                    // range is empty and the character goes to leading. Entries below zero are
                    // skipped when looking for the anchor.
                    val anchor = (laterGlyphs.indexOf(later!!) - 1 downTo 0)
                        .map { laterGlyphs[it] }
                        .firstOrNull { it >= 0 }
                    if (anchor != null) {
                        after.getOrPut(anchor) { mutableListOf() } += field
                    } else {
                        leading.getOrPut(later) { mutableListOf() } += field
                    }
                }
                else -> {
                    val last = runs.lastOrNull()
                    // A character joins the previous run only when no placed character lies
                    // between them and their vertical extents overlap. Otherwise it starts a new
                    // run.
                    if (last != null && !((last.last() + 1) until field).any { placed(it) } &&
                        minOf(styles.top(last.last()), styles.top(field)) >
                        maxOf(styles.bottom(last.last()), styles.bottom(field))
                    ) {
                        last += field
                    } else {
                        runs += mutableListOf(field)
                    }
                }
            }
        }
        return Glyphless(after.mapValues { it.value.toIntArray() }, leading.mapValues { it.value.toIntArray() }, runs.map { it.toIntArray() })
    }

    /**
     * Drops turned runs classified as margin stamps, along with the character
     * lines that fall inside them
     */
    private fun withoutStamps(
        horizontal: List<ReadingLine>,
        vertical: List<ReadingLine>,
        firstPage: Boolean,
        orphans: List<ReadingLine>,
    ): List<ReadingLine> {
        // With no turned lines nothing can be a stamp, so every character line is kept.
        if (vertical.isEmpty()) return orphans
        val turnedRuns = vertical.filter(::isRun)
        if (turnedRuns.isEmpty()) return vertical + orphans
        fun piece(line: ReadingLine, turned: Boolean) =
            LineFragment(line.rect, line.fontSize.toFloat(), line.text, joinsNext = line.joinsNext, sideways = turned)
        // Glyph lines and the turned lines that are not runs
        val pieces = horizontal.map { piece(it, turned = false) } +
            vertical.filterNot(::isRun).map { piece(it, turned = true) }
        // stamps holds indices into turnedRuns.
        val stamps = PageLineGeometry.marginStamps(pieces, turnedRuns.map { piece(it, turned = true) }, firstPage)
        // Identity, so equal-looking lines are not removed together
        val stamped = Collections.newSetFromMap(IdentityHashMap<ReadingLine, Boolean>())
        turnedRuns.forEachIndexed { index, run ->
            if (index in stamps || MarginStamps.isVerticalWriting(run.text)) stamped += run
        }
        // A character line is dropped when its center lies inside a stamped run's box.
        return vertical.filterNot { it in stamped } + orphans.filterNot { inStamp(stamped, it) }
    }

    private fun inStamp(stamped: Set<ReadingLine>, line: ReadingLine): Boolean {
        val x = (line.rect.left + line.rect.right) / 2f
        val y = (line.rect.top + line.rect.bottom) / 2f
        return stamped.any { run ->
            x >= run.rect.left && x <= run.rect.right && y >= minOf(run.rect.top, run.rect.bottom) && y <= top(run)
        }
    }

    /** The higher of the line's two vertical edges */
    private fun top(line: ReadingLine) = maxOf(line.rect.top, line.rect.bottom)

    /** Whether the line's box has the shape of a vertical run */
    private fun isRun(line: ReadingLine): Boolean = MarginStamps.isVerticalRun(
        line.rect.right - line.rect.left,
        top(line) - minOf(line.rect.top, line.rect.bottom),
    )

    /**
     * Groups lines into rows from the top down, each row read left to right
     */
    private fun inRows(lines: List<ReadingLine>): List<ReadingLine> {
        if (lines.size < 2) return lines
        data class Row(val rect: RectF, val height: Float, val entries: MutableList<ReadingLine>)
        val rows = mutableListOf<Row>()
        for (line in lines.sortedByDescending { maxOf(it.rect.top, it.rect.bottom) }) {
            // Top and bottom are reordered so that top is the larger y and height is never
            // negative.
            val rect = RectF(
                line.rect.left, maxOf(line.rect.top, line.rect.bottom),
                line.rect.right, minOf(line.rect.top, line.rect.bottom),
            )
            val height = rect.top - rect.bottom
            // The first row in top-down order wins, measured against the row's height rather than
            // the line's.
            val index = rows.indexOfFirst { PageLineGeometry.sameRow(it.rect, rect, it.height) }
            if (index < 0) {
                rows += Row(RectF(rect), height, mutableListOf(line))
            } else {
                val row = rows[index]
                PageLineGeometry.overlap(row.rect, rect).let { overlap ->
                    if (overlap > minOf(height, row.height) * 0.5f) {
                        row.rect.set(PageLineGeometry.union(row.rect, rect))
                        // copy keeps the same rect and entries, so the union above and the add
                        // below still reach this row.
                        rows[index] = row.copy(height = maxOf(row.height, height))
                    }
                }
                row.entries += line
            }
        }
        // Rows were created in descending top order. Within a row the stable sort keeps equal
        // lefts in top order.
        return rows.flatMap { row -> row.entries.sortedBy { it.rect.left } }
    }

    /** Merges two streams sorted by descending top in one stable pass */
    private fun mergedByTop(lines: List<ReadingLine>, merged: List<ReadingLine>): List<ReadingLine> {
        if (merged.isEmpty()) return lines
        if (lines.isEmpty()) return merged
        val out = ArrayList<ReadingLine>(lines.size + merged.size)
        var i = 0
        var m = 0
        while (i < lines.size || m < merged.size) {
            // Ties take the glyph stream's line first
            val takeMerged = m < merged.size && (i >= lines.size || !(top(lines[i]) >= top(merged[m])))
            out += if (takeMerged) merged[m++] else lines[i++]
        }
        return out
    }
}
