package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import java.util.LinkedHashSet
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Files the papers behind a theme's quotes in Zotero, by tag, by collection,
 * or both.
 *
 * A quote can come from several papers, and several papers can be in one
 * library. So the theme's collection has to exist once per library: papers of
 * different libraries go into their own collection of the same name, not into
 * one shared collection.
 */
object ThemeZoteroOrganize {

    const val MY_LIBRARY = "user"

    /** Whether to tag the papers, file them into the theme's collection, or both. */
    data class Choice(val tag: Boolean = false, val collection: Boolean = false) {
        val any: Boolean get() = tag || collection

        fun encode(): String =
            JSONObject().put("tag", tag).put("collection", collection).toString()

        companion object {
            fun decode(json: String?): Choice {
                // Null or malformed JSON gives a Choice with both flags off, which makes run do
                // nothing.
                val obj = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return Choice()
                return Choice(tag = obj.optBoolean("tag", false), collection = obj.optBoolean("collection", false))
            }
        }
    }

    /**
     * The theme's collection in one library. [name] goes with it, so a
     * renamed theme isn't read back as the same collection.
     */
    data class Collection(val key: String, val name: String) {
        companion object {
            fun decodeAll(json: String?): Map<String, Map<String, Collection>> {
                val root = json?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return emptyMap()
                return root.keys().asSequence().associate { scope ->
                    val inner = root.optJSONObject(scope) ?: JSONObject()
                    scope to (inner.keys().asSequence().mapNotNull { theme ->
                        val obj = inner.optJSONObject(theme) ?: return@mapNotNull null
                        // An entry without a key is skipped; a library left with no entries is
                        // dropped by the filter below.
                        val key = obj.optString("key").ifEmpty { return@mapNotNull null }
                        theme to Collection(key = key, name = obj.optString("name"))
                    }.toMap())
                }.filterValues { it.isNotEmpty() }
            }

            /**
             * An empty map encodes as null. Sorting the keys makes the same map always give the
             * same string.
             */
            fun encodeAll(all: Map<String, Map<String, Collection>>): String? =
                if (all.isEmpty()) null else JSONObject().also { root ->
                    all.toSortedMap().forEach { (scope, inner) ->
                        root.put(scope, JSONObject().also { obj ->
                            inner.toSortedMap().forEach { (theme, c) ->
                                obj.put(theme, JSONObject().put("key", c.key).put("name", c.name))
                            }
                        })
                    }
                }.toString()
        }
    }

    /** A paper and the group library it lives in. A null [groupId] means the personal library. */
    data class Paper(val key: String, val groupId: String?)

    /** What reached Zotero and what didn't. */
    data class Report(
        val done: Int = 0,
        /** paper count per library that doesn't allow the write. */
        val forbidden: Map<String, Int> = emptyMap(),
        val failed: Int = 0,
        /** The collection used in each library during this run. */
        val collections: Map<String, Collection> = emptyMap(),
    ) {
        /**
         * The collections used don't count, so a run that only found a collection but wrote no
         * paper is still empty.
         */
        val isEmpty get() = done == 0 && forbidden.isEmpty() && failed == 0
    }

    /** Writes one theme to Zotero, paper by paper, with one scope per library. */
    suspend fun run(
        papers: List<Paper>,
        name: String,
        choice: Choice,
        remembered: Map<String, Collection>,
        library: ThemeZoteroLibrary,
    ): Report {
        val theme = name.trim()
        // A blank theme name, no papers or no chosen action returns an empty report before any
        // request is made.
        if (!choice.any || theme.isEmpty() || papers.isEmpty()) return Report()
        var done = 0
        var failed = 0
        val forbidden = LinkedHashMap<String, Int>()
        val worked = LinkedHashMap<String, Collection>()
        for (groupId in papers.map { it.groupId }.distinct()) {
            val group = papers.filter { it.groupId == groupId }
            // Papers with a null group share the scope "user", which is also the key used in
            // forbidden counts and remembered collections.
            val scope = this.library(groupId)
            var key: String? = null
            if (choice.collection) {
                try {
                    val decided = collection(theme, groupId, remembered[scope], library)
                    worked[scope] = decided
                    key = decided.key
                } catch (e: CancellationException) {
                    // Cancellation is passed on, not counted as a failure.
                    throw e
                } catch (e: Exception) {
                    if (isForbidden(e)) {
                        forbidden[scope] = (forbidden[scope] ?: 0) + group.size
                        // A refused collection skips the whole library: all its papers count as
                        // forbidden and none is tagged either.
                        continue
                    }
                    DiagnosticLog.record("zotero-note", "theme collection failed: ${e::class.java.simpleName}")
                    // Without a collection and with tagging off there is nothing left to write, so
                    // every paper of this library counts as failed. With tagging on, the key stays
                    // null and the papers are still tagged.
                    if (!choice.tag) { failed += group.size; continue }
                }
            }
            for ((index, paper) in group.withIndex()) {
                try {
                    // The tag is null when tagging isn't chosen; the key is null when the
                    // collection isn't chosen or couldn't be found or made.
                    add(theme.takeIf { choice.tag }, key, paper, library)
                    done++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    if (isForbidden(e)) {
                        // The rest of this library's papers count as forbidden.
                        forbidden[scope] = (forbidden[scope] ?: 0) + (group.size - index)
                        break
                    }
                    DiagnosticLog.record("zotero-note", "theme tag/collection failed: ${e::class.java.simpleName}")
                    failed++
                }
            }
        }
        return Report(done, forbidden, failed, worked)
    }

