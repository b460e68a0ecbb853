package com.bradania.zotero.search

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.ParcelFileDescriptor
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.isLiveAnnotation
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.handwriting.HandwritingPageText
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.text.CjkText
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroAnnotationRow
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Full-text index (SQLite FTS4) over the text of the PDFs downloaded for one
 * user, plus the handwriting ink pages written through [HandwritingIndexer].
 * Extraction runs on Dispatchers.IO.
 */
class LibraryTextIndex(context: Context, private val userId: String = AccountStore.activeIdOrAnonymous) :
    HandwritingIndexer.PageStore {
    /** One search result: a page of a PDF, or an annotation on it. */
    data class Hit(
        val path: String,
        val pageIndex: Int,   // 0-based
        val snippet: String,
        val kind: String? = null,
        val colorArgb: Int? = null,
        /** Native Zotero annotation this hit resolves to, if any. */
        val zotero: ZoteroAnnotationRow? = null,
    ) {
        /**
         * Without a Zotero row, the id is the file name minus a trailing ".pdf".
         */
        val fileId: String
            get() = zotero?.fileId
                ?: File(path).name.removeSuffix(".pdf")
    }

    private val appContext = context.applicationContext

    private val dbName = AccountStore.indexDbName(userId)
    /**
     * Any version change drops files and page_text. The empty files table then makes the next
     * refresh re-extract every PDF. ink_pages is left untouched.
     */
    private val helper = object : SQLiteOpenHelper(appContext, dbName, null, 3) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE files(path TEXT PRIMARY KEY, mtime INTEGER)")
            db.execSQL("CREATE VIRTUAL TABLE page_text USING fts4(path, page, body)")
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            db.execSQL("DROP TABLE IF EXISTS files")
            db.execSQL("DROP TABLE IF EXISTS page_text")
            onCreate(db)
        }
        // ink_pages is created on every open, so databases that predate it gain it
        // without a version change.
        override fun onOpen(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS ink_pages(" +
                    "path TEXT NOT NULL, variant TEXT NOT NULL, pageKey INTEGER NOT NULL, " +
                    "pdfPage INTEGER, stamp TEXT NOT NULL, signature TEXT NOT NULL, " +
                    "text TEXT NOT NULL, searchText TEXT NOT NULL, rows TEXT NOT NULL, " +
                    "PRIMARY KEY(path, variant, pageKey))",
            )
        }
    }

    /** On-disk size of the index db. */
    fun sizeBytes(): Long = appContext.getDatabasePath(dbName).length()

    /** Number of files currently in the index. */
    fun indexedPaperCount(): Int = try {
        // Any failure reading the count reports 0.
        helper.readableDatabase.rawQuery("SELECT COUNT(*) FROM files", null).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    } catch (_: Throwable) { 0 }

    /** Drop the index and re-extract every PDF under filesDir. */
    suspend fun rebuild(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) {
        // ink_pages is not cleared. Emptying files makes every PDF count as changed in refresh.
        helper.writableDatabase.execSQL("DELETE FROM page_text")
        helper.writableDatabase.execSQL("DELETE FROM files")
        refresh(onProgress)
    }

    /** Every `.pdf` file under the user's files directory. */
    fun libraryPdfs(): List<File> {
        return AccountStore.filesDir(appContext, userId).walkTopDown()
            .filter { it.isFile && it.extension == "pdf" }.toList()
    }

    /**
     * Index PDFs that are new or changed since the last build (by mtime).
     * Incremental; prunes rows for papers that left the device.
     */
    suspend fun refresh(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }) = withContext(Dispatchers.IO) {
        val db = helper.writableDatabase
        val pdfs = libraryPdfs()

        val indexed = LinkedHashMap<String, Long>()        // path → mtime the index has
        db.rawQuery("SELECT path, mtime FROM files", null).use {
            while (it.moveToNext()) indexed[it.getString(0)] = it.getLong(1)
        }
        // Papers that left the device drop out of search.
        val live = pdfs.map { it.absolutePath }.toSet()
        // Both tables are pruned so a removed paper leaves neither its mtime nor its pages behind.
        for (stale in indexed.keys - live) {
            db.delete("files", "path = ?", arrayOf(stale))
            db.delete("page_text", "path = ?", arrayOf(stale))
        }

        // A path missing from the index reads as null and so never equals an mtime, which queues
        // new files along with changed ones. Unchanged files are skipped.
        val todo = pdfs.filter { indexed[it.absolutePath] != it.lastModified() }
        todo.forEachIndexed { i, pdf ->
            onProgress(i, todo.size)
            // A PDF that fails extraction must not stop the files behind it.
            runCatching { indexOne(db, pdf) }.onFailure {
                DiagnosticLog.record("index", "extract failed file=${pdf.nameWithoutExtension} · ${it.javaClass.simpleName}")
            }
        }
        // The final call reports done equal to total even when nothing needed indexing, as (0, 0).
        onProgress(todo.size, todo.size)
    }

    private suspend fun indexOne(db: SQLiteDatabase, pdf: File) {
        val doc = PdfiumEngine.open(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY))
        // Text is pulled out before the transaction opens, and the document is closed even when a
        // page fails.
        val pages = try {
            (0 until doc.pageCount()).map { page ->
                // \uFFFE and non-breaking spaces become plain spaces.
                page to doc.pageTextWithoutStamps(page).replace('\uFFFE', ' ').replace('\u00A0', ' ')
            }
        } finally { doc.close() }
        // Old rows are removed and new ones written in one transaction with the files row. If an
        // insert throws, the mtime is not recorded and the next refresh retries the file.
        db.beginTransaction()
        try {
            db.delete("page_text", "path = ?", arrayOf(pdf.absolutePath))
            for ((page, text) in pages) {
                // Blank pages get no row, so they can never match.
                if (text.isNotBlank()) db.execSQL(
                    "INSERT INTO page_text(path, page, body) VALUES(?, ?, ?)",
                    arrayOf(pdf.absolutePath, page.toString(), text),
                )
            }
            db.execSQL(
                "INSERT OR REPLACE INTO files(path, mtime) VALUES(?, ?)",
                arrayOf(pdf.absolutePath, pdf.lastModified()),
            )
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /** Pages matching the query. Pure FTS queries mark matches in the snippet with […]. */
    suspend fun search(query: String, limit: Int = 80): List<Hit> = withContext(Dispatchers.IO) {
        val terms = SearchTerms(query); if (terms.isEmpty()) return@withContext emptyList()
        val db = helper.readableDatabase
        val args = ArrayList<String>()
        // With substring terms the whole body is selected, and the snippet is cut around the first
        // substring in Kotlin instead of by FTS snippet().
        val sql = if (terms.substrings.isEmpty()) {
            args.add(terms.fts!!)
            "SELECT path, page, snippet(page_text, '[', ']', '…') FROM page_text " +
                "WHERE body MATCH ? LIMIT $limit"
        } else {
            val where = ArrayList<String>()
            terms.fts?.let { where.add("body MATCH ?"); args.add(it) }
            // Substring terms are matched against the lowercased body, and all clauses must hold.
            for (sub in terms.substrings) {
                where.add("instr(lower(body), ?) > 0"); args.add(sub)
            }
            "SELECT path, page, body FROM page_text WHERE ${where.joinToString(" AND ")} LIMIT $limit"
        }
        val hits = ArrayList<Hit>()
        try {
            db.rawQuery(sql, args.toTypedArray()).use {
                while (it.moveToNext()) {
                    val body = it.getString(2)
                    hits.add(Hit(
                        path = it.getString(0),
                        // The page column holds the page number as text.
                        pageIndex = it.getString(1).toIntOrNull() ?: 0,
                        snippet = if (terms.substrings.isEmpty()) body
                        else SearchTerms.snippet(body, terms.substrings.first()),
                    ))
                }
            }
        } catch (_: Throwable) {
            // A failing query yields no hits.
            return@withContext emptyList()
        }
        hits
    }

    /**
     * Annotations in the PDFs' sidecar files whose text or comment contains the
     * query. Reads every sidecar on each call.
     */
    suspend fun searchAnnotations(query: String): List<Hit> = withContext(Dispatchers.IO) {
        // A blank query returns no annotation hits without reading any sidecar.
        if (query.isBlank()) return@withContext emptyList()
        val q = CjkText.collapseSpaces(query)
        val hits = ArrayList<Hit>()
        for (pdf in libraryPdfs()) {
            val sidecar = AnnotationSidecarStore.sidecarFor(pdf)
            if (!sidecar.exists()) continue
            // A broken sidecar ends its own file's scan, not the search.
            runCatching {
                // A sidecar without an annotations array contributes nothing.
                val annotations = JSONObject(sidecar.readText()).optJSONArray("annotations")
                    ?: return@runCatching
                for (i in 0 until annotations.length()) {
                    val a = annotations.getJSONObject(i)
                    // Deleted annotations are skipped.
                    if (!a.isLiveAnnotation()) continue
                    val match = annotationMatch(a, q) ?: continue
                    hits.add(Hit(
                        path = pdf.absolutePath,
                        pageIndex = a.optJSONArray("positions")?.optJSONObject(0)
                            ?.optInt("page", 1)?.minus(1) ?: 0,
                        snippet = match.take(160),
                        kind = a.optString("kind"),
                        colorArgb = a.optJSONObject("color")?.let {
                            (0xFF shl 24) or (it.optInt("r") shl 16) or
                                (it.optInt("g") shl 8) or it.optInt("b")
                        },
                    ))
                }
            }
        }
        hits
    }

    // ── handwriting ink pages ────────────────────────────────────────────────

    data class InkHit(
        val path: String,
        val variant: String,
        val pageKey: Int,
        val pdfPage: Int?,
        val snippet: String,
        val page: HandwritingPageText,
    ) {
        /**
         * Pages without a PDF page number display their pageKey.
         */
        val displayPage: Int get() = pdfPage ?: pageKey
    }

    /**
     * Ink pages whose normalized text contains the query, ordered by file,
     * variant, then page. A non-null [path] limits the search to that file.
     */
    suspend fun searchInk(query: String, path: String? = null, limit: Int = 200): List<InkHit> =
        withContext(Dispatchers.IO) {
            val q = HandwritingSearch.normalize(query)
            if (q.isEmpty()) return@withContext emptyList()
            // Argument order follows the placeholders: the query first, then the optional path.
            val args = mutableListOf<String>(q)
            val pathClause = if (path != null) { args.add(path); " AND path = ?" } else ""
            // Pages without a pdfPage sort by their pageKey, and pageKey breaks ties.
            val sql = "SELECT path, variant, pageKey, pdfPage, text, rows FROM ink_pages " +
                "WHERE instr(searchText, ?) > 0$pathClause ORDER BY path, variant, COALESCE(pdfPage, pageKey), pageKey LIMIT $limit"
            val hits = mutableListOf<InkHit>()
            // A failing query or bad rows JSON ends the loop. Hits read before the failure are
            // still returned.
            runCatching {
                helper.readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
                    while (c.moveToNext()) {
                        val text = c.getString(4)
                        val rows = HandwritingIndexer.rowsFromJson(c.getString(5))
                        hits.add(
                            InkHit(
                                path = c.getString(0),
                                variant = c.getString(1),
                                pageKey = c.getInt(2),
                                pdfPage = if (c.isNull(3)) null else c.getInt(3),
                                snippet = HandwritingSearch.snippet(text, query),
                                page = HandwritingPageText(text, "", rows),
                            ),
                        )
                    }
                }
            }
            hits
        }

    // PageStore: how HandwritingIndexer reads and writes ink_pages.

    override fun inkPageStamps(path: String): Map<HandwritingIndexer.PageKey, HandwritingIndexer.PageStamp> {
        val out = HashMap<HandwritingIndexer.PageKey, HandwritingIndexer.PageStamp>()
        helper.readableDatabase.rawQuery(
            "SELECT variant, pageKey, stamp, signature FROM ink_pages WHERE path = ?",
            arrayOf(path),
        ).use { c ->
            while (c.moveToNext()) out[HandwritingIndexer.PageKey(c.getString(0), c.getInt(1))] =
                HandwritingIndexer.PageStamp(c.getString(2), c.getString(3))
        }
        return out
    }

    override fun storeInkPage(row: HandwritingIndexer.PageRow) {
        // searchText: the normalized text, then the normalized indexable text
        // after a private-use separator.
        val apiText = HandwritingSearch.normalize(row.text) + "\uE000" +
            HandwritingSearch.normalize(row.indexable)
        helper.writableDatabase.execSQL(
            "INSERT OR REPLACE INTO ink_pages(path, variant, pageKey, pdfPage, stamp, signature, text, searchText, rows) " +
                "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?)",
            arrayOf<Any?>(
                row.path, row.key.variant, row.key.pageKey,
                row.pdfPage, row.stamp.stamp, row.stamp.signature,
                row.text, apiText, row.rowsJson,
            ),
        )
    }

    override fun removeInkPages(path: String, keys: Collection<HandwritingIndexer.PageKey>) {
        // An empty key set opens no transaction.
        if (keys.isEmpty()) return
        val db = helper.writableDatabase
        db.beginTransaction()
        try {
            for (k in keys) db.delete(
                "ink_pages", "path = ? AND variant = ? AND pageKey = ?",
                arrayOf(path, k.variant, k.pageKey.toString()),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    override fun removeInkFiles(notIn: Set<String>) {
        val db = helper.writableDatabase
        // Paths are collected first and deleted after the cursor closes. The deletes are not
        // grouped in a transaction.
        val gone = buildList {
            db.rawQuery("SELECT DISTINCT path FROM ink_pages", null).use { c ->
                while (c.moveToNext()) c.getString(0).takeIf { it !in notIn }?.let { add(it) }
            }
        }
        for (p in gone) db.delete("ink_pages", "path = ?", arrayOf(p))
    }

    /** Drop every indexed ink page. */
    fun removeAllInk() {
        helper.writableDatabase.execSQL("DELETE FROM ink_pages")
    }

    /** Number of indexed ink pages. */
    fun inkPageCount(): Int = helper.readableDatabase
        .rawQuery("SELECT COUNT(*) FROM ink_pages", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }

    companion object {
        /** Version of the extracted page text. */
        const val TEXT_VERSION = 3

        /**
         * The annotation's text if it contains [needle], else its comment if that
         * does; null when neither matches.
         */
        internal fun annotationMatch(row: JSONObject, needle: String): String? {
            // Kinds whose body lives in the text keep their spacing.
            val body = row.optString("text").takeIf { it.isNotEmpty() }
                ?.let { if (row.optString("kind") in AnnotationKind.BODY_IN_TEXT) it else CjkText.collapseSpaces(it) }
            // The match ignores spacing and case. The returned body keeps its spacing for kinds in
            // BODY_IN_TEXT.
            if (body != null && CjkText.collapseSpaces(body).contains(needle, ignoreCase = true)) return body
            row.optString("comment").takeIf { it.isNotEmpty() }
                ?.takeIf { CjkText.collapseSpaces(it).contains(needle, ignoreCase = true) }
                ?.let { return it }
            return null
        }
    }
}
