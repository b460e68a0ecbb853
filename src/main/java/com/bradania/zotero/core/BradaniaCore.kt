package com.bradania.zotero.core

/**
 * The Bradania core through its native library. No network access here:
 * this class only moves bytes across the JNI boundary.
 *
 * Throws [IllegalStateException] when the native side rejects its input.
 * It never catches and falls back.
 */
object BradaniaCore {

    /**
     * Runs once, on first use of any member of this object. If the library is missing, the JVM
     * raises UnsatisfiedLinkError here, not IllegalStateException. That error surfaces as
     * ExceptionInInitializerError, and later accesses fail with NoClassDefFoundError.
     */
    init {
        // The bare name is mapped to the platform's file name, for example librectoly_jni.so on
        // Linux and Android.
        System.loadLibrary("bradania_jni")
    }

    // ===== ink merge =========================================

    /** Merge two encoded ink documents. */
    fun mergeInk(a: ByteArray, b: ByteArray): ByteArray =
        nativeMergeInk(a, b)
            ?: throw IllegalStateException("BradaniaCore merge failed (undecodable input?)")

    /** Merge a [remote] ink document into the [local] one as one sync round. */
    fun mergeInkRound(local: ByteArray, remote: ByteArray): ByteArray =
        nativeMergeInkRound(local, remote)
            ?: throw IllegalStateException("BradaniaCore round merge failed (undecodable input?)")

    /**
     * Compare the content of two encoded ink documents natively. The
     * native answer is handed back as raw bytes.
     */
    fun inkSameContent(a: ByteArray, b: ByteArray): ByteArray =
        nativeInkSameContent(a, b)

    // ===== file identity =====================================

    /** The file identity policy decision. [paramsJson] is JSON. */
    fun inkIdentityPolicy(paramsJson: ByteArray): ByteArray =
        nativeInkIdentityPolicy(paramsJson)
            ?: throw IllegalStateException("ink identity policy failed")

    /** Fold identity and format generations. [paramsJson] is JSON. */
    fun inkFoldGenerations(paramsJson: ByteArray): ByteArray = nativeInkFoldGenerations(paramsJson)
        ?: throw IllegalStateException("ink fold generations failed")

    /** The basis on which a written file is trusted. [paramsJson] is JSON. */
    fun inkWrittenBasis(paramsJson: ByteArray): ByteArray = nativeInkWrittenBasis(paramsJson)
        ?: throw IllegalStateException("ink written basis failed")

    /** The placement policy: one JSON document in, one out. */
    fun inkPlace(inputJson: ByteArray): ByteArray = nativeInkPlace(inputJson)

    // ===== IDs =================================================

    /** A fresh ULID minted by the native core. */
    fun ulid(): String =
        String(nativeUlid() ?: throw IllegalStateException("ulid failed"), Charsets.UTF_8)

    // ===== TypedInkDocument + mutations ========================

    /** A fresh empty ink document for [fileId]. */
    fun inkEmpty(fileId: String): ByteArray =
        nativeInkEmpty(fileId.toByteArray(Charsets.UTF_8))
            ?: throw IllegalStateException("ink empty failed")

    /** Load an ink document from package bytes into its typed form. */
    fun inkLoad(bytes: ByteArray): ByteArray = nativeInkLoad(bytes)

    /** Add a stroke; returns the changed document. */
    fun inkAddStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkAddStroke(doc, paramsJson)
            ?: throw IllegalStateException("ink add stroke failed")

    /** Remove a stroke; returns the changed document. */
    fun inkRemoveStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkRemoveStroke(doc, paramsJson)
            ?: throw IllegalStateException("ink remove stroke failed")

