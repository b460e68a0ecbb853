package com.bradania.zotero.pdf

import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Soft dark-mode tone mapping for rendered PDF pages, plus the constants used to find
 * regions that are kept out of it.
 */
internal object SoftDarkPDF {
    // Output grey levels for paper and ink.
    const val BACKGROUND_LEVEL = 0.12f
    /**
     * Foreground is larger than background, so the mapping inverts: dark ink becomes light.
     */
    const val FOREGROUND_LEVEL = 0.86f

    // Scale applied to protected regions by [preserveMatrix].
    const val PRESERVED_BRIGHTNESS = 0.85f

    const val PRESERVE_RASTER_REGIONS = true
    const val PRESERVE_RASTER_ARTWORK_REGIONS = true
    const val PRESERVE_RASTER_COLOR_REGIONS = true
    // Cap raster scans to roughly 4M sampled pixels by lowering scale on very large pages.
    const val MAX_RASTER_SCAN_PIXELS = 4_000_000f
    const val RASTER_SCAN_SCALE = 2f
    const val MAX_RASTER_PRESERVE_REGIONS = 256
    const val ACHROMATIC_FORM_MIN_CURVES = 6
    const val ACHROMATIC_FORM_MIN_HEIGHT = 48f
    // Minimum vector coverage of a form's bounds for a form containing text to be kept as a graphic.
    const val TEXTFUL_FORM_VECTOR_COVERAGE = 0.35f
    const val MAX_PRESERVE_AREA_RATIO = 0.92f
    const val MAX_PRESERVE_AXIS_RATIO = 0.90f
    const val VECTOR_CURVE_MIN_SIZE = 12f
    const val VECTOR_CLUSTER_GAP = 8f
    const val MIN_VECTOR_PAINT_OPS = 12
    const val MIN_VECTOR_REGION_SIZE = 24f
    // Thin, elongated paths count as rules rather than drawings.
    const val VECTOR_RULE_MAX_THICKNESS = 4f
    const val VECTOR_RULE_ASPECT = 12f
    const val PRESERVE_RECT_PADDING = 0.5f
    const val PRESERVE_VECTOR_DRAWINGS = true
    const val PRESERVE_SHADINGS = true
    const val PRESERVE_GRAPHICS_ONLY_FORMS = true

    // Page colour, #1F1F1F.
    val PAPER = grey(BACKGROUND_LEVEL)

    // Darker grey around the page, #121212.
    val SURROUND = grey(0.072000004f)

    /**
     * The result stays within [1, 2]. 612x792 gives 2. 1500x2000 (3M) gives sqrt(4/3), about 1.15.
     * Above 4M pixels the floor of 1 wins. A non-positive area gives 2.
     */
    fun rasterScanScale(pageWidth: Float, pageHeight: Float): Float {
        val pixels = pageWidth * pageHeight
        if (pixels <= 0f) return RASTER_SCAN_SCALE
        return min(
            RASTER_SCAN_SCALE,
            max(
                sqrt(MAX_RASTER_SCAN_PIXELS / pixels),
                1f,
            ),
        )
    }

    /**
     * Row-major 4x5 matrix for [android.graphics.ColorMatrixColorFilter].
     * Each colour channel is inverted into [background, foreground].
     */
    fun toneMatrix(
        background: Float = BACKGROUND_LEVEL,
        foreground: Float = FOREGROUND_LEVEL,
    ): FloatArray {
        // Channel 255 maps to 0.12*255, about 31; channel 0 maps to 0.86*255, about 219.
        val range = foreground - background
        val constant = foreground * 255f
        val slope = -range
        return floatArrayOf(
            slope, 0f, 0f, 0f, constant,
            0f, slope, 0f, 0f, constant,
            0f, 0f, slope, 0f, constant,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    /** Scales the colour channels of protected regions by [brightness], leaving alpha unchanged. */
    fun preserveMatrix(brightness: Float = PRESERVED_BRIGHTNESS): FloatArray = floatArrayOf(
        brightness, 0f, 0f, 0f, 0f,
        0f, brightness, 0f, 0f, 0f,
        0f, 0f, brightness, 0f, 0f,
        0f, 0f, 0f, 1f, 0f,
    )

    /** Single-channel equivalent of [toneMatrix]. */
    fun toneChannel(
        value: Int,
        background: Float = BACKGROUND_LEVEL,
        foreground: Float = FOREGROUND_LEVEL,
    ): Int {
        // Input is clamped first. 255 gives 31 and 0 gives 219, matching the matrix after
        // rounding.
        val coverage = 1f - value.coerceIn(0, 255) / 255f
        return (255f * (background + coverage * (foreground - background)) + 0.5f)
            .toInt()
            .coerceIn(0, 255)
    }

    private fun grey(level: Float): Int {
        val channel = (255f * level + 0.5f).toInt().coerceIn(0, 255)
        // Fully opaque ARGB with equal channels.
        return (0xFF shl 24) or (channel shl 16) or (channel shl 8) or channel
    }
}
