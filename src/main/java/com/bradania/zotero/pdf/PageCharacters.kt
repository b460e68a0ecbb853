package com.bradania.zotero.pdf

import android.graphics.RectF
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
