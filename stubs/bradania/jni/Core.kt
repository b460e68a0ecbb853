// Stands in for the native core `bradania_jni` (BradaniaCore's, PdfiumProbe's and
// SoftDarkProbe's `external` functions): bradania_jni.c hands each call here, to the method of
// the same name and JNI signature. A null answer is the core refusing its input, as the Kotlin
// wrappers read it.
package bradania.jni

/** The JNI shims' targets: one static method per native entry point. */
@Suppress("unused")
object Core {
    // ----- annotation documents -----
    @JvmStatic fun nativeAnnotationsEmpty(fileId: ByteArray) = AnnotationDocs.empty(fileId)
    @JvmStatic fun nativeAnnotationsLoad(bytes: ByteArray) = AnnotationDocs.load(bytes)
    @JvmStatic fun nativeAnnotationsAdd(doc: ByteArray, params: ByteArray) = AnnotationDocs.add(doc, params)
    @JvmStatic fun nativeAnnotationsDelete(doc: ByteArray, params: ByteArray) = AnnotationDocs.delete(doc, params)
    @JvmStatic fun nativeAnnotationsRestore(doc: ByteArray, params: ByteArray) = AnnotationDocs.restore(doc, params)
    @JvmStatic fun nativeAnnotationsAnchors(doc: ByteArray) = AnnotationDocs.anchors(doc)
    @JvmStatic fun nativeAnnotationsSetAnchors(doc: ByteArray, params: ByteArray) = AnnotationDocs.setAnchors(doc, params)
    @JvmStatic fun nativeAnnotationsSetGlyphs(doc: ByteArray, params: ByteArray) = AnnotationDocs.setGlyphs(doc, params)
    @JvmStatic fun nativeAnnotationsTakeOutMarginStamps(doc: ByteArray, params: ByteArray) = AnnotationDocs.takeOutMarginStamps(doc, params)
    @JvmStatic fun nativeAnnotationsReanchor(doc: ByteArray, params: ByteArray) = AnnotationDocs.reanchor(doc, params)
    @JvmStatic fun nativeAnnotationsUpdateText(doc: ByteArray, params: ByteArray) = AnnotationDocs.updateText(doc, params)
    @JvmStatic fun nativeAnnotationsUpdateGeometry(doc: ByteArray, params: ByteArray) = AnnotationDocs.updateGeometry(doc, params)
    @JvmStatic fun nativeAnnotationsRevert(doc: ByteArray, snapshot: ByteArray, params: ByteArray) = AnnotationDocs.revert(doc, snapshot, params)
    @JvmStatic fun nativeAnnotationsRename(doc: ByteArray, params: ByteArray) = AnnotationDocs.rename(doc, params)
    @JvmStatic fun nativeAnnotationsSetColor(doc: ByteArray, params: ByteArray) = AnnotationDocs.setColor(doc, params)
    @JvmStatic fun nativeAnnotationsMoveSticky(doc: ByteArray, params: ByteArray) = AnnotationDocs.moveSticky(doc, params)
    @JvmStatic fun nativeAnnotationsResolve(doc: ByteArray, params: ByteArray, remotes: ByteArray) = LibraryWire.resolve(doc, params, remotes)
    @JvmStatic fun nativeArchiveMake(doc: ByteArray, params: ByteArray, ink: ByteArray) = AnnotationDocs.archiveMake(doc, params, ink)
    @JvmStatic fun nativeArchiveApply(doc: ByteArray, archive: ByteArray, params: ByteArray) = AnnotationDocs.archiveApply(doc, archive, params)

