package com.bradania.zotero.pdf

import com.bradania.zotero.core.CorePageGlyphs
import kotlin.math.abs
import kotlin.math.absoluteValue
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * The match between a page's two text streams: for every character of the flattened page text,
 * the position of the glyph that drew it.
 */
class CoreGlyphJoin private constructor(
    val glyphOfCharacter: IntArray,
    val glyphs: CorePageGlyphs,
    val styles: CharStyles,
    val hidden: BooleanArray?,
) {
    /**
     * The artifact kind of each character's glyph: -1 where the character has no glyph, 0 where
     * the glyph is no artifact, `kind.ordinal + 1` where it is one. Null when the page has no
     * artifacts at all.
     */
    val artifactOfCharacter: IntArray? =
        if (glyphs.artifacts.isEmpty()) null
        else IntArray(glyphOfCharacter.size) { character ->
            val glyph = glyphOfCharacter[character]
            // The character has no glyph.
            if (glyph < 0) -1
            else when (val kind = glyphs.artifactKind(glyph)) {
                null -> 0
                else -> kind.ordinal + 1
            }
        }

    companion object {
        /** How far from a character's origin its glyph may sit: a tenth of its size, at least half a point. */
        fun reach(size: Double): Double = max(0.5, size * 0.1)

        /** How many of a page's characters must find their glyph before the join is trusted. */
        const val MIN_MATCHED_SHARE = 0.9

        /**
         * Grid cell side in points.
         */
        private const val CELL = 4.0
        /**
         * Distance in points below which two origins count as the same place.
         */
        private const val SAME_PLACE = 0.01

        /**
         * A baseline x component above 0.999 counts as upright, which is within about 2.6 degrees
         * of horizontal.
         */
        private const val UPRIGHT = 0.999

        /** Ascent and descent, in ems, assumed for a turned glyph whose font is unknown. */
        private const val TURNED_ROW_ABOVE = 0.75
        private const val TURNED_ROW_BELOW = 0.25
        private const val TURNED_SLACK = 0.5
        private const val TURNED_ROW_MIDDLE = 0.25

        /** Trait bits a glyph must not carry for [canReportDropped] to count it. */
        private const val NEVER_DROPPED = 61

        /** A font name without the subset tag (six capitals and a '+') that embedded subsets carry. */
        fun withoutSubsetTag(name: String): String {
            // The length check leaves a non-empty name after the tag. "ABCDEF+Helv" gives "Helv",
            // while "ABCDEF+" alone is returned unchanged.
            if (name.length > 7 && name[6] == '+') {
                for (index in 0 until 6) {
                    if (name[index] !in 'A'..'Z') return name
                }
                return name.substring(7)
            }
            return name
        }

        /**
         * Links every character to its glyph, or returns null when the streams cannot be trusted to line up:
         * when the glyph trace is truncated or empty, or when fewer than [MIN_MATCHED_SHARE] of the placed,
         * visible characters find a glyph.
         */
        fun of(
            pdfium: CharStyles,
            glyphs: CorePageGlyphs,
        ): CoreGlyphJoin? {
            if (glyphs.truncated || glyphs.count == 0) return null
            val characterCount = pdfium.count
            val glyphOf = glyphOfCharacter(
                count = characterCount,
                x = { pdfium.originX(it).toDouble() },
                y = { pdfium.originY(it).toDouble() },
                size = { pdfium.size(it).toDouble() },
                font = { pdfium.fontName(it) },
                made = { pdfium.isGenerated(it) },
                glyphCount = glyphs.count,
                glyphX = glyphs::originX,
                glyphY = glyphs::originY,
                glyphFont = glyphs::fontName,
                isSpace = { isSpaceCharacter(pdfium.unicode(it)) },
                isBlank = { glyphs.has(it, 8) },
                isInkless = { isZeroWidth(pdfium.unicode(it)) },
            )
            var visibles = 0
            var joined = 0
            for (character in 0 until characterCount) {
                if (pdfium.isGenerated(character) || pdfium.originX(character).isNaN() || pdfium.originY(character).isNaN()) continue
                val codePoint = pdfium.unicode(character)
                if (codePoint <= 0x20 || isSpaceCharacter(codePoint) || isZeroWidth(codePoint)) continue
                visibles++
                if (glyphOf[character] >= 0) joined++
            }
            // Turned characters have no origin and are excluded from the count, so joinTurned
            // cannot lift a page over the threshold. With 100 visible characters, 89 joined is
            // rejected and 90 passes.
            if (visibles == 0 || joined < visibles * MIN_MATCHED_SHARE) return null
            // This fills glyphOf in place and must run before facesOf and the ink and hidden
            // arrays, so that turned matches get fonts and flags too.
            joinTurned(pdfium, glyphs, glyphOf)
            // Fonts and sizes taken from the joined glyphs.
            val styles = facesOf(pdfium, glyphOf, glyphs)
            // 1 where a character's glyph is on the paper, -1 where it is off it, 0 where it has no glyph.
            val offPaper = offThePaper(glyphs)
            val ink = IntArray(glyphOf.size) { character ->
                val glyph = glyphOf[character]
                when {
                    glyph < 0 -> 0
                    offPaper[glyph] -> -1
                    else -> 1
                }
            }
            val hidden = BooleanArray(glyphOf.size) { character ->
                val glyph = glyphOf[character]
                // Flag 2 on the glyph marks the character hidden before HiddenGlyphs widens that
                // to whole words.
                glyph >= 0 && glyphs.has(glyph, 2)
            }
            return CoreGlyphJoin(
                glyphOfCharacter = glyphOf,
                glyphs = glyphs,
                styles = styles,
                hidden = HiddenGlyphs.ofWords(styles, ink, hidden),
            )
        }

        /**
         * Links every character of the text stream with the glyph it came from, or -1 when no glyph
         * is near enough to claim it.
         *
         * A character at the same place as the previous joined one looks for another glyph at the
         * previous glyph's place; finding none, it shares the previous glyph unless it is inkless.
         * Generated characters and characters or glyphs without finite coordinates stay unlinked.
         */
        fun glyphOfCharacter(
            count: Int,
            x: (Int) -> Double,
            y: (Int) -> Double,
            size: (Int) -> Double,
            font: (Int) -> String,
            made: (Int) -> Boolean,
            glyphCount: Int,
            glyphX: (Int) -> Double,
            glyphY: (Int) -> Double,
            glyphFont: (Int) -> String,
            isSpace: (Int) -> Boolean,
            isBlank: (Int) -> Boolean,
            isInkless: (Int) -> Boolean,
        ): IntArray {
            val grid = HashMap<Long, MutableList<Int>>()
            for (glyph in 0 until glyphCount) {
                val atX = glyphX(glyph)
                val atY = glyphY(glyph)
                if (!atX.isFinite() || !atY.isFinite()) continue
                // Each glyph goes into exactly one CELL-sized bucket. Glyphs without finite
                // origins are never bucketed, so they are never found.
                grid.getOrPut(glyphKey(floor(atX / CELL).toLong(), floor(atY / CELL).toLong())) { ArrayList(2) }.add(glyph)
            }
            val taken = BooleanArray(glyphCount)
            val glyphOf = IntArray(count) { -1 }
            var previous = -1
            var previousX = Double.NaN
            var previousY = Double.NaN
            for (character in 0 until count) {
                val atX = x(character)
                val atY = y(character)
                if (made(character) || !atX.isFinite() || !atY.isFinite()) {
                    // Clearing previousX stops a character after a skipped one from being treated
                    // as stacked on an earlier glyph.
                    previousX = Double.NaN
                    continue
                }
                val fontName = withoutSubsetTag(font(character))
                val requireBlank = isInkless(character)
                // Inkless and space characters may take blank glyphs; inkless ones must.
                val allowBlank = requireBlank || isSpace(character)
                // Two characters share a place only when both coordinates differ by under
                // SAME_PLACE. previousX is cleared whenever a character is skipped or unmatched,
                // so sharing never bridges a gap in the stream.
                if (!previousX.isNaN() && previous >= 0 && abs(previousX - atX) < SAME_PLACE && abs(previousY - atY) < SAME_PLACE) {
                    val sameSpot = bestGlyph(
                        grid, taken, glyphX, glyphY, isBlank, previous, glyphFont,
                        glyphX(previous), glyphY(previous), SAME_PLACE,
                        fontName, allowBlank, requireBlank,
                    )
                    if (sameSpot >= 0) {
                        taken[sameSpot] = true
                        glyphOf[character] = sameSpot
                        // previousX and previousY are left alone, so a further stacked character
                        // is still compared with the first character's place.
                        previous = sameSpot
                    } else if (!requireBlank) {
                        // No other glyph at this place: share the previous character's glyph.
                        glyphOf[character] = previous
                    }
                    // A stacked character never falls back to the radius search. An inkless one
                    // with no blank glyph at that spot stays at -1.
                    continue
                }
                val characterSize = size(character)
                val found = bestGlyph(
                    grid, taken, glyphX, glyphY, isBlank, previous, glyphFont, atX, atY,
                    reach(if (characterSize > 0) characterSize else 10.0),
                    fontName, allowBlank, requireBlank,
                )
                if (found >= 0) {
                    taken[found] = true
                    glyphOf[character] = found
                    previous = found
                    previousX = atX
                    previousY = atY
                } else {
                    // previous keeps the last matched glyph, so the next search still prefers
                    // glyphs drawn after it.
                    previousX = Double.NaN
                }
            }
            return glyphOf
        }

        /**
         * The lowest-indexed free glyph within `radius` points of (`x`, `y`). Blank glyphs are taken only
         * when `allowSpace` is set, and only blank ones when `requireSpace` is set.
         */
        private fun bestGlyph(
            grid: Map<Long, List<Int>>, taken: BooleanArray,
            glyphX: (Int) -> Double, glyphY: (Int) -> Double, glyphSpace: (Int) -> Boolean,
            lastGlyph: Int,
            glyphFont: (Int) -> String,
            x: Double, y: Double, radius: Double, font: String, allowSpace: Boolean,
            requireSpace: Boolean,
        ): Int {
            var best = -1
            var bestAfter = -1
            var bestFontAfter = -1
            var bestFont = -1
            // Every cell the square of side 2 × radius touches is scanned, so a radius wider than
            // CELL still works. At x = 10 with radius 1, that is column floor(9 / 4) through
            // floor(11 / 4), column 2 alone.
            var col = floor((x - radius) / CELL).toLong()
            val maxCol = floor((x + radius) / CELL).toLong()
            while (col <= maxCol) {
                var row = floor((y - radius) / CELL).toLong()
                val maxRow = floor((y + radius) / CELL).toLong()
                while (row <= maxRow) {
                    grid[glyphKey(col, row)]?.forEach { glyph ->
                        if (!taken[glyph] && abs(glyphX(glyph) - x) <= radius && abs(glyphY(glyph) - y) <= radius
                            && (allowSpace || !glyphSpace(glyph)) && (!requireSpace || glyphSpace(glyph))) {
                            // lastGlyph is the previous character's glyph. Preferring later
                            // indices keeps matches in drawing order when several glyphs are in
                            // reach.
                            if (glyph > lastGlyph && (bestAfter < 0 || glyph < bestAfter)) bestAfter = glyph
                            if (best < 0 || glyph < best) best = glyph
                            if (glyphFont(glyph) == font) {
                                if (glyph > lastGlyph && (bestFontAfter < 0 || glyph < bestFontAfter)) bestFontAfter = glyph
                                if (bestFont < 0 || glyph < bestFont) bestFont = glyph
                            }
                        }
                    }
                    row++
                }
                col++
            }
            // A glyph after the last one in the character's own font first, then any in that font,
            // then any after the last one, then any at all.
            return when {
                bestFontAfter >= 0 -> bestFontAfter
                bestFont >= 0 -> bestFont
                bestAfter >= 0 -> bestAfter
                else -> best
            }
        }

        /**
         * Joins characters that have no origin to free glyphs that do not run left to right, where the
         * centre of the character's box lies in the glyph's padded box. Candidate pairs are ranked by
         * font agreement, by how far the centre lies outside the glyph's row, then by distance, and are
         * taken greedily.
         */
        private fun joinTurned(
            pdfium: CharStyles,
            glyphs: CorePageGlyphs,
            glyphOf: IntArray,
        ) {
            // Glyphs that do not run left to right and have a finite origin.
            val relative = (0 until glyphs.count).filter { glyph ->
                !(glyphs.baselineDx(glyph) > UPRIGHT) && abs(glyphs.originX(glyph)) <= Double.MAX_VALUE && abs(glyphs.originY(glyph)) <= Double.MAX_VALUE
            }
            if (relative.isEmpty()) return
            val taken = BooleanArray(glyphs.count)
            // Glyphs already claimed by the origin-based join stay out of reach.
            for (glyph in glyphOf) if (glyph >= 0) taken[glyph] = true
            // Each glyph's ink box, padded by half a point, followed by the middle of its row.
            val boxes = HashMap<Int, DoubleArray>(relative.size * 2)
            for (glyph in relative) {
                val font = glyphs.fonts.getOrNull(glyphs.font(glyph))
                val size = glyphs.size(glyph)
                val above = ((font?.above ?: TURNED_ROW_ABOVE) * size)
                val below = ((font?.below ?: TURNED_ROW_BELOW) * size)
                val cosine = glyphs.baselineDx(glyph)
                val sine = glyphs.baselineDy(glyph)
                val advance = glyphs.advance(glyph)
                val originX = glyphs.originX(glyph)
                val originY = glyphs.originY(glyph)
                // These are the box corners: origin and origin plus advance along the baseline,
                // each pushed below or above across it.
                val xs = doubleArrayOf(
                    originX + below * sine, originX + advance * cosine + below * sine,
                    originX - above * sine, originX + advance * cosine - above * sine,
                )
                val ys = doubleArrayOf(
                    originY - below * cosine, originY + advance * sine - below * cosine,
                    originY + above * cosine, originY + advance * sine + above * cosine,
                )
                // The layout is min x, min y, max x, max y, then the middle of the row in x and y.
                boxes[glyph] = doubleArrayOf(
                    xs.min() - 0.5, ys.min() - 0.5, xs.max() + 0.5, ys.max() + 0.5,
                    originX + advance * cosine / 2 - sine * (above - below) / 2,
                    originY + advance * sine / 2 + cosine * (above - below) / 2,
                )
            }
            val pairs = ArrayList<TurnedPair>()
            for (character in 0 until pdfium.count) {
                // Only characters that are unjoined, not generated and have a NaN x origin are
                // tried here.
                if (glyphOf[character] >= 0 || pdfium.isGenerated(character) || !pdfium.originX(character).isNaN()) continue
                val code = pdfium.unicode(character)
                if (code <= 0x20 || isSpaceCharacter(code)) continue
                val left = pdfium.left(character)
                val right = pdfium.right(character)
                val bottom = pdfium.bottom(character)
                val top = pdfium.top(character)
                if (right <= left || top <= bottom) continue
                // The centre of the character's box.
                val cx = (left + right) / 2
                val cy = (bottom + top) / 2
                val font = withoutSubsetTag(pdfium.fontName(character))
                for (glyph in relative) {
                    // Blank glyphs, flag 8, are never given to a turned character.
                    if (taken[glyph] || glyphs.has(glyph, 8)) continue
                    val box = boxes.getValue(glyph)
                    if (cx < box[0] || cx > box[2] || cy < box[1] || cy > box[3]) continue
                    // The centre in the glyph's own frame: along its baseline from the middle of its
                    // advance, and across it from the baseline.
                    val cosine = glyphs.baselineDx(glyph)
                    val sine = glyphs.baselineDy(glyph)
                    val size = glyphs.size(glyph).let { if (it > 0) it else 10.0 }
                    val half = glyphs.advance(glyph) / 2
                    // along is zero at the middle of the advance and within ±half over the
                    // advance. across is the height above the baseline. For the row test, the
                    // assumed ascent and descent are used, not the font's.
                    val along = (cx - glyphs.originX(glyph)) * cosine + (cy - glyphs.originY(glyph)) * sine - half
                    val across = -(cx - glyphs.originX(glyph)) * sine + (cy - glyphs.originY(glyph)) * cosine
                    pairs.add(TurnedPair(
                        character, glyph, glyphs.fontName(glyph) == font,
                        // How far the centre lies outside the glyph's row.
                        hypot(
                            max(0.0, along.absoluteValue - half),
                            max(0.0, max(across - TURNED_ROW_ABOVE * size, -TURNED_ROW_BELOW * size - across)),
                        ),
                        hypot(along, across - size / 4),
                    ))
                }
            }
            // !own sorts font matches first. Glyph and character indices settle any remaining
            // ties, so the greedy result does not depend on the order pairs were added.
            pairs.sortWith(compareBy({ !it.own }, { it.off }, { it.distance }, { it.glyph }, { it.character }))
            // Each character and each glyph is used at most once. A pair is dropped if either side
            // was claimed by a better-ranked pair.
            for (pair in pairs) if (glyphOf[pair.character] < 0 && !taken[pair.glyph]) {
                taken[pair.glyph] = true
                glyphOf[pair.character] = pair.glyph
            }
        }

        /**
         * Whether the page's rotation, in quarter turns, is a whole number of full turns (null or
         * negative counts as none) and [canReportDropped] holds.
         */
        fun holdsUnits(glyphs: CorePageGlyphs, rotation: Int?): Boolean {
            // A null or negative rotation counts as 0. Rotations of 0, 4 or 8 pass; 1, 2 and 3 do
            // not.
            val rot = rotation?.takeIf { it >= 0 } ?: 0
            return rot % 4 == 0 && canReportDropped(glyphs)
        }

        /** Whether some glyph runs left to right and carries none of the [NEVER_DROPPED] traits. */
        fun canReportDropped(glyphs: CorePageGlyphs): Boolean =
            (0 until glyphs.count).any { glyph ->
                glyphs.baselineDx(glyph) > UPRIGHT && (glyphs.traits(glyph) and NEVER_DROPPED) == 0
            }

        /**
         * Which glyphs lie off the paper: those flagged so outright, and masked ones whose middle is
         * in none of the page's pictures. When more glyphs are off the paper than on it, only the
         * outright ones stay marked. Glyphs flagged 8 are left out of the count.
         */
        fun offThePaper(glyphs: CorePageGlyphs): BooleanArray {
            val covered = BooleanArray(glyphs.count) { isOffThePaper(glyphs, it) }
            var stray = 0
            var behind = 0
            for (glyph in 0 until covered.size) {
                // Blank glyphs count neither way.
                if (glyphs.has(glyph, 8)) continue
                if (covered[glyph]) {
                    if (!glyphs.has(glyph, 4)) stray++
                } else behind++
            }
            // The outright ones, flag 4, are never cleared. With 30 masked glyphs off and 20 on,
            // all 30 masked marks are dropped. A tie keeps them.
            if (stray > behind) {
                for (glyph in 0 until covered.size) if (covered[glyph] && !glyphs.has(glyph, 4)) {
                    covered[glyph] = false
                }
            }
            return covered
        }

        private fun isOffThePaper(glyphs: CorePageGlyphs, glyph: Int): Boolean {
            if (glyphs.has(glyph, 4)) return true
            // A masked glyph is on the paper only where its middle falls within a picture,
            // give or take a point.
            if (glyphs.has(glyph, 1) && !glyphs.has(glyph, 64)) {
                // The middle is the origin moved half the advance along the baseline.
                val x = glyphs.originX(glyph) + glyphs.baselineDx(glyph) * glyphs.advance(glyph) / 2
                val y = glyphs.originY(glyph) + glyphs.baselineDy(glyph) * glyphs.advance(glyph) / 2
                val pictures = glyphs.pictures
                // pictures holds four numbers per picture: left, top, width and height. A width or
                // height may be negative, hence min and max. A trailing partial group is ignored.
                for (picture in 0 until pictures.size / 4) {
                    val left = pictures[picture * 4]
                    val top = pictures[picture * 4 + 1]
                    if (x >= min(left, left + pictures[picture * 4 + 2]) - 1 && x < max(left, left + pictures[picture * 4 + 2]) + 1 &&
                        y >= min(top, top + pictures[picture * 4 + 3]) - 1 && y < max(top, top + pictures[picture * 4 + 3]) + 1) return false
                }
                return true
            }
            return false
        }

        /**
         * The page's styles with each joined character's font taken from its glyph, and its size and
         * y origin too where the glyph has usable ones. Fonts are indexed by name and flags.
         */
        private fun facesOf(pdfium: CharStyles, glyphOf: IntArray, glyphs: CorePageGlyphs): CharStyles {
            val values = pdfium.values.copyOf()
            val fonts = ArrayList<String>()
            val flags = ArrayList<Int>()
            val index = HashMap<Pair<String, Int>, Int>()
            val n = pdfium.count
            for (character in 0 until n) {
                val glyph = glyphOf[character]
                val name = if (glyph >= 0) glyphs.fontName(glyph) else withoutSubsetTag(pdfium.fontName(character))
                val traits = pdfium.flags(character)
                // Slots are shared by name and flags. A glyph's font name is used as given, while
                // the text stream's name loses its subset tag.
                val slot = index.getOrPut(name to traits) {
                    fonts.add(name)
                    flags.add(traits)
                    fonts.size - 1
                }
                // Each character takes 11 values. Here index 4 is size, 5 is font slot and 9 is y
                // origin.
                val base = character * 11
                values[base + 5] = slot.toDouble()
                if (glyph >= 0) {
                    val size = glyphs.size(glyph)
                    // Only a finite, positive glyph size replaces the text stream's size.
                    if (abs(size) <= Double.MAX_VALUE && size > 0) values[base + 4] = size
                    // Turned characters keep their NaN origin rather than gaining only a y.
                    if (!pdfium.originX(character).isNaN() && !pdfium.originY(character).isNaN()) values[base + 9] = glyphs.originY(glyph)
                }
            }
            return CharStyles(values, fonts.toTypedArray(), flags.toIntArray())
        }

        /** The grid key of a cell column and row. */
        private fun glyphKey(col: Long, row: Long): Long = col * 1_000_003L + row

        /** Unicode whitespace, including the no-break spaces that [Character.isWhitespace] leaves out. */
        fun isSpaceCharacter(u: Int): Boolean =
            u in 0x09..0x0D || u == 0x20 || u == 0x85 || u == 0xA0 || u == 0x1680 || u in 0x2000..0x200A ||
                u == 0x2028 || u == 0x2029 || u == 0x202F || u == 0x205F || u == 0x3000 || Character.isWhitespace(u)

        /** Zero-width characters: U+200B–U+200D, U+2060 and U+FEFF. */
        fun isZeroWidth(u: Int): Boolean =
            u in 0x200B..0x200D || u == 0x2060 || u == 0xFEFF

        /** A candidate join of an unplaced character to a turned glyph. */
        private class TurnedPair(
            val character: Int,
            val glyph: Int,
            val own: Boolean,
            val off: Double,
            val distance: Double,
        )
    }
}
