package com.bradania.zotero.translation

import com.bradania.zotero.reading.InlineMathSpan

/**
 * Keeps a block's math out of translation: each local-math span is masked with a
 * short numbered marker before the text leaves, and the recorded LaTeX is put
 * back where the marker survived.
 */
object TranslationInlineMath {
    /** The most spans this protocol carries. */
    const val MAXIMUM_MASKS = 20

    /** A marker: a one- or two-digit numeral between ⟦ and ⟧. */
    const val MARKER_PATTERN = "⟦\\p{Nd}{1,2}⟧"

    /** The marker pattern with its numeral captured. */
    const val NUMBERED_MARKER_PATTERN = "⟦(\\p{Nd}{1,2})⟧"

    private val MARKER = Regex(MARKER_PATTERN)

    /** The source marker for a numbered mask, rendered unambiguously in any script. */
    fun marker(index: Int): String = "⟦$index⟧"

    /** `true` when the text carries at least one protocol marker. */
    fun carriesMarkers(text: String): Boolean = MARKER.containsMatchIn(text)

    /** A payload ready to send, plus the spans its markers stand for in reading order. */
    data class MaskedText(val text: String, val masks: List<Mask>)

    data class Mask(val text: String, val span: InlineMathSpan)

    /**
     * Replaces each span's text with a numbered marker, numbering from [first].
     * Spans that are empty, run past the text, or overlap an earlier one are
     * ignored, so the result's masks are a disjoint, in-order subset of what was
     * offered.
     */
    fun mask(text: String, spans: List<InlineMathSpan>, first: Int): MaskedText {
        if (spans.isEmpty()) return MaskedText(text, emptyList())
        val chosen = ArrayList<InlineMathSpan>()
        var cursor = 0
        // Spans are taken in start order. The cursor is the end of the last kept span, so spans
        // [2,5) and [4,7) keep only [2,5).
        for (span in spans.sortedBy { it.start }) {
            if (span.start < cursor || span.length <= 0 || span.end > text.length) continue
            chosen += span
            cursor = span.end
        }
        if (chosen.isEmpty()) return MaskedText(text, emptyList())
        val masks = chosen.map { Mask(text.substring(it.start, it.end), it) }
        val masked = StringBuilder(text)
        // Markers are spliced back to front because a marker's length differs from its span's, and
        // this keeps each earlier span's offsets valid.
        for (index in chosen.indices.reversed()) {
            val span = chosen[index]
            // Numbering starts at first. With first = 3, the kept spans become ⟦3⟧, ⟦4⟧, and so
            // on.
            masked.replace(span.start, span.end, marker(first + index))
        }
        return MaskedText(masked.toString(), masks)
    }

    data class Restored(
        val text: String,
        /** How many markers the translator dropped entirely. */
        val missing: Int,
        /**
         * Where each mask now stands in [text], parallel to the masks passed to
         * [restoreTracking] — present only when every marker was found.
         */
        val offsets: List<Int>? = null,
    )

    /**
     * Puts each mask back at its surviving numbered marker, without recording
     * where the masks stand.
     */
    fun restore(translation: String, masked: List<String>, first: Int = 1): Restored {
        val result = restoreTracking(translation, masked, first)
        return Restored(result.text, result.missing)
    }

