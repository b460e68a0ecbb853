/*
 * Saves a compact copy of an outdated structure table for a PDF that carries reading ink, and
 * reads those copies back. keepIfInked checks the ink sidecar and hashes the PDF. reduce then
 * pairs each raw AST block with the prepared block at the same index and builds a map of per-block
 * entries plus document metadata. keep sorts the keys, compresses the map with zlib through encode
 * and writes it to the first free numbered name in the ast-stale folder beside the PDF; if an
 * existing file holds matching evidence fields, keep returns that file instead. tableFiles, tables
 * and count list, decode and measure what was stored.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocText
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.util.AtomicFiles
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.abs
import java.lang.Math.rint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 有閱讀墨水的 PDF，把它的舊結構表縮減後以 zlib 壓縮存成
 * `<contentSha1>.v<estimatorVersion>[.<n>].json.z`（格式 2）。
 */
object StaleStructureTables {

    /**
     * Folder created beside each PDF; count also looks for it directly under filesDir and one
     * directory level below.
     */
    const val FOLDER = "ast-stale"
    /**
     * Matches the "2" that reduce writes into every table's format field.
     */
    const val FORMAT = 2

    /** 陳表存放的目錄：PDF 所在目錄下的 ast-stale。 */
    fun directoryFor(pdf: File): File = File(pdf.parentFile, FOLDER)

    /**
     * 有閱讀墨水時才縮減並存下舊結構表；沒有墨水、內容雜湊為空或任何失敗都回傳 null。
     */
    suspend fun keepIfInked(
        pdf: File,
        staleAst: ByteArray,
        version: Int,
        savedAtMs: Double?,
        prepare: (ByteArray) -> ByteArray = { BradaniaCore.readingPrepare(it) },
        capturedBy: String = appVersion,
        now: Instant = Instant.now()
    ): File? = withContext(Dispatchers.IO) {
        // Any exception from hashing, reducing or writing, including NotReducible and IOException,
        // becomes a null result, so callers see only a file or null.
        runCatching {
            // Checked first, so PDFs without reading ink are never hashed or parsed.
            if (!hasReadingInk(pdf)) return@runCatching null
            // The hash becomes the file name prefix in keep, so an empty hash ends the attempt
            // here.
            val key = PdfContentHash.sha1(pdf).takeIf(String::isNotEmpty) ?: return@runCatching null
            val table = reduce(staleAst, version, key, prepare, now, capturedBy, savedAtMs)
            keep(table, directoryFor(pdf))
        }.getOrNull()
    }

    /** 墨水側檔存在且含閱讀墨水時為 true；側檔解析不了視為沒有。 */
    fun hasReadingInk(pdf: File): Boolean {
        // A missing sidecar means no ink. Only the parsing is guarded, so an error while reading
        // the sidecar bytes goes to the caller; inside keepIfInked it is caught there.
        val sidecar = InkSidecarStore.sidecarFor(pdf).takeIf { it.isFile } ?: return false
        val bytes = sidecar.readBytes()
        return runCatching { InkDocText.readingBuckets(bytes).isNotEmpty() }.getOrDefault(false)
    }

    /** 舊結構表無法縮減時拋出。 */
    class NotReducible(message: String) : Exception(message)

