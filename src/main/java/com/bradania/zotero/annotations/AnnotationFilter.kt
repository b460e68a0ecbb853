package com.bradania.zotero.annotations

import kotlin.math.max
import kotlin.math.min

/** Per-PDF view filter: empty set in a field = that dimension unconstrained. */
data class AnnotationFilter(
    val kinds: Set<String> = emptySet(),
    val colors: Set<HighlightFamily> = emptySet(),
) {
    val isEmpty: Boolean get() = kinds.isEmpty() && colors.isEmpty()

    // A color constraint only matches annotations that have a color.
    fun matches(kind: String, colorArgb: Int?): Boolean {
        if (kinds.isNotEmpty() && kind !in kinds) return false
        // When a color constraint is set, an annotation with no color never passes.
        if (colors.isNotEmpty() && (colorArgb == null || family(colorArgb) !in colors)) return false
        return true
    }

    fun toggling(kind: String): AnnotationFilter = copy(kinds = toggle(kinds, kind))
    fun toggling(family: HighlightFamily): AnnotationFilter = copy(colors = toggle(colors, family))

    companion object {
        // Display order of the kinds in the filter.
        val KIND_ORDER: List<String> = listOf(
            AnnotationKind.HIGHLIGHT,
            AnnotationKind.UNDERLINE,
            AnnotationKind.STICKY_NOTE,
            AnnotationKind.TEXT,
            AnnotationKind.IMAGE,
        )

        /**
         * Classify an arbitrary color into a family. Static reference hexes short-circuit;
         * everything else by hue/saturation. Every input maps to a family — there is no
         * "other" bucket.
         */
        fun family(argb: Int): HighlightFamily {
            // Only the RGB bits are looked up, so the same color with any alpha hits the static
            // table.
            HighlightFamily.EARLIER_VALUES[argb and 0xFFFFFF]?.let { return it }
            val r = (argb shr 16 and 0xFF) / 255f
            val g = (argb shr 8 and 0xFF) / 255f
            val b = (argb and 0xFF) / 255f
            val maxC = max(r, max(g, b))
            val minC = min(r, min(g, b))
            // Guards the division for pure black, where maxC is 0.
            val sat = if (maxC == 0f) 0f else (maxC - minC) / maxC
            // Grey covers desaturated colors (any lightness) and very dark ones (black).
            if (sat < 0.12f || maxC < 0.15f) return HighlightFamily.GREY
            // delta is nonzero here because the saturation check above returned for grey, so the
            // divisions are safe.
            val delta = maxC - minC
            var hue = when (maxC) {
                // Kotlin's % keeps the dividend's sign, so this can be negative. For example,
                // magenta (1,0,1) gives -60, which is corrected below to 300 (PINK).
                r -> 60f * (((g - b) / delta) % 6f)
                g -> 60f * (((b - r) / delta) + 2f)
                else -> 60f * (((r - g) / delta) + 4f)
            }
            if (hue < 0f) hue += 360f
            // Red wraps around 0°, so hues of 345° and above also map to RED.
            return when {
                hue < 15f -> HighlightFamily.RED
                hue < 45f -> HighlightFamily.ORANGE
                hue < 72f -> HighlightFamily.YELLOW
                hue < 170f -> HighlightFamily.GREEN
                hue < 250f -> HighlightFamily.BLUE
                hue < 275f -> HighlightFamily.PURPLE
                hue < 345f -> HighlightFamily.PINK
                else -> HighlightFamily.RED
            }
        }

        // Toggling the last member off leaves an empty set, which unconstrains that dimension
        // again.
        private fun <T> toggle(set: Set<T>, value: T): Set<T> =
            if (value in set) set - value else set + value
    }
}

fun rgbTriple(rgb: Int): Triple<Int, Int, Int> =
    Triple(rgb shr 16 and 0xFF, rgb shr 8 and 0xFF, rgb and 0xFF)
