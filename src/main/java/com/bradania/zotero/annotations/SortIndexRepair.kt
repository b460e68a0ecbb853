package com.bradania.zotero.annotations

import com.bradania.zotero.zotero.ZoteroConflictException
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Repairs Zotero annotations whose `annotationSortIndex` needs repair.
 *
 * Each item is attempted **once per instance** (the in-memory `done` set), and at most [limit]
 * items are repaired per run. Returns the number repaired; failures are reported through
 * [onFailure] and never abort the loop unless [stopOn] says so.
 */
class SortIndexRepair(
    private val pageHeights: ZoteroSortIndex.PageHeights,
    private val writer: Writer,
    private val limit: Int = MAX_PER_PASS,
    private val stopOn: (Throwable) -> Boolean = { false },
) {
    interface Writer {
        /** Writes [index] as the sort index of [key] at [version]. */
        suspend fun patch(key: String, index: String, version: Int)
        /** Re-reads the current item for a conflict retry; null if it is unavailable. */
        suspend fun reread(key: String): Item?
    }

    data class Item(val key: String, val version: Int, val data: JSONObject)

    private val done = mutableSetOf<String>()

    /** @return the count successfully repaired. */
    suspend fun run(items: List<Item>, onFailure: (key: String, cause: Throwable) -> Unit): Int {
        var repaired = 0
        for (item in items) {
            // The limit counts successful repairs only; skipped or failed items do not use it up.
            if (repaired >= limit) break
            if (!ZoteroSortIndex.needsRepair(item.data.optString("annotationSortIndex"))) continue
            // Marked before the attempt, so a key with no position or a failed patch is not
            // retried by this instance.
            if (!done.add(item.key)) continue // once per item per instance
            val index = indexFor(item.data) ?: continue
            val ok = try {
                repairOne(item, index)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure(item.key, e)
                if (stopOn(e)) return repaired
                continue
            }
            if (ok) repaired++
        }
        return repaired
    }

    /** PATCH once; on a conflict, re-read and retry at most once. Returns success. */
    private suspend fun repairOne(item: Item, index: String): Boolean = try {
        writer.patch(item.key, index, item.version)
        true
    } catch (e: ZoteroConflictException) {
        val fresh = writer.reread(item.key) ?: return false
        // The item may have been repaired meanwhile; that is not counted as a repair here.
        if (!ZoteroSortIndex.needsRepair(fresh.data.optString("annotationSortIndex"))) {
            false // already repaired
        } else {
            val freshIndex = indexFor(fresh.data) ?: return false
            // A second conflict is not caught here; run reports it through onFailure.
            writer.patch(item.key, freshIndex, fresh.version)
            true
        }
    }

    private suspend fun indexFor(data: JSONObject): String? {
        val raw = data.optString("annotationPosition").ifEmpty { null } ?: return null
        // Unparseable position JSON or a missing pageIndex falls back to page 0.
        val pageIndex = runCatching { JSONObject(raw).optInt("pageIndex", 0) }.getOrNull() ?: 0
        val height = pageHeights.heightPoints(pageIndex)
        return ZoteroSortIndex.forPositionJson(raw, height)
    }

    companion object {
        /** Default bound on repairs per run. */
        const val MAX_PER_PASS = 25
    }
}
