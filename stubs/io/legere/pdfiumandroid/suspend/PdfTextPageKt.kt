/*
 * Stands in for io.legere.pdfiumandroid.suspend.PdfTextPageKt, the text page of the Android PDF
 * engine (native pdfium, not served here): character count, text, per-character boxes, the rects
 * a run of characters covers, text inside a rect, hit testing and search, over a [PageText] that
 * Apache PDFBox read. Only the members the app calls.
 */
package io.legere.pdfiumandroid.suspend

import android.graphics.RectF
import kotlin.math.hypot

/** One page's text, in PDF page space. */
class PdfTextPageKt internal constructor(private val page: PageText) : AutoCloseable {

    /** Rects of the last [textPageCountRects] call, which [textPageGetRect] reads. */
    private var rects: List<RectF> = emptyList()

    suspend fun textPageCountChars(): Int = page.count

    /** [count] characters from [start], cut at the page's end; null when [start] is off the page. */
    suspend fun textPageGetText(start: Int, count: Int): String? =
        if (start !in 0..page.count || count < 0) null
        else page.text.substring(start, minOf(start + count, page.count))

    suspend fun textPageGetUnicode(index: Int): Char = page.text[index]

    /** The character's box as left, top, right, bottom with top above bottom; null off the page. */
    suspend fun textPageGetCharBox(index: Int): RectF? =
        if (index !in 0 until page.count) null
        else RectF(page.left(index), page.top(index), page.right(index), page.bottom(index))

    suspend fun getFontSize(index: Int): Double = page.sizes[index].toDouble()

    /** The character's font weight, 400 regular and 700 bold. */
    suspend fun textPageGetFontWeight(index: Int): Int = page.weights[index]

    /**
     * The drawn character whose box, widened by the tolerances, holds the point; the nearest
     * centre wins. -1 when there is none.
     */
    suspend fun textPageGetCharIndexAtPos(x: Double, y: Double, xTolerance: Double, yTolerance: Double): Int {
        var best = -1
        var bestDistance = Double.MAX_VALUE
        for (i in 0 until page.count) {
            if (page.generated[i]) continue
            if (x < page.left(i) - xTolerance || x > page.right(i) + xTolerance) continue
            if (y < page.bottom(i) - yTolerance || y > page.top(i) + yTolerance) continue
            val distance = hypot(x - (page.left(i) + page.right(i)) / 2.0, y - (page.bottom(i) + page.top(i)) / 2.0)
            if (distance < bestDistance) {
                best = i
                bestDistance = distance
            }
        }
        return best
    }

    /**
     * Counts, and keeps for [textPageGetRect], the rects the characters cover: one per stretch of
     * a line, a stretch ending where the line does or at a gap the engine filled with a space.
     */
    suspend fun textPageCountRects(start: Int, count: Int): Int {
        val out = ArrayList<RectF>()
        var line = -1
        var gap = true
        for (i in start.coerceAtLeast(0) until (start + count).coerceAtMost(page.count)) {
            if (page.generated[i]) {
                gap = true
                continue
            }
            val box = RectF(page.left(i), page.top(i), page.right(i), page.bottom(i))
            if (!gap && page.lines[i] == line) {
                val last = out.last()
                // Page space keeps top above bottom, which RectF.union would swap.
                out[out.lastIndex] = RectF(
                    minOf(last.left, box.left), maxOf(last.top, box.top),
                    maxOf(last.right, box.right), minOf(last.bottom, box.bottom),
                )
            } else {
                out.add(box)
                line = page.lines[i]
            }
            gap = false
        }
        rects = out
        return out.size
    }

    suspend fun textPageGetRect(index: Int): RectF? = rects.getOrNull(index)?.let(::RectF)

    /**
     * The characters whose centre lies in [rect] (page space), with the generated spaces and line
     * breaks between two of them, up to [length] characters.
     */
    suspend fun textPageGetBoundedText(rect: RectF, length: Int): String? {
        val low = minOf(rect.top, rect.bottom)
        val high = maxOf(rect.top, rect.bottom)
        fun inside(i: Int): Boolean {
            val x = (page.left(i) + page.right(i)) / 2f
            val y = (page.bottom(i) + page.top(i)) / 2f
            return x >= rect.left && x <= rect.right && y >= low && y <= high
        }
        val out = StringBuilder()
        var pending = StringBuilder()
        var taken = false
        for (i in 0 until page.count) {
            if (page.generated[i]) {
                if (taken) pending.append(page.text[i])
                continue
            }
            if (inside(i)) {
                out.append(pending).append(page.text[i])
                taken = true
            } else {
                taken = false
            }
            pending = StringBuilder()
        }
        return out.take(length).toString()
    }

    /** Starts a search for [query] from character [startIndex]; case is ignored unless asked. */
    suspend fun findStart(query: String, flags: Set<FindFlags>, startIndex: Int): FindResultKt? =
        FindResultKt(page.text, query, FindFlags.MatchCase !in flags, startIndex)

    override fun close() = Unit
}

/** Search options of [PdfTextPageKt.findStart]. */
enum class FindFlags { MatchCase }

/** One search over a page's text: [findNext] moves to the next match. */
class FindResultKt internal constructor(
    private val text: String,
    private val query: String,
    private val ignoreCase: Boolean,
    private var from: Int,
) {
    private var index = -1

    /** Moves to the next match; false when there is none. */
    suspend fun findNext(): Boolean {
        if (query.isEmpty()) return false
        index = text.indexOf(query, from.coerceAtLeast(0), ignoreCase)
        if (index < 0) return false
        from = index + query.length
        return true
    }

    suspend fun getSchResultIndex(): Int = index

    suspend fun getSchCount(): Int = if (index < 0) 0 else query.length

    suspend fun closeFind() = Unit
}
