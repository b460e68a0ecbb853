package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.core.CoreArtifact
import com.bradania.zotero.reading.FaceClass
import com.bradania.zotero.reading.FaceRun
import com.bradania.zotero.reading.InlineMathRules
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineGlyphs
import com.bradania.zotero.reading.SectionAnchor
import com.bradania.zotero.reading.keyWithLargestValue
import com.bradania.zotero.reading.runInHeadEnd
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max

/** Font-name fragments that mark a bold face. */
val BOLD_FONT_MARKERS: List<String> = listOf("bold", "cmbx", "sfbx", "cmssbx", "medi", "black", "heavy")

/**
 * The baseline, quantized to quarter units, shared by most of the (baseline,
 * size) [glyphs]; ties go to the larger size, then to the lower baseline.
 * Null when no glyph has a baseline.
 */
fun mostCommonBaseline(glyphs: List<Pair<Float, Float>>): Float? {
    val counts = HashMap<Int, Pair<Int, Float>>()
    for ((baseline, size) in glyphs) {
        if (baseline.isNaN()) continue
        // Baselines are keyed in quarter units, so 99.9 and 100.1 both get key 400 and count as
        // one baseline, 100.0.
        val key = Math.round(baseline * 4.0f)
        val seen = counts[key]
        counts[key] = ((seen?.first ?: 0) + 1) to max(seen?.second ?: 0.0f, size)
    }
    // Negating count and size makes minWith pick the most frequent key, then the largest size; the
    // smallest key is the lowest baseline.
    val best = counts.entries.minWithOrNull(
        compareBy<Map.Entry<Int, Pair<Int, Float>>>(
            { -it.value.first },
            { -it.value.second },
            { it.key },
        )
    ) ?: return null
    return best.key / 4.0f
}

/** The nominal font size of a glyph box (y up), taking its height as 1.2 × the size. */
fun nominalSize(rect: RectF): Float = (rect.top - rect.bottom) / 1.2f

/**
 * One page's characters: their styles and hidden flags, per-character text
 * overrides read from TeX math fonts, the shown content characters, and the
 * font face classes. Assembles reading lines from character ranges.
 */