    /**
     * 把原始 AST 與 prepare 後的區塊一一對應，縮成一張可存的表。
     */
    fun reduce(
        rawAst: ByteArray,
        version: Int,
        contentSha1: String,
        prepare: (ByteArray) -> ByteArray,
        capturedAt: Instant,
        capturedBy: String,
        savedAtMs: Double?
    ): Map<String, Any?> {
        val ast = (runCatching { JSONObject(String(rawAst)) }.getOrNull()) ?: throw NotReducible("not a JSON object")
        val rawBlocks = ast.optJSONArray("blocks") ?: throw NotReducible("no block list")
        /**
         * prepare receives the raw bytes. Its output must be a JSON object whose "ast" field holds
         * the prepared AST as a string; it may also hold a blockFingerprints object keyed by block
         * id.
         */
        val core = runCatching { JSONObject(String(prepare(rawAst))) }.getOrNull() ?: throw NotReducible("the core did not read it")
        val prepared =
            runCatching { JSONObject(core.getString("ast")) }.getOrNull()
        val preparedBlocks = prepared?.optJSONArray("blocks")
            ?: throw NotReducible("no prepared block list")
        /**
         * Blocks are paired purely by position, so the counts must match; for example, 12 prepared
         * blocks against 13 raw ones fail with "12 prepared blocks for 13".
         */
        if (preparedBlocks.length() != rawBlocks.length()) {
            throw NotReducible("${preparedBlocks.length()} prepared blocks for ${rawBlocks.length()}")
        }
        /**
         * May be null, in which case no entry gets a fingerprint.
         */
        val prints = core.optJSONObject("blockFingerprints")
        val entries =
            (0 until rawBlocks.length()).map { i ->
                val raw = rawBlocks.optJSONObject(i) ?: throw NotReducible("block $i does not read")
                val now =
                    preparedBlocks.optJSONObject(i) ?: throw NotReducible("prepared block $i does not read")
                reduceBlock(i, raw, now, prints)
            }
        val table = mutableMapOf<String, Any?>()
        table["blocks"] = entries
        /**
         * builtAt is kept only when it parses as an ISO instant; an unparsable value is dropped
         * without failing the table.
         */
        ast.optString("builtAt")
            .takeIf { it.isNotEmpty() }
            ?.let { runCatching { Instant.parse(it) }.getOrNull() }
            ?.let { table["builtAtMs"] = number(it.toEpochMilli().toDouble()) }
        /**
         * Drops the sub-second part, so an instant with milliseconds is written with whole seconds
         * only.
         */
        table["capturedAt"] = Instant.ofEpochSecond(capturedAt.epochSecond).toString()
        table["capturedBy"] = capturedBy
        table["contentSha1"] = contentSha1
        /**
         * Stored as raw number text. keep later casts this value to InkDocText.Raw to build the
         * file name, so it must stay a Raw.
         */
        table["estimatorVersion"] = version.toString().let(InkDocText::Raw)
        table["format"] = InkDocText.Raw("2")
        savedAtMs?.let { table["savedAtMs"] = number(it) }
        /**
         * A schemaVersion that is non-numeric or negative is left out; optInt's -1 default covers
         * the non-numeric case.
         */
        if (ast.has("schemaVersion")) {
            ast.optInt("schemaVersion", -1)
                .takeIf { it >= 0 }
                ?.let { table["schemaVersion"] = it.toString().let(InkDocText::Raw) }
        }
        ast.optString("source")
            .takeIf { it.isNotEmpty() }
            ?.let { table["source"] = it }
        return table
    }

    /**
     * Kinds whose text may be rebuilt from the line map; every other kind keeps its display text.
     */
    private val LINE_JOIN_KINDS = setOf("paragraph", "heading", "caption", "reference", "headerFooter")

