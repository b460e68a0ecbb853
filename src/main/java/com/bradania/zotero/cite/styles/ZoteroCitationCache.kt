/*
 * Caches a Zotero item's trimmed data and its formatted bib and citation per style, as one JSON
 * file per library and key under the account's cite folder. An in-memory map keyed by file path
 * sits in front of the files. load checks memory, then reads and parses the file, and remembers a
 * miss through a marker entry so later misses skip disk. store updates memory and then writes the
 * file. merged builds the next Entry from a fetched item and the kept one, so a caller can load,
 * fetch, merge and store.
 */
package com.bradania.zotero.cite.styles

import com.bradania.zotero.util.AtomicFiles
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.util.concurrent.ConcurrentHashMap

object ZoteroCitationCache {
    class Formatted(val bib: String, val citation: String)

    class Entry(
        val version: Int,
        val data: String? = null,
        val parsedDate: String? = null,
        val styles: Map<String, Formatted> = emptyMap(),
    ) {
        /**
         * Parsed again on every access; null data or malformed JSON gives null instead of
         * throwing.
         */
        val item: CiteItem?
            get() = data?.let { runCatching { JSONObject(it) }.getOrNull() }
                ?.let { CiteItemZotero.item(it, parsedDate = parsedDate) }

        @Throws(JSONException::class)
        fun toJson(): JSONObject = JSONObject()
            .put("version", version)
            .putOpt("data", data)
            .putOpt("parsedDate", parsedDate)
            .put("styles", JSONObject().also { obj ->
                for ((k, f) in styles.toSortedMap()) {
                    obj.put(k, JSONObject().put("bib", f.bib).put("citation", f.citation))
                }
            })

        companion object {
            fun fromJson(json: JSONObject): Entry {
                val stylesJson = json.optJSONObject("styles")
                // A missing "styles" object gives an empty map, and values that are not objects
                // are dropped. A missing bib or citation reads as an empty string through
                // optString.
                val styles = (stylesJson?.keys()?.asSequence() ?: emptySequence())
                    .mapNotNull { key ->
                        val f = stylesJson!!.optJSONObject(key) ?: return@mapNotNull null
                        key to Formatted(f.optString("bib"), f.optString("citation"))
                    }.toMap()
                return Entry(
                    json.optInt("version"),
                    if (json.isNull("data")) null else json.optString("data").ifEmpty { null },
                    if (json.isNull("parsedDate")) null else json.optString("parsedDate").ifEmpty { null },
                    styles,
                )
            }
        }
    }

    // marker for a missing or unreadable file (memory only) -> repeated misses skip io
    private val none = Entry(-1)
    /**
     * Keyed by file path, so the same key in the user library and in a group library stays
     * separate.
     */
    private val memory = ConcurrentHashMap<String, Entry>()

    /**
     * For example, style id "apa" with locale "en-US" gives "apa|en-US".
     */
    fun styleKey(style: CitationStyle) = "${style.zoteroStyleId}|${style.locale}"

    fun file(key: String, groupId: String?, accountRoot: File): File {
        // For example, a null group gives "user" and group "123" gives "g123".
        val libraryId = if (groupId == null) "user" else "g$groupId"
        // Every character other than a letter, digit, dot, underscore or hyphen becomes "_", so
        // "user-a/b" becomes "user-a_b".
        val safe = "$libraryId-$key".replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(File(accountRoot, "cite"), "$safe.json")
    }

    fun load(key: String, groupId: String?, accountRoot: File): Entry? {
        val f = file(key, groupId, accountRoot)
        // A memory hit returns without disk access; the marker entry means a remembered miss,
        // which returns null.
        memory[f.path]?.let { return it.takeIf { e -> e !== none } }
        // A missing file, a read error and a parse failure all end as null.
        val e = f.takeIf { it.isFile }?.let {
            runCatching { Entry.fromJson(JSONObject(it.readText())) }.getOrNull()
        }
        // Misses are remembered as well. A file that appears later is not seen until store writes
        // that path or forgetMemory clears the map.
        memory[f.path] = e ?: none
        return e
    }

    fun store(entry: Entry, key: String, groupId: String?, accountRoot: File) {
        val f = file(key, groupId, accountRoot)
        // Memory is set first, so it holds the entry even if the write below fails; runCatching
        // swallows write errors.
        memory[f.path] = entry
        runCatching {
            f.parentFile?.mkdirs()
            AtomicFiles.writeText(f, entry.toJson().toString())
        }
    }

    /**
     * Version changed -> the cached styles are dropped and only the fetched bib + citation are kept.
     * Same version -> the cached styles are kept and the fetched style is added or replaced.
     */
    fun merged(fetched: ZoteroFormattedItem, style: CitationStyle, kept: Entry?): Entry {
        // The kept styles are reused only when the versions match; otherwise the styles map starts
        // empty.
        val same = kept?.takeIf { it.version == fetched.version }
        val data = JSONObject()
        // Only fields in keptFields are copied, in sorted key order, with their values as fetched.
        for (key in fetched.data.keys().asSequence().filter { it in keptFields }.sorted()) {
            data.put(key, fetched.data.opt(key))
        }
        // Without Zotero's DOI field, fall back to a DOI found in Extra.
        if (!data.has("DOI")) {
            CiteItemZotero.extraLines(CiteItemZotero.string(fetched.data.opt("extra")))["doi"]?.let { data.put("DOI", it) }
        }
        val styles = (same?.styles ?: emptyMap()).toMutableMap().also { s ->
            val bib = fetched.bib
            val citation = fetched.citation
            // The style is stored only when both strings are present. On a version change with bib
            // missing, the new entry has no styles at all.
            if (bib != null && citation != null) s[styleKey(style)] = Formatted(bib, citation)
        }
        // data is stored as a string, and Entry.item parses it again when read.
        return Entry(fetched.version, data.toString(), fetched.parsedDate, styles)
    }

    /**
     * Clears cached entries and remembered misses alike, so the next load reads the disk again.
     */
    fun forgetMemory() = memory.clear()

    // Only these item fields are cached; tags, collections, abstract, etc. stay out.
    val keptFields = setOf(
        "key", "itemType", "title", "creators", "publicationTitle", "proceedingsTitle", "bookTitle",
        "websiteTitle", "blogTitle", "forumTitle", "encyclopediaTitle", "dictionaryTitle", "publisher",
        "university", "institution", "repository", "label", "company", "date", "series", "volume",
        "issue", "pages", "place", "edition", "thesisType", "reportType", "websiteType", "genre",
        "reportNumber", "archiveID", "number", "DOI", "url", "ISBN", "accessDate", "language",
    )
}