class PageCharacters(
    val styles: CharStyles,
    val hidden: BooleanArray?,
    /** Per-character CoreArtifact kinds (0 = none, k = entry k - 1), or null. */
    private val artifactOfCharacter: IntArray? = null,
    /** Section headings used for the run-in-head cut. */
    val sectionAnchors: List<SectionAnchor> = emptyList(),
    /** Per-character glyph rows, or null. */
    private val glyphOfCharacter: IntArray? = null,
) {
    val count = styles.count

    /**
     * Text overrides per character; an empty string removes the character's text.
     */
    val readAs: Array<String?> = arrayOfNulls(count)

    /**
     * This block must stay below the readAs declaration, because Kotlin runs property initializers
     * and init blocks in textual order. The lazy shown, faceOfFont and glyphMap all read the
     * overrides this fills in.
     */
    init {
        readTexMathCodes()
    }

    // -- text readthrough ----------------------------------------------------

    /** Content characters: not hidden, with text, and a non-empty box. */
    val shown: IntArray by lazy {
        val result = ArrayList<Int>(count)
        for (i in 0 until count) {
            if (isHidden(i)) continue
            val content = styles.unicode(i)
            val actual = readAs[i]
            // An override decides on its own. Without one, code points at or below 32 and the
            // value 65534 are not text.
            val isText = if (actual != null) actual.isNotEmpty() else (content > 32 && content != 65534)
            // The box check expects top above bottom; zero-size and inverted boxes are dropped.
            if (isText &&
                styles.right(i) > styles.left(i) &&
                styles.top(i) > styles.bottom(i)
            ) {
                result.add(i)
            }
        }
        result.toIntArray()
    }

    /**
     * Font id -> face class, weighted by how many shown characters use each font.
     */
    private val faceOfFont: Array<FaceClass> by lazy {
        val names = styles.fontNames.toList()
        val weights = IntArray(names.size)
        for (i in shown) {
            val fontId = styles.fontId(i)
            // Font ids outside the name list are not counted.
            if (fontId in names.indices) weights[fontId] += 1
        }
        FaceClass.classes(names, weights)
    }

    fun isHidden(index: Int) = hidden != null && hidden[index]

    private fun faceClass(charIndex: Int): FaceClass {
        val faces = faceOfFont
        val fid = styles.fontId(charIndex)
        return if (fid !in faces.indices) FaceClass.UNKNOWN else faces[fid]
    }

    /** Face classes at the two ends of a line, and its interior face runs. */
    private fun lineFaces(text: String, order: IntArray): Triple<FaceClass, FaceClass, List<FaceRun>> {
        // Unmappable text yields no face observations.
        val glyphMap = glyphMap(text, order) ?: return Triple(FaceClass.UNKNOWN, FaceClass.UNKNOWN, emptyList())
        // Leading face: the first mapped glyph among the first four characters.
        val leaderIndex = (0 until minOf(4, glyphMap.size)).firstOrNull { glyphMap[it] >= 0 }
        val leader = leaderIndex?.let { faceClass(glyphMap[it]) } ?: FaceClass.UNKNOWN
        // Trailing face: the last mapped glyph.
        val trailerGlyph = glyphMap.lastOrNull { it >= 0 }
        val trailer = trailerGlyph?.let { faceClass(it) } ?: FaceClass.UNKNOWN
        // A new run starts wherever the face changes.
        val runs = mutableListOf<FaceRun>()
        for (index in glyphMap.indices) {
            val glyphIndex = glyphMap[index]
            if (glyphIndex < 0) continue
            val classification = faceClass(glyphIndex)
            // Unmapped positions are skipped, so the same face on both sides of a space stays one
            // run. Each run starts at a text offset.
            if (runs.lastOrNull()?.face != classification) {
                runs.add(FaceRun(index, classification))
            }
        }
        return Triple(leader, trailer, runs)
    }

    /**
     * A character's text: its override if any, otherwise its code point.
     */
    fun characterText(index: Int): String? {
        // An empty override means the character is removed and has no text.
        readAs[index]?.let { return if (it.isEmpty()) null else it }
        val cp = styles.unicode(index)
        // Code 2 is the generated hyphen marker (see hyphenMarkerAfter) and
        // carries no text.
        if (cp <= 32 || cp == 65534 || cp == 2) return null
        return StringBuilder().also { appendCode(it, cp) }.toString()
    }

    /**
     * Builds a line from a character range, deriving its baseline, math runs,
     * script runs, face runs, artifact kind and glyph rows.
     */
    fun assembled(
        rect: RectF,
        text: String,
        size: Float,
        joinsNext: Boolean,
        inside: IntArray,
        order: IntArray,
        style: LineStyle,
        records: Pair<List<Int>, List<Int>>?,
        separators: List<Separator>,
    ): ReadingLine {
        // Math runs only when the line has math glyphs or a suspect scalar character.
        val mathRuns =
            if (style.mathRatio != 0f || text.any { InlineMathRules.isSuspectScalar(it.code) }) {
                mathRuns(text, order, size, rect)
            } else {
                emptyList()
            }
        val baseline = baseline(inside)
        val (leadingFace, trailingFace, faceRuns) = lineFaces(text, order)
        val (scriptRuns, lineScripts) = scriptRuns(text, order, inside, size, baseline, separators)
        // inside must be non-empty; its first character becomes the line's start index.
        return ReadingLine(
            rect,
            text,
            size.toDouble(),
            joinsNext,
            inside[0],
            style.fontName,
            style.isBold,
            style.mathRatio,
            style.significantSizes,
            mathRuns,
            scriptRuns,
            baseline,
            records?.first ?: emptyList(),
            records?.second ?: emptyList(),
            leadingFace,
            trailingFace,
            faceRuns,
            artifactOf(inside, text),
            lineGlyphs(text, order),
            lineScripts,
        )
    }

    private fun lineGlyphs(text: String, order: IntArray): LineGlyphs? {
        val rows = glyphOfCharacter ?: return null
        val glyphMap = glyphMap(text, order) ?: return null
        var any = false
        val result = IntArray(text.length) { index ->
            val glyph = glyphMap[index]
            // Spaces get -1 even when mapped to a drawn character. Glyphs past the rows array also
            // give -1.
            if (glyph < 0 || CoreGlyphJoin.isSpaceCharacter(text[index].code)) return@IntArray -1
            val row = rows.getOrElse(glyph) { -1 }
            if (row >= 0) any = true
            row
        }
        // A line where no position found a row gets no LineGlyphs at all.
        return if (any) LineGlyphs(result) else null
    }

    /**
     * Splits a line at a run-in section heading. [read] re-reads the line as
     * head and tail at the cut; the split is kept only when both halves
     * reproduce the line's own text.
     */
    fun splitAtRunInHead(
        whole: ReadingLine,
        read: (Int) -> Pair<ReadingLine?, ReadingLine?>?,
    ): List<ReadingLine> {
        if (sectionAnchors.isEmpty() || whole.startCharIndex < 0) return listOf(whole)
        // The rect's top and bottom may come in either order; the larger is the upper edge.
        val lineTop = maxOf(whole.rect.top, whole.rect.bottom)
        val cut = runInHeadEnd(
            whole.text,
            lineTop,
            whole.rect.left,
            whole.estimatorFontSize,
            whole.faceRuns,
            sectionAnchors,
        ) ?: return listOf(whole)
        val pieces = read(cut) ?: return listOf(whole)
        val (head, tail) = pieces
        // The read must reproduce the line's own text; otherwise the line stays whole.
        if (head == null || tail == null) return listOf(whole)
        // The head is compared with its trailing spaces trimmed, the tail untrimmed. Example: for
        // "Intro. We show" with cut 7, the head must read "Intro." and the tail "We show".
        if (head.text != whole.text.substring(0, cut).trimEnd() ||
            tail.text != whole.text.substring(cut)
        ) return listOf(whole)
        // The head never joins onto the next line.
        return listOf(head.copy(joinsNext = false), tail)
    }

    /**
     * The line's CoreArtifact kind: every classified character must be an
     * artifact (the first kind seen wins), unclassified characters don't
     * count, and the classified ones must cover at least half of the line's
     * non-whitespace text.
     */
    private fun artifactOf(inside: IntArray, text: String): CoreArtifact.Kind? {
        val classes = artifactOfCharacter ?: return null
        var found: Int? = null
        var artifactCharacters = 0
        var totalCharacters = 0
        for (charIndex in inside) {
            val rawKind = classes.getOrElse(charIndex) { -1 }
            if (rawKind >= 0) totalCharacters += 1
            // Kind 0 counts toward the total but not as an artifact, so any such character rejects
            // the line. Indices past the array and negative kinds count toward neither.
            if (rawKind <= 0) continue
            artifactCharacters += 1
            // Mixed kinds still pass; only the first one seen is returned.
            if (found == null) found = rawKind
        }
        val contentCount = text.count { !it.isWhitespace() }
        return found?.takeIf {
            // Example: 6 artifact characters in a line with 10 non-whitespace characters pass (12
            // >= 10); 4 would not (8 < 10).
            artifactCharacters == totalCharacters && totalCharacters * 2 >= contentCount
        }?.let { CoreArtifact.Kind.entries[it - 1] }
    }

    /**
     * Index of the generated hyphen marker (code 2) after [last], reached
     * over spaces only, or null.
     */
    fun hyphenMarkerAfter(last: Int): Int? {
        // Example: last = 10 checks 11 through 13. The range is empty when last is the page's
        // final character.
        for (i in last + 1..minOf(count - 1, last + HYPHEN_MARKER_REACH)) {
            val unicode = styles.unicode(i)
            if (unicode == 2) return i
            if (unicode != 32) return null
        }
        return null
    }

    companion object {
        /**
         * How far past a line's last character hyphenMarkerAfter looks for the
         * generated hyphen marker; only spaces may come between.
         */
        const val HYPHEN_MARKER_REACH = 3

        /** Rounds a font size to the nearest half point, so jittered sizes vote together. */
        fun halfPoint(size: Float): Float = Math.round(size * 2f) / 2f

        fun appendCode(sb: StringBuilder, code: Int) {
            // A surrogate value is appended as a single char.
            if (code in 0xD800..0xDFFF) sb.append(code.toChar())
            else sb.appendCodePoint(code)
        }
    }

    /** The page line's line-level styling, summarized from its glyphs. */
    class LineStyle(
        /** The most common half-point size, if any. */
        val size: Float?,
        /** Most common font name; empty if there are no glyphs. */
        val fontName: String,
        /** Whether more than half of the glyphs vote bold. */
        val isBold: Boolean,
        /** Share of glyphs in math fonts. */
        val mathRatio: Float,
        /** Half-point sizes covering at least a quarter of the glyphs. */
        val significantSizes: Set<Float>,
    ) {
        companion object {
            /** Votes the style of the given characters. */
            fun vote(styles: CharStyles, inside: IntArray): LineStyle {
                val sizeVotes = HashMap<Float, Int>()
                val fontVotes = HashMap<String, Int>()
                var boldVotes = 0
                var mathVotes = 0
                for (charIndex in inside) {
                    // Characters with no positive size cast no size vote but still count in the
                    // denominators below.
                    halfPoint(styles.size(charIndex)).takeIf { it > 0f }
                        ?.let { sizeVotes.merge(it, 1, Int::plus) }
                    val fontName = styles.fontName(charIndex)
                    fontVotes.merge(fontName, 1, Int::plus)
                    // Font names are compared lowercased and without spaces.
                    val normalizedFont = fontName.lowercase(Locale.ROOT).replace(" ", "")
                    // Bold: flag bit 0x40000, or a bold marker in the font name.
                    if ((styles.flags(charIndex) and 0x40000) != 0 ||
                        BOLD_FONT_MARKERS.any { it in normalizedFont }
                    ) boldVotes += 1
                    if (FaceClass.isMathFontName(normalizedFont)) mathVotes += 1
                }
                val lineSize = sizeVotes.keyWithLargestValue()
                return LineStyle(
                    size = lineSize,
                    fontName = fontVotes.keyWithLargestValue() ?: "",
                    isBold = boldVotes * 2 > inside.size,
                    mathRatio = mathVotes / inside.size.toFloat(),
                    significantSizes = sizeVotes.filter { it.value * 4 >= inside.size }.keys,
                )
            }
        }
    }

    /** One separator character in a line's text with its neighboring characters. */
    class Separator(
        /** Offset of the separator within the line text. */
        val offset: Int,
        /** Character before the separator. */
        val before: Int,
        /** Character after the separator. */
        val after: Int,
        /** Whether the separator is generated only. */
        val generatedOnly: Boolean,
    )

    fun styleOf(inside: IntArray) = LineStyle.vote(styles, inside)

    /**
     * Reads stand-in characters in TeX math fonts through TexMathCodes, then
     * resolves the OMS overlay codes against their neighbours.
     */
    private fun readTexMathCodes() {
        var halfMinus: MutableList<Int>? = null
        for (i in 0 until count) {
            if (!styles.isStandIn(i)) continue
            val encoding = TexMathCodes.encodingOf(styles.fontName(i)) ?: continue
            val unicode = styles.unicode(i)
            // When TexMathCodes has no text for the code, the override stays null. Only overlays
            // that got text are queued.
            readAs[i] = TexMathCodes.text(encoding, unicode)?.also {
                // Codes 0x36 and 0x37 are overlays, resolved once all codes are read.
                if (encoding == TexMathCodes.Encoding.OMS && (unicode == 0x36 || unicode == 0x37)) {
                    (halfMinus ?: ArrayList<Int>().also { halfMinus = it }) += i
                }
            }
        }
        // An overlay loses its own text. 0x36 negates the neighbour it is
        // centred on (within half an em); 0x37 closely followed by a rightward
        // arrow turns that arrow into a maps-to arrow.
        for (index in halfMinus ?: return) {
            val negates = styles.unicode(index) == 0x36
            // The overlay is cleared before its neighbours are looked at, so characterText on this
            // index returns null from here on.
            readAs[index] = ""
            // A character with no positive size uses its box height as the em.
            val em = styles.size(index).takeIf { it > 0f } ?: (styles.top(index) - styles.bottom(index))
            val center = (styles.left(index) + styles.right(index)) / 2f
            // The right neighbour is tried first. A neighbour without text is skipped and the
            // other side is tried; the first neighbour that is rewritten ends the search.
            for (neighbor in intArrayOf(index + 1, index - 1)) {
                if (neighbor < 0 || neighbor >= count) continue
                val neighborText = characterText(neighbor) ?: continue
                if (negates) {
                    // The inverted comparison also treats a NaN distance as centred. Example: em
                    // 10 and overlay centre 100 mean a neighbour centred at 104 is negated, while
                    // one at 106 is not.
                    if (!(abs((styles.left(neighbor) + styles.right(neighbor)) / 2f - center) > 0.5f * em)) {
                        readAs[neighbor] = TexMathCodes.negated(neighborText)
                        break
                    }
                } else if (neighbor == index + 1 && neighborText == "\u2192" &&
                    !(styles.left(neighbor) - styles.right(index) > 0.3f * em)
                ) {
                    readAs[neighbor] = "\u21a6"
                    break
                }
            }
        }
    }

    /** Math runs: characters in math faces or set small against the line size. */
    private fun mathRuns(text: String, order: IntArray, size: Float, rect: RectF): List<MathRun> {
        val glyphMap = glyphMap(text, order) ?: return emptyList()
        val inMathFace = BooleanArray(text.length) { glyphMap[it] >= 0 && isMathFace(styles.fontName(glyphMap[it])) }
        val small = BooleanArray(text.length) {
            val glyph = glyphMap[it]
            // Example: on a 12 pt line, glyphs of 9 pt or less count as small.
            glyph >= 0 && styles.size(glyph).let { glyphSize -> glyphSize > 0f && glyphSize <= 0.75f * size }
        }
        return InlineMathRules.runRanges(text, inMathFace, small).mapNotNull { (start, length) ->
            val glyphs = (start until start + length).map { glyphMap[it] }.filter { it >= 0 }
            if (glyphs.isEmpty()) return@mapNotNull null
            val left = glyphs.minOf { styles.left(it) }
            val right = glyphs.maxOf { styles.right(it) }
            // A run's vertical extent always covers at least the line's own box.
            val top = maxOf(maxOf(rect.top, rect.bottom), glyphs.maxOf { styles.top(it) })
            val bottom = minOf(minOf(rect.top, rect.bottom), glyphs.minOf { styles.bottom(it) })
            // Runs whose box has no width or height are dropped.
            if (!(right <= left) && !(top <= bottom)) MathRun(start, length, left, top, right, bottom) else null
        }
    }

    /** The most common baseline of the characters that carry text. */
    private fun baseline(inside: IntArray): Float? =
        mostCommonBaseline(inside.filter { readAs[it] != "" }.map { styles.originY(it) to styles.size(it) })

    private fun scriptRuns(
        text: String,
        order: IntArray,
        inside: IntArray,
        size: Float,
        baseline: Float?,
        separators: List<Separator>,
    ): Pair<List<InlineScriptRules.Run>, InlineScriptRules.LineScripts?> {
        if (baseline == null || size <= 0f) return emptyList<InlineScriptRules.Run>() to null
        val lineSize = size.toDouble()
        // Example: on a 10 pt line, glyphs of 8.2 pt or less may be scripts.
        val scriptLimit = 0.82 * lineSize
        // Only a line holding some small glyph can have scripts.
        if (inside.none { val glyphSize = styles.size(it); glyphSize > 0f && glyphSize <= scriptLimit }) {
            return emptyList<InlineScriptRules.Run>() to null
        }
        // This takes a character index, not a text position.
        fun isScript(index: Int): Boolean {
            val originY = styles.originY(index)
            return !originY.isNaN() &&
                InlineScriptRules.isShiftedScript(styles.size(index).toDouble(), originY.toDouble() - baseline, lineSize)
        }
        val glyphMap = glyphMap(text, order) ?: return emptyList<InlineScriptRules.Run>() to null
        // Positions with no mapped glyph or a NaN origin keep size and shift 0.
        val sizes = DoubleArray(text.length)
        val shifts = DoubleArray(text.length)
        for (i in text.indices) {
            val glyph = glyphMap[i]
            if (glyph < 0) continue
            val originY = styles.originY(glyph)
            if (originY.isNaN()) continue
            sizes[i] = styles.size(glyph).toDouble()
            shifts[i] = originY.toDouble() - baseline
        }
        // Separators between a script and a non-script character.
        val lineSeparators = separators.mapNotNull { separator ->
            val offset = separator.offset
            // Only a literal space at a valid offset counts.
            if (offset < 0 || offset >= text.length || text[separator.offset] != ' ') return@mapNotNull null
            val afterIsScript = isScript(separator.after)
            // A separator between two scripts or two non-scripts is ignored.
            if (afterIsScript == isScript(separator.before)) return@mapNotNull null
            val originX = styles.originX(separator.after)
            if (originX.isNaN()) return@mapNotNull null
            // The size is taken from the non-script side of the separator.
            val sized = if (afterIsScript) separator.before else separator.after
            InlineScriptRules.LineScripts.Separator(
                separator.offset,
                separator.generatedOnly,
                styles.size(sized).toDouble(),
                (originX - styles.right(separator.before)).toDouble(),
                (styles.right(separator.before) - styles.originX(separator.before)).toDouble(),
            )
        }
        // Without any qualifying separator, no LineScripts is returned.
        if (lineSeparators.isEmpty()) return InlineScriptRules.runs(text, sizes, shifts, lineSize) to null
        val scripts = InlineScriptRules.LineScripts(sizes, shifts, lineSize, lineSeparators)
        return scripts.runs(text, null) to scripts
    }

    /**
     * Maps each position of [text] to the character drawn there, following
     * [order]; -1 for unmatched whitespace. Null when the text doesn't match.
     */
    private fun glyphMap(text: String, order: IntArray): IntArray? {
        val map = IntArray(text.length) { -1 }
        var next = 0
        var position = 0
        while (position < text.length) {
            // Whitespace positions always stay -1, even when a drawn space is consumed. A drawn
            // space without an override is consumed only when its code equals the text character;
            // otherwise the text's whitespace counts as generated.
            if (text[position].isWhitespace()) {
                // A drawn whitespace character is consumed if it matches.
                if (next < order.size) {
                    val charIndex = order[next]
                    if (readAs[charIndex] == null && styles.unicode(charIndex) == text[position].code) {
                        next++
                    }
                }
                position++
                continue
            }
            // Running out of characters before the text ends fails the whole map. Characters left
            // over in order after the text ends are allowed.
            if (next >= order.size) return null
            val unicode = styles.unicode(order[next])
            // An empty override gives an empty piece. It matches at any position, maps nothing and
            // only advances next, so removed characters are skipped over.
            val piece = readAs[order[next]]
                ?: if (unicode in 0xD800..0xDFFF) unicode.toChar().toString() else String(Character.toChars(unicode))
            if (!text.startsWith(piece, position)) return null
            for (offset in piece.indices) {
                map[position + offset] = order[next]
            }
            position += piece.length
            next++
        }
        return map
    }

    private fun isMathFace(name: String): Boolean =
        FaceClass.isMathFontName(name.lowercase(Locale.ROOT).replace(" ", ""))

    /** The most common half-point size of the given characters. */
    fun dominantSize(inside: IntArray): Float? {
        val votes = HashMap<Float, Int>()
        for (index in inside) {
            // Unlike vote, sizes at or below zero vote here too, so 0 can win.
            votes.merge(halfPoint(styles.size(index)), 1, Int::plus)
        }
        return votes.keyWithLargestValue()
    }
}
