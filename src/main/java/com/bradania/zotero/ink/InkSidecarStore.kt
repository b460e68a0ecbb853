package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.util.SidecarFile
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The [SidecarFile] wired with the ink core, plus the one capture-shaped
 * primitive only it needs (`mergeInk`), plus the PDF's identity (content hash,
 * device-record file) and the sidecar's file location.
 *
 * Deals in the same doc blobs the core does.
 */
class InkSidecarStore(
    private val pdfFile: File,
    codec: SidecarFile.Codec? = null,
) {
    /** The PDF whose handwriting this store holds. */
    val pdf: File get() = pdfFile

    /**
     * Fixed at construction. A later rename of the PDF does not move this path.
     */
    private val sidecar: File = sidecarFor(pdfFile)
    /**
     * Same base-name rule as sidecarFor, e.g. "paper.pdf" gives "paper". removeSuffix is
     * case-sensitive, so "paper.PDF" keeps its full name.
     */
    private val fileId: String = pdfFile.name.removeSuffix(".pdf")
    /**
     * The default codec decodes through the core, and builds empty docs keyed by fileId.
     */
    private val file = SidecarFile(
        sidecar,
        codec
            ?: SidecarFile.Codec(
                { BradaniaCore.inkLoad(it) },
                { BradaniaCore.inkEmpty(fileId) },
            ),
        "ink sidecar rename failed",
    )

    /** This PDF's piece of the device record. */
    fun deviceRecord(): InkDeviceRecord.Store =
        InkDeviceRecord.Store(InkDeviceRecord.fileFor(pdfFile), fileId)

    /** SHA-1 of the PDF bytes, or null when none could be computed. */
    suspend fun contentSha1(): String? =
        PdfContentHash.sha1(pdfFile).takeIf { it.isNotEmpty() }

    /** Read the sidecar as a doc blob. */
    suspend fun load(): ByteArray = withContext(Dispatchers.IO) { file.read() }

    /**
     * Derive one write from the fresh blob and persist it, optionally
     * starting from [fallback] bytes.
     */
    suspend fun update(fallback: ByteArray? = null, op: (ByteArray) -> ByteArray): SidecarFile.Change =
        withContext(Dispatchers.IO) { file.update(fallback, op) }

    /**
     * Fold a round's `written` bytes into the fresh read: if the disk still
     * holds exactly what was sent, `written` goes out unchanged; anything
     * else merges in.
     */
    suspend fun commitRound(
        sent: ByteArray,
        written: ByteArray,
        merge: (ByteArray, ByteArray) -> ByteArray = { round, onDisk -> BradaniaCore.mergeInk(round, onDisk) },
    ): SidecarFile.Change = update {
        // If the disk still holds exactly what this round read, nothing else wrote in between, so
        // `written` can go out as is. Otherwise `written` is merged over the newer on-disk doc,
        // passed as (round, onDisk), so changes from other writers are kept.
        if (it.contentEquals(sent)) written else merge(written, it)
    }

    /**
     * Let [round] prepare this PDF's marks in one write, with the retired
     * note-ink record beside the PDF. Returns null when there is no round.
     */
    suspend fun prepareNotes(
        round: NoteInkRound? = NoteInkRound.ofPaper(pdfFile),
        core: NoteInk.Core = NoteInk.Core.Native,
    ): SidecarFile.Change? {
        // With no round there is no update call at all, so the sidecar is never touched.
        round ?: return null
        return update { doc ->
            round.prepare(doc, NoteInkRetired(NoteInkRetired.fileFor(pdfFile)), core)
        }
    }

    /** Replace the sidecar's contents with [doc]. */
    internal suspend fun save(doc: ByteArray) {
        // Overwrites without reading or merging what is on disk, unlike update and commitRound.
        withContext(Dispatchers.IO) { file.replace(doc) }
    }

    /** Add one pen stroke for [pageIndex] (0-based) and return the updated doc bytes. */
    fun addStroke(
        doc: ByteArray,
        pageIndex: Int,
        documentId: String?,
        points: List<InkPoint>,
        color: String,
        width: Double,
    ): ByteArray {
        val json = JSONObject()
            .put("pageIndex", pageIndex)
            .put("tool", "pen")
            .put("color", color)
            .put("width", width)
            .put("points", inkPointsJson(points))
        if (documentId != null) json.put("documentId", documentId)
        return BradaniaCore.inkAddStroke(doc, json.toString().toByteArray(Charsets.UTF_8))
    }

    /** Remove the stroke with [strokeId] and return the updated doc bytes. */
    fun removeStroke(doc: ByteArray, strokeId: String): ByteArray {
        val json = JSONObject().put("strokeId", strokeId)
        return BradaniaCore.inkRemoveStroke(doc, json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Add one reading-mode stroke and return the updated doc bytes. [space] is
     * the input space's raw name and [anchorWidth] the optional anchor width;
     * [basisJson] is an optional render-basis JSON passed along with the stroke.
     */
    fun addReadingStroke(
        doc: ByteArray,
        bucket: Long,
        identityJson: String,
        space: String,
        anchorWidth: Double?,
        documentId: String?,
        points: List<InkPoint>,
        color: String,
        width: Double,
        basisJson: String? = null,
    ): ByteArray {
        val json = JSONObject()
            .put("bucket", bucket)
            .put("identity", identityJson)
            .put("space", space)
            .put("tool", "pen")
            .put("color", color)
            .put("width", width)
            .put("points", inkPointsJson(points))
        if (anchorWidth != null) json.put("anchorWidth", anchorWidth)
        if (documentId != null) json.put("documentId", documentId)
        // Optional fields are left out entirely when null, rather than sent as null.
        if (basisJson != null) json.put("basis", basisJson)
        return BradaniaCore.inkAddReadingStroke(doc, json.toString().toByteArray(Charsets.UTF_8))
    }

    /**
     * Rewrite one reading bucket's strokes (id, width, points each) with the
     * new `space`/`anchorWidth` and return the updated doc bytes.
     */
    fun rewriteReadingBucket(
        doc: ByteArray,
        bucket: Long,
        space: String,
        anchorWidth: Double?,
        strokes: List<Triple<String, Double, List<InkPoint>>>,
    ): ByteArray {
        val json = JSONObject()
            .put("bucket", bucket)
            .put("space", space)
        json.put(
            "strokes",
            JSONArray(strokes.map { (id, width, points) ->
                JSONObject().put("id", id)
                    .put("width", width)
                    .put("points", inkPointsJson(points))
            }),
        )
        if (anchorWidth != null) json.put("anchorWidth", anchorWidth)
        return BradaniaCore.inkRewriteReadingBucket(doc, json.toString().toByteArray(Charsets.UTF_8))
    }

    companion object {
        const val SUFFIX = ".bradania-ink.json"

        /** The sidecar for [pdf]: the PDF's base name + [SUFFIX], beside it. */
        fun sidecarFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)

        /**
         * Whether a raw sidecar root holds handwriting worth moving files
         * for:
         *
         * - paper marks (`pdf`) or tombstones always count;
         * - reading strokes, a `paperCard` or `notes` count only with
         *   [sidecarOnlyToo].
         */
        fun holdsHandwriting(
            root: JSONObject,
            sidecarOnlyToo: Boolean,
        ): Boolean {
            // optJSONArray and optJSONObject return null when a key is missing or of another type,
            // which counts as zero here.
            val hasPaperMarks = (root.optJSONArray("pdf")?.length() ?: 0) > 0
            val hasTombstones = (root.optJSONObject("tombstones")?.length() ?: 0) > 0
            // Paper marks or tombstones are enough on their own, whatever sidecarOnlyToo says.
            if (hasPaperMarks || hasTombstones) return true
            if (!sidecarOnlyToo) return false
            val hasReading = (root.optJSONArray("reading")?.length() ?: 0) > 0
            // Presence alone counts, even when paperCard holds null or an empty object.
            val hasPaperCard = root.has("paperCard")
            val hasNotes = (root.optJSONArray("notes")?.length() ?: 0) > 0
            return hasReading || hasPaperCard || hasNotes
        }
    }
}

/**
 * Reading-bucket, note and PDF ink strokes as the wire objects of the shared
 * `sidecar` JSON document. Each point carries `x`/`y` coordinates plus
 * optional timing (`t`) and pressure (`p`).
 */

/**
 * Parses a stored `sidecar` document into per-bucket strokes. An empty
 * `space` label is read as null.
 */
fun parseReadingBuckets(doc: ByteArray): Map<Long, ReadingBucket> {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    val arr = root.optJSONArray("reading") ?: return emptyMap()
    val out = mutableMapOf<Long, ReadingBucket>()
    for (bucketObj in arr.objects()) {
        val bucket = bucketObj.getLong("bucket")
        // A bucket with no strokes array is dropped, not stored empty.
        val strokes = bucketObj.optJSONArray("strokes") ?: continue
        val space = bucketObj.optString("space").takeIf { it.isNotEmpty() }
        // An absent key gives null. A present non-numeric value reads as NaN.
        val anchorWidth = if (bucketObj.has("anchorWidth")) bucketObj.optDouble("anchorWidth")
            else null
        out[bucket] = ReadingBucket(bucket, space, anchorWidth, strokes.objects().map { it.toStroke() })
    }
    return out
}

private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun inkPointsJson(points: List<InkPoint>): JSONArray =
    JSONArray(points.map { JSONObject().put("x", it.x).put("y", it.y).put("t", it.t).put("p", it.pressure) })

/**
 * A missing id or points array throws. Colour, width, time and pressure default to opaque black,
 * 2, 0 and 0.5.
 */
fun JSONObject.toStroke(): StoredStroke {
    val pts = getJSONArray("points").objects()
    return StoredStroke(
        id = getString("id"),
        colorArgb = parseWireColor(optString("color", "#000000ff")),
        width = optDouble("width", 2.0).toFloat(),
        points = pts.map { Offset(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) },
        times = pts.map { it.optDouble("t", 0.0).toFloat() },
        pressures = pts.map { it.optDouble("p", 0.5).toFloat() }
    )
}

/** Sidecar wire colour is RGBA hex (`#rrggbbaa`); app pens are ARGB ints. */
fun wireColor(argb: Int): String =
    "#%02x%02x%02x%02x".format(
        argb shr 16 and 0xff, argb shr 8 and 0xff, argb and 0xff, argb ushr 24 and 0xff
    )

fun parseWireColor(hex: String): Int {
    val h = hex.removePrefix("#")
    if (h.length != 8) return android.graphics.Color.BLACK
    // Eight hex digits can exceed Int range, so parse as Long. Non-hex text, or any length other
    // than eight, gives black.
    val v = h.toLongOrNull(16) ?: return android.graphics.Color.BLACK
    // Wire order is RRGGBBAA, so alpha is the low byte and moves to the top: "#ff000080" gives
    // 0x80FF0000.
    val a = (v and 0xff).toInt()
    val r = ((v shr 24) and 0xff).toInt()
    val g = ((v shr 16) and 0xff).toInt()
    val b = ((v shr 8) and 0xff).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/** Map of zotero note key → its strokes, from a sidecar document. */
fun parseNoteStrokes(doc: ByteArray): Map<String, List<StoredStroke>> {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    val arr = root.optJSONArray("notes") ?: return emptyMap()
    val out = mutableMapOf<String, List<StoredStroke>>()
    for (noteObj in arr.objects()) {
        val note = noteObj.optString("note").takeIf { it.isNotEmpty() } ?: continue
        val strokes = noteObj.optJSONArray("strokes") ?: continue
        out[note] = strokes.objects().mapNotNull {
            // Skip malformed entries rather than wedging a note on one bad stroke.
            runCatching { it.toStroke() }.getOrNull()
        }
    }
    return out
}

/**
 * Stored PDF ink from a sidecar document: strokes per zero-based `pageIndex`.
 */
fun parsePageStrokes(doc: ByteArray): Map<Int, List<StoredStroke>> =
    parsePdfSurface(doc).pages

fun parsePdfSurface(doc: ByteArray): PdfSurface {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    // A missing array replays nothing.
    val arr = root.optJSONArray("pdf") ?: return PdfSurface(0, emptyMap())
    val out = mutableMapOf<Int, List<StoredStroke>>()
    for (entry in arr.objects()) {
        val index = entry.getInt("pageIndex")
        // A page with no strokes array stays in the map with an empty list. One malformed stroke
        // throws out of the whole parse.
        out[index] = entry.optJSONArray("strokes")?.objects()?.map { it.toStroke() }.orEmpty()
    }
    // The count is array entries, so duplicate pageIndex entries are counted even though the later
    // one replaces the earlier in the map.
    return PdfSurface(arr.length(), out)
}
