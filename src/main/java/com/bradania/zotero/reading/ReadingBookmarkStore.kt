/*
 * Persists reading-view bookmarks as a JSON object whose "bookmarks" array sits in a file beside
 * the PDF. Both load and save run on the IO dispatcher. save rewrites the whole array, so callers
 * pass the complete list each time.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.util.AtomicFiles
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Sidecar JSON store for reading-view bookmarks, written through [AtomicFiles]. An unreadable
 *  sidecar loads as no bookmarks. */
class ReadingBookmarkStore(pdfFile: File) {
    /**
     * "paper.pdf" maps to "paper.bradania-reading-bookmarks.json" beside it; a name without ".pdf"
     * just gets the suffix appended.
     */
    private val file = File(pdfFile.parentFile, pdfFile.name.removeSuffix(".pdf") + ".bradania-reading-bookmarks.json")

    suspend fun load(): List<ReadingBookmark> = withContext(Dispatchers.IO) {
        // A missing file gives an empty list without any parsing.
        if (!file.exists()) return@withContext emptyList()
        // Any parse error, such as a missing "bookmarks" array or "blockId", empties the whole
        // result instead of skipping the bad entry; a missing excerpt reads as "" and a missing
        // sourcePage as 1.
        runCatching {
            val arr = JSONObject(file.readText()).getJSONArray("bookmarks")
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                ReadingBookmark(
                    blockId = o.getString("blockId"),
                    excerpt = o.optString("excerpt"),
                    sourcePage = o.optInt("sourcePage", 1),
                )
            }
        }.getOrDefault(emptyList())
    }

    suspend fun save(bookmarks: List<ReadingBookmark>) {
        withContext(Dispatchers.IO) {
            file.parentFile?.mkdirs()
            // check throws IllegalStateException when AtomicFiles.writeText returns false, so a
            // failed write reaches the caller.
            check(
                AtomicFiles.writeText(
                    file,
                    JSONObject()
                        .put(
                            "bookmarks",
                            JSONArray(bookmarks.map {
                                // These keys must match the ones load reads.
                                JSONObject()
                                    .put("blockId", it.blockId)
                                    .put("excerpt", it.excerpt)
                                    .put("sourcePage", it.sourcePage)
                            }),
                        )
                        .toString(),
                ),
            ) { "reading bookmark save failed" }
        }
    }
}
