package com.bradania.zotero.pdf

import com.bradania.zotero.text.CjkText
import java.util.BitSet
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Identifies page "stamps": tall, narrow text runs set sideways in a page's margin whose
 * characters should be left out of a selection.
 *
 * Two tests, two different jobs:
 *
 * - [isStampText] decides **text** membership: a run only counts as a stamp when fewer than
 *   half of its letters are CJK, since vertical CJK writing is real reading text.
 * - [hasVerticalRun] decides **geometry**: whether any rect is tall and narrow enough to be
 *   a vertical run.
 */
internal object MarginStamps {
    /** Minimum height, in page units, of a vertical run. */
    const val MIN_HEIGHT = 48f

    /** How many times taller than wide a rect must be to count as a vertical run. */
    const val VERTICAL_ASPECT = 3f

    /**
     * Below this share of CJK letters the text *is* a stamp; at or above it the text is
     * vertical writing.
     */
    const val MAX_CJK_SHARE = 0.5f

    /**
     * Widens each rect by one unit on every side so a centre lying on an edge still counts as
     * inside.
     */
    private const val SLACK = 1f

    /** Whether the text has letters and fewer than [MAX_CJK_SHARE] of them are CJK. */
    fun isStampText(text: CharSequence): Boolean {
        val (letters, cjk) = letters(text)
        // With 3 letters, 1 CJK is below 1.5, so the text is a stamp; 2 CJK is not. Text without
        // letters is neither a stamp nor vertical writing.
        return letters > 0 && cjk < letters * MAX_CJK_SHARE
    }

    /** Whether the text has letters and at least [MAX_CJK_SHARE] of them are CJK. */
    fun isVerticalWriting(text: CharSequence): Boolean {
        val (letters, cjk) = letters(text)
        return letters > 0 && cjk >= letters * MAX_CJK_SHARE
    }

    /** Letters, and how many of them are CJK. Digits count as neither. */
    private fun letters(text: CharSequence): Pair<Int, Int> {
        var letters = 0
        var cjk = 0
        var i = 0
        while (i < text.length) {
            val cp = Character.codePointAt(text, i)
            if (Character.isAlphabetic(cp)) {
                letters++
                if (CjkText.isCjk(cp)) cjk++
            }
            // Steps by whole code points so a supplementary-plane CJK letter is counted once.
            i += Character.charCount(cp)
        }
        return letters to cjk
    }

    /** Whether any rect is a vertical run, by its measured geometry. */
    fun hasVerticalRun(rects: FloatArray): Boolean {
        for (r in 0 until rects.size / 4) {
            if (isVerticalRun(width(rects, r), height(rects, r))) return true
        }
        return false
    }

    /**
     * The characters that belong to a stamp: those whose box centre lies in a vertical run
     * (and in no ordinary text rect), where the run's text passes [isStampText].
     */
    fun mask(
        rects: FloatArray,
        boxes: FloatArray,
        text: (IntRange) -> String,
    ): BitSet {
        val stamp = BitSet()
        val runs = ArrayList<Int>()
        val others = ArrayList<Int>()
        for (r in 0 until rects.size / 4) {
            val w = width(rects, r)
            val h = height(rects, r)
            when {
                // The vertical test runs first, so a rect that passes both tests counts only as a
                // run.
                isVerticalRun(w, h) -> runs.add(r)
                ReadingLineMerger.isTextRect(w, h) -> others.add(r)
            }
        }
        if (runs.isEmpty()) return stamp
        val chars = boxes.size / 4
        val members = Array(runs.size) { ArrayList<Int>() }
        nextChar@ for (ch in 0 until chars) {
            // A box without area has no reliable centre. It is filled in afterwards from its
            // neighbours.
            if (!hasArea(boxes, ch)) continue
            val x = (boxes[ch * 4] + boxes[ch * 4 + 2]) / 2f
            val y = (boxes[ch * 4 + 1] + boxes[ch * 4 + 3]) / 2f
            // If *any* text rect covers it, this character is someone else's: the run is
            // overlapped, not claimed.
            if (others.any { contains(rects, it, x, y) }) continue
            // A character inside several overlapping runs joins each of them.
            for (r in runs.indices) if (contains(rects, runs[r], x, y)) members[r].add(ch)
        }
        for (r in runs.indices) {
            // A run's characters need not be contiguous: [textOf] joins the text of each
            // contiguous chunk so the run is judged as a whole.
            val list = members[r]
            if (list.isEmpty() || !isStampText(textOf(list, text))) continue
            for (ch in list) stamp.set(ch)
        }
        if (stamp.isEmpty) return stamp
        // Characters without a box are marked when a neighbouring stamp character is, so they
        // leave no hole in a stamp.
        var i = 0
        while (i < chars) {
            if (hasArea(boxes, i)) {
                i++
                continue
            }
            // Boxless characters in [i, j) are marked together when the character just before or
            // just after the gap is a stamp character.
            var j = i
            while (j < chars && !hasArea(boxes, j)) j++
            if ((i > 0 && stamp[i - 1]) || (j < chars && stamp[j])) stamp.set(i, j)
            i = j
        }
        return stamp
    }

