package com.bradania.zotero.export

import android.graphics.Bitmap
import android.graphics.RectF

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.TableGrid
import com.bradania.zotero.pdf.TableGridBuilder
import com.bradania.zotero.reader.RegionRender
import com.bradania.zotero.reading.CaptionLabel
import com.bradania.zotero.reading.ReadingAstCache

import java.io.File
import java.util.concurrent.CancellationException

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds the figures and tables in a paper's reading AST and writes them out: figures as
 * PNG crops, tables as CSV (or as a PNG when no grid could be read), plus a markdown
 * index page.
 */
object FigureTableExtractor {

    /**
     * Length of the caption prefix compared when matching a card to an extract.
     */
    private const val CARD_CAPTION_CHARS = 40
    /**
     * Gap left between a cropped region and a caption it is trimmed away from.
     */
    const val CROP_MARGIN = 5f
    const val INDEX_FILE = "index.md"

    enum class Kind(val extension: String) {
        FIGURE("png"), TABLE("csv"),
    }

    /** One figure or table found in the paper: its label, caption, page, region and the
     * file it is written to. */
    data class Extract(
        val kind: Kind,
        val label: String,
        val caption: String,
        val pageIndex: Int,
        val region: RectF,
        /** The file this extract is written to, name and extension together. */
        val fileName: String,
        /** Whether the label came from a caption key rather than from a count. */
        val labelled: Boolean,
    ) {
        /** The file name without its extension. */
        val stem: String get() = fileName.substringBeforeLast('.')
    }

    /** One extract as written to disk, with how well a table was read. */
    data class Written(
        val extract: Extract,
        val file: File,
        /** How the reading read the table — see [TableGrid.Confidence]. Null for figures. */
        val confidence: TableGrid.Confidence?,
        /** What the reading could not use, in its own words. */
        val notes: List<String>,
    ) {
        /** A table whose confidence is below high. */
        val needsCheck: Boolean get() = confidence != null && confidence != TableGrid.Confidence.HIGH

        /** A table that fell back to a flat image, carrying no data. */
        val isImageOnlyTable: Boolean get() = extract.kind == Kind.TABLE && file.extension == Kind.FIGURE.extension
    }

    /**
     * These counts cover only written extracts. needsCheck includes image-only tables.
     */
    data class Result(
        val dir: File,
        val written: List<Written>,
        /** Extracts that could not be written. */
        val failed: Int,
    ) {
        val figures: Int get() = written.count { it.extract.kind == Kind.FIGURE }
        val tables: Int get() = written.count { it.extract.kind == Kind.TABLE }
        val needsCheck: Int get() = written.count { it.needsCheck }
        val imageOnlyTables: Int get() = written.count { it.isImageOnlyTable }
    }

    // --- the rectangles the asts has already decided ------------------------------

    private class Found(
        val kind: Kind,
        val key: String?,
        val caption: String,
        val page: Int,
        /** What gets cut out and written: the drawn box, trimmed clear of its caption. */
        val region: RectF,
        /** What was found, before it was trimmed to [region] — used to recognise one box
         * found twice. */
        val drawn: RectF,
    )

    /** Every figure and table in the paper, read from its cached reading AST. */
    suspend fun list(
        doc: OpenPdfDocument,
        paper: BatchPaper,
        cacheDir: File?,
    ): List<Extract> {
        val ast = ReadingAstCache.astJson(doc, paper.fileId, paper.file, cacheDir)
        return listFromAst(ast)
    }

    // The AST's blocks-to-extract step on its own, without the cache.
    internal fun listFromAst(ast: ByteArray): List<Extract> {
        // An AST with no "blocks" array yields no extracts.
        val blocks = JSONObject(String(ast, Charsets.UTF_8)).optJSONArray("blocks")
            ?: return emptyList()
        // Duplicates are dropped before naming, so counted labels have no gaps left by boxes found
        // twice.
        return named(distinct(found(blocks)))
    }

    /** The extract on [pageIndex] a card's caption belongs to: by caption key, then by the
     * caption's first characters, then the first unlabelled extract of the card's kind,
     * then any unlabelled one. */
    fun forCard(extracts: List<Extract>, pageIndex: Int, caption: String?, isTable: Boolean): Extract? {
        val onPage = extracts.filter { it.pageIndex == pageIndex }
        val text = caption.orEmpty().trim()
        // Only extracts labelled from a key can match here, since counted labels such as
        // "table-p2-1" are not caption labels.
        CaptionLabel.captionKey(text)?.let { key ->
            val label = labelOf(key)
            onPage.firstOrNull { it.labelled && it.label == label }?.let { return it }
        }
        if (text.isNotEmpty()) {
            // Captions are compared on their first 40 characters only. An empty caption skips this
            // step.
            onPage.firstOrNull { it.caption.take(CARD_CAPTION_CHARS) == text.take(CARD_CAPTION_CHARS) }?.let { return it }
        }
        val wanted = if (isTable) Kind.TABLE else Kind.FIGURE
        return onPage.firstOrNull { !it.labelled && it.kind == wanted }
            ?: onPage.firstOrNull { !it.labelled }
    }

