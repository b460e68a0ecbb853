package com.bradania.zotero.widget

import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.util.isoFromMillis
import com.bradania.zotero.util.millisFromIso
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The handoff between the app and the home-screen widget.
 *
 * The file is a JSON array of [ContinueReadingEntry], most recently opened first.
 */
object ContinueReadingFeed {

    /** Default number of papers placed in the feed. */
    const val LIMIT = 5

    /**
     * The app writes and the widget reads this same path, widget/recent.json under filesDir, so
     * both sides must build it here.
     */
    fun file(filesDir: File): File = File(File(filesDir, "widget"), "recent.json")

    /**
     * Every entry gets all six keys. decode drops any object missing id, title, link or a parsable
     * openedAt.
     */
    fun encode(entries: List<ContinueReadingEntry>): String {
        val array = JSONArray()
        for (entry in entries) {
            array.put(
                JSONObject()
                    .put("id", entry.id)
                    .put("link", entry.link)
                    .put("openedAt", isoFromMillis(entry.openedAt))
                    .put("page", entry.page)
                    .put("pageCount", entry.pageCount)
                    .put("title", entry.title),
            )
        }
        return array.toString()
    }

    /**
     * Never throws. Null, blank or unparsable text gives an empty list, and non-object elements
     * are skipped. A missing page reads as 1 and a missing pageCount as 0, so such a row shows no
     * page.
     */
    fun decode(text: String?): List<ContinueReadingEntry> {
        if (text.isNullOrBlank()) return emptyList()
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return emptyList()
        val entries = ArrayList<ContinueReadingEntry>()
        for (index in 0 until array.length()) {
            val obj = array.optJSONObject(index) ?: continue
            val id = obj.optString("id").takeIf { it.isNotEmpty() } ?: continue
            val title = obj.optString("title").takeIf { it.isNotEmpty() } ?: continue
            val link = obj.optString("link").takeIf { it.isNotEmpty() } ?: continue
            // Entries without a readable timestamp are dropped.
            val openedAt = millisFromIso(obj.optString("openedAt").ifEmpty { null }) ?: continue
            entries += ContinueReadingEntry(
                id = id,
                title = title,
                page = obj.optInt("page", 1),
                pageCount = obj.optInt("pageCount", 0),
                openedAt = openedAt,
                link = link,
            )
        }
        return entries
    }

    /** The published feed, or empty when there is none (or the file is unusable). */
    fun read(file: File): List<ContinueReadingEntry> =
        decode(runCatching { if (file.isFile) file.readText() else null }.getOrNull())

    /**
     * Replace the feed and say whether anything changed: an unchanged feed is not rewritten and
     * returns `false`.
     */
    fun write(entries: List<ContinueReadingEntry>, file: File): Boolean {
        val text = encode(entries)
        // An unreadable file counts as null and so differs from the new text, which forces a
        // rewrite.
        val current = runCatching { if (file.isFile) file.readText() else null }.getOrNull()
        // encode keeps the list order, so the same entries always give the same text and are not
        // written again.
        if (current == text) return false
        // Creates the widget folder on first use. A failure here surfaces through the write's
        // result.
        file.parentFile?.mkdirs()
        return AtomicFiles.writeText(file, text)
    }
}
