package com.bradania.zotero.pdf

import android.graphics.RectF
import com.bradania.zotero.reading.LinePdfMap
import com.bradania.zotero.reading.runInHeadEnd
import kotlin.math.max
import kotlin.math.min

/** Reads a line's characters back out of the page's character table. */
internal class CoreLineReader(private val page: PageCharacters) {

    private val styles = page.styles

    /** Reads one line. A drop cap may be put in front of the following text; a run-in heading
     *  found at the line's start is split off as a line of its own. */
    fun coreLines(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        dropCap: Boolean,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
    ): List<ReadingLine> {
        // A cap that comes after its line is tried first; when it gives a line, no run-in heading
        // is looked for.
        if (dropCap) {
            capShownAfter(entries, charactersOf, after, leading)?.let { return listOf(it) }
        }
        val read = coreLine(entries, charactersOf, dropCap, after, leading) ?: return emptyList()
        val line = read.line
        // Splitting needs section anchors and a line that maps back to a character.
        if (page.sectionAnchors.isEmpty() || line.startCharIndex < 0) return listOf(line)
        val headsUntil = runInHeadEnd(
            line.text,
            max(line.rect.top, line.rect.bottom),
            line.rect.left,
            line.estimatorFontSize,
            line.faceRuns,
            page.sectionAnchors,
        ) ?: return listOf(line)
        val unitOfEntry = read.unitOfEntry
        // Entries that wrote no text keep -1, so they never match the cut.
        val cutEntry = unitOfEntry.indexOfFirst { it >= headsUntil }
        // A cut at entry 0 would leave the heading empty, and -1 means no entry starts past the
        // heading, so neither splits.
        val parts = if (cutEntry > 0) {
            var joinFrom = cutEntry
            // Space entries just before the cut are left out of the heading.
            while (joinFrom > 0 && entries[joinFrom - 1] < 0) joinFrom--
            val heading = coreLine(
                entries.copyOfRange(0, joinFrom), charactersOf, dropCap, after, leading,
            )?.line
            // The body is read without the cap, which stays with the heading's first entry.
            val body = coreLine(
                entries.copyOfRange(cutEntry, entries.size), charactersOf,
                false, after, leading,
            )?.line
            heading to body
        } else {
            null
        }
        if (parts == null) return listOf(line)
        val (heading, body) = parts
        // The split is kept only when the two reads give back the original text exactly; otherwise
        // the whole line is returned.
        if (
            heading == null || body == null ||
            heading.text != line.text.substring(0, headsUntil).trimEnd() ||
            body.text != line.text.substring(headsUntil)
        ) {
            return listOf(line)
        }
        // The heading ends where the body starts, not at a broken word, so it carries no end
        // hyphen.
        return listOf(heading.copy(joinsNext = false), body)
    }

    /** Reads a line whose first entry is a drop cap: the cap's visible characters are put in
     *  front of the line read from the remaining entries, unless the cap comes before that
     *  line's first character. */
    private fun capShownAfter(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
    ): ReadingLine? {
        val startEntry = entries.indexOfFirst { it >= 0 }
        // A cap with leading extras is not handled here; null falls back to the plain drop-cap
        // read.
        if (startEntry < 0 || leading?.containsKey(entries[startEntry]) == true) return null
        val flipped = charactersOf.getOrNull(entries[startEntry]) ?: return null
        val visible = flipped.filter { !page.isHidden(it) }
        // The lowest visible index is the cap's first character in table order.
        val firstLetter = visible.minOrNull() ?: return null
        val line = coreLine(
            entries.copyOfRange(startEntry + 1, entries.size).let { rest ->
                var from = 0
                while (from < rest.size && rest[from] < 0) from++
                rest.copyOfRange(from, rest.size)
            },
            charactersOf, false, after, leading,
        )?.line ?: return null
        // A cap whose characters come before the line's start gives null, leaving it to the plain
        // drop-cap read.
        if (line.startCharIndex < 0 || firstLetter < line.startCharIndex) return null
        val letter = visible.mapNotNull { page.characterText(it) }
            .joinToString(separator = "")
        // Only characters with positive width and height shape the cap's box.
        val rects = visible.filter { styles.right(it) > styles.left(it) && styles.top(it) > styles.bottom(it) }
        if (letter.isEmpty() || rects.isEmpty()) return null
        // y grows upward here, so the RectF's top field holds the larger value.
        val capRect = RectF(
            rects.minOf { styles.left(it) },
            rects.maxOf { styles.top(it) },
            rects.maxOf { styles.right(it) },
            rects.minOf { styles.bottom(it) },
        )
        val capSize = page.dominantSize(visible.toIntArray()) ?: nominalSize(capRect)
        return DropCaps.withLetterInFront(
            line,
            LineFragment(capRect, capSize, letter, false),
        )
    }

