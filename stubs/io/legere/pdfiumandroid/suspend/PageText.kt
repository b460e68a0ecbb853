/*
 * Stands in for the text page of the Android PDF engine io.legere.pdfiumandroid (native pdfium,
 * not served and not runnable on the JVM): one page's characters read by Apache PDFBox, in the
 * engine's terms. Coordinates are PDF page space (y grows upward); word spaces and line ends are
 * generated characters without area, and a hyphen ending a line reads as U+FFFE.
 */
package io.legere.pdfiumandroid.suspend

import kotlin.math.hypot
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.pdfbox.text.TextPosition

/** A page's characters: text, four floats of box per character (left, bottom, right, top), font
 *  size and weight, whether the engine made the character up, and the text line it sits on. */
internal class PageText(
    val text: String,
    val boxes: FloatArray,
    val sizes: FloatArray,
    val weights: IntArray,
    val generated: BooleanArray,
    val lines: IntArray,
) {
    val count: Int get() = text.length

    fun left(i: Int) = boxes[i * 4]
    fun bottom(i: Int) = boxes[i * 4 + 1]
    fun right(i: Int) = boxes[i * 4 + 2]
    fun top(i: Int) = boxes[i * 4 + 3]

    companion object {
        /** Reads page [pageIndex] of [document] through PDFBox's text stripper, in content order. */
        fun read(document: PDDocument, pageIndex: Int): PageText {
            val crop = document.getPage(pageIndex).cropBox
            val collector = Collector(crop.lowerLeftX, crop.lowerLeftY)
            collector.startPage = pageIndex + 1
            collector.endPage = pageIndex + 1
            collector.getText(document)
            return collector.result()
        }
    }

    /** Takes the stripper's words, word gaps and line breaks as characters. */
    private class Collector(private val originX: Float, private val originY: Float) : PDFTextStripper() {
        private val text = StringBuilder()
        private val boxes = ArrayList<Float>()
        private val sizes = ArrayList<Float>()
        private val weights = ArrayList<Int>()
        private val generated = ArrayList<Boolean>()
        private val lines = ArrayList<Int>()
        private var line = 0

        override fun writeString(string: String, positions: List<TextPosition>) {
            for (position in positions) {
                val unicode = position.unicode ?: continue
                val m = position.textMatrix
                val size = hypot(m.shearX, m.scaleY)
                val descriptor = position.font?.fontDescriptor
                // Font-wide ascent and descent give the glyph's height; unknown ones take common
                // proportions.
                val ascent = (descriptor?.ascent ?: 0f).takeIf { it > 0f }?.div(1000f) ?: 0.8f
                val descent = (descriptor?.descent ?: 0f).takeIf { it < 0f }?.div(1000f) ?: -0.2f
                val along = hypot(m.scaleX, m.shearY).takeIf { it > 0f } ?: 1f
                val up = size.takeIf { it > 0f } ?: 1f
                // Baseline and upward directions of the glyph, so turned text gets its real box.
                val ax = m.scaleX / along
                val ay = m.shearY / along
                val ux = m.shearX / up
                val uy = m.scaleY / up
                val x = m.translateX + originX
                val y = m.translateY + originY
                val width = position.widthDirAdj
                // A ligature's characters share its advance in equal parts.
                val share = width / unicode.length
                val name = position.font?.name.orEmpty()
                // The declared weight, else bold when the font says so in its flags or name.
                val weight = descriptor?.fontWeight?.takeIf { it > 0f }?.toInt()
                    ?: if (descriptor?.isForceBold == true || name.contains("bold", ignoreCase = true)) 700 else 400
                for ((k, c) in unicode.withIndex()) {
                    val x0 = x + ax * share * k
                    val y0 = y + ay * share * k
                    val xs = floatArrayOf(0f, share, 0f, share).mapIndexed { corner, d ->
                        x0 + ax * d + ux * size * (if (corner < 2) descent else ascent)
                    }
                    val ys = floatArrayOf(0f, share, 0f, share).mapIndexed { corner, d ->
                        y0 + ay * d + uy * size * (if (corner < 2) descent else ascent)
                    }
                    add(c, xs.min(), ys.min(), xs.max(), ys.max(), size, weight, made = false)
                }
            }
        }

        override fun writeWordSeparator() = addMadeUp(' ')

        override fun writeLineSeparator() {
            // A hyphen closing a line is the engine's soft hyphen mark.
            val last = text.length - 1
            if (last >= 0 && text[last] == '-' && !generated[last]) text.setCharAt(last, '\uFFFE')
            addMadeUp('\r')
            addMadeUp('\n')
            line++
        }

        /** A generated character sits without area at the end of the one before it. */
        private fun addMadeUp(c: Char) {
            if (text.isEmpty()) return
            val at = (text.length - 1) * 4
            add(c, boxes[at + 2], boxes[at + 1], boxes[at + 2], boxes[at + 1], sizes.last(), weights.last(), made = true)
        }

        private fun add(
            c: Char, left: Float, bottom: Float, right: Float, top: Float, size: Float, weight: Int, made: Boolean,
        ) {
            text.append(c)
            boxes.add(left)
            boxes.add(bottom)
            boxes.add(right)
            boxes.add(top)
            sizes.add(size)
            weights.add(weight)
            generated.add(made)
            lines.add(line)
        }

        fun result(): PageText {
            // The stripper closes the page with a line break, which the page text does not keep.
            var end = text.length
            while (end > 0 && generated[end - 1]) end--
            return PageText(
                text.substring(0, end),
                boxes.subList(0, end * 4).toFloatArray(),
                sizes.subList(0, end).toFloatArray(),
                weights.subList(0, end).toIntArray(),
                generated.subList(0, end).toBooleanArray(),
                lines.subList(0, end).toIntArray(),
            )
        }
    }
}
