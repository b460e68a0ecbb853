package com.bradania.zotero.reading

/**
 * Maps between text as it is DISPLAYED and text as the parser SEES it.
 *
 * The line-joined text is built from the display text line by line: copied
 * stretches are kept as they are, and every change (an edit, an inserted space,
 * a legacy tail carried into the next line) is recorded as a segment spanning
 * both strings.
 *
 * The mapping is exact where the parser copied a display character and
 * length-only inside an edit. Segments are located by binary search.
 */
class LineJoinBasis private constructor(
    val displayText: String,
    val lineJoinText: String,
    val isIdentity: Boolean,
    private val segments: List<Segment>
) {

    val lineJoinUnitCount: Int get() = lineJoinText.length
    val displayUnitCount: Int get() = displayText.length

    /**
     * Corresponding display position for a parser-units position, snapped off a
     * surrogate pair. Inside an edit this is clamped into the edited display
     * span -- a position, not an offset to slice with.
     */
    fun display(fromLineJoin: Int): Int? {
        val unit = fromLineJoin.snapped(lineJoinText) ?: return null
        val segment = segment(unit, byDisplay = false) ?: return null
        val within = unit - segment.lineJoinStart
        val offset = if (segment.isCopy) {
            segment.displayStart + within
        } else if (segment.displayLength == 0) {
            // No display text stands behind this span. Anchor at the
            // neighbouring display position.
            if (segment.displayStart >= displayText.length) {
                if (displayText.isEmpty()) return null
                // There is no display text past this span, so the last display character is used,
                // snapped to the start of its pair.
                return (displayText.length - 1).snapped(displayText)
            }
            segment.displayStart
        } else {
            // Inside an edit there is no exact position: clamp into the
            // edited display span.
            segment.displayStart + within.coerceAtMost(segment.displayLength - 1)
        }
        return offset.snapped(displayText)
    }

    /** Parser-units position for a display position, snapped off a surrogate pair. */
    fun lineJoin(fromDisplay: Int): Int? {
        val unit = fromDisplay.snapped(displayText) ?: return null
        val segment = segment(unit, byDisplay = true) ?: return null
        val within = unit - segment.displayStart
        val offset = if (segment.isCopy) {
            segment.lineJoinStart + within
        } else if (segment.lineJoinLength == 0) {
            // An edit written as an empty string maps to the next parser character. If there is
            // none, there is no position to return.
            if (segment.lineJoinStart >= lineJoinText.length) return null
            segment.lineJoinStart
        } else {
            segment.lineJoinStart + within.coerceAtMost(segment.lineJoinLength - 1)
        }
        return offset.snapped(lineJoinText)
    }

    /** Whether a display offset falls inside edited text. */
    fun isInsideEdit(display: Int): Boolean {
        // No snapping is needed here: segments never split a surrogate pair, so either half finds
        // the same segment.
        val segment = segment(display, byDisplay = true) ?: return false
        return !segment.isCopy
    }

    /**
     * The segment containing [position], by binary search over a family ordered
     * by both starts at once -- segments tile the two streams in lockstep, so
     * one search serves both directions.
     */
    private fun segment(position: Int, byDisplay: Boolean): Segment? {
        var low = 0
        var high = segments.size
        while (low < high) {
            // The unsigned shift avoids overflow of low + high.
            val middle = (low + high) ushr 1
            val segment = segments[middle]
            val start = if (byDisplay) segment.displayStart else segment.lineJoinStart
            // Finds the last segment whose start is at or before the position. When a zero-width
            // segment shares its start with the next one, the later segment wins, so the empty one
            // is passed over.
            if (start <= position) low = middle + 1 else high = middle
        }
        if (low == 0) return null
        val segment = segments[low - 1]
        val start = if (byDisplay) segment.displayStart else segment.lineJoinStart
        val length = if (byDisplay) segment.displayLength else segment.lineJoinLength
        // A zero-width segment cannot contain anything.
        return segment.takeIf { length > 0 && position < start + length }
    }

    /** One line the parser folded in, with everything its repairs changed. */
    data class Line(
        val offset: Int,
        val length: Int,
        val insertedSpaces: List<Int> = emptyList(),
        val legacyTail: String? = null,
        val edits: List<Edit> = emptyList()
    )

    data class Edit(
        val at: Int,
        val length: Int,
        val was: String
    )

    private class Operation(
        val at: Int,
        val length: Int,
        val legacy: String,
        val isSpace: Boolean
    )

    private data class Segment(
        val displayStart: Int,
        val displayLength: Int,
        val lineJoinStart: Int,
        val lineJoinLength: Int,
        val isCopy: Boolean
    )

    /**
     * isIdentity is left out because it follows from the two texts being equal.
     */
    override fun equals(other: Any?): Boolean =
        other is LineJoinBasis &&
            displayText == other.displayText &&
            lineJoinText == other.lineJoinText &&
            segments == other.segments

    override fun hashCode(): Int = 31 * (31 * displayText.hashCode() + lineJoinText.hashCode()) +
        segments.hashCode()

    override fun toString(): String =
        "LineJoinBasis(${segments.size} segments, identity=$isIdentity)"

    companion object {
        /**
         * Empty text gets no segments. Every lookup then returns null.
         */
        fun identity(text: String): LineJoinBasis = LineJoinBasis(
            displayText = text,
            lineJoinText = text,
            isIdentity = true,
            segments = if (text.isEmpty()) emptyList()
            else listOf(Segment(0, text.length, 0, text.length, isCopy = true))
        )

        /** Build the mapping, or null when it cannot be established. */
        fun of(displayText: String, lines: List<Line>): LineJoinBasis? {
            val lineJoinText = StringBuilder(displayText.length + lines.size * 2)
            val segments = ArrayList<Segment>()
            var cursor = 0

            fun copyTo(position: Int) {
                if (position <= cursor) return
                val last = segments.lastOrNull()
                // Extends the previous copy only when it ends exactly at both cursors. This keeps
                // copy runs merged so the segment list stays short.
                if (last != null && last.isCopy &&
                    last.displayStart + last.displayLength == cursor &&
                    last.lineJoinStart + last.lineJoinLength == lineJoinText.length
                ) {
                    val grown = (position - cursor).let { length ->
                        last.copy(
                            displayLength = last.displayLength + length,
                            lineJoinLength = last.lineJoinLength + length
                        )
                    }
                    segments[segments.size - 1] = grown
                } else {
                    // The segment is recorded before appending, because lineJoinStart reads the
                    // builder's current length.
                    segments += Segment(
                        displayStart = cursor,
                        displayLength = position - cursor,
                        lineJoinStart = lineJoinText.length,
                        lineJoinLength = position - cursor,
                        isCopy = true
                    )
                }
                lineJoinText.append(displayText, cursor, position)
                cursor = position
            }

            /** [length] display characters here are represented by [written]. */
            fun editTo(length: Int, written: String) {
                segments += Segment(
                    displayStart = cursor,
                    displayLength = length,
                    lineJoinStart = lineJoinText.length,
                    lineJoinLength = written.length,
                    isCopy = false
                )
                lineJoinText.append(written)
                // The cursor advances by the display length, not by the written length, so the two
                // streams can diverge in size.
                cursor += length
            }

            var pendingRejoin: String? = null
            lines.forEach { line ->
                // A line that runs off the text, splits a surrogate pair or
                // moves backwards refuses the whole mapping.
                if (line.offset < cursor || line.length < 0 ||
                    line.offset + line.length > displayText.length ||
                    cutsPair(displayText, line.offset) ||
                    cutsPair(displayText, line.offset + line.length)
                ) return null

                val rejoin = pendingRejoin
                pendingRejoin = null
                // The previous line's legacy tail stands for the display text
                // between that line's end and this line's start.
                if (rejoin != null) editTo(line.offset - cursor, rejoin) else copyTo(line.offset)

                // Sorting by length after position puts a zero-length edit ahead of another
                // operation at the same offset. In the other order the first operation would
                // already have advanced the cursor past that offset, and the check below would
                // refuse the whole mapping.
                val operations = ((
                    line.edits.map { Operation(it.at, it.length, it.was, false) }
                        ) + line.insertedSpaces.map { Operation(it, 1, "", true) })
                    .sortedWith(compareBy({ it.at }, { it.length }))

                operations.forEach { operation ->
                    val parserOffset = line.offset + operation.at
                    // Overlapping operations refuse the mapping. An edit at 2 of length 3 moves
                    // the cursor to offset+5, so a following edit at 4 fails this test.
                    if (operation.at < cursor - line.offset ||
                        operation.length < 0 ||
                        operation.at + operation.length > line.length ||
                        cutsPair(displayText, parserOffset) ||
                        cutsPair(displayText, parserOffset + operation.length)
                    ) return null
                    // An inserted space has to sit on a display space.
                    if (operation.isSpace && displayText[parserOffset] != ' ') return null
                    copyTo(parserOffset)
                    editTo(operation.length, operation.legacy)
                }
                copyTo(line.offset + line.length)
                pendingRejoin = line.legacyTail
            }
            // A rejoin whose second half never arrives cannot be placed.
            if (pendingRejoin != null) return null
            copyTo(displayText.length)

            val builtText = lineJoinText.toString()
            return LineJoinBasis(
                displayText = displayText,
                lineJoinText = builtText,
                isIdentity = builtText == displayText,
                segments = segments
            )
        }

        /**
         * Index 0 and text.length never cut a pair.
         */
        private fun cutsPair(text: String, index: Int): Boolean =
            index > 0 && index < text.length &&
                text[index].isLowSurrogate() && text[index - 1].isHighSurrogate()

        /** This index snapped off a surrogate pair, or null when it is out of range. */
        private fun Int.snapped(text: String): Int? {
            // Only indexes inside the text are accepted. The end position itself returns null.
            if (this < 0 || this >= text.length) return null
            if (this > 0 &&
                text[this].isLowSurrogate() &&
                text[this - 1].isHighSurrogate()
            ) return this - 1
            return this
        }
    }
}