    // ----- ink documents -----
    @JvmStatic fun nativeInkEmpty(fileId: ByteArray): ByteArray = InkDocs.empty(fileId)
    @JvmStatic fun nativeInkLoad(bytes: ByteArray) = InkDocs.load(bytes)
    @JvmStatic fun nativeInkAddStroke(doc: ByteArray, params: ByteArray) = InkDocs.addStroke(doc, params)
    @JvmStatic fun nativeInkRemoveStroke(doc: ByteArray, params: ByteArray) = InkDocs.removeStroke(doc, params)
    @JvmStatic fun nativeInkSetZoteroKeys(doc: ByteArray, params: ByteArray) = InkDocs.setZoteroKeys(doc, params)
    @JvmStatic fun nativeInkAddReadingStroke(doc: ByteArray, params: ByteArray) = InkDocs.addReadingStroke(doc, params)
    @JvmStatic fun nativeInkRewriteReadingBucket(doc: ByteArray, params: ByteArray) = InkDocs.rewriteReadingBucket(doc, params)
    @JvmStatic fun nativeInkSetReadingState(doc: ByteArray, params: ByteArray) = InkDocs.setReadingState(doc, params)
    @JvmStatic fun nativeInkFoldReadingState(doc: ByteArray, params: ByteArray) = InkDocs.foldReadingState(doc, params)
    @JvmStatic fun nativeInkSetPaperCard(doc: ByteArray, card: ByteArray) = InkDocs.setPaperCard(doc, card)
    @JvmStatic fun nativeInkSetNoteStrokes(doc: ByteArray, params: ByteArray) = InkDocs.setNoteStrokes(doc, params)
    @JvmStatic fun nativeInkRetireNotes(doc: ByteArray, params: ByteArray) = InkDocs.retireNotes(doc, params)
    @JvmStatic fun nativeInkWithoutNotes(doc: ByteArray, params: ByteArray) = InkDocs.withoutNotes(doc, params)
    @JvmStatic fun nativeMergeInk(a: ByteArray, b: ByteArray) = InkDocs.merge(a, b)
    @JvmStatic fun nativeMergeInkRound(local: ByteArray, remote: ByteArray) = InkDocs.merge(local, remote)
    @JvmStatic fun nativeInkSameContent(a: ByteArray, b: ByteArray) = InkDocs.sameContent(a, b)
    @JvmStatic fun nativeInkSchema(): ByteArray = InkDocs.schema()
    @JvmStatic fun nativeInkFoldGenerations(params: ByteArray) = InkDocs.foldGenerations(params)
    @JvmStatic fun nativeInkIdentityPolicy(params: ByteArray) = ReadingCore.identityPolicy(params)
    @JvmStatic fun nativeInkWrittenBasis(params: ByteArray) = ReadingCore.writtenBasis(params)
    @JvmStatic fun nativeInkPlace(input: ByteArray) = ReadingCore.place(input)
    @JvmStatic fun nativeUlid(): ByteArray = Wire.ulid().toByteArray(Charsets.UTF_8)

    // ----- the library server's wire and the sync round -----
    @JvmStatic fun nativeZoteroAnnotationsDecode(listing: ByteArray) = LibraryWire.annotationsDecode(listing)
    @JvmStatic fun nativeZoteroInkDecode(listing: ByteArray) = LibraryWire.inkDecode(listing)
    @JvmStatic fun nativeZoteroInkWrite(params: ByteArray) = LibraryWire.inkWrite(params)
    @JvmStatic fun nativeZoteroInkPatch(params: ByteArray) = LibraryWire.inkPatch(params)
    @JvmStatic fun nativeSyncMergeRemote(doc: ByteArray, remotes: ByteArray) = LibraryWire.mergeRemote(doc, remotes)
    @JvmStatic fun nativeSyncPlanDeletes(doc: ByteArray, remotes: ByteArray) = LibraryWire.planDeletes(doc, remotes)
    @JvmStatic fun nativeSyncPendingPushes(doc: ByteArray) = LibraryWire.pendingPushes(doc)
    @JvmStatic fun nativeSyncCreateBody(doc: ByteArray, params: ByteArray) = LibraryWire.createBody(doc, params)
    @JvmStatic fun nativeSyncUpdateBody(doc: ByteArray, params: ByteArray) = LibraryWire.updateBody(doc, params)
    @JvmStatic fun nativeSyncApply(doc: ByteArray, op: ByteArray) = LibraryWire.apply(doc, op)

