package com.bradania.zotero.sync

import android.content.Context
import android.net.Uri
import org.json.JSONObject

// Persisted state of the "watch a folder" feature: which folder tree the user
// picked, which PDFs are already processed, and the per-file stat cache that
// lets a scan skip re-hashing files it has seen. Held in one SharedPreferences
// file so nothing else needs to know the keys.
class WatchedFolderStore(context: Context) {

    /**
     * One private file holds every key below. Renaming the file or a key loses all stored state.
     */
    private val prefs = context.getSharedPreferences("watched_folder", Context.MODE_PRIVATE)

    // The picked folder, persisted as a tree URI string. Setting null clears all
    // stored state.
    var treeUri: Uri?
        get() = prefs.getString(KEY_TREE_URI, null)?.let { Uri.parse(it) }
        set(value) {
            // Null clears the processed sets and the stat cache too. A non-null URI replaces only
            // the folder and keeps them.
            prefs.edit().apply {
                if (value == null) clear() else putString(KEY_TREE_URI, value.toString())
            }.apply()
        }

    // ---- processed-set management ----

    /** The persisted state a scan consults. */
    fun processedState(): WatchedFolderScan.State = WatchedFolderScan.State(
        content = stringSet(KEY_PROCESSED_CONTENT),
        legacy = stringSet(KEY_LEGACY_IMPORTED),
        statCache = statCache(),
    )

    /** Apply a scan's side-table effects in one write: the new stat-cache
     * entries, the migrated content fingerprints, and the legacy name keys
     * it retired. */
    fun applyScan(outcome: WatchedFolderScan.Outcome) {
        // Nothing to record, so no write.
        if (
            outcome.statCacheAdditions.isEmpty() &&
            outcome.migratedContentFingerprints.isEmpty() &&
            outcome.retiredLegacyKeys.isEmpty()
        ) return
        // A new addition replaces any existing entry under the same metadata key.
        val refreshed = (statCache() + outcome.statCacheAdditions).toMutableMap()
        val content = stringSet(KEY_PROCESSED_CONTENT) +
            outcome.migratedContentFingerprints
        val legacy = stringSet(KEY_LEGACY_IMPORTED) - outcome.retiredLegacyKeys.toSet()
        // One editor, so the stat cache, content set and legacy set are committed together.
        prefs.edit()
            .putString(KEY_STAT_CACHE, JSONObject(refreshed as Map<*, *>).toString())
            .putStringSet(KEY_PROCESSED_CONTENT, content)
            .putStringSet(KEY_LEGACY_IMPORTED, legacy)
            .apply()
    }

    /** Record one fingerprint as processed. */
    fun markProcessed(fingerprint: String) {
        // Read-modify-write: the stored set gets a fresh copy with the fingerprint added.
        val content = stringSet(KEY_PROCESSED_CONTENT) + fingerprint
        prefs.edit().putStringSet(KEY_PROCESSED_CONTENT, content).apply()
    }

    /**
     * A file was renamed: drop the stat-cache entries under its old name so
     * they do not linger, then record its fingerprint as processed.
     */
    fun noteRenamed(oldName: String, fingerprint: String) {
        // The prefix matches statKey's "name|size|mtime" form, so entries for every size and mtime
        // under the old name are dropped.
        val scrubbed = statCache().filterKeys { !it.startsWith("$oldName|") }
        prefs.edit().putString(KEY_STAT_CACHE, JSONObject(scrubbed as Map<*, *>).toString()).apply()
        markProcessed(fingerprint)
    }

    /**
     * The set returned by getStringSet must not be modified, so callers get a copy.
     */
    private fun stringSet(key: String): Set<String> =
        prefs.getStringSet(key, null)?.toSet() ?: emptySet()

    private fun statCache(): Map<String, String> {
        val json = prefs.getString(KEY_STAT_CACHE, null) ?: return emptyMap()
        // Unparseable JSON is treated as an empty cache, which only costs re-hashing.
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return emptyMap()
        return obj.keys().asSequence().associateWith { key -> obj.optString(key) }
    }

    private companion object {
        const val KEY_TREE_URI = "treeUri"
        // Legacy name:size keys of imported files — kept only so files imported
        // under the old scheme still match and are migrated.
        const val KEY_LEGACY_IMPORTED = "imported"
        // Full-file fingerprints (size|sha1) of processed files.
        const val KEY_PROCESSED_CONTENT = "bradania.watchFolder.processedContent"
        // Per-file stat cache: metadata key (name|size|mtime) -> content
        // fingerprint, so an unchanged PDF skips re-hashing.
        const val KEY_STAT_CACHE = "bradania.watchFolder.statCache"
    }
}
