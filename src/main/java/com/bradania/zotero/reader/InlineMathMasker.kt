package com.bradania.zotero.reader

import android.graphics.Bitmap
import com.bradania.zotero.reading.InlineMath

/** Turns the bitmap's pixels into an alpha mask in place, via [InlineMath.toAlphaMask]. */
internal class InlineMathMasker(private val bitmap: Bitmap) {
    suspend fun apply() {
        // Holds one ARGB int per pixel, row-major, with the row stride equal to width.
        val px = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        InlineMath.toAlphaMask(px)
        // Android throws if the bitmap is immutable, so callers must pass a mutable one.
        bitmap.setPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }
}