    // ----- translation and reading -----
    @JvmStatic fun nativeTranslationKey(text: ByteArray) = ReadingCore.translationKey(text)
    @JvmStatic fun nativeTranslationShareMerge(a: ByteArray, b: ByteArray) = ReadingCore.shareMerge(a, b)
    @JvmStatic fun nativeReadingPrepare(ast: ByteArray) = ReadingCore.prepare(ast)
    @JvmStatic fun nativeReadingAudit(ast: ByteArray, heights: ByteArray) = ReadingCore.audit(ast, heights)
    @JvmStatic fun nativeReadingEndnoteIds(ast: ByteArray) = ReadingCore.endnoteIds(ast)

    // ----- the PDF processor -----
    @JvmStatic fun nativePdfOpen(bytes: ByteArray): Long = PdfCore.openBytes(bytes)
    @JvmStatic fun nativePdfOpenPath(path: ByteArray): Long = PdfCore.openPath(path)
    @JvmStatic fun nativePdfOpenFd(fd: Int): Long = PdfCore.openFd(fd)
    @JvmStatic fun nativePdfPageCount(handle: Long): Int = PdfCore.pageCount(handle)
    @JvmStatic fun nativePdfPageGlyphs(handle: Long, page: Int) = PdfCore.pageGlyphs(handle, page)
    @JvmStatic fun nativePdfGlyphRuns(handle: Long, page: Int, rects: ByteArray) = PdfCore.glyphRuns(handle, page, rects)
    @JvmStatic fun nativePdfEmbeddedStructure(handle: Long, pages: Int) = PdfCore.embeddedStructure(handle, pages)
    @JvmStatic fun nativePdfPageArtifacts(handle: Long, page: Int) = PdfCore.pageArtifacts(handle, page)
    @JvmStatic fun nativePdfFontNames(handle: Long, maxPages: Int, maxNames: Int) = PdfCore.fontNames(handle, maxPages, maxNames)
    @JvmStatic fun nativePdfClose(handle: Long) = PdfCore.close(handle)

    // ----- line records -----
    @JvmStatic fun nativeLinesAssemble(handle: Long, page: Int) = PdfCore.assemble(handle, page)
    @JvmStatic fun nativeLinesOpen(pdf: Long, page: Int, table: ByteArray): Long = LineRecords.open(pdf, page, table)
    @JvmStatic fun nativeLinesRestate(source: Long, table: ByteArray): Long = LineRecords.restate(source, table)
    @JvmStatic fun nativeLinesCount(handle: Long): Int = LineRecords.count(handle)
    @JvmStatic fun nativeLinesUnits(handle: Long, row: Int) = LineRecords.units(handle, row)
    @JvmStatic fun nativeLinesUnitsRange(handle: Long, first: Int, count: Int) = LineRecords.unitsRange(handle, first, count)
    @JvmStatic fun nativeLinesCall(handle: Long, predicate: Int, args: IntArray): Int = LineRecords.call(handle, predicate, args)
    @JvmStatic fun nativeLinesCallF64(handle: Long, predicate: Int, args: IntArray, reals: DoubleArray): Double =
        LineRecords.callF64(handle, predicate, args, reals)
    @JvmStatic fun nativeLinesSpacing(handle: Long, codes: IntArray) = LineRecords.spacing(handle, codes)
    @JvmStatic fun nativeLinesCallRows(handle: Long, predicate: Int, args: IntArray) = LineRecords.callRows(handle, predicate, args)
    @JvmStatic fun nativeLinesLearnBands(handle: Long, args: IntArray) = LineRecords.learnBands(handle, args)
    @JvmStatic fun nativeLinesMarkPieces(handle: Long, args: IntArray, bodySize: Double) = LineRecords.markPieces(handle, args, bodySize)
    @JvmStatic fun nativeLinesClose(handle: Long) = LineRecords.close(handle)

    // ----- pdf/PdfiumProbe and pdf/SoftDarkProbe: pages of the PDFBox-backed pdfium replacement
    // carry a handle, through which what a page paints is read; its text pages and documents carry
    // none, so the probes that read those answer null, and soft dark is given no page objects. -----
    @JvmStatic fun nativeAvailable(): Boolean = true
    @JvmStatic fun nativePaintedRects(pagePtr: Long): FloatArray? = PaintProbe.paintedRects(pagePtr)
    @JvmStatic fun nativePageObjects(pagePtr: Long): FloatArray? = null
}
