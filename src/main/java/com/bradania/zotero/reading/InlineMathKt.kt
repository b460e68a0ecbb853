/*
 * Appends block text to an annotated string, swapping each math span for an inline-content
 * placeholder or for hidden characters. It needs spans sorted and non-overlapping, as usable
 * returns them.
 */
@file:JvmName("InlineMathKt")

package com.bradania.zotero.reading

import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.ui.text.AnnotatedString

fun AnnotatedString.Builder.appendWithInlineMath(
    text: String,
    math: List<InlineMathSpan>,
) {
    var cursor = 0
    // The placeholder key uses the list index, so the inline-content map must be built from this
    // same list.
    math.forEachIndexed { index, span ->
        if (span.start > cursor) append(text.substring(cursor, span.start))
        if (span.suppressed) {
            // Repeating the hidden character for the span length keeps later text offsets aligned
            // with the source.
            append(InlineMath.HIDDEN.toString().repeat(span.length))
        } else {
            appendInlineContent(
                InlineMath.key(index),
                text.substring(span.start, span.end),
            )
        }
        cursor = span.end
    }
    if (cursor < text.length) append(text.substring(cursor))
}
