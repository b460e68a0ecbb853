/*
 * Wraps a bundled JNI library that reads extra per-page data through raw Pdfium pointers. Each
 * public function turns a failed or throwing native call into null, and most also return null up
 * front for a zero pointer or when the availability probe failed. Array results from native code
 * are unpacked by position.
 */
package com.bradania.zotero.pdf

object PdfiumProbe {

    init {
        // Runs on first access to the object, so the library is loaded before any external
        // function can be called.
        System.loadLibrary("bradania_jni")
    }

    const val FONT_FLAG_FORCE_BOLD = 1 shl 18

    const val GLYPH_STRIDE = 2

    private const val LINK_STRIDE = 8

    /**
     * Probed once; any throwable from the native check counts as unavailable.
     */
    val available: Boolean by lazy { runCatching { nativeAvailable() }.getOrDefault(false) }

    fun pageLabels(fd: Int): List<String>? {
        // A negative descriptor is rejected without calling native code.
        if (fd < 0) return null
        return runCatching { nativePageLabels(fd) }.getOrNull()?.toList()
    }

    fun charStyles(textPagePtr: Long): CharStyles? {
        if (!available || textPagePtr == 0L) return null
        val parts = runCatching { nativeCharStyles(textPagePtr) }.getOrNull() ?: return null
        // Slot 0 must be a DoubleArray or the whole result is null; the font names in slot 1 and
        // the flags in slot 2 fall back to empty, and non-string font entries become empty
        // strings.
        val bits = parts.getOrNull(0) as? DoubleArray ?: return null
        @Suppress("UNCHECKED_CAST")
        val fonts = (parts.getOrNull(1) as? Array<Any>)?.map { it as? String ?: "" }
            ?.toTypedArray()
            ?: emptyArray()
        val flags = parts.getOrNull(2) as? IntArray ?: IntArray(0)
        return CharStyles(bits, fonts, flags)
    }

    fun lineRects(textPagePtr: Long): FloatArray? {
        if (!available || textPagePtr == 0L) return null
        return runCatching { nativeLineRects(textPagePtr) }.getOrNull()
    }

    fun paintedRects(pagePtr: Long): FloatArray? {
        if (!available || pagePtr == 0L) return null
        return runCatching { nativePaintedRects(pagePtr) }.getOrNull()
    }

    fun glyphClip(textPagePtr: Long, pagePtr: Long): IntArray? {
        if (!available || textPagePtr == 0L || pagePtr == 0L) return null
        return runCatching { nativeGlyphClip(textPagePtr, pagePtr) }.getOrNull()
    }

    fun links(documentFilePtr: Long, pagePtr: Long): List<RawLink>? {
        if (documentFilePtr == 0L || pagePtr == 0L) return null
        val parts = runCatching { nativeLinks(documentFilePtr, pagePtr) }.getOrNull() ?: return null
        val geometry = parts.getOrNull(0) as? FloatArray ?: return null
        @Suppress("UNCHECKED_CAST")
        val uris = parts.getOrNull(1) as? Array<Any> ?: return null
        // Each link: 4 bounds, dest page, flags, dest x, dest y.
        return (0 until geometry.size / LINK_STRIDE).map { idx ->
            val o = idx * LINK_STRIDE
            // Flag bit 1 keeps destX and bit 2 keeps destY, so flags 3 keeps both; the integer
            // division above drops a partial trailing record, so 17 floats give 2 links.
            val flags = geometry[o + 5].toInt()
            // An empty or missing URI becomes null.
            RawLink(
                bounds = geometry.copyOfRange(o, o + 4),
                destPage = geometry[o + 4].toInt(),
                destX = if (flags and 1 != 0) geometry[o + 6] else null,
                destY = if (flags and 2 != 0) geometry[o + 7] else null,
                uri = (uris.getOrNull(idx) as? String)?.ifEmpty { null },
            )
        }
    }

    class RawLink(
        val bounds: FloatArray,
        val destPage: Int,
        val destX: Float?,
        val destY: Float?,
        val uri: String?,
    )

    @JvmStatic private external fun nativeAvailable(): Boolean

    @JvmStatic private external fun nativePageLabels(fd: Int): Array<String>?

    @JvmStatic private external fun nativeCharStyles(textPagePtr: Long): Array<Any>?

    @JvmStatic private external fun nativeLineRects(textPagePtr: Long): FloatArray?

    @JvmStatic private external fun nativePaintedRects(pagePtr: Long): FloatArray?

    @JvmStatic private external fun nativeGlyphClip(textPagePtr: Long, pagePtr: Long): IntArray?

    @JvmStatic private external fun nativeLinks(docPtr: Long, pagePtr: Long): Array<Any>?
}
