package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.util.LruCache
import kotlin.math.roundToInt

/** Byte-bounded cache for reusable rendered PDF page bitmaps. */
class PageBitmapCache(maxBytes: Long, private val inUse: (Bitmap) -> Boolean) {
    /**
     * LruCache sizes are Int, so budgets above Int.MAX_VALUE bytes are clamped.
     */
    private val cache = object : LruCache<Long, Bitmap>(maxBytes.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
        override fun sizeOf(key: Long, value: Bitmap): Int = value.byteCount

        override fun entryRemoved(evicted: Boolean, key: Long, old: Bitmap, replacement: Bitmap?) {
            // Don't recycle when the same bitmap is re-put under its key, or while inUse reports
            // it is still drawn.
            if (old !== replacement && !inUse(old)) old.recycle()
        }
    }

    /**
     * A bitmap recycled elsewhere counts as a miss.
     */
    fun get(page: Int, scale: Float, dark: Boolean = false): Bitmap? =
        cache.get(key(page, scale, dark))?.takeIf { !it.isRecycled }

    fun put(page: Int, scale: Float, bitmap: Bitmap, dark: Boolean = false) {
        cache.put(key(page, scale, dark), bitmap)
    }

    fun evictAll() = cache.evictAll()

    companion object {
        // Bit 31 marks the dark-mode variant of the same page and scale.
        private const val DARK_BIT = 1L shl 31

        /**
         * Cache key: page number in the high 32 bits, round(scale × 1000) in bits 0–30,
         * dark flag in bit 31.
         */
        fun key(page: Int, scale: Float, dark: Boolean = false): Long =
            (page.toLong() shl 32) or ((scale * 1000f).roundToInt().toLong() and 0x7FFFFFFFL) or (if (dark) DARK_BIT else 0L)
    }
}