    /**
     * The theme's collection in one library: the remembered one while it still
     * exists under the name, else a top-level one of the same name, else a new one.
     */
    suspend fun collection(
        name: String,
        groupId: String?,
        remembered: Collection?,
        library: ThemeZoteroLibrary,
    ): Collection {
        // The remembered key is checked against the library before it is trusted.
        if (remembered != null && remembered.name == name &&
            isStillTheThemes(remembered, name, library.themeCollection(remembered.key, groupId))
        ) return remembered
        // Only top-level, undeleted collections match; the name compares trimmed on the remote
        // side against the already trimmed theme.
        sameNamed(name, library.themeCollections(groupId))?.let { return Collection(it.id, name) }
        val key = library.createThemeCollection(name, groupId)
        return Collection(key, name)
    }

    /**
     * The remembered collection still counts while the theme has its name and
     * the collection exists and isn't deleted.
     */
    fun isStillTheThemes(remembered: Collection, name: String, found: ZoteroClient.RemoteFolder?): Boolean =
        remembered.name == name && found != null && !found.deleted

    /** The first top-level, undeleted collection of the name, when there is one. */
    fun sameNamed(name: String, collections: List<ZoteroClient.RemoteFolder>): ZoteroClient.RemoteFolder? =
        collections.firstOrNull { it.parentId == null && !it.deleted && it.name.trim() == name }

    /** Adds the tag and collection to one paper; a version conflict is retried once with a fresh read. */
    suspend fun add(tag: String?, key: String?, paper: Paper, library: ThemeZoteroLibrary) {
        // Each attempt reads the item again, so the second write carries the version from a fresh
        // read. A second conflict is thrown to the caller.
        repeat(2) {
            val item = library.themeItem(paper.key, paper.groupId)
            val tags = tags(item.tags, tag)
            val collections = collections(item.collections, key)
            // The item already has the tag and the collection, so nothing is written and the
            // caller still counts the paper as done.
            if (tags == null && collections == null) return
            try {
                library.writeThemeItem(paper.key, paper.groupId, tags, collections, item.version)
                return
            } catch (e: ZoteroConflictException) {
                if (it > 0) throw e
            }
        }
    }

    /** Whether the library refused the request. */
    fun isForbidden(error: Throwable): Boolean =
        error is ZoteroForbiddenException || (error is ZoteroApiException && error.code == 403)

    /** The group the paper lives in, or "user" for the personal library. */
    fun library(groupId: String?): String = groupId ?: "user"

    /** The remote papers behind the passages, each once, in order. */
    fun papers(parts: List<ThemeZoteroNote.Part>): List<Paper> {
        val set = LinkedHashSet<Paper>()
        for (part in parts) {
            if (part is ThemeZoteroNote.Part.Passage) {
                val source = part.source
                if (!source.isLocal && source.documentId.isNotEmpty()) {
                    // An empty group id is treated as the personal library. The set drops repeats
                    // of the same key and group and keeps first-seen order.
                    set.add(Paper(source.documentId, source.groupId?.takeIf { it.isNotEmpty() }))
                }
            }
        }
        return set.toList()
    }

    /** Only the collections and tags that are given go into the patch. */
    fun patch(tags: List<TagWrite>?, collections: List<String>?): JSONObject = JSONObject().apply {
        // A null list leaves the field out of the patch, while an empty list writes an empty array
        // and clears it.
        if (collections != null) put("collections", JSONArray(collections))
        if (tags != null) put("tags", JSONArray().also { array -> tags.forEach { array.put(it.json()) } })
    }

    /**
     * The tags with [adding] added, matched against the item just read, so a
     * re-run adds nothing. Null writes nothing.
     */
    fun tags(current: List<TagWrite>, adding: String?): List<TagWrite>? {
        val tag = adding ?: return null
        // The existing tag is trimmed before comparing, so " Theme" already counts as "Theme" and
        // no duplicate is added.
        if (current.any { it.tag.trim() == tag }) return null
        return current + TagWrite(tag)
    }

    fun collections(current: List<String>, adding: String?): List<String>? {
        val folder = adding ?: return null
        if (folder in current) return null
        return current + folder
    }

    /** A tag as the API takes one — a type of 0 leaves "type" unwritten. */
    data class TagWrite(val tag: String, val type: Int? = null) {
        @Throws(JSONException::class)
        fun json(): JSONObject = JSONObject().put("tag", tag).also { obj ->
            type?.takeIf { it != 0 }?.let { obj.put("type", it) }
        }
    }
}