    /** Read one extract's characters and rules as a table grid. */
    suspend fun tableGrid(doc: OpenPdfDocument, extract: Extract): TableGrid =
        TableGridBuilder.build(
            doc.regionChars(extract.pageIndex, extract.region),
            doc.regionRules(extract.pageIndex, extract.region),
            extract.region,
        )

    /** Write every extract into a folder named [folderName] under [dir], plus an index
     * page. [onProgress] is told before each file and once at the end. */
    suspend fun writeAll(
        doc: OpenPdfDocument,
        paper: BatchPaper,
        dir: File,
        dpi: Int,
        cacheDir: File?,
        folderName: String = paper.exportStem(),
        indexLabels: IndexLabels = IndexLabels(),
        figureLabel: (Int) -> String = SEQUENTIAL_PAGE,
        onProgress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Result {
        val all = list(doc, paper, cacheDir)
        val folder = File(dir, folderName)
        withContext(Dispatchers.IO) { folder.mkdirs() }
        val written = ArrayList<Written>()
        var failed = 0
        for ((index, extract) in all.withIndex()) {
            // Calls report (0, n) through (n-1, n) before each file and then (n, n) once.
            onProgress(index, all.size)
            val done = try {
                write(doc, extract, dpi, folder)
            } catch (cancelled: CancellationException) {
                // Cancellation propagates; any other failure counts the extract as failed.
                throw cancelled
            } catch (e: Exception) {
                null
            }
            // Failures are only counted. The index lists just the written files and is still
            // written when every extract fails or the list is empty.
            if (done != null) written.add(done) else failed++
        }
        onProgress(all.size, all.size)
        val index = indexMarkdown(paper.title, written, indexLabels, figureLabel)
        withContext(Dispatchers.IO) { File(folder, INDEX_FILE).writeText(index) }
        return Result(folder, written, failed)
    }

    private suspend fun write(doc: OpenPdfDocument, extract: Extract, dpi: Int, dir: File): Written? =
        when (extract.kind) {
            Kind.FIGURE -> writePng(doc, extract, dpi, File(dir, extract.fileName))
                ?.let { Written(extract, it, confidence = null, notes = emptyList()) }
            Kind.TABLE -> {
                val grid = tableGrid(doc, extract)
                // An empty grid is written as an image rather than as an empty CSV.
                if (!grid.isEmpty) {
                    val csv = File(dir, extract.fileName)
                    val bytes = Csv.bytes(grid.rows)
                    withContext(Dispatchers.IO) { csv.writeBytes(bytes) }
                    Written(extract, csv, grid.confidence, grid.notes)
                } else {
                    // No grid could be read: keep the table as an image under the figure
                    // extension, marked low confidence.
                    writePng(doc, extract, dpi, File(dir, "${extract.stem}.${Kind.FIGURE.extension}"))
                        ?.let { Written(extract, it, TableGrid.Confidence.LOW, grid.notes) }
                }
            }
        }

    // --- one bitmap ----------------------------------------------------------------

    /** Render one extract's region at [dpi] and save it as a PNG; null when nothing was
     * rendered. */
    suspend fun writePng(doc: OpenPdfDocument, extract: Extract, dpi: Int, file: File): File? {
        val bitmap = RegionRender.render(doc, extract.pageIndex, extract.region, RegionRender.scaleFor(dpi))
            ?: return null
        try {
            withContext(Dispatchers.IO) {
                // PNG is lossless, so the quality argument has no effect on the output.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        } finally {
            // The bitmap is recycled even when writing or compressing throws.
            bitmap.recycle()
        }
        return file
    }

    // The index page: a heading and one table row per written file.
    internal fun indexMarkdown(
        title: String,
        written: List<Written>,
        labels: IndexLabels,
        pageLabel: (Int) -> String = SEQUENTIAL_PAGE,
    ): String {
        // A blank title falls back to the label set's title.
        val heading = Markdown.heading(1, title.trim().ifEmpty { labels.title })
        val table = Markdown.table(
            listOf("#", labels.label, labels.page, labels.file, labels.caption, labels.check),
            written.mapIndexed { index, item ->
                listOf(
                    (index + 1).toString(),
                    item.extract.label,
                    pageLabel(item.extract.pageIndex),
                    Markdown.linkTo(item.file.name, item.file.name),
                    item.extract.caption,
                    if (item.needsCheck) {
                        // With notes ["a", "b"] the cell reads "Check (a, b)". With no notes it is
                        // just the check label.
                        labels.check +
                            item.notes.takeIf { it.isNotEmpty() }?.joinToString(", ", " (", ")").orEmpty()
                    } else {
                        ""
                    },
                )
            },
        )
        return heading + table
    }

    /** Every figure and table block in the AST, with its caption and region. */
    private fun found(blocks: JSONArray): List<Found> {
        val byId = buildMap {
            for (i in 0 until blocks.length()) {
                // Blocks without an id share the key "", so only the last of them can be found
                // this way.
                blocks.getJSONObject(i).let { put(it.optString("id"), it) }
            }
        }
        val out = ArrayList<Found>()
        for (i in 0 until blocks.length()) {
            val block = blocks.getJSONObject(i)
            val kind = when (block.optString("kind")) {
                "figure" -> Kind.FIGURE
                "table" -> Kind.TABLE
                else -> continue
            }
            val quads = block.optJSONArray("quads") ?: continue
            // The first quad gives the page and the drawn box.
            val first = quads.optJSONObject(0) ?: continue
            // AST pages are 1-based and a missing page reads as the first page. Extracts use
            // 0-based indices.
            val page = first.optInt("page", 1) - 1
            val drawn = rectOf(first)
            // An empty caption id is treated as no caption.
            val captionId = block.optString("captionBlockId").takeIf { it.isNotEmpty() }
            val captionBlock = captionId?.let { byId[it] }
            val caption = captionBlock?.optString("text")?.trim().orEmpty()
            // Trim the region clear of its caption; the untrimmed box is kept as `drawn`.
            val region = captionBlock
                ?.let { captionRect(it, page) }
                ?.let { clearOfCaption(drawn, it) }
                ?: drawn
            val key = CaptionLabel.captionKey(caption)
            out.add(Found(kindOf(key, kind), key, caption, page, region, drawn))
        }
        return out
    }

    /** The caption's rectangle on [page]: the union of its quads on that page. */
    private fun captionRect(caption: JSONObject, page: Int): RectF? {
        val quads = caption.optJSONArray("quads") ?: return null
        var joined: RectF? = null
        for (i in 0 until quads.length()) {
            val quad = quads.getJSONObject(i)
            if (quad.optInt("page", 1) - 1 != page) continue
            val rect = rectOf(quad)
            // The union takes the higher top and the lower bottom, matching the y-upward boxes.
            joined = joined?.let {
                rect(min(it.left, rect.left), max(it.top, rect.top), max(it.right, rect.right), min(it.bottom, rect.bottom))
            } ?: rect
        }
        return joined
    }

    /** Pull the region's edge [CROP_MARGIN] clear of a caption that overlaps it from above
     * or below. The region is kept as it is when the caption does not share its width, or
     * when the trimmed box would be 8 points tall or less. */
    internal fun clearOfCaption(region: RectF, caption: RectF): RectF {
        val drawing = (region.top + region.bottom) / 2f
        val label = (caption.top + caption.bottom) / 2f
        val sharesWidth = min(region.right, caption.right) > max(region.left, caption.left)
        if (!sharesWidth) return region
        return when {
            // With y upward, a caption whose middle lies below the drawing's middle and whose top,
            // plus the margin, rises past the region's bottom overlaps from below. For example,
            // region 700..400 and caption 410..390 give a new bottom of 415, which leaves 285
            // points, so the crop is kept.
            label < drawing && caption.top + CROP_MARGIN > region.bottom ->
                if (region.top - (caption.top + CROP_MARGIN) > 8f) rect(region.left, region.top, region.right, caption.top + CROP_MARGIN) else region
            // This is the mirror case, a caption above that dips into the region's top edge. The
            // region's bottom stays and its top drops to 5 below the caption's bottom.
            label > drawing && caption.bottom - CROP_MARGIN < region.top ->
                if ((caption.bottom - CROP_MARGIN) - region.bottom > 8f) rect(region.left, caption.bottom - CROP_MARGIN, region.right, region.bottom) else region
            else -> region
        }
    }

    /**
     * A recognised caption key overrides the block's own kind: a table label gives TABLE and any
     * other label gives FIGURE. An unrecognised key leaves the block's kind.
     */
    private fun kindOf(key: String?, blockKind: Kind): Kind =
        when (key?.let { CaptionLabel.fromKey(it) }) {
            null -> blockKind
            CaptionLabel.TABLE -> Kind.TABLE
            else -> Kind.FIGURE
        }

    private fun rectOf(quad: JSONObject): RectF {
        val topLeft = quad.getJSONObject("top_left")
        val bottomRight = quad.getJSONObject("bottom_right")
        return rect(
            topLeft.getDouble("x").toFloat(),
            topLeft.getDouble("y").toFloat(),
            bottomRight.getDouble("x").toFloat(),
            bottomRight.getDouble("y").toFloat(),
        )
    }

    private fun rect(left: Float, top: Float, right: Float, bottom: Float) =
        RectF().apply { this.left = left; this.top = top; this.right = right; this.bottom = bottom }

    // --- one label per drawing, and files that cannot collide ---------------------------

    private val CAPTION_PROPER = Regex("""^\S+\s*[0-9IVXivx]+\s*[:：—–-]""")

    /** Whether a caption opens the way a caption does: a word, a number, then a colon or
     * a dash. */
    private fun captionProper(caption: String) = CAPTION_PROPER.containsMatchIn(caption)

    /**
     * Turns a 0-based page index into 1-based text, for example 0 to "1".
     */
    val SEQUENTIAL_PAGE: (Int) -> String = { (it + 1).toString() }

    private fun overlaps(box: RectF, drawing: RectF): Boolean {
        val overlapWidth = minOf(box.right, drawing.right) - maxOf(box.left, drawing.left)
        // Rectangles here have y growing upward, so top is the larger value and the height is the
        // lower top minus the higher bottom. The overlap is measured against the smaller box's
        // area; for example, two 100 by 100 boxes offset by 50 share exactly half, which is not
        // over 0.5. Zero-area boxes are floored to 1 to avoid dividing by zero.
        val overlapHeight = minOf(box.top, drawing.top) - maxOf(box.bottom, drawing.bottom)
        if (overlapWidth <= 0 || overlapHeight <= 0) return false
        val smaller = minOf(
            (box.right - box.left) * (box.top - box.bottom),
            (drawing.right - drawing.left) * (drawing.top - drawing.bottom),
        )
        return overlapWidth * overlapHeight / smaller.coerceAtLeast(1f) > 0.5f
    }

    /** Turn a caption key such as "figure-3" into its display label, "Figure 3". */
    internal fun labelOf(key: String): String {
        // Only the first dash splits, so "figure-3-a" becomes "Figure 3-a". A key with no dash is
        // returned as it is.
        val dash = key.indexOf('-')
        if (dash < 0) return key
        return key.substring(0, dash).replaceFirstChar { it.uppercase() } + " " + key.substring(dash + 1)
    }

    /** Drop a box found twice on a page: the same rectangle, or an overlapping one with the
     * same caption key. Where two collide, the one whose caption reads as a proper caption
     * is kept. */
    private fun distinct(found: List<Found>): List<Found> {
        val kept = ArrayList<Found>()
        // Order within a page runs from top to bottom, then left to right. Keyed boxes come before
        // unkeyed ones, and proper captions before others, so the first box kept is usually the
        // better one. A later box replaces it only when its caption is proper and the kept one's
        // is not.
        for (box in found.sortedWith(compareBy({ it.page }, { -it.drawn.top }, { it.drawn.left }, { it.key == null }, { !captionProper(it.caption) }))) {
            val i = kept.indexOfFirst { other ->
                other.page == box.page && (sameRect(other.drawn, box.drawn) || other.key != null && other.key == box.key && overlaps(other.drawn, box.drawn))
            }
            if (i < 0) kept.add(box)
            else if (captionProper(box.caption) && !captionProper(kept[i].caption)) kept[i] = box
        }
        return kept
    }

    /** Label every extract — from its caption key, or by kind, page and count when it has
     * none — and give each a unique file name. */
    private fun named(found: List<Found>): List<Extract> {
        val anonymous = HashMap<Pair<Int, Kind>, Int>()
        val labels = found.map { box ->
            box.key?.let(::labelOf) ?: "${box.kind.name.lowercase()}-p${box.page + 1}-" + anonymous.merge(box.page to box.kind, 1, Int::plus)
        }
        // Uniqueness is applied to stems rather than full names, because a table with no grid is
        // written as "<stem>.png". A table and a figure must therefore not share a stem.
        val stems = uniqueNames(labels.map(::safeStem))
        return found.mapIndexed { i, box ->
            Extract(box.kind, labels[i], box.caption, box.page, box.region, "${stems[i]}.${box.kind.extension}", labelled = box.key != null)
        }
    }

    /**
     * Edges are treated as the same when each differs by less than 1 point.
     */
    private fun sameRect(a: RectF, b: RectF) =
        abs(a.left - b.left) < 1f && abs(a.top - b.top) < 1f &&
            abs(a.right - b.right) < 1f && abs(a.bottom - b.bottom) < 1f

    data class IndexLabels(
        val title: String = "Figures and tables",
        val label: String = "Label",
        val page: String = "Page",
        val file: String = "File",
        val caption: String = "Caption",
        val check: String = "Check",
    ) {
        companion object
    }
}
