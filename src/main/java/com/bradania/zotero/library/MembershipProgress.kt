package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Durable record of a partial per-collection membership walk, persisted as JSON.
 */
data class MembershipProgress(
    /** Start of the current walk (ISO instant). */
    val walkStartedAtIso: String,
    /** Folder ids whose snapshot has been fetched in this walk. */
    val fetchedFolderIds: Set<String>,
    /** Folder ids carried forward. */
    val carriedFolderIds: Set<String> = emptySet(),
    /** Item ids this walk's local collection edits put into each fetched folder. */
    val locallyFiledIdsByFolder: Map<String, Set<String>> = emptyMap(),
    /** Whether the current walk started from an empty catalog (a first catalog walk). */
    val isInitialCatalog: Boolean,
    /** Automatic attempts spent on this walk; persisted with the progress. */
    val automaticAttempts: Int = 0,
) {
    /** Folder ids not yet fetched, in the given order. */
    fun pendingFolderIds(folders: List<ZoteroClient.RemoteFolder>): List<String> =
        folders.map { it.id }.filter { it !in fetchedFolderIds }

    fun isWithinResumeWindow(nowMillis: Long): Boolean {
        // An unparseable start falls back to epoch 0, so malformed progress reads as expired
        // rather than failing.
        val started = runCatching { Instant.parse(walkStartedAtIso).toEpochMilli() }.getOrDefault(0L)
        // Inclusive: exactly one hour (3,600,000 ms) after the start is still resumable, and a
        // start later than nowMillis also counts as within.
        return (nowMillis - started) <= RESUME_WINDOW_MS
    }

    /**
     * Ids are sorted so the same progress always serializes to the same JSON.
     */
    internal fun toJson(): JSONObject = JSONObject()
        .put("walkStartedAt", walkStartedAtIso)
        .put("fetchedFolderIds", JSONArray(fetchedFolderIds.sorted()))
        .put("carriedFolderIds", JSONArray(carriedFolderIds.sorted()))
        .put("locallyFiledIdsByFolder", JSONObject().also { json ->
            for ((folderId, ids) in locallyFiledIdsByFolder) {
                // Empty sets are omitted here and filtered again in fromJson, so a round trip
                // never yields empty entries.
                if (ids.isNotEmpty()) json.put(folderId, JSONArray(ids.sorted()))
            }
        })
        .put("isInitialCatalog", isInitialCatalog)
        .put("automaticAttempts", automaticAttempts)

    companion object {
        /** How long a walk stays resumable. */
        const val RESUME_WINDOW_MS: Long = 60L * 60 * 1000
        /** Automatic attempts allowed per walk. */
        const val AUTOMATIC_ATTEMPT_LIMIT: Int = 3

        /**
         * Progress inferred from pre-progress memberships: the folders they hold count as
         * fetched. Null when every folder already has memberships. The walk start is the
         * distant past.
         */
        fun legacy(
            folders: List<ZoteroClient.RemoteFolder>,
            memberships: Map<String, Set<String>>,
        ): MembershipProgress? = when {
            // Also null for an empty folder list, since all() is true on empty input.
            folders.all { it.id in memberships } -> null
            else -> MembershipProgress(
                walkStartedAtIso = DISTANT_PAST,
                fetchedFolderIds = folders.map { it.id }.filter { it in memberships }.toSet(),
                isInitialCatalog = false,
            )
        }

        // Missing keys become empty sets, false or 0.
        internal fun fromJson(json: JSONObject): MembershipProgress = MembershipProgress(
            walkStartedAtIso = json.optString("walkStartedAt").ifEmpty { DISTANT_PAST },
            fetchedFolderIds = json.optJSONArray("fetchedFolderIds").toStringSet(),
            carriedFolderIds = json.optJSONArray("carriedFolderIds").toStringSet(),
            locallyFiledIdsByFolder = json.optJSONObject("locallyFiledIdsByFolder")?.let { nested ->
                nested.keys().asSequence().associateWith { folderId ->
                    nested.optJSONArray(folderId).toStringSet()
                }.filterValues { it.isNotEmpty() }
            } ?: emptyMap(),
            isInitialCatalog = json.optBoolean("isInitialCatalog", false),
            automaticAttempts = json.optInt("automaticAttempts", 0),
        )

        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null) return emptySet()
            // Duplicate array entries collapse into one id.
            return (0 until length()).map { getString(it) }.toSet()
        }

        // Epoch 0 puts legacy walks, and walks with a missing or empty start, outside the resume
        // window for any current clock.
        private const val DISTANT_PAST = "1970-01-01T00:00:00Z"
    }
}