    /** Reads a line of rotated text; in directions 1 and 3 a line of at least three glyphs
     *  is marked as turned. */
    fun coreTurnedLine(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
        direction: Int,
    ): ReadingLine? {
        // Rotated text gets no gap-based spaces.
        val read = coreLine(entries, charactersOf, false, after, leading, upright = false) ?: return null
        if (direction == 1 || direction == 3) {
            // Fewer than three non-extra characters stay unturned.
            if (read.onGlyphs >= 3) return read.line.copy(turned = true)
        }
        return read.line
    }

    /** Reads the given characters as one line, one entry per character. */
    fun characterLine(characters: IntArray): ReadingLine? {
        // Each character is its own entry, so the entries 0 to n-1 index charactersOf.
        val entries = IntArray(characters.size) { it }
        val charactersOf = Array(characters.size) { intArrayOf(characters[it]) }
        return coreLine(entries, charactersOf, false, null, null, upright = false)?.line
    }

    private class CoreRead(
        val line: ReadingLine,
        val unitOfEntry: IntArray,
        val onGlyphs: Int,
    )

    /** Builds a line from its entries (negative entries stand for spaces). With [dropCap] the
     *  first entry's characters are read as the cap; with [upright] a wide gap next to an extra
     *  reading shows as a space. */
    private fun coreLine(
        entries: IntArray,
        charactersOf: Array<IntArray>,
        dropCap: Boolean,
        after: Map<Int, IntArray>?,
        leading: Map<Int, IntArray>?,
        upright: Boolean = true,
    ): CoreRead? {
        val sb = StringBuilder()
        val indices = ArrayList<Int>()
        val order = ArrayList<Int>()
        val unitOfEntry = IntArray(entries.size) { -1 }
        var previous = -1
        var left = Float.MAX_VALUE
        var right = -Float.MAX_VALUE
        var bottom = Float.MAX_VALUE
        var top = -Float.MAX_VALUE
        var capLeft = Float.MAX_VALUE
        var capRight = -Float.MAX_VALUE
        var capBottom = Float.MAX_VALUE
        var capTop = -Float.MAX_VALUE
        /**
         * NaN until the first glyph, so no gap test runs before it.
         */
        var lastRight = Float.NaN
        var pendingSpace = false
        var lastExtra = false
        var onGlyphs = 0
        var firstChar = true
        var inCap = false

        // Returns true when the character is whitespace that asks for a space.
        fun read(c: Int, isCap: Boolean, extra: Boolean): Boolean {
            if (page.isHidden(c)) return false
            // A zero-area character neither widens the line's box nor moves lastRight.
            val isGlyph = styles.right(c) > styles.left(c) && styles.top(c) > styles.bottom(c)
            if (upright && isGlyph) {
                // A gap of more than 0.15 of the character's size next to an extra reading
                // shows as a space.
                if ((extra || lastExtra) && !lastRight.isNaN()) {
                    // With size 10 a gap over 1.5 gives a space; a size of 0 or less falls back to
                    // the box height.
                    val size = styles.size(c).takeIf { it > 0f } ?: (styles.top(c) - styles.bottom(c))
                    if (styles.left(c) - lastRight > 0.15f * size) pendingSpace = true
                }
            }
            if (isGlyph) {
                if (isCap) {
                    capLeft = min(capLeft, styles.left(c))
                    capRight = max(capRight, styles.right(c))
                    capBottom = min(capBottom, styles.bottom(c))
                    capTop = max(capTop, styles.top(c))
                } else {
                    left = min(left, styles.left(c))
                    right = max(right, styles.right(c))
                    bottom = min(bottom, styles.bottom(c))
                    top = max(top, styles.top(c))
                }
            }
            val shown = page.readAs[c]
            val code = styles.unicode(c)
            // Spaces and tab return true; other control codes return false.
            if (shown == null && (code <= 0x20 || CoreGlyphJoin.isSpaceCharacter(code))) {
                // Whitespace is not written out; control characters other than tab ask for no space.
                return code >= 0x20 || code == 0x09
            }
            if (shown == "") return false
            if (shown == null && code == 0xFFFE) return false // non-character marker
            // A pending space is written only between text, never at the line's head.
            if (pendingSpace && sb.isNotEmpty()) {
                sb.append(' ')
                indices.add(spaceCharacter(previous, c))
            }
            pendingSpace = false
            val start = sb.length
            if (shown != null) sb.append(shown) else PageCharacters.appendCode(sb, code)
            val unitLength = sb.length - start
            // Every UTF-16 unit written maps back to c, so indices stays parallel to sb.
            repeat(unitLength) { indices.add(c) }
            order.add(c)
            if (!extra) onGlyphs++
            previous = c
            if (isGlyph) lastRight = styles.right(c)
            lastExtra = extra
            return false
        }

        fun take(entry: Int, c: Int, isCap: Boolean, extra: Boolean): Boolean {
            val before = sb.length
            val meaningful = read(c, isCap, extra)
            if (unitOfEntry[entry] < 0 && sb.length > before) {
                // A space at the unit's head is skipped past.
                unitOfEntry[entry] = if (sb[before] == ' ') before + 1 else before
            }
            return meaningful
        }

        for (entry in entries.indices) {
            val c = entries[entry]
            if (c < 0) {
                // A space entry right after the cap does not part it from the line.
                if (!inCap) pendingSpace = true
                continue
            }
            // Entries past the end of charactersOf are skipped.
            val flipped = charactersOf.getOrNull(c) ?: continue
            inCap = dropCap && firstChar
            // Leading extras are read before the entry's own characters and trailing extras after
            // them.
            for (extra in leading?.get(c) ?: IntArray(0)) {
                if (take(entry, extra, isCap = false, extra = true)) pendingSpace = true
            }
            var meaningful = false
            for (flippedCharacter in flipped) {
                if (take(entry, flippedCharacter, inCap, extra = false)) meaningful = true
            }
            if (meaningful) pendingSpace = true
            for (extra in after?.get(c) ?: IntArray(0)) {
                if (take(entry, extra, isCap = false, extra = true)) pendingSpace = true
            }
            firstChar = false
        }
        if (sb.isEmpty() || order.isEmpty()) return null
        val text = sb.toString()
        /**
         * entries0 holds the distinct character indices in ascending order; order keeps reading
         * order.
         */
        val entries0 = order.distinct().sorted().toIntArray()
        val charactersIndices = order.toIntArray()
        // With only cap glyphs boxed, the cap's extent stands in.
        if (left > right) {
            left = capLeft
            right = capRight
            bottom = capBottom
            top = capTop
        }
        /**
         * Null when no character, cap or not, had a box.
         */
        if (left > right || bottom > top) return null
        val rect = RectF(min(left, capLeft), top, max(right, capRight), bottom)
        val marker = page.hyphenMarkerAfter(previous)
        val style = page.styleOf(entries0)
        val size = style.size ?: page.dominantSize(entries0) ?: nominalSize(rect)
        /**
         * The map is kept only when every text unit maps to a character and the text starts at the
         * lowest index.
         */
        val characterIndices = indices.toIntArray().takeIf { it.size == text.length && it.firstOrNull() == entries0.firstOrNull() }
        /**
         * A hyphen marker, when found, takes the place of the last character as the line's end.
         */
        val pdfMap = characterIndices?.let { LinePdfMap.records(it, marker ?: previous) }
        val assembled = page.assembled(
            rect, text, size, marker != null, entries0,
            charactersIndices, style, pdfMap, emptyList(),
        )
        return CoreRead(assembled, unitOfEntry, onGlyphs)
    }

    /** The character a joining space maps to: a visible space or line break between the two,
     *  else [before]; [after] when nothing comes before. */
    private fun spaceCharacter(before: Int, after: Int): Int {
        if (before < 0) return after
        // The scan stops at page.count and runs nothing when the two characters are adjacent.
        for (i in (before + 1) until min(after, page.count)) {
            if (page.isHidden(i)) continue
            val code = styles.unicode(i)
            if (code == 0x0D || code == 0x0A || CoreGlyphJoin.isSpaceCharacter(code)) return i
        }
        return before
    }
}