    /**
     * Restores the masks and records where each now stands. When a marker
     * appears more than once, its first copy receives the formula and every
     * further copy is removed. The offsets are null unless every marker was
     * found.
     */
    fun restoreTracking(
        translation: String,
        masked: List<String>,
        first: Int = 1,
    ): Restored {
        // With no masks there is nothing to find, so the offsets are complete and empty.
        if (masked.isEmpty()) return Restored(translation, 0, emptyList())
        var missing = 0
        val restored = StringBuilder(translation)
        val offsets = arrayOfNulls<Int>(masked.size)
        for ((index, mask) in masked.withIndex()) {
            val marker = marker(first + index)
            // indexOf finds the leftmost copy, which is the copy that receives the formula.
            val position = restored.indexOf(marker)
            if (position < 0) {
                missing += 1
                continue
            }
            restored.replace(position, position + marker.length, mask)
            // Later masks are shifted before this one is recorded, so its own replacement never
            // moves its offset.
            shiftOffsets(offsets, position, mask.length - marker.length)
            offsets[index] = position
            // Every further copy of the marker is removed.
            var next = restored.indexOf(marker)
            while (next >= 0) {
                restored.delete(next, next + marker.length)
                // Each deleted copy pulls every offset after it left by the marker's length.
                shiftOffsets(offsets, next, -marker.length)
                next = restored.indexOf(marker)
            }
        }
        val complete = offsets.filterNotNull()
        return Restored(
            restored.toString(),
            missing,
            offsets = complete.takeIf { it.size == masked.size },
        )
    }

    /** Moves every offset a replacement displaced. */
    private fun shiftOffsets(offsets: Array<Int?>, after: Int, by: Int) {
        for (index in offsets.indices) {
            val offset = offsets[index] ?: continue
            if (offset > after) offsets[index] = offset + by
        }
    }

    /** Trims the restored text, moving its offsets along with it. */
    fun trimmed(restored: Restored): Restored {
        val text = TranslationText.trimmed(restored.text)
        val offsets = restored.offsets
        if (offsets == null || text == restored.text) return restored.copy(text = text)
        // Trimming slides every offset left by the leading amount; if any then
        // falls outside the trimmed text, the offsets are dropped.
        val leading = if (text.isEmpty()) 0 else restored.text.indexOf(text)
        val shifted = offsets.map { it - leading }.takeIf { survivors ->
            survivors.all { it in 0..text.length }
        }
        return restored.copy(text = text, offsets = shifted)
    }

    /**
     * Where each mask's formula now stands in [text], from the offsets a
     * restore recorded. Null when the offsets are missing or of the wrong
     * count, or when any offset is out of bounds, empty, not the mask it points
     * at, or overlapping an earlier range.
     */
    fun restoredRanges(
        text: String,
        masks: List<String>,
        offsets: List<Int>?,
    ): List<IntRange>? {
        if (offsets == null || offsets.size != masks.size) return null
        val ranges = ArrayList<IntRange>(masks.size)
        for ((mask, offset) in masks.zip(offsets)) {
            val end = offset + mask.length
            if (offset < 0 || mask.isEmpty() || end > text.length) return null
            if (text.substring(offset, end) != mask) return null
            // Overlapping ranges mean the offsets cannot be trusted.
            if (ranges.any { offset < it.last + 1 && it.first < end }) return null
            ranges.add(offset until end)
        }
        return ranges
    }

    /**
     * Where each mask stands in [text], given that [maskedText] is [text] with
     * every mask replaced by its marker, numbered from 1. Empty when the two do
     * not line up.
     */
    fun maskRanges(
        text: String,
        maskedText: String,
        masks: List<String>,
    ): List<IntRange> {
        if (masks.isEmpty()) return emptyList()
        val ranges = ArrayList<IntRange>()
        var masked = 0
        var source = 0
        for ((index, mask) in masks.withIndex()) {
            val marker = marker(index + 1)
            // The search starts past the previous marker, so markers must appear in numbered
            // order.
            val markedAt = maskedText.indexOf(marker, startIndex = masked)
            if (markedAt < 0) return emptyList()
            val gap = markedAt - masked
            val start = source + gap
            val end = start + mask.length
            if (end > text.length ||
                !text.regionMatches(source, maskedText, masked, gap) ||
                text.substring(start, end) != mask
            ) return emptyList()
            ranges += start until end
            masked = markedAt + marker.length
            source = end
        }
        // The tail after the last marker must also match exactly.
        if (text.substring(source) != maskedText.substring(masked)) return emptyList()
        return ranges
    }
}
