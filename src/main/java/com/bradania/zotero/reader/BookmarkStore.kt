package com.bradania.zotero.reader

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.io.readText

/**
 * Persists which pages of a PDF are bookmarked, as a sibling JSON file
 * (`paper.pdf` → `paper.bradania-bookmarks.json`).
 *
 * One set of page indices per document.
 */
class BookmarkStore(pdfFile: File) {
    /**
     * removeSuffix is case-sensitive, so "paper.PDF" maps to "paper.PDF.bradania-bookmarks.json".
     */
    private val file = File(
        pdfFile.parentFile,
        pdfFile.name.removeSuffix(".pdf") + ".bradania-bookmarks.json"
    )

    suspend fun load(): Set<Int> = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext emptySet()
        runCatching {
            // A missing "pages" key or a non-integer entry throws and falls back to the empty set;
            // duplicate indices collapse.
            val pages = JSONObject(file.readText()).getJSONArray("pages")
            (0 until pages.length()).map { pages.getInt(it) }.toSet()
        }.getOrDefault(emptySet())  // an unreadable file counts as no bookmarks
    }

    suspend fun save(pages: Set<Int>) = withContext(Dispatchers.IO) {
        file.parentFile?.mkdirs()
        // Sorted so the same set always serialises to identical JSON.
        val json = JSONObject()
            .put("pages", JSONArray(pages.sorted()))
            .toString()
        // Written through AtomicFiles; a failed write is an error
        check(AtomicFiles.writeText(file, json)) { "bookmark save failed" }
    }
}
