/*
 * Keeps Zotero annotation rows on disk as one JSON document per library, holding a version number
 * and a list of rows. Reads go through load, which returns a memoised Snapshot while the file's
 * modification time is unchanged and otherwise parses the file again. apply merges changes, writes
 * the file through AtomicFiles.writeText and refreshes the cache entry. The public methods
 * synchronise on the instance, and forAccount hands out one instance per account directory so
 * callers share one cache.
 */
package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Local store of Zotero annotation rows, one JSON file per library, kept per signed-in account. */
class ZoteroAnnotationStore(private val dir: File) {
    /**
     * Version is null when the file is missing or could not be parsed.
     */
    private class Snapshot(val version: Int?, val rows: List<ZoteroAnnotationRow>)

    /** Parsed snapshots memoised against the file mtime, so repeated reads skip disk and reparsing. */
    private val cache = HashMap<String, Pair<Long, Snapshot>>()

    /**
     * Characters other than letters, digits, underscore and hyphen become hyphens, so "users/42"
     * maps to users-42.json.
     */
    private fun file(library: String): File =
        File(dir, library.replace(Regex("[^A-Za-z0-9_-]"), "-") + ".json")

    @Synchronized
    fun version(library: String): Int? = load(library).version

    @Synchronized
    fun rows(library: String): List<ZoteroAnnotationRow> = load(library).rows

    /**
     * Merges [rows] into the stored rows by key (or starts from nothing when [replacing]),
     * removes [deletedKeys], and saves the result together with [version].
     */
    @Synchronized
    fun apply(
        library: String,
        rows: List<ZoteroAnnotationRow>,
        deletedKeys: Collection<String>,
        replacing: Boolean,
        version: Int,
    ) {
        val merged = LinkedHashMap<String, ZoteroAnnotationRow>()
        if (!replacing) load(library).rows.forEach { merged[it.key] = it }
        // Deletions run before the incoming rows are added, so a key that is both deleted and sent
        // in rows stays, holding the new row; LinkedHashMap keeps the stored order and appends new
        // keys.
        deletedKeys.forEach { merged.remove(it) }
        rows.forEach { merged[it.key] = it }
        val updated = Snapshot(version = version, rows = merged.values.toList())
        dir.mkdirs()
        val target = file(library)
        // A failed write throws IllegalStateException before the cache is touched, so the earlier
        // snapshot stays in effect.
        check(AtomicFiles.writeText(target, encode(updated).toString())) {
            "zotero annotations not saved"
        }
        // Stamping with the written file's mtime lets the next load return this snapshot without
        // reparsing.
        cache[library] = target.lastModified() to updated
    }

    private fun load(library: String): Snapshot {
        val f = file(library)
        // A missing file reads as no version and no rows, and nothing is cached for it.
        if (!f.isFile) return Snapshot(null, emptyList())
        val stamp = f.lastModified()
        cache[library]?.let { (at, snapshot) -> if (at == stamp) return snapshot }
        // Unreadable or malformed JSON also yields an empty snapshot, cached under the current
        // mtime so it is not parsed again until the file changes.
        return runCatching { decode(JSONObject(f.readText())) }
            .getOrElse { Snapshot(null, emptyList()) }
            .also { cache[library] = stamp to it }
    }

    private fun encode(snapshot: Snapshot): JSONObject =
        JSONObject()
            .putOpt("version", snapshot.version)
            .put("rows", JSONArray(snapshot.rows.map { row ->
                JSONObject()
                    .put("key", row.key)
                    .put("fileId", row.fileId)
                    .put("kind", row.kind)
                    .put("page", row.page)
                    .putOpt("text", row.text)
                    .putOpt("comment", row.comment)
                    .put("color", row.color)
                    .putOpt("sortIndex", row.sortIndex)
            }))

    private fun decode(root: JSONObject): Snapshot {
        val rows = root.optJSONArray("rows") ?: JSONArray()
        val version = root.takeIf { it.has("version") && !it.isNull("version") }?.optInt("version")
        return Snapshot(version, List(rows.length()) { index ->
            (rows.optJSONObject(index) ?: return@List null).let { row ->
                val key = row.decodeText("key") ?: return@let null
                val fileId = row.decodeText("fileId") ?: return@let null
                val kind = row.decodeText("kind") ?: return@let null
                ZoteroAnnotationRow(
                    key = key,
                    fileId = fileId,
                    kind = kind,
                    page = row.optInt("page", 1),
                    text = row.decodeText("text"),
                    comment = row.decodeText("comment"),
                    color = row.decodeText("color") ?: "#ffd400",
                    sortIndex = row.decodeText("sortIndex"),
                )
            }
        }.filterNotNull())
    }

    /**
     * Missing keys, JSON null and empty strings all come back as null.
     */
    private fun JSONObject.decodeText(name: String): String? =
        takeUnless { isNull(name) }
            ?.optString(name)
            ?.takeIf(String::isNotEmpty)

    companion object {
        private val stores = HashMap<String, ZoteroAnnotationStore>()

        fun forAccount(context: Context, userId: String): ZoteroAnnotationStore {
            val dir = File(AccountStore.accountDir(context, userId), "zotero-annotations")
            // Share one instance per directory so the memoised snapshot cache is reused across callers.
            synchronized(stores) { return stores.getOrPut(dir.absolutePath) { ZoteroAnnotationStore(dir) } }
        }
    }
}
