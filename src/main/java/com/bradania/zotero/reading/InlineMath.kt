/*
 * Turns JSON span records into math spans and keeps only those that fit the block text. It then
 * sizes each kept span against the body font and derives a pixel density, which is rounded into a
 * cache bucket for a mask key. The last step turns rendered pixels into an alpha mask in place.
 * The expected order is parse, usable, then the sizing and mask helpers.
 */
package com.bradania.zotero.reading

import kotlin.math.round
import org.json.JSONArray
import org.json.JSONObject

object InlineMath {
    const val MASK_CACHE_ENTRIES = 96
    const val HIDDEN = '\u2060'
    fun key(index: Int) = "math:$index"

    /**
     * A missing offset becomes -1, which usable later rejects. The 1-based page becomes 0-based.
     * Records with zero length or a font size of zero or less are dropped.
     */
    fun parse(array: JSONArray?): List<InlineMathSpan> = buildList {
        if (array == null) return@buildList
        repeat(array.length()) { index ->
            val item = array.optJSONObject(index) ?: return@repeat
            add(
                InlineMathSpan(
                    start = item.optInt("blockTextOffset", -1),
                    length = item.optInt("utf16Length", 0),
                    pageIndex = item.optInt("page", 1) - 1,
                    left = item.optDouble("left", 0.0).toFloat(),
                    top = item.optDouble("top", 0.0).toFloat(),
                    right = item.optDouble("right", 0.0).toFloat(),
                    bottom = item.optDouble("bottom", 0.0).toFloat(),
                    fontSize = item.optDouble("fontSize", 0.0).toFloat(),
                    suppressed = item.optBoolean("suppressed", false),
                )
            )
        }
    }.filter { it.length > 0 && !(it.fontSize <= 0F) }

    // Keeps spans in start order, dropping any that overlap an earlier one, run past the text,
    // or lack a page or (unless suppressed) a positive size.
    fun usable(spans: List<InlineMathSpan>, textLength: Int): List<InlineMathSpan> {
        // This only advances when a span is accepted, so a span that overlaps a rejected one can
        // still pass.
        var previousEnd = 0
        return spans.sortedBy { it.start }.mapNotNull { span ->
            val valid = span.start >= previousEnd && span.end <= textLength &&
                span.pageIndex >= 0 && (span.suppressed || span.width > 0F && span.height > 0F)
            if (valid) previousEnd = span.end
            span.takeIf { valid }
        }
    }

    fun displaySize(span: InlineMathSpan, bodySp: Float, maxWidthSp: Float): Pair<Float, Float> {
        // For example, body 16 over font 8 gives a scale of 2, so width 30 becomes 60 and height
        // 10 becomes 20.
        val scale = bodySp / span.fontSize
        val nativeWidth = span.width * scale
        val nativeHeight = span.height * scale
        // A max width of zero or less means no limit. With a limit of 40, the 60×20 example
        // becomes 40×13.3.
        if (!(maxWidthSp > 0F && nativeWidth > maxWidthSp)) return nativeWidth to nativeHeight
        // Shrink to the maximum width while keeping the aspect ratio.
        return maxWidthSp to nativeHeight * (maxWidthSp / nativeWidth)
    }

    /**
     * This rounds to the nearest half and clamps to 1..12, so 2.3 becomes 2.5 and nearby zooms
     * share a cache entry.
     */
    fun maskScaleBucket(pxPerPoint: Float): Float =
        (round(pxPerPoint * 2F) / 2F).coerceIn(1F, 12F)

    fun maskCacheKey(pageIndex: Int, left: Float, top: Float, right: Float, bottom: Float, bucket: Float): String =
        "$pageIndex:$left,$top,$right,$bottom@$bucket"

    /**
     * For example, 60 sp over width 30 at 3 px/sp gives 6.
     */
    fun pxPerPoint(span: InlineMathSpan, widthSp: Float, pxPerSp: Float): Float =
        widthSp / span.width * pxPerSp

    /**
     * This returns null when the division is not finite, such as when pxPerSp is zero.
     */
    fun layoutWidthSp(maxWidthPx: Int, pxPerSp: Float): Float? =
        (maxWidthPx / pxPerSp).takeIf(Float::isFinite)

    fun toAlphaMask(pixels: IntArray) {
        pixels.indices.forEach { index ->
            val color = pixels[index]
            val red = color shr 16 and 0xFF
            val green = color shr 8 and 0xFF
            val blue = color and 0xFF
            // This is an integer weighted luminance. Black gives 0 and white gives 255.
            val luminance = (red * 299 + green * 587 + blue * 114) / 1_000
            // Dark ink becomes opaque and white paper becomes transparent. The colour is forced to
            // white and the input alpha is ignored.
            pixels[index] = ((255 - luminance) shl 24) or 0x00FF_FFFF
        }
    }
}