    /** Attach Zotero annotation keys; returns the changed document. */
    fun inkSetZoteroKeys(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkSetZoteroKeys(doc, paramsJson)
            ?: throw IllegalStateException("ink set zotero keys failed")

    /** Write one reading stroke. */
    fun inkAddReadingStroke(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkAddReadingStroke(doc, paramsJson)
            ?: throw IllegalStateException("ink add reading stroke failed")

    /** Rewrite a page's reading bucket. */
    fun inkRewriteReadingBucket(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkRewriteReadingBucket(doc, paramsJson)
            ?: throw IllegalStateException("ink rewrite reading bucket failed")

    /** Set the reading state. */
    fun inkSetReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkSetReadingState(doc, paramsJson)
            ?: throw IllegalStateException("ink set reading state failed")

    /** Fold observed reading state into the document. */
    fun inkFoldReadingState(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkFoldReadingState(doc, paramsJson)
            ?: throw IllegalStateException("ink fold reading state failed")

    /** Set the paper card from [cardJson]. */
    fun inkSetPaperCard(doc: ByteArray, cardJson: ByteArray): ByteArray =
        nativeInkSetPaperCard(doc, cardJson)
            ?: throw IllegalStateException("ink set paper card failed")

    /** The ink document schema, as data. */
    fun inkSchema(): ByteArray = nativeInkSchema()
        ?: throw IllegalStateException("ink schema failed")

    /** Set note strokes. */
    fun inkSetNoteStrokes(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkSetNoteStrokes(doc, paramsJson)
            ?: throw IllegalStateException("ink set note strokes failed")

    /** Retire notes. */
    fun inkRetireNotes(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkRetireNotes(doc, paramsJson)
            ?: throw IllegalStateException("ink retire notes failed")

    /** The document without its notes. */
    fun inkWithoutNotes(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeInkWithoutNotes(doc, paramsJson)
            ?: throw IllegalStateException("ink without notes failed")

    // ===== TypedAnnotation core ================================

    fun annotationsEmpty(fileId: String): ByteArray =
        nativeAnnotationsEmpty(fileId.toByteArray(Charsets.UTF_8))
            ?: throw IllegalStateException("annotations empty failed")

    /**
     * The native result is passed straight through. The external is declared non-null, so this
     * wrapper has no null-to-IllegalStateException step.
     */
    fun annotationsLoad(bytes: ByteArray): ByteArray =
        nativeAnnotationsLoad(bytes)

    /**
     * Returns the changed document. The caller keeps the new bytes, since nothing here holds the
     * document. A null native result becomes IllegalStateException.
     */
    fun annotationsAdd(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsAdd(doc, paramsJson)
            ?: throw IllegalStateException("annotations add failed")

    /**
     * Returns the changed document. A null native result becomes IllegalStateException.
     */
    fun annotationsDelete(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsDelete(doc, paramsJson)
            ?: throw IllegalStateException("annotations delete failed")

    /**
     * Returns the changed document. A null native result becomes IllegalStateException with the
     * message "restore failed".
     */
    fun annotationsRestore(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsRestore(doc, paramsJson)
            ?: throw IllegalStateException("restore failed")

    /** The annotations' anchors. */
    fun annotationsAnchors(doc: ByteArray): ByteArray =
        nativeAnnotationsAnchors(doc)
            ?: throw IllegalStateException("annotations anchors failed")

    /** Set the annotations' anchors. */
    fun annotationsSetAnchors(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsSetAnchors(doc, paramsJson)
            ?: throw IllegalStateException("annotations set anchors failed")

    /** Store glyph runs per annotation. */
    fun annotationsSetGlyphs(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsSetGlyphs(doc, paramsJson)
            ?: throw IllegalStateException("annotations set glyphs failed")

    /** Take margin stamps out of the annotations. */
    fun annotationsTakeOutMarginStamps(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsTakeOutMarginStamps(doc, paramsJson)
            ?: throw IllegalStateException("annotations take out margin stamps failed")

    /** Reanchor annotations. */
    fun annotationsReanchor(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsReanchor(doc, paramsJson)
            ?: throw IllegalStateException("annotations reanchor failed")

    /** Make an archive from the document and its [ink]. */
    fun archiveMake(doc: ByteArray, paramsJson: ByteArray, ink: ByteArray): ByteArray =
        nativeArchiveMake(doc, paramsJson, ink)
            ?: throw IllegalStateException("archive make failed")

    /** Apply an [archive] to the document. */
    fun archiveApply(doc: ByteArray, archive: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeArchiveApply(doc, archive, paramsJson)

    /**
     * Updates annotation text as described by paramsJson and returns the changed document. A null
     * native result throws.
     */
    fun annotationsUpdateText(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsUpdateText(doc, paramsJson)
            ?: throw IllegalStateException("update text failed")

    /** Revert the document to a [snapshot]. */
    fun annotationsRevert(doc: ByteArray, snapshot: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsRevert(doc, snapshot, paramsJson)
            ?: throw IllegalStateException("revert failed")

    /**
     * Returns the renamed document. A null native result throws.
     */
    fun annotationsRename(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsRename(doc, paramsJson)
            ?: throw IllegalStateException("rename failed")

    /**
     * Returns the document with the new color. A null native result throws.
     */
    fun annotationsSetColor(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsSetColor(doc, paramsJson)
            ?: throw IllegalStateException("set color failed")

    /**
     * Returns the document with the sticky moved. A null native result throws.
     */
    fun annotationsMoveSticky(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsMoveSticky(doc, paramsJson)
            ?: throw IllegalStateException("sticky move failed")

    /** Update annotation geometry. */
    fun annotationsUpdateGeometry(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeAnnotationsUpdateGeometry(doc, paramsJson)
            ?: throw IllegalStateException("update geometry failed")

    /** Resolve the document against a list of remotes. */
    fun annotationsResolve(doc: ByteArray, paramsJson: ByteArray, remoteListJson: ByteArray): ByteArray =
        nativeAnnotationsResolve(doc, paramsJson, remoteListJson)
            ?: throw IllegalStateException("resolve failed")

    /** The translation key for [unitText], as a UTF-8 string. */
    fun translationKey(unitText: String): String =
        String(
            nativeTranslationKey(unitText.toByteArray(Charsets.UTF_8))
                ?: throw IllegalStateException("translation key failed"),
            Charsets.UTF_8,
        )

    /** Merge two translation shares. */
    fun translationShareMerge(a: ByteArray, b: ByteArray): ByteArray =
        nativeTranslationShareMerge(a, b)

    /** Prepare reading output from a document AST. */
    fun readingPrepare(astJson: ByteArray): ByteArray =
        nativeReadingPrepare(astJson)
            ?: throw IllegalStateException("reading prepare failed")

    /** Audit measured heights against a document AST. */
    fun readingAudit(astJson: ByteArray, heightsJson: ByteArray): ByteArray =
        nativeReadingAudit(astJson, heightsJson)

    /** Endnote ids present in a document AST. */
    fun readingEndnoteIds(astJson: ByteArray): ByteArray =
        nativeReadingEndnoteIds(astJson)

    // ===== The Zotero sync round ===============================

    /**
     * Merge pulled Zotero remotes into the ink document. When
     * [answeredByPairedPC] is set, the remote list is wrapped together with
     * that flag before it goes native.
     */
    fun syncMergeRemote(
        doc: ByteArray,
        remoteListJson: ByteArray,
        answeredByPairedPC: Boolean = false,
    ): ByteArray =
        nativeSyncMergeRemote(doc, mergePull(remoteListJson, answeredByPairedPC))
            ?: throw IllegalStateException("mergeRemote failed")

    /** Carry the pairing answer into the pull JSON; without it the list passes unchanged. */
    private fun mergePull(remoteListJson: ByteArray, answeredByPairedPC: Boolean): ByteArray {
        // With the flag false the caller's array is handed back as is, not copied, so the native
        // side receives the bare remote list. Only a true flag changes the shape of the pull JSON.
        if (!answeredByPairedPC) return remoteListJson
        // The list is spliced in as raw UTF-8 text, not parsed or re-encoded, so remoteListJson
        // must itself be one complete JSON value for the wrapper to parse. For example,
        // [{"key":"A"}] becomes {"remotes":[{"key":"A"}],"answeredByPairedPC":true}. The flag is
        // only ever written as true, because the false case returns above.
        return ("{\"remotes\":${String(remoteListJson, Charsets.UTF_8)},"
            + "\"answeredByPairedPC\":true}").toByteArray(Charsets.UTF_8)
    }

    /** Plan the Zotero deletions to carry through. */
    fun syncPlanDeletes(doc: ByteArray, remoteListJson: ByteArray): ByteArray =
        nativeSyncPlanDeletes(doc, remoteListJson)
            ?: throw IllegalStateException("planDeletes failed")

    /** Annotations still waiting to be pushed to Zotero. */
    fun syncPendingPushes(doc: ByteArray): ByteArray =
        nativeSyncPendingPushes(doc)
            ?: throw IllegalStateException("pendingPushes failed")

    /** The Zotero create body for one annotation. */
    fun syncCreateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeSyncCreateBody(doc, paramsJson)
            ?: throw IllegalStateException("createBody failed")

    /** The Zotero update body for one annotation. */
    fun syncUpdateBody(doc: ByteArray, paramsJson: ByteArray): ByteArray =
        nativeSyncUpdateBody(doc, paramsJson)
            ?: throw IllegalStateException("updateBody failed")

    /** Apply one sync operation to the document. */
    fun syncApply(doc: ByteArray, opJson: ByteArray): ByteArray =
        nativeSyncApply(doc, opJson)
            ?: throw IllegalStateException("syncApply failed")

    // ===== ZoteroInkTranscoder =================================

    /** Decode one Zotero listing into typed annotations. */
    fun zoteroAnnotationsDecode(listing: ByteArray): ByteArray =
        nativeZoteroAnnotationsDecode(listing)
            ?: throw IllegalStateException("zotero annotations decode failed")

    /** Decode one Zotero listing into an ink document. */
    fun zoteroInkDecode(listing: ByteArray): ByteArray =
        nativeZoteroInkDecode(listing)
            ?: throw IllegalStateException("zotero ink decode failed")

    /** Build the Zotero write for the reading layer. [paramsJson] is JSON. */
    fun zoteroInkWrite(paramsJson: ByteArray): ByteArray =
        nativeZoteroInkWrite(paramsJson)
            ?: throw IllegalStateException("zotero ink write failed")

    /** Build the Zotero patch for the reading layer. [paramsJson] is JSON. */
    fun zoteroInkPatch(paramsJson: ByteArray): ByteArray =
        nativeZoteroInkPatch(paramsJson)
            ?: throw IllegalStateException("zotero ink patch failed")

    // ===== Stateful PDF processor ==============================

    /** Open a PDF from [bytes]; returns a native handle. */
    fun pdfOpen(bytes: ByteArray): Long = nativePdfOpen(bytes)

    /** Open a PDF by path; the core reads the file itself. */
    fun pdfOpenPath(path: String): Long =
        nativePdfOpenPath(path.toByteArray(Charsets.UTF_8))

    /** Open a PDF from a file descriptor the host opened. */
    fun pdfOpenFd(fd: Int): Long = nativePdfOpenFd(fd)

    /** Page count of an open document. */
    fun pdfPageCount(handle: Long): Int = nativePdfPageCount(handle)

    /** A page's glyphs from an open document. */
    fun pdfPageGlyphs(handle: Long, page: Int): ByteArray =
        nativePdfPageGlyphs(handle, page)

    /** Glyph runs for the regions in [rectsJson] on a page. */
    fun pdfGlyphRuns(handle: Long, page: Int, rectsJson: ByteArray): ByteArray =
        nativePdfGlyphRuns(handle, page, rectsJson)

    /** Release the native document. */
    fun pdfClose(handle: Long) = nativePdfClose(handle)

    /** The embedded structure of the first [pageCount] pages. */
    fun pdfEmbeddedStructure(handle: Long, pageCount: Int): ByteArray =
        nativePdfEmbeddedStructure(handle, pageCount)

    /** A page's artifacts. */
    fun pdfPageArtifacts(handle: Long, page: Int): ByteArray =
        nativePdfPageArtifacts(handle, page)

    /** Font names across the first [maxPages] pages, at most [maxNames]. */
    fun pdfFontNames(handle: Long, maxPages: Int, maxNames: Int): ByteArray =
        nativePdfFontNames(handle, maxPages, maxNames)

    /** Assemble one page's lines. */
    fun linesAssemble(handle: Long, page: Int): ByteArray = nativeLinesAssemble(handle, page)

    /**
     * Open a page's lines as a retained native object; rows come back via
     * [linesUnits] until [linesClose].
     */
    fun linesOpen(pdfHandle: Long, page: Int, table: ByteArray): Long =
        nativeLinesOpen(pdfHandle, page, table)

    /** Row count of an open lines object. */
    fun linesCount(handle: Long): Int = nativeLinesCount(handle)

    /** One row of an open lines object. */
    fun linesUnits(handle: Long, row: Int): ByteArray = nativeLinesUnits(handle, row)

    /** [count] rows starting at [first], in one native call. */
    fun linesUnitsRange(handle: Long, first: Int, count: Int): ByteArray =
        nativeLinesUnitsRange(handle, first, count)

    /**
     * The handle must come from linesOpen or linesRestate and must not yet be passed to
     * linesClose. This holds for every row accessor here.
     */
    fun linesBox(handle: Long, row: Int): ByteArray = nativeLinesBox(handle, row)
    /**
     * Returns the dropped data for one row of an open lines object, as native bytes.
     */
    fun linesDropped(handle: Long, row: Int): ByteArray = nativeLinesDropped(handle, row)
    /**
     * The predicate is an integer code that the native side interprets. args and the Int result
     * carry no meaning on this side.
     */
    fun linesCall(handle: Long, predicate: Int, args: IntArray): Int =
        nativeLinesCall(handle, predicate, args)
    /**
     * Frees the native lines object. The handle must not be used after this call, and closing it
     * twice is not guarded here.
     */
    fun linesClose(handle: Long) = nativeLinesClose(handle)

    /** Derive a new lines object from [source] with [table]. */
    fun linesRestate(source: Long, table: ByteArray): Long = nativeLinesRestate(source, table)

    /**
     * Like linesCall, but it also passes real-valued arguments and returns a Double.
     */
    fun linesCallF64(handle: Long, predicate: Int, args: IntArray, reals: DoubleArray): Double =
        nativeLinesCallF64(handle, predicate, args, reals)

    /** Spacing for the rows of an open lines object. */
    fun linesSpacing(handle: Long, codes: IntArray): ByteArray =
        nativeLinesSpacing(handle, codes)

    /** Rows produced by a native predicate. */
    fun linesCallRows(handle: Long, predicate: Int, args: IntArray): ByteArray =
        nativeLinesCallRows(handle, predicate, args)

    /** Learn bands from an open lines object. */
    fun linesLearnBands(handle: Long, args: IntArray): ByteArray =
        nativeLinesLearnBands(handle, args)

    /** Mark pieces in an open lines object, given the body text size. */
    fun linesMarkPieces(handle: Long, args: IntArray, bodySize: Double): ByteArray =
        nativeLinesMarkPieces(handle, args, bodySize)

    // --- native calls ----------

    @JvmStatic private external fun nativeLinesAssemble(handle: Long, page: Int): ByteArray
    /**
     * Handles cross the boundary as plain Long values. Nothing on this side tracks them, so each
     * opened lines object needs its own linesClose.
     */
    @JvmStatic private external fun nativeLinesOpen(pdfHandle: Long, page: Int, table: ByteArray): Long
    @JvmStatic private external fun nativeLinesCount(handle: Long): Int
    @JvmStatic private external fun nativeLinesUnits(handle: Long, row: Int): ByteArray
    @JvmStatic private external fun nativeLinesUnitsRange(handle: Long, first: Int, count: Int): ByteArray
    @JvmStatic private external fun nativeLinesBox(handle: Long, row: Int): ByteArray
    @JvmStatic private external fun nativeLinesDropped(handle: Long, row: Int): ByteArray
    /**
     * Returns a bare Int with no error channel. What the value means depends wholly on the
     * predicate code.
     */
    @JvmStatic private external fun nativeLinesCall(handle: Long, predicate: Int, args: IntArray): Int
    @JvmStatic private external fun nativeLinesCallF64(handle: Long, predicate: Int, args: IntArray, reals: DoubleArray): Double
    /**
     * Yields a separate handle. It is closed through linesClose like any lines object.
     */
    @JvmStatic private external fun nativeLinesRestate(source: Long, table: ByteArray): Long
    @JvmStatic private external fun nativeLinesSpacing(handle: Long, codes: IntArray): ByteArray
    @JvmStatic private external fun nativeLinesCallRows(handle: Long, predicate: Int, args: IntArray): ByteArray
    @JvmStatic private external fun nativeLinesLearnBands(handle: Long, args: IntArray): ByteArray
    @JvmStatic private external fun nativeLinesMarkPieces(handle: Long, args: IntArray, bodySize: Double): ByteArray
    /**
     * Pairs with nativeLinesOpen and nativeLinesRestate. There is no finalizer here, so an
     * unclosed handle stays allocated natively.
     */
    @JvmStatic private external fun nativeLinesClose(handle: Long)
    @JvmStatic private external fun nativePdfPageGlyphs(handle: Long, page: Int): ByteArray
    @JvmStatic private external fun nativePdfGlyphRuns(handle: Long, page: Int, rects: ByteArray): ByteArray
    @JvmStatic private external fun nativePdfEmbeddedStructure(handle: Long, pageCount: Int): ByteArray
    @JvmStatic private external fun nativePdfPageArtifacts(handle: Long, page: Int): ByteArray
    @JvmStatic private external fun nativePdfFontNames(handle: Long, maxPages: Int, maxNames: Int): ByteArray
    /**
     * The descriptor is opened by the host. This declaration does not show who closes it.
     */
    @JvmStatic private external fun nativePdfOpenFd(fd: Int): Long
    @JvmStatic private external fun nativePdfOpenPath(path: ByteArray): Long
    /**
     * Pairs with the three PDF open calls. After this, the handle must not reach any pdf or lines
     * call.
     */
    @JvmStatic private external fun nativePdfClose(handle: Long)
    @JvmStatic private external fun nativePdfPageCount(handle: Long): Int
    /**
     * Takes the whole file as one array, so the PDF is held in the JVM heap while it crosses the
     * boundary.
     */
    @JvmStatic private external fun nativePdfOpen(bytes: ByteArray): Long
    /**
     * From here on, most externals return ByteArray?. Their wrappers turn null into
     * IllegalStateException, which is how the native side signals rejected input.
     */
    @JvmStatic private external fun nativeZoteroAnnotationsDecode(listing: ByteArray): ByteArray?
    @JvmStatic private external fun nativeZoteroInkDecode(listing: ByteArray): ByteArray?
    @JvmStatic private external fun nativeZoteroInkWrite(params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeZoteroInkPatch(params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncMergeRemote(doc: ByteArray, remotes: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncPlanDeletes(doc: ByteArray, remotes: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncPendingPushes(doc: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncCreateBody(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncUpdateBody(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeSyncApply(doc: ByteArray, op: ByteArray): ByteArray?
    private external fun nativeTranslationKey(text: ByteArray): ByteArray?
    private external fun nativeTranslationShareMerge(a: ByteArray, b: ByteArray): ByteArray
    /**
     * Declared nullable, so readingPrepare throws on null. The two reading calls below are
     * non-null and pass straight through.
     */
    @JvmStatic private external fun nativeReadingPrepare(ast: ByteArray): ByteArray?
    @JvmStatic private external fun nativeReadingAudit(ast: ByteArray, heights: ByteArray): ByteArray
    /**
     * Declared non-null, so readingEndnoteIds has no null-to-exception step.
     */
    @JvmStatic private external fun nativeReadingEndnoteIds(ast: ByteArray): ByteArray
    /**
     * The annotation mutators below return ByteArray?. A null is read as the native side rejecting
     * the document or its params.
     */
    @JvmStatic private external fun nativeAnnotationsSetGlyphs(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsTakeOutMarginStamps(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsReanchor(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsUpdateGeometry(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeUlid(): ByteArray?
    @JvmStatic private external fun nativeInkIdentityPolicy(params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkFoldGenerations(params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkWrittenBasis(params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkPlace(input: ByteArray): ByteArray
    /**
     * The file id crosses as UTF-8 bytes, encoded by inkEmpty.
     */
    @JvmStatic private external fun nativeInkEmpty(fileId: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkLoad(bytes: ByteArray): ByteArray
    /**
     * The ink stroke and reading mutators each take the current document plus a JSON params array.
     * Each returns a whole new document, or null.
     */
    @JvmStatic private external fun nativeInkAddStroke(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkRemoveStroke(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkSetZoteroKeys(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkAddReadingStroke(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkRewriteReadingBucket(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkSetReadingState(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkFoldReadingState(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkSetPaperCard(doc: ByteArray, card: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkSchema(): ByteArray?
    @JvmStatic private external fun nativeInkSetNoteStrokes(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkRetireNotes(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkWithoutNotes(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsEmpty(fileId: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsLoad(bytes: ByteArray): ByteArray
    /**
     * Add, delete and restore each return a whole new document, or null. Their wrappers throw on
     * null.
     */
    @JvmStatic private external fun nativeAnnotationsAdd(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsDelete(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsRestore(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeInkSameContent(a: ByteArray, b: ByteArray): ByteArray
    /**
     * Two documents in, one merged document out. Null means one of the inputs did not decode.
     */
    @JvmStatic private external fun nativeMergeInk(a: ByteArray, b: ByteArray): ByteArray?
    @JvmStatic private external fun nativeMergeInkRound(local: ByteArray, remote: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsAnchors(doc: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsSetAnchors(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsUpdateText(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeArchiveMake(doc: ByteArray, params: ByteArray, ink: ByteArray): ByteArray?
    @JvmStatic private external fun nativeArchiveApply(doc: ByteArray, archive: ByteArray, params: ByteArray): ByteArray
    /**
     * Takes the current document and a snapshot. Null becomes IllegalStateException("revert
     * failed") in annotationsRevert.
     */
    @JvmStatic private external fun nativeAnnotationsRevert(doc: ByteArray, snapshot: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsRename(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsSetColor(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsMoveSticky(doc: ByteArray, params: ByteArray): ByteArray?
    @JvmStatic private external fun nativeAnnotationsResolve(doc: ByteArray, params: ByteArray, remotes: ByteArray): ByteArray?
}