    /**
     * 單一區塊：textForm 依 kind 判定，可接行的種類用 lineJoin，其餘用 display。
     */
    private fun reduceBlock(
        index: Int,
        raw: JSONObject,
        prepared: JSONObject,
        prints: JSONObject?
    ): Map<String, Any?> {
        // id and kind come from the prepared block, while quads, lineMap and readingOrder come
        // from the raw block at the same index.
        val id = prepared.optString("id").takeIf(String::isNotEmpty)
            ?: throw NotReducible("block $index has no id")
        val kind = prepared.optString("kind").takeIf { it.isNotEmpty() }
        // A block without quads gets no page, lastPage or region field.
        val quads = raw.optJSONArray("quads") ?: JSONArray()
        val rects =
            (0 until quads.length()).map { i ->
                val q = quads.optJSONObject(i)
                val tl = q?.optJSONObject("top_left")
                val br = q?.optJSONObject("bottom_right")
                // Each quad needs a page and both corner objects. A corner missing x or y throws
                // JSONException from getDouble rather than NotReducible; keepIfInked catches that
                // too.
                if (q == null ||
                    !q.has("page") ||
                    tl == null ||
                    br == null
                ) {
                    throw NotReducible("block $index: a quad does not read")
                }
                Quad(q.getInt("page"), tl.getDouble("x"), tl.getDouble("y"), br.getDouble("x"), br.getDouble("y"))
            }
        val lineMap = raw.optJSONArray("lineMap")
        val lineList =
            if (lineMap == null) {
                emptyList()
            } else {
                (0 until lineMap.length()).map { i ->
                    val line = lineMap.optJSONObject(i) ?: throw NotReducible("block $index: a line does not read")
                    // Checked here so that lineArray can read these four fields with getInt.
                    listOf("pageIndex", "pdfStartIndex", "utf16Length", "blockTextOffset").forEach {
                        if (!line.has(it)) throw NotReducible("block $index: a line has no $it")
                    }
                    lineArray(line)
                }
            }
        // A JSON null text stays null, so no text field is written for that block.
        var text =
            if (prepared.has("text") && !prepared.isNull("text")) prepared.optString("text") else null
        val textForm: String
        if (text != null && kind != null && kind in LINE_JOIN_KINDS) {
            // 能依行映射接行時改用接行後的文字
            text = LineJoinRecords.lines(lineMap)?.let { LineJoinBasis.of(text, it)?.lineJoinText } ?: text
            // Set for these kinds even when the join returns null and the prepared text is kept
            // unchanged.
            textForm = "lineJoin"
        } else {
            textForm = "display"
        }
        val e = mutableMapOf<String, Any?>()
        prepared.optString("captionBlockId")
            .takeIf { it.isNotEmpty() }
            ?.let { e["captionBlockId"] = it }
        // A fingerprint is copied only when it is a non-empty run of digits, and it is then
        // written as raw number text.
        prints?.optString(id)?.takeIf { it.isNotEmpty() && it.all(Char::isDigit) }?.let { e["fingerprint"] = InkDocText.Raw(it) }
        e["id"] = id
        kind?.let { e["kind"] = it }
        // lastPage is the highest quad page, while page is the first quad's page; for quads on
        // pages 3, 2 and 4, page is 3 and lastPage is 4.
        rects.maxOfOrNull(Quad::page)?.let { e["lastPage"] = InkDocText.Raw(it.toString()) }
        if (lineList.isNotEmpty()) e["lineMap"] = lineList
        rects.firstOrNull()?.let { e["page"] = InkDocText.Raw(it.page.toString()) }
        // Copied whenever the key exists; a non-numeric value becomes 0 through optInt.
        if (raw.has("readingOrder")) e["readingOrder"] = InkDocText.Raw(raw.optInt("readingOrder").toString())
        region(kind, rects)?.let { e["region"] = it.map { n -> number(n) } }
        text?.let { e["text"] = it }
        e["textForm"] = textForm
        return e
    }

    /**
     * 單行：[頁, 起, 長, 區塊偏移, insertedSpaces, legacyTail, legacyEdits]；尾端全空的欄位省略。
     */
    private fun lineArray(line: JSONObject): MutableList<Any?> {
        // The first four slots are always present and hold the integers checked in reduceBlock.
        val list = mutableListOf<Any?>(
            *listOf("pageIndex", "pdfStartIndex", "utf16Length", "blockTextOffset")
                .map { InkDocText.Raw(line.getInt(it).toString()) as Any }
                .toTypedArray()
        )
        val inserted = line.optJSONArray("insertedSpaces")
            ?.let { array -> (0 until array.length()).map { InkDocText.Raw(array.getInt(it).toString()) } }
        val tail = line.takeIf { it.has("legacyTail") && !it.isNull("legacyTail") }?.getString("legacyTail")
        val edits = line.optJSONArray("legacyEdits")?.let { array ->
            (0 until array.length()).map { i ->
                val edit = array.getJSONObject(i)
                linkedMapOf(
                    "at" to InkDocText.Raw(edit.getInt("at").toString()),
                    "length" to InkDocText.Raw(edit.getInt("length").toString()),
                    "was" to edit.getString("was")
                )
            }
        }
        // Optional fields are appended only up to the last one present, and a missing field before
        // it is kept as null to hold its position. Inserted spaces alone give 5 items, a tail
        // alone gives 6 items with a null at index 4, and edits alone give 7 items with two nulls.
        if (inserted != null || tail != null || edits != null) {
            list += inserted
            if (tail != null || edits != null) {
                list += tail
                edits?.let { list.add(it) }
            }
        }
        return list
    }

