/*
 * Turns an open PDF into a JSON reading tree of outline, blocks and citation mentions. The public
 * entry caps the walk at 500 pages and reports timing. The private builder walks each page once:
 * it feeds page scans into a Corpus, core glyphs into the document and stamp checks into a
 * StampPageReader, and it may launch a preview from a snapshot of the first four pages. After the
 * walk, the Corpus is settled against the core's line table. The estimator result is then stripped
 * of caption copies, joined with figure and table blocks found from painted rects, and given
 * mentions located as page quads. The core document must stay open until settle, and the line
 * table that settle returns stays open until the JSON is written.
 */
package com.bradania.zotero.reading

import android.graphics.RectF
import android.util.Log
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.core.CoreEmbeddedStructure
import com.bradania.zotero.core.CoreLines
import com.bradania.zotero.core.CorePageGlyphs
import com.bradania.zotero.core.CorePdf
import com.bradania.zotero.core.CorePdfDocument
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.UsageMeter
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageScan
import com.bradania.zotero.pdf.PaintOps
import com.bradania.zotero.pdf.ReadingLine
import com.bradania.zotero.pdf.TableGridBuilder
import com.bradania.zotero.pdf.isRotated
import com.bradania.zotero.reading.DocumentStructureEstimator.Block
import com.bradania.zotero.reading.DocumentStructureEstimator.BlockKind
import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.Mention
import com.bradania.zotero.reading.DocumentStructureEstimator.OutlineNode
import com.bradania.zotero.reading.DocumentStructureEstimator.Quad
import com.bradania.zotero.reading.citation.CitationMention
import com.bradania.zotero.reading.citation.InTextCitation
import com.bradania.zotero.util.nowIso
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the reading AST of an open PDF: outline, blocks and citation
 * mentions, as UTF-8 JSON.
 */
object AstExtractor {
    /** Written as the AST's `schemaVersion`. */
    const val AST_SCHEMA_VERSION = 4

    /** Pages beyond this are not scanned. */
    private const val MAX_PAGES_SCANNED = 500

    /** Pages the preview covers. */
    private const val PREVIEW_PAGES = 4

    /** Documents shorter than this get no preview. */
    private const val PREVIEW_MIN_PAGES = PREVIEW_PAGES * 2

    /** A document whose scan yields no text at all has no usable text layer. */
    class NoTextLayer : IllegalStateException("no text layer")

