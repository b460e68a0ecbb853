package com.bradania.zotero.reading

import androidx.compose.ui.text.TextLayoutResult

/**
 * Character geometry for one Compose paragraph, copied out of a [TextLayoutResult] line by line.
 * Every queried index is forced inside the actual text bounds.
 */
class ReadingTextLayout internal constructor(
    val lines: List<Line>,
    val em: Float,
) {
    class Line(
        val start: Int,
        /** Number of characters on the line, excluding any trailing newline. */
        val length: Int,
        val top: Float,
        val height: Float,
        /** Horizontal position of each character offset on the line; the final slot is the line's end. */
        val charX: FloatArray,
    )

    companion object {
        fun from(result: TextLayoutResult, em: Float): ReadingTextLayout {
            val text = result.layoutInput.text.text
            val finalIndex = text.length
            return ReadingTextLayout(
                lines = (0 until result.lineCount).map { lineIndex ->
                    val start = result.getLineStart(lineIndex)
                    // visibleEnd = false includes trailing whitespace. The clamp keeps end within
                    // the text and never below start, so length is never negative.
                    val end = result.getLineEnd(lineIndex, visibleEnd = false)
                        .coerceIn(start, finalIndex)
                    val length = end - start
                    // One extra slot holds the line's end position. A three-character line gets
                    // four positions.
                    val positions = FloatArray(length + 1) { local ->
                        val character = (start + local).coerceIn(0, finalIndex)
                        result.getHorizontalPosition(character, usePrimaryDirection = true)
                    }
                    Line(
                        start = start,
                        length = length,
                        top = result.getLineTop(lineIndex),
                        height = result.getLineBottom(lineIndex) - result.getLineTop(lineIndex),
                        charX = positions,
                    )
                },
                em = em,
            )
        }
    }
}