    /** region：figure/table 取第一個 quad；equation 取同頁所有 quad 的外框。 */
    private fun region(kind: String?, rects: List<Quad>): List<Double>? {
        // With no quads there is no region.
        val first = rects.firstOrNull() ?: return null
        return when (kind) {
            "figure", "table" -> first.rect
            "equation" ->
                rects.filter { it.page == first.page }
                    .map { it.rect }
                    .reduce { a, b ->
                        val x = minOf(a[0], b[0])
                        // Merges two [x, y, width, height] boxes into their union. For example,
                        // [10,20,30,5] and [15,28,40,6] give x 10 and y 20, width max(40,55)−10 =
                        // 45 and height max(25,34)−20 = 14.
                        val y = minOf(a[1], b[1])
                        listOf(
                            x,
                            y,
                            maxOf(a[0] + a[2], b[0] + b[2]) - x,
                            maxOf(a[1] + a[3], b[1] + b[3]) - y
                        )
                    }
            else -> null
        }
    }

    /**
     * Whole values below 1e15 are written without a fraction, so 1712.0 becomes "1712" while 2.5
     * stays "2.5".
     */
    private fun number(value: Double): InkDocText.Raw =
        InkDocText.Raw(if (value == Math.rint(value) && abs(value) < 1e15) value.toLong().toString() else value.toString())