    /**
     * Builds the document's reading AST over at most [MAX_PAGES_SCANNED]
     * pages. [onPreview] receives an AST of the first [PREVIEW_PAGES] pages
     * while the rest is still scanned; [onStampPages] receives the pages
     * found to carry a download stamp.
     */
    suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        onPreview: (suspend (ByteArray) -> Unit)? = null,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)? = null,
    ): ByteArray {
        /**
         * Pages past the cap are never scanned. For example, a 620-page file scans pages 0 to 499,
         * while coreGlyphs below still compares against the full page count.
         */
        val pageCount = min(doc.pageCount(), MAX_PAGES_SCANNED)
        val t0 = System.currentTimeMillis()
        /**
         * ok stays false when the inner build throws, so the finally still reports a failed build
         * with its elapsed time, and the exception then propagates to the caller.
         */
        var ok = false
        try {
            val result = buildAstJson(doc, fileId, pageCount, onPreview, onStampPages)
            ok = true
            return result
        } finally {
            Analytics.astBuilt(ok, UsageMeter.Band.pages(pageCount), System.currentTimeMillis() - t0, "pdfium")
        }
    }

    /**
     * The walk-then-estimate pipeline, with pageCount already capped; onPreview and onStampPages
     * are only invoked when given.
     */
    private suspend fun buildAstJson(
        doc: OpenPdfDocument,
        fileId: String,
        pageCount: Int,
        onPreview: (suspend (ByteArray) -> Unit)?,
        onStampPages: ((ReadingAstCache.StampPages) -> Unit)?,
    ): ByteArray {
        val corpus = Corpus()
        val facts = profileFacts(doc)
        var previewJob: Job? = null
        // The reader exists only when a caller asked for stamp pages, so no stamp reads happen
        // otherwise.
        val stamps = onStampPages?.let { StampPageReader(doc) }
        var glyphPages = 0
        // The core copy is opened once for the whole walk. When it is null (unavailable, or its
        // page count disagrees), every page keeps Pdfium's characters and no line table is opened.
        val glyphDoc = coreGlyphs(doc)
        // lines is the core line table that settle returns. It outlives glyphDoc, because the
        // corpus keeps it for the estimator and it is closed only in the second finally.
        val lines = try {
            corpus.embedded = glyphDoc?.let { embeddedStructure(it, pageCount) }
            // The preview is launched as a child of this scope, so coroutineScope returns, and
            // settle runs, only after the preview has finished as well.
            coroutineScope {
                for (p in 0 until pageCount) {
                    stamps?.read(p)
                    // Pages with no evidence add nothing, so the corpus can hold fewer pages than
                    // pageCount.
                    doc.ensureEvidence(p)?.let { evidence ->
                        corpus.add(p, doc.pageSizePoints(p).height.toFloat(), evidence)
                    }
                    glyphDoc?.let { core ->
                        pageGlyphs(core, p)?.let { glyphs ->
                            doc.setPageGlyphs(p, glyphs)
                            glyphPages++
                        }
                    }
                    // Once the first pages are in, their preview is built
                    // beside the rest of the walk.
                    if (onPreview != null && p == PREVIEW_PAGES - 1 && pageCount >= PREVIEW_MIN_PAGES) {
                        // For a 10-page document, at p = 3 pages 0 to 3 are in. A 7-page document
                        // gets no preview, since 7 is below 8. The snapshot copies the corpus so
                        // the walk can keep adding while the preview reads.
                        val prefix = corpus.snapshot()
                        previewJob = launch {
                            previewAst(doc, fileId, prefix, facts)?.let { onPreview(it) }
                        }
                    }
                }
            }
            // settle needs the core document open to build its line table, so it runs before the
            // finally closes glyphDoc.
            corpus.settle(glyphDoc)
        } finally {
            // The core document is closed on every exit from the walk, including failures; the
            // line table it produced is not closed here.
            glyphDoc?.close()
        }
        try {
            Log.i(
                "ReadingAst",
                "core glyphs on $glyphPages of $pageCount pages" +
                    (if (glyphDoc == null) " (no core document)" else "") +
                    ", line table " + (lines?.count?.let { "of $it rows" } ?: "not opened"),
            )
            // This is checked after settle, which clears the scanned pages, so isEmpty reads the
            // made lines. A document where every page yields no kept line fails here.
            if (corpus.isEmpty()) throw NoTextLayer()
            // A null estimate aborts the build with an IllegalStateException; the finally below
            // still closes the line table.
            val result = corpus.estimate(ReadingDebug.sink, facts)
                ?: error("no structure")
            val leveled = DocumentFigureRegions.withoutCaptionCopies(result)
            val blocks = leveled.blocks
            // The full build lets detection fetch painted rects for pages the scan did not gather
            // them for.
            val lists = detectFigureBlocks(
                doc, blocks, pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
            )
            val restrained = DocumentFigureRegions.mentionsOfFloatsOnly(leveled, lists)
            val all = astBlocks(restrained, lists)
            // Footnote mentions are found over the final block list, including region blocks,
            // using the block ids the core reads as endnotes.
            val footnotes = DocumentStructureEstimator.footnoteMentions(all, endnoteBlockIds(fileId, all))
            val mentions = restrained.mentions + footnotes
            val quads = mentionQuads(doc, mentions)
            // Linked markers are applied after the estimator's mentions have become quads, since a
            // marker is matched against those quads.
            val direct = withLinkedMentions(doc, quads, restrained.linkedMarkers)
            // Waiting here means the preview callback has run before the full AST is returned.
            previewJob?.join()
            // The stamp pages are reported together with the scanned page count. If a stamp read
            // failed, pages returns null and the callback is not invoked.
            if (stamps != null) {
                stamps.pages(pageCount)?.let { onStampPages?.invoke(it) }
            }
            return astJson(fileId, restrained.outline, all, direct)
        } finally {
            // The line table is closed on every exit from the estimate, including NoTextLayer and
            // estimator errors.
            lines?.close()
        }
    }

    /**
     * Ids of the blocks the core reads as endnotes, among [blocks]; empty
     * when no block could be one or the core gave no readable answer.
     */
    internal fun endnoteBlockIds(
        fileId: String,
        blocks: List<Block>,
        endnoteIds: (ByteArray) -> ByteArray? = BradaniaCore::readingEndnoteIds,
    ): Set<String> {
        // Without a paragraph or unknown block, no block can be an endnote, so the core is not
        // asked at all.
        if (blocks.none { it.kind == BlockKind.PARAGRAPH || it.kind == BlockKind.UNKNOWN }) return emptySet()
        val ids = try {
            // The blocks are sent as a full AST with an empty outline and no mentions. The core
            // answers with UTF-8 JSON that is read as an array of ids, or null.
            endnoteIds(astJson(fileId, emptyList(), blocks, JSONArray()))
                ?.let { JSONArray(String(it, Charsets.UTF_8)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
        if (ids == null) return emptySet()
        // Only ids naming one of the given blocks are kept, and repeated ids collapse in the set.
        val known = blocks.mapTo(HashSet()) { it.id }
        return (0 until ids.length()).mapNotNullTo(HashSet()) { i ->
            ids.optString(i).takeIf { it in known }
        }
    }

    /**
     * The core's copy of the document, or `null` when it cannot be opened
     * or reads a different page count than Pdfium.
     */
    internal suspend fun coreGlyphs(doc: OpenPdfDocument): CorePdfDocument? {
        val core = try {
            // Opening runs on the Default dispatcher. When the document gives no bytes, the result
            // is null without a log line.
            withContext(Dispatchers.Default) { doc.corePdfBytes()?.let { CorePdf.open(it) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Log.w("ReadingAst", "CorePdf not opened: ${e.javaClass.simpleName}")
            null
        }
        if (core == null) return null
        // Compared against the uncapped page count, so the core's page indices line up with
        // Pdfium's for every page.
        return ofPdfiumsPages(core, doc.pageCount())
    }

    /** A core reading a different page count than Pdfium is closed and
     * dropped: its pages cannot be aligned to Pdfium's. */
    internal fun ofPdfiumsPages(core: CorePdfDocument, pdfiumPages: Int): CorePdfDocument? {
        // For example, a core reading 12 pages against Pdfium's 13 is closed here and null is
        // returned, so the caller never holds it.
        if (core.pageCount == pdfiumPages) return core
        Log.i(
            "ReadingAst",
            "core reads ${core.pageCount} pages, Pdfium $pdfiumPages: Pdfium's characters alone",
        )
        core.close()
        return null
    }

    /** The core's embedded structure for the first [pageCount] pages; `null`
     * when it could not be read. */
    private suspend fun embeddedStructure(
        core: CorePdfDocument,
        pageCount: Int,
    ): CoreEmbeddedStructure? = try {
        // Reads the structure only for the capped pages, on the Default dispatcher; any ordinary
        // exception gives null and a warning.
        withContext(Dispatchers.Default) { core.embeddedStructure(pageCount) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("ReadingAst", "embedded structure not read: ${e.javaClass.simpleName}")
        null
    }

    /**
     * Adds the linked markers to the mentions: a reference mention already
     * over a marker is pointed at the marker's entry when its label names a
     * single number; a marker with no such mention becomes a new reference
     * mention labelled with its own text.
     */
    private suspend fun withLinkedMentions(
        doc: OpenPdfDocument,
        direct: JSONArray,
        linked: List<LinkedMarker>,
    ): JSONArray {
        // With no markers, the mentions array is returned as it came.
        if (linked.isEmpty()) return direct
        // Only the mentions present on entry are searched as cues. Mentions appended below for one
        // marker are never matched by a later marker.
        val mentions = (0 until direct.length()).map { direct.getJSONObject(it) }
        for (marker in linked) {
            val cue = mentions.firstOrNull { m ->
                m.optString("kind") == CitationMention.Kind.REFERENCE.wire && run {
                    // Quads keep y growing upward, so top_left.y is the top edge. The tests are
                    // strict, so a mention only touching the marker's edge does not overlap.
                    val q = m.getJSONObject("quad")
                    val tl = q.getJSONObject("top_left")
                    val br = q.getJSONObject("bottom_right")
                    // Any overlap with the marker on its page counts.
                    q.getInt("page") == marker.pageIndex + 1 &&
                        tl.getDouble("x") < marker.right &&
                        br.getDouble("x") > marker.left &&
                        br.getDouble("y") < marker.top &&
                        tl.getDouble("y") > marker.bottom
                }
            }
            if (cue != null) {
                // A cue already pointing at the marker's entry is left unchanged.
                if (cue.getString("targetBlockId") != marker.entryBlockId) {
                    // Only the first citation parsed from the label decides. For example, "[7]"
                    // gives one number and is retargeted.
                    val digits = InTextCitation.mentions(cue.getString("label")).firstOrNull()
                        ?.numbers
                    // A compound citation ("(11,12)") names more than this
                    // one entry and is left as it is.
                    if (digits != null && digits.size == 1) {
                        cue.put("targetBlockId", marker.entryBlockId)
                    }
                }
                // A marker with a cue never adds a mention, even when the cue kept its old target.
                continue
            }
            val rect = RectF(marker.left, marker.top, marker.right, marker.bottom)
            // The characters of the marker rect are fetched, then filtered by glyph centre, so
            // neighbours that only graze the rect are dropped.
            val region = doc.regionChars(marker.pageIndex, rect)
            // Keep only glyphs whose centre lies inside the marker.
            val inside = region.filter { pc ->
                val cx = (pc.left + pc.right) / 2f
                val cy = (pc.bottom + pc.top) / 2f
                cx >= marker.left && cx <= marker.right &&
                    cy >= marker.bottom && cy <= marker.top
            }
            if (inside.isEmpty()) continue
            // The label spans from the lowest to the highest character index inside, so any
            // characters between them in index order are included too.
            val start = inside.minOf { it.index }
            val end = inside.maxOf { it.index }
            val label = doc.selectedText(marker.pageIndex, start..end).trim()
            // Empty labels and labels over 80 characters are dropped, so a marker covering a whole
            // line of prose adds no mention.
            if (label.isNotEmpty() && label.length <= 80) {
                direct.put(
                    JSONObject()
                        .put(
                            "quad",
                            quadJson(
                                Quad(marker.pageIndex + 1, marker.left, marker.top, marker.right, marker.bottom),
                            ),
                        )
                        .put("targetBlockId", marker.entryBlockId)
                        .put("label", label)
                        .put("kind", CitationMention.Kind.REFERENCE.wire),
                )
            }
        }
        return direct
    }

    /** The core's glyphs for one page; null on any failure. */
    internal suspend fun pageGlyphs(core: CorePdfDocument, page: Int): CorePageGlyphs? =
        try {
            // Each page's glyphs are read on the Default dispatcher. Ordinary exceptions give null
            // and a warning, while cancellation propagates.
            withContext(Dispatchers.Default) { core.glyphs(page) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("ReadingAst", "CorePdf page $page not read: ${e.javaClass.simpleName}")
            null
        }

    /**
     * Estimates what [corpus] holds so far and builds its AST without
     * citation mentions. Null when the pages yield no structure or the pass
     * fails.
     */
    internal suspend fun previewAst(
        doc: OpenPdfDocument,
        fileId: String,
        corpus: Corpus,
        facts: ProfileFacts,
    ): ByteArray? = runCatching {
        val t0 = System.currentTimeMillis()
        // When the first pages yield no structure, the preview ends with null and no callback.
        val result = corpus.estimate(facts = facts) ?: return@runCatching null
        val leveled = DocumentFigureRegions.withoutCaptionCopies(result)
        val blocks = leveled.blocks
        // fetchMissing is false, so only painted rects already gathered by the scan are used;
        // pages without them get no regions in the preview.
        val lists = detectFigureBlocks(
            doc, blocks, corpus.pageCount, corpus.painted, corpus.pageBoxes, corpus.listings(),
            fetchMissing = false,
        )
        val restrained = DocumentFigureRegions.mentionsOfFloatsOnly(leveled, lists)
        // The preview carries no citation mentions, only outline and blocks.
        val json = astJson(fileId, restrained.outline, astBlocks(restrained, lists), JSONArray())
        Log.i("ReadingAst", "preview of ${corpus.pageCount} pages ready after ${System.currentTimeMillis() - t0} ms")
        json
    }.getOrElse {
        Log.w("ReadingAst", "preview failed: ${it.message}")
        null
    }

    /**
     * Facts come from the first page only: the products named by producer and creator, the size of
     * page 1's box (0 by 0 when there is none), and the stamp signatures found on page index 0.
     */
    internal suspend fun profileFacts(doc: OpenPdfDocument): ProfileFacts {
        val (producer, creator) = LayoutFingerprintFacts.producerAndCreator(doc)
        // The box map is keyed by 1-based page, so key 1 is the first page.
        val box = LayoutFingerprintFacts.pageBoxes(doc, 1)[1]
        // Stamps on the first page (0-based).
        val stampSignatures = try {
            MarginStampCleanup.stampsByPage(doc, setOf(0))[0]
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // A failed stamp read leaves the facts with an empty signature list; cancellation
            // still propagates.
            null
        }
        return ProfileFacts(
            LayoutFingerprint.product(producer),
            LayoutFingerprint.product(creator),
            box?.width?.toFloat() ?: 0f,
            box?.height?.toFloat() ?: 0f,
            stampSignatures ?: emptyList(),
        )
    }

    /**
     * Each mention's character range becomes selection rects on its page, and their union becomes
     * one quad. Mentions that cannot be located are left out.
     */
    private suspend fun mentionQuads(
        doc: OpenPdfDocument,
        mentions: List<Mention>,
    ): JSONArray {
        val array = JSONArray()
        for (mention in mentions) {
            // The range is half-open: start 120 with length 4 covers characters 120 to 123.
            val range = mention.start until mention.start + mention.length
            val quads = doc.selectionRects(mention.pageIndex, range)
            if (quads.isEmpty()) continue
            // With y growing upward, top is the highest top and bottom the lowest bottom. For
            // example, rects with tops 700 and 702 and bottoms 690 and 692 give top 702 and bottom
            // 690. The page is written 1-based.
            val box = Quad(
                mention.pageIndex + 1,
                quads.minOf { it.left },
                quads.maxOf { it.top },
                quads.maxOf { it.right },
                quads.minOf { it.bottom },
            )
            // Zero-width or zero-height unions are skipped, as are mentions with no rects at all.
            if (box.right <= box.left || box.top <= box.bottom) continue
            array.put(
                JSONObject()
                    .put("quad", quadJson(box))
                    .put("targetBlockId", mention.targetBlockId)
                    .put("label", mention.label)
                    .put("kind", mention.kind.wire),
            )
        }
        return array
    }

    /**
     * Builds the JSON from a whole estimator result plus region blocks, with the mentions given as
     * they are.
     */
    internal fun astJson(
        fileId: String,
        result: DocumentStructureEstimator.Result,
        mentions: JSONArray,
        regionBlocks: List<Block>,
    ): ByteArray = astJson(fileId, result.outline, astBlocks(result, regionBlocks), mentions)

    /**
     * The estimator's blocks followed by the region blocks; a heading lying
     * wholly inside a region's box is demoted to UNKNOWN.
     */
    private fun astBlocks(
        result: DocumentStructureEstimator.Result,
        regionBlocks: List<Block>,
    ): List<Block> {
        // Each region block is represented by its first quad only; region blocks without quads
        // define no zone.
        val regionZones = regionBlocks.mapNotNull { b ->
            b.quads.firstOrNull()?.let { it.page to Box.of(it) }
        }
        // A heading is demoted only when every one of its quads lies on the zone's page and inside
        // the zone, with the -4 inset giving a small tolerance.
        val page = result.blocks.map { block ->
            val inRegion = block.kind == BlockKind.HEADING &&
                block.quads.isNotEmpty() &&
                regionZones.any { (zonePage, zone) ->
                    block.quads.all { it.page == zonePage && zone.inset(-4f, -4f).contains(Box.of(it)) }
                }
            if (inRegion) {
                // Only the kind changes. The id, text, quads, section, reading order, line map and
                // caption id are passed on as they were.
                Block(
                    block.id,
                    BlockKind.UNKNOWN,
                    block.text,
                    block.quads,
                    block.sectionId,
                    block.readingOrder,
                    block.lineMap,
                    block.captionBlockId,
                )
            } else {
                block
            }
        }
        // Region blocks come after all estimator blocks in the list, whatever their readingOrder
        // values.
        return page + regionBlocks
    }

    /**
     * Serialized with the default UTF-8 encoding. builtAt is taken from the clock, so two builds
     * of the same file differ in that field.
     */
    private fun astJson(
        fileId: String,
        outline: List<OutlineNode>,
        blocks: List<Block>,
        mentions: JSONArray,
    ): ByteArray = JSONObject()
        .put("fileId", fileId)
        .put("schemaVersion", AST_SCHEMA_VERSION)
        .put("source", "heuristic")
        .put("outline", JSONArray().also { for (node in outline) it.put(outlineJson(node)) })
        .put("blocks", JSONArray().also { for (block in blocks) it.put(blockJson(block)) })
        .put("citationMentions", mentions)
        .put("builtAt", nowIso())
        .toString()
        .toByteArray()

    /**
     * Figure and table blocks for the document: painted rects of the caption
     * pages and of the first 200 pages go through the region detector, the
     * regions are bound to captions, and uncaptioned frames that read as
     * tables become table blocks with their cell text.
     */
    private suspend fun detectFigureBlocks(
        doc: OpenPdfDocument,
        blocks: List<Block>,
        pageCount: Int,
        painted: Map<Int, PaintOps>,
        pageBoxes: Map<Int, Box>,
        isListing: (Block) -> Boolean,
        fetchMissing: Boolean = true,
    ): List<Block> {
        // Candidate pages are 1-based: every caption page plus pages 1 to 200. A 350-page document
        // with a caption on page 260 scans pages 1 to 200 and 260.
        val candidates = blocks.mapNotNull { block ->
            block.quads.firstOrNull()?.page?.takeIf { block.kind == BlockKind.CAPTION }
        }.toMutableSet()
        for (page in 1..min(pageCount, 200)) candidates.add(page)
        val regions = HashMap<Int, FigureRegionDetector.PageGraphics>()
        val fetched = LinkedHashMap<Int, PaintOps>()
        for (page in candidates.sorted()) {
            // Rects gathered by the scan come first. A missing page is fetched by its 0-based
            // index only when fetchMissing is set, and pages with no rects are left out of all
            // later steps.
            val ops = painted[page] ?: if (fetchMissing) doc.paintedRects(page - 1) else null
            if (ops != null) fetched[page] = ops
        }
        val rects = fetched.mapValues { (_, ops) -> ops.rects.map { Box.of(it) } }
        // The scan's page box is used when known; otherwise the full page size from the origin.
        val boxes = fetched.keys.associateWith { page ->
            pageBoxes[page] ?: doc.pageSizePoints(page - 1).let {
                Box(0f, 0f, it.width.toFloat(), it.height.toFloat())
            }
        }
        // Rules repeated across pages are removed first. bands maps each page to its surviving
        // rect indices, and a page absent from it keeps all its rects.
        val bands = FigureRegionDetector.withoutRunningRules(rects, boxes)
        for ((page, ops) in fetched) {
            val size = doc.pageSizePoints(page - 1)
            val pageRects = rects.getValue(page)
            val survivors = bands[page] ?: pageRects.indices.toList()
            // The detector receives the surviving rects, the page area in square points, the page
            // box when known, and hidden flags aligned to the survivors. A survivor index beyond
            // ops.hidden counts as visible.
            val graphics = FigureRegionDetector.detect(
                survivors.map { pageRects[it] },
                size.width.toFloat() * size.height,
                pageBoxes[page],
                BooleanArray(survivors.size) { ops.hidden.getOrNull(survivors[it]) == true },
            )
            if (!graphics.isEmpty) regions[page] = graphics
        }
        // With no region on any page, nothing is returned, not even uncaptioned tables.
        if (regions.isEmpty()) return emptyList()
        val captions = DocumentFigureRegions.captionGeometry(blocks, regions)
        val grouping = FigureRegionDetector.associateRegions(regions, captions)
        val attached = DocumentFigureRegions.fencedFromProse(
            DocumentFigureRegions.regionsIncludingFigureText(grouping.regions, blocks, captions),
            blocks,
            captions,
        )
        val strays = DocumentFigureRegions.standaloneBlocks(blocks, grouping.leftovers)
        val frames = DocumentFigureRegions.unclaimedRuleFrames(regions, captions, attached, strays)
        val uncaptioned = DocumentFigureRegions.uncaptionedTableBlocks(blocks, frames, isListing)
        val withGrids = uncaptioned.mapNotNull { withRows(doc, it) }
        // bound starts as a copy of attached, so binding frames to captions above can add claims
        // while attached still tells which captions had a region of their own.
        val bound = HashMap(attached)
        val shifted = DocumentFigureRegions.keepingIdentities(
            strays,
            DocumentFigureRegions.bindingFramesToCaptionsAbove(withGrids, captions, bound, blocks),
        )
        // Boxes already claimed per page: the kept tables and the frames
        // bound to captions that had no region of their own.
        val claimsByPage = HashMap<Int, MutableList<Box>>()
        // Each kept table claims the box of its first quad on its page.
        for (block in shifted) {
            val quad = block.quads.firstOrNull() ?: continue
            claimsByPage.getOrPut(quad.page) { ArrayList() }.add(Box.of(quad))
        }
        for (caption in captions) {
            if (attached[caption.id] == null) {
                bound[caption.id]?.let { claim ->
                    claimsByPage.getOrPut(caption.page) { ArrayList() }.add(claim)
                }
            }
        }
        // Figure blocks bound to captions come first, then standalone pieces not dropped against
        // the claims, then the kept tables.
        return DocumentFigureRegions.figureBlocks(blocks, bound) +
            DocumentFigureRegions.droppingTablePieces(strays, claimsByPage) +
            shifted
    }

    /** [table] with its grid's cell text, or null when its area holds no
     * characters or does not read as a table. */
    private suspend fun withRows(doc: OpenPdfDocument, table: Block): Block? {
        // The table's area is its first quad only.
        val quad = table.quads.firstOrNull() ?: return null
        // The quad's edges are copied unchanged into the RectF used for the character and rule
        // reads below.
        val band = RectF().apply {
            left = quad.left
            top = quad.top
            right = quad.right
            bottom = quad.bottom
        }
        val chars = doc.regionChars(quad.page - 1, band)
        if (chars.isEmpty()) return null
        // The grid is built from the area's characters and rules. The table keeps it only when the
        // grid has rows and reads as a table; its text is then replaced by the cell text.
        val grid = TableGridBuilder.build(chars, doc.regionRules(quad.page - 1, band), band)
        if (grid.rows.isNotEmpty() && DocumentFigureRegions.readsAsTable(grid)) {
            return table.copying(text = DocumentFigureRegions.tableText(grid))
        }
        return null
    }

    /**
     * The page is written as the quad holds it, 1-based in the quads built here.
     */
    private fun quadJson(quad: Quad): JSONObject = JSONObject()
        .put("top_left", JSONObject().put("x", quad.left.toDouble()).put("y", quad.top.toDouble()))
        .put("bottom_right", JSONObject().put("x", quad.right.toDouble()).put("y", quad.bottom.toDouble()))
        .put("page", quad.page)

    /**
     * Optional fields below are written only when non-null, so readers must treat their absence as
     * unset.
     */
    private fun blockJson(block: Block): JSONObject = JSONObject()
        .put("id", block.id)
        .put("kind", block.kind.wire)
        .put("quads", JSONArray().also { for (quad in block.quads) it.put(quadJson(quad)) })
        .put("readingOrder", block.readingOrder)
        .put("lineMap", JSONArray().also { array ->
            for (line in block.lineMap) array.put(
                JSONObject()
                    .put("pageIndex", line.pageIndex)
                    .put("pdfStartIndex", line.pdfStartIndex)
                    .put("utf16Length", line.utf16Length)
                    .put("blockTextOffset", line.blockTextOffset)
                    .apply {
                        line.fontSize?.let { put("fontSize", it.toDouble()) }
                        line.legacyTail?.let { put("legacyTail", it) }
                        line.legacyEdits?.let { put("legacyEdits", LineJoinRecords.editsJson(it)) }
                        line.insertedSpaces?.let { put("insertedSpaces", JSONArray(it)) }
                        line.omittedCharacters?.let { put("omittedCharacters", JSONArray(it)) }
                    },
            )
        })
        .put("sectionPath", JSONArray())
        .apply {
            block.text?.let { put("text", it) }
            block.sectionId?.let { put("sectionId", it) }
            block.captionBlockId?.let { put("captionBlockId", it) }
            block.headingLevel?.let { put("headingLevel", it) }
            block.continuesEntry?.let { put("continuesEntry", it) }
            block.inlineMath?.let { spans ->
                put("inlineMath", JSONArray().also { array ->
                    spans.forEach {
                        array.put(JSONObject()
                            .put("blockTextOffset", it.blockTextOffset)
                            .put("utf16Length", it.utf16Length)
                            .put("quad", quadJson(it.quad))
                            .put("fontSize", it.fontSize.toDouble())
                            .put("suppressed", it.suppressed))
                    }
                })
            }
            block.scripts?.let { runs ->
                put("scripts", JSONArray().also { array ->
                    runs.forEach { run ->
                        array.put(JSONObject()
                            .put("blockTextOffset", run.blockTextOffset)
                            .put("utf16Length", run.utf16Length)
                            .put("kind", run.kind.wire)
                            .apply {
                                // The glue flags are written only when true.
                                if (run.gluedBefore) put("gluedBefore", true)
                                if (run.gluedAfter) put("gluedAfter", true)
                            })
                    }
                })
            }
        }

    /**
     * Children are serialized recursively, so nesting in the JSON follows the outline tree.
     */
    private fun outlineJson(node: OutlineNode): JSONObject = JSONObject()
        .put("id", node.id)
        .put("title", node.title)
        .put("level", node.level)
        .put("destination", JSONObject()
            .put("page", node.destinationPage)
            .put("point", JSONObject().put("x", node.destinationX).put("y", node.destinationY)))
        .put("children", JSONArray().also { for (child in node.children) it.put(outlineJson(child)) })
        .put("blockIds", JSONArray(node.blockIds))

    /**
     * What the scan gathers from each page: its lines, painted rects, page
     * box and text for the hyphenation vocabulary, turned into estimator
     * lines once the scan is settled.
     */
    class Corpus(
        private val vocabulary: HyphenVocabulary.Builder = HyphenVocabulary.Builder(),
    ) {
        // One scanned page: its 0-based index, height, kept lines and optional per-character glyph
        // ids.
        private class Scanned(val page: Int, val height: Float, val lines: List<ReadingLine>, val characterGlyphs: IntArray? = null)

        /** The core's embedded structure, handed to every estimator pass
         * over this corpus; `null` when it was not read. */
        var embedded: CoreEmbeddedStructure? = null

        // Estimator lines by page. This is null until pages is read or settle runs; once set,
        // pages and pageCount read it instead of scanned.
        private var made: List<List<Line>>? = null

        /** The core's line table once [settle] opened it. */
        private var settled: CoreLines? = null

        private val scanned = ArrayList<Scanned>()

        /** Painted rects by 1-based page. */
        val painted = HashMap<Int, PaintOps>()

        /** Page boxes by 1-based page. */
        val pageBoxes = HashMap<Int, Box>()

        // A first read before settle builds lines without table units and caches them, so later
        // reads return the same lists until settle replaces them.
        val pages: List<List<Line>>
            get() = made ?: scanned.map { pageData -> pageData.lines.map { make(it, pageData, null) } }
                .also { made = it }

        val pageCount: Int
            get() = made?.size ?: scanned.size

        // Both branches are true when there are no pages at all.
        fun isEmpty(): Boolean {
            val made = made
            if (made != null) return made.all { it.isEmpty() }
            return scanned.all { it.lines.isEmpty() }
        }

        // page is 0-based, while painted and pageBoxes are keyed page + 1. A line is kept only
        // when it lies on the page box and is not rotated.
        fun add(page: Int, pageHeight: Float, scan: PageScan, charBoxes: FloatArray? = null) {
            val box = scan.pageBox?.let { Box.of(it) }?.also { pageBoxes[page + 1] = it }
            // Lines off the page box and rotated lines are left out.
            scanned.add(Scanned(
                page,
                pageHeight,
                scan.lines.filter { line ->
                    FigureRegionDetector.isOnPage(Box.of(line.rect), box) &&
                        !line.isRotated(pageHeight, charBoxes)
                },
                scan.characterGlyphs,
            ))
            scan.paintedRects?.let { painted[page + 1] = it }
            // The vocabulary takes the page's full raw text, including text of lines filtered out
            // above.
            vocabulary.addPageText(scan.rawText)
        }

        private fun make(
            line: ReadingLine,
            pageData: Scanned,
            units: LineUnits?,
        ): Line = DocumentStructureEstimator.trimStrayCaptionPrefix(
            Line.fromScan(line, pageData.page, pageData.height, units),
        )

        /**
         * Opens the core's line table over the scanned rows and turns the
         * scanned lines into estimator lines, with the table's units where
         * the table matches the rows. Returns the open table, or `null` when
         * it was not opened or did not match.
         */
        fun settle(document: CorePdfDocument?): CoreLines? {
            // Rows are gathered page by page in scan order; this order is what the index below
            // relies on.
            val rows = ArrayList<ReadingLineTable.Row>()
            for (pageData in scanned) {
                rows.addAll(
                    ReadingLineTable.pageRows(
                        pageData.page,
                        pageData.height,
                        pageData.lines,
                        pageData.characterGlyphs,
                    ),
                )
            }
            // The table is opened only when a core document exists and at least one row carries
            // glyphs; otherwise every line is built without units.
            val table = if (document != null && rows.any { it.line.glyphs != null }) {
                try {
                    document.lines(ReadingLineTable.encode(rows))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("ReadingAst", "line table not opened: ${e.javaClass.simpleName}")
                    null
                }
            } else {
                null
            }
            // On a count mismatch, for example 412 lines for 415 rows, the table is closed, lines
            // are built without units, settled stays null, and scanned is kept.
            if (table != null && table.count != rows.size) {
                Log.w("ReadingAst", "line table: ${table.count} lines for ${rows.size} rows")
                table.close()
                made = scanned.map { pageData -> pageData.lines.map { make(it, pageData, null) } }
                return null
            }
            try {
                val keys = table?.allUnits()
                // index runs across all pages in scan order, so line n takes key n and table row
                // n.
                var index = 0
                made = scanned.map { pageData ->
                    pageData.lines.map { line ->
                        make(
                            line,
                            pageData,
                            table?.takeIf { line.glyphs != null }?.let { keys?.getOrNull(index) },
                        ).also {
                            if (table != null) {
                                it.tableRow = index
                            }
                            index += 1
                        }
                    }
                }
            } catch (throwable: Throwable) {
                // The table is closed before rethrowing so a failed build does not leave it open.
                table?.close()
                throw throwable
            }
            // From here on, only made holds the lines, and the corpus keeps the open table for
            // every later estimate.
            scanned.clear()
            settled = table
            return table
        }

        /** An independent copy of what was gathered so far. */
        fun snapshot(): Corpus = Corpus(vocabulary.copy()).also { copy ->
            copy.scanned.addAll(scanned)
            copy.painted.putAll(painted)
            copy.pageBoxes.putAll(pageBoxes)
            copy.embedded = embedded
        }

        /** Whether a block is a listing: more than half its lines start in a
         * typewriter face. */
        fun listings(): (Block) -> Boolean {
            // Holds the start-character keys of every line whose font is a typewriter face.
            val fromSpans = HashSet<Long>()
            for (line in pages.flatten()) {
                if (FaceClass.isTypewriterFace(line.fontName)) {
                    DocumentStructureEstimator.charKey(line.pageIndex, line.startCharIndex)
                        ?.let { fromSpans.add(it) }
                }
            }
            // With no such line, no block is a listing.
            if (fromSpans.isEmpty()) return { false }
            // A strict majority is required: 3 of 5 lines gives 6 > 5 and a listing, while 2 of 4
            // gives 4 > 4 and is not one.
            return { block ->
                block.lineMap.isNotEmpty() &&
                    block.lineMap.count { line ->
                        DocumentStructureEstimator.charKey(line.pageIndex, line.pdfStartIndex)
                            ?.let { fromSpans.contains(it) } == true
                    } * 2 > block.lineMap.size
            }
        }

        /** Runs one estimator pass over everything gathered so far. */
        fun estimate(
            debugLog: ((String) -> Unit)? = null,
            facts: ProfileFacts = ProfileFacts(),
        ): DocumentStructureEstimator.Result? =
            DocumentStructureEstimator(LineJoiner(vocabulary.build()), debugLog)
                .estimate(pages, facts, embedded, settled)
    }

    /** Notes the pages that carry a download stamp while the scan walks. */
    class StampPageReader(private val doc: OpenPdfDocument) {
        /**
         * Once set, failed stops all further reads and makes pages return null. stamped is only
         * touched under its own lock.
         */
        @Volatile private var failed = false
        private val stamped = HashSet<Int>()

        /** Marks [page] when it carries a download stamp; after a failed
         * read no more pages are read. */
        suspend fun read(page: Int) {
            if (failed) return
            val hasRecord = try {
                MarginStampCleanup.hasDownloadRecord(doc, page)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ReadingAst", "stamp pages not noted: ${e.javaClass.simpleName}")
                // A single failed read discards the whole result, since pages after it would go
                // unchecked.
                failed = true
                return
            }
            if (hasRecord) {
                synchronized(stamped) { stamped.add(page) }
            }
        }

        /**
         * Returns a copy of the stamped 0-based pages with the scanned count, or null after any
         * failed read.
         */
        fun pages(scanned: Int): ReadingAstCache.StampPages? {
            if (failed) return null
            val pages = synchronized(stamped) { stamped.toSet() }
            return ReadingAstCache.StampPages(pages, scanned)
        }
    }
}
