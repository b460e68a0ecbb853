package com.bradania.zotero.core

/**
 * Checks that the native library carries every JNI entry point [BradaniaCore] declares:
 * each one is called once, and one the library lacks throws [LinkageError].
 *
 * Only the externals referenced in [probe] are checked, so an entry point added to
 * [BradaniaCore] has to be added to [probe] by hand.
 */
object CoreEntryPoints {
    /**
     * True when every probed entry point resolves; false when one throws [LinkageError].
     * Computed once.
     */
    val present: Boolean by lazy {
        // Only LinkageError is caught. Any other exception propagates out of lazy, leaving the
        // value uncomputed, so the next read probes again.
        try {
            probe()
            true
        } catch (_: LinkageError) {
            false
        }
    }

    private fun probe() {
        // Calls each external once. Arguments are valid-shaped and their values irrelevant:
        // only whether the binding resolves matters.
        val buf = ByteArray(1)
        // Empty and one-byte arrays are enough, because these calls only have to reach the native
        // binding.
        val ints = IntArray(0)
        run {
            BradaniaCore.pdfOpen(buf)
            BradaniaCore.pdfOpenPath("/nonexistent/bradania-core-entry-points.pdf")
            BradaniaCore.pdfPageCount(0L)
            BradaniaCore.pdfPageGlyphs(0L, 0)
            BradaniaCore.pdfGlyphRuns(0L, 0, "[]".toByteArray())
            BradaniaCore.pdfEmbeddedStructure(0L, 0)
            BradaniaCore.pdfPageArtifacts(0L, 0)
            BradaniaCore.pdfFontNames(0L, 0, 0)
            BradaniaCore.pdfClose(0L)
        }
        run {
            BradaniaCore.linesAssemble(0L, 0)
            // The values 0L and -1 are placeholders, and every call's result is discarded.
            BradaniaCore.linesOpen(0L, -1, buf)
            BradaniaCore.linesRestate(0L, buf)
            BradaniaCore.linesCount(0L)
            BradaniaCore.linesUnits(0L, 0)
            BradaniaCore.linesUnitsRange(0L, 0, 0)
            BradaniaCore.linesCall(0L, 0, ints)
            BradaniaCore.linesCallF64(0L, 0, ints, DoubleArray(0))
            BradaniaCore.linesSpacing(0L, ints)
            BradaniaCore.linesCallRows(0L, 0, ints)
            BradaniaCore.linesLearnBands(0L, intArrayOf(0))
            BradaniaCore.linesMarkPieces(0L, intArrayOf(0), 1.0)
            BradaniaCore.linesClose(0L)
        }
    }
}
