package com.bradania.zotero.pdf

/**
 * Narrow PDFium page-objects probe backed by the native library.
 */
object SoftDarkProbe {
    init { System.loadLibrary("bradania_jni") }

    /**
     * Parsed page objects, or null when [pagePtr] is 0 or the native call
     * fails or returns nothing (never throws). See [SoftDarkPageObject] for
     * the nesting semantics.
     */
    fun pageObjects(pagePtr: Long): List<SoftDarkPageObject>? {
        if (pagePtr == 0L) return null
        // Catching Throwable also covers native link errors. A null array returns null.
        val raw = try { nativePageObjects(pagePtr) } catch (e: Throwable) { null } ?: return null
        return SoftDarkPageObject.parse(raw)
    }

    /**
     * Makes the native method static on the class, matching the symbol the library exports.
     */
    @JvmStatic
    private external fun nativePageObjects(pagePtr: Long): FloatArray?
}