    /**
     * The sub-ranges of [range] whose characters are not in [mask]. An empty range gives no
     * runs; a range without masked characters is returned whole.
     */
    fun keptRuns(
        range: IntRange,
        mask: BitSet?,
    ): List<IntRange> {
        if (range.isEmpty()) return emptyList()
        if (mask == null || mask.isEmpty) return listOf(range)
        // The first masked index at or after the range start lies past its end, so nothing inside
        // the range is masked and it is returned whole.
        if (mask.nextSetBit(range.first) < 0 || mask.nextSetBit(range.first) > range.last) return listOf(range)
        val out = ArrayList<IntRange>()
        var i = range.first
        while (i <= range.last) {
            val start = mask.nextClearBit(i)
            if (start > range.last) break
            var end = mask.nextSetBit(start)
            // nextSetBit gives -1 when no masked index follows; either way the run is clipped to
            // end just past range.last.
            if (end < 0 || end > range.last + 1) end = range.last + 1
            out.add(start until end)
            i = end
        }
        return out
    }

    /**
     * The kept runs of all [ranges]; when the mask covers everything, the ranges stay
     * selectable whole.
     */
    fun selectedRuns(
        ranges: List<IntRange>,
        mask: BitSet?,
    ): List<IntRange> {
        val parts = ranges.flatMap { keptRuns(it, mask) }
        // If every character of every range is masked, nothing would be left, so the original
        // ranges are returned instead. An empty list of ranges stays empty.
        return parts.ifEmpty { ranges }
    }

    fun selectedRuns(
        range: IntRange,
        mask: BitSet?,
    ): List<IntRange> = selectedRuns(listOf(range), mask)

    private fun textOf(
        indices: List<Int>,
        text: (IntRange) -> String,
    ): String {
        val out = StringBuilder()
        var start = indices[0]
        var end = start
        for (k in 1 until indices.size) {
            val ch = indices[k]
            // Indices arrive ascending because characters are scanned in order, so a gap marks the
            // end of a contiguous chunk.
            if (ch != end + 1) {
                out.append(text(start..end))
                start = ch
            }
            end = ch
        }
        out.append(text(start..end))
        return out.toString()
    }

    private fun width(
        rects: FloatArray,
        r: Int,
    ) = abs(rects[r * 4 + 2] - rects[r * 4])

    private fun height(
        rects: FloatArray,
        r: Int,
    ) = abs(rects[r * 4 + 1] - rects[r * 4 + 3])

    private fun contains(
        rects: FloatArray,
        r: Int,
        x: Float,
        y: Float,
    ): Boolean {
        val left = min(rects[r * 4], rects[r * 4 + 2]) - SLACK
        val right = max(rects[r * 4], rects[r * 4 + 2]) + SLACK
        val top = min(rects[r * 4 + 1], rects[r * 4 + 3]) - SLACK
        val bottom = max(rects[r * 4 + 1], rects[r * 4 + 3]) + SLACK
        return x in left..right && y in top..bottom
    }

    private fun hasArea(
        boxes: FloatArray,
        i: Int,
    ) = boxes[i * 4 + 2] > boxes[i * 4] && boxes[i * 4 + 3] > boxes[i * 4 + 1]

    fun isVerticalRun(
        width: Float,
        height: Float,
    ): Boolean = height >= width * VERTICAL_ASPECT && height >= MIN_HEIGHT
}
