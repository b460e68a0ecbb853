package com.bradania.zotero.zotero

import org.json.JSONObject

object ZoteroAnnotationMirror {

    // A library is re-read at most once per minute.
    const val READ_INTERVAL_MILLIS = 60_000L

    val throttle: ReadThrottle = ReadThrottle(READ_INTERVAL_MILLIS)

    // Per-library cursors. A null or empty groupId is the personal library.
    fun libraryKey(groupId: String?): String =
        if (groupId.isNullOrEmpty()) "personal" else "group:$groupId"

    /**
     * One delta pass over a whole library. Returns whether anything was read or removed.
     */
    suspend fun refresh(
        source: ZoteroAnnotationSource,
        library: String,
        groupId: String?,
        store: ZoteroAnnotationStore,
    ): Boolean {
        // A null version means this library has never been mirrored, so the pass below is a full
        // read rather than a delta.
        val since = store.version(library)
        // The version is read before the items. Anything changed after this read is fetched again
        // on the next pass instead of being skipped.
        val version = source.libraryVersion(groupId)

        // Skip when the library version is unchanged since the last pass.
        if (since != null && since == version) {
            return false
        }

        val items = source.libraryAnnotations(since, groupId)
        // Deletions are only fetched against a baseline: a first pass has nothing to remove.
        val deleted = if (since == null) emptyList() else source.deletedKeys(since, groupId)

        // Items that don't map to a row are dropped, but their deletions below still apply.
        val rows = items.mapNotNull(::row)
        store.apply(library, rows, deleted, replacing = since == null, version = version)
        // A first pass reports true even when the library is empty, because it records the
        // baseline.
        return since == null || items.isNotEmpty() || deleted.isNotEmpty()
    }

    /** One [refresh] of [library] read through [client]. */
    suspend fun pull(client: ZoteroClient, library: String, groupId: String?, store: ZoteroAnnotationStore): Boolean =
        refresh(ZoteroAnnotationSource.of(client), library, groupId, store)

    fun row(item: JSONObject): ZoteroAnnotationRow? {
        val data = item.optJSONObject("data") ?: item
        // The top-level key wins, and the one inside `data` is the fallback.
        val key = item.optString("key").ifEmpty { data.optString("key") }
        if (key.isEmpty()) return null

        val fileId = data.optString("parentItem")
        if (fileId.isEmpty()) return null

        val kind = when (val type = data.optString("annotationType")) {
            "underline", "highlight", "text", "image" -> type
            "note" -> "sticky_note"
            else -> return null
        }

        // `annotationPosition` is a stringified JSON object and not always present.
        val position = data.optionalString("annotationPosition")
        // Malformed position JSON falls back to page index 0 rather than dropping the annotation.
        val page = position?.let { runCatching { JSONObject(it).optInt("pageIndex", 0) }.getOrNull() } ?: 0

        return ZoteroAnnotationRow(
            key = key,
            fileId = fileId,
            kind = kind,
            page = page.coerceAtLeast(0) + 1,
            text = data.optionalString("annotationText"),
            comment = data.optionalString("annotationComment"),
            color = data.optionalString("annotationColor") ?: DEFAULT_COLOR,
            sortIndex = data.optionalString("annotationSortIndex"),
        )
    }

    /**
     * A missing key, a JSON null and a blank value all read as absent. The `isNull` check comes
     * first because org.json's `optString` turns a JSON null into the text "null".
     */
    private fun JSONObject.optionalString(key: String): String? =
        if (isNull(key)) null else optString(key).ifBlank { null }

    // Used when an annotation carries no colour.
    const val DEFAULT_COLOR = "#ffd400"

    class ReadThrottle(private val intervalMillis: Long) {
        private val last = HashMap<String, Long>()

        @Synchronized
        fun tryStart(key: String, nowMillis: Long): Boolean {
            val previous = last[key]
            // A rejected call leaves the timestamp alone, so the window runs from the last
            // accepted start.
            if (previous != null && nowMillis - previous < intervalMillis) return false
            last[key] = nowMillis
            return true
        }
    }
}