    /** 鍵排序後寫成文字，再以 zlib 壓縮。 */
    fun encode(table: Map<String, Any?>): ByteArray {
        // Keys are sorted at every level, so equal tables encode to equal bytes.
        val text = InkDocText.write(sorted(table))
        val bytes = text.toByteArray()
        // With nowrap false the output is a zlib stream with header and checksum, which decode
        // expects.
        val deflater = Deflater(Deflater.DEFAULT_COMPRESSION, /* nowrap = */ false)
        return try {
            deflater.setInput(bytes)
            deflater.finish()
            val out = ByteArrayOutputStream(bytes.size / 4 + 64)
            val buffer = ByteArray(8192)
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer))
            out.toByteArray()
        } finally {
            // Releases the deflater's native memory even when compression throws.
            deflater.end()
        }
    }

    /**
     * Inflates a zlib stream such as encode produces and parses it with InkDocText; a result that
     * is not a map raises NotReducible.
     */
    fun decode(bytes: ByteArray): Map<*, *> {
        val inflater = Inflater(/* nowrap = */ false)
        return try {
            inflater.setInput(bytes)
            val out = ByteArrayOutputStream(bytes.size * 4)
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // No output while the inflater wants more input or a dictionary means a truncated
                // or dictionary stream; throwing keeps the loop from spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw NotReducible("not a whole zlib stream")
                }
                out.write(buffer, 0, count)
            }
            InkDocText.parse(out.toByteArray()) as? Map<*, *> ?: throw NotReducible("not a table")
        } finally {
            inflater.end()
        }
    }

    /**
     * 找第一個空檔名寫入；已有檔且證據相同就沿用那個檔。
     */
    fun keep(table: Map<String, Any?>, folder: File): File {
        folder.mkdirs()
        // For example, contentSha1 "ab12" with estimatorVersion 3 yields the names
        // "ab12.v3.json.z", then "ab12.v3.2.json.z", and so on.
        val evidence =
            "${table["contentSha1"]}.v${((table["estimatorVersion"]) as InkDocText.Raw).text}"
        // Lazy, so the table is encoded at most once and only when a free name is found.
        val bytes by lazy { encode(table) }
        // Tries at most 999 names; index 1 carries no number suffix.
        for (i in 1 until 1000) {
            val name = if (i == 1) "$evidence.json.z" else "$evidence.$i.json.z"
            val file = File(folder, name)
            // Inside the locked call, the block yields null when the name is taken and otherwise
            // returns the result of AtomicFiles.write.
            val outcome =
                AtomicFiles.locked(file) {
                    if (file.exists()) {
                        null
                    } else {
                        AtomicFiles.write(file, bytes)
                    }
                }
            when (outcome) {
                true -> return file
                false -> throw IOException("stale table not kept")
                null -> {
                    // A taken name is reused only when its table decodes and matches on every
                    // evidence field; an unreadable file is skipped and the next index is tried.
                    val existing = runCatching { decode(file.readBytes()) }.getOrNull() ?: continue
                    if (sameEvidence(existing, table)) return file
                }
            }
        }
        // Reached when all 999 names hold unreadable tables or tables with different evidence.
        throw IOException("too many stale tables")
    }

    /** EVIDENCE 各欄位排序後都相同。 */
    private fun sameEvidence(a: Map<*, *>, b: Map<*, *>): Boolean =
        EVIDENCE.all { sorted(a[it]) == sorted(b[it]) }

    /** 某份文件的陳表檔，依版本、序號排序。 */
    fun tableFiles(contentSha1: String, folder: File): List<File> {
        val base = "$contentSha1.v"
        return (folder.listFiles() ?: emptyArray())
            .mapNotNull { file ->
                val name = file.name
                // For hash "ab12", "ab12.v3.json.z" sorts as version 3, index 1 and
                // "ab12.v3.2.json.z" as 3, 2. Names such as "ab12.v3.x.json.z" or
                // "ab12.v3.2.1.json.z" are ignored. The comparison is numeric, so v10 sorts after
                // v9.
                if (!name.startsWith(base) || !name.endsWith(TABLE_SUFFIX)) return@mapNotNull null
                val rest = name.substring(base.length, name.length - TABLE_SUFFIX.length)
                val parts = rest.split('.')
                val version = parts.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                val index =
                    when (parts.size) {
                        1 -> 1
                        2 -> parts.getOrNull(1)?.toIntOrNull()
                        else -> null
                    } ?: return@mapNotNull null
                Triple(version, index, file)
            }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { it.third }
    }

    /** 讀得出來的陳表；讀不出的略過。 */
    fun tables(contentSha1: String, folder: File): List<Map<*, *>> =
        tableFiles(contentSha1, folder).mapNotNull { runCatching { decode(it.readBytes()) }.getOrNull() }

    /**
     * 所有 ast-stale 目錄（filesDir 本身與其子目錄）中的陳表數與總大小。
     */
    fun count(filesDir: File): Pair<Int, Long> {
        // Searches filesDir/ast-stale plus ast-stale inside each direct subdirectory, and no
        // deeper.
        val folders = listOf(File(filesDir, FOLDER)) +
            (filesDir.listFiles() ?: emptyArray())
                .filter { it.isDirectory }
                .map { File(it, FOLDER) }
        // Counts every file ending in .json.z, whatever its hash, and sums their lengths in bytes.
        val files = folders.flatMap { f -> (f.listFiles() ?: emptyArray()).filter { it.isFile && it.name.endsWith(".json.z") } }
        return files.size to files.sumOf { it.length() }
    }

    /**
     * Default capturedBy value for keepIfInked.
     */
    val appVersion: String
        get() = "1.0.5 (6)"

    /**
     * Rebuilds maps as sorted maps with String keys, recursing into lists as well; a non-String
     * key throws ClassCastException. Both encode and sameEvidence rely on it, so key order affects
     * neither.
     */
    private fun sorted(value: Any?): Any? = when (value) {
        is Map<*, *> -> sortedMapOf<String, Any?>().also { out ->
            for ((k, v) in value) out[k as String] = sorted(v)
        }
        is List<*> -> value.map(::sorted)
        else -> value
    }

    /**
     * Normalizes corners so that rect is [left, top, width, height]; corners (50,10) and (20,30)
     * give [20, 10, 30, 20].
     */
    private class Quad(val page: Int, x0: Double, y0: Double, x1: Double, y1: Double) {
        val rect = listOf(minOf(x0, x1), minOf(y0, y1), abs(x1 - x0), abs(y1 - y0))
    }

    /** 判斷兩張表是否相同時比較的欄位。 */
    private val EVIDENCE = listOf("contentSha1", "estimatorVersion", "schemaVersion", "normalizerVersion", "blocks")

    /**
     * The same suffix that keep appends; count matches the equal literal.
     */
    private const val TABLE_SUFFIX = ".json.z"
}
