package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences
import com.bradania.zotero.util.isoFromMillis
import com.bradania.zotero.util.millisFromIso
import com.bradania.zotero.zotero.AccountStore
import kotlin.math.ceil
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device reading state, kept per document id: visited pages, resume position, open time, read
 * mark and star. A document counts as read once most of its pages have been visited or it was
 * marked read explicitly.
 */
object ReadingStateStore {

    /** Fraction of pages that must be visited before a document counts as read. */
    private const val COMPLETION_THRESHOLD = 0.9

    /**
     * lastPageIndex is null when no position was recorded. pageCount is 0 when the count is
     * unknown.
     */
    data class Opened(val openedAt: Long, val lastPageIndex: Int?, val pageCount: Int)

    /** Bound to the given user's store so reading state follows the signed-in account. */
    private var prefs: SharedPreferences? = null
    private var boundUser: String? = null

    /** Fired after the bound store changes (on bind and on every save). */
    @Volatile
    var onChange: (() -> Unit)? = null

    /** The account whose state is currently bound, or `null` before [bind]. */
    val boundAccount: String? get() = boundUser

    /** Scope subsequent reads and writes to [userId]'s store. A no-op when that user is already bound. */
    fun bind(context: Context, userId: String) {
        // Rebinding the same user keeps the current store and fires no onChange.
        if (prefs != null && boundUser == userId) return
        boundUser = userId
        prefs = context.applicationContext.getSharedPreferences(
            AccountStore.prefsName("reading_state", userId), Context.MODE_PRIVATE,
        )
        onChange?.invoke()
    }

    /** Record that [pageIndex] (0-based) was shown. Returns `true` when the document is complete and
     *  its completion has not yet been marked as pushed. */
    fun recordVisit(documentId: String, pageIndex: Int, pageCount: Int): Boolean {
        if (pageCount <= 0) return false
        val row = load(documentId)
        // Visited indices only make sense for the page count they were recorded against. When the
        // count changes, earlier visits are dropped instead of carried over.
        val visited = if (row.pageCount == pageCount) row.visited.toMutableSet() else mutableSetOf()
        visited.add(pageIndex)
        // touched() never moves updatedAt backwards, even if the clock does.
        val updated = row.copy(pageCount = pageCount, visited = visited, lastPageIndex = pageIndex).touched()
        save(documentId, updated)
        // Once markPushed has run, this stays false for the document, including after reset, which
        // keeps `pushed`.
        return !updated.pushed && isComplete(updated)
    }

    // --- Per-paper open position (resume where you left off) ---------------------------------------

    /**
     * Remember that [pageIndex] (0-based) of [documentId] is the page the user is on, so the reader
     * can reopen there. Separate from [recordVisit]'s read tracking: flipping through a paper
     * restores the position without adding to the pages considered "read". No-op for an
     * out-of-range index or an unknown page count.
     */
    fun recordPosition(documentId: String, pageIndex: Int, pageCount: Int) {
        if (pageCount <= 0 || pageIndex !in 0 until pageCount) return
        val row = load(documentId)
        // Skips the write, and so the onChange callback, when neither position nor page count
        // changed.
        if (row.pageCount == pageCount && row.lastPageIndex == pageIndex) return
        // Same rule as recordVisit: a different page count discards the visited set.
        save(documentId, row.copy(pageCount = pageCount, lastPageIndex = pageIndex, visited = if (row.pageCount == pageCount) row.visited else emptySet()).touched())
    }

    /** The page to resume [documentId] at, or `null` if none was recorded. */
    fun resumePageIndex(documentId: String): Int? = load(documentId).lastPageIndex

    // --- Per-paper open time ("last opened") -------------------------------------------------------

    /**
     * Stamp that the user opened [documentId] just now. Independent of [recordPosition] so "last
     * opened" stays accurate even on a paper reopened at the page you left off.
     */
    fun recordOpen(documentId: String) {
        save(documentId, load(documentId).copy(openedAt = System.currentTimeMillis()).touched())
    }

    /** Epoch-millis the user last opened [documentId], or `null` if never opened on this device. */
    fun lastOpenedAt(documentId: String): Long? = load(documentId).openedAt.takeIf { it > 0 }

    /** Every document the user has opened on this device, mapped to where they were and when —
     *  one pass over the store. */
    fun openedPapers(): Map<String, Opened> {
        // Before bind there is no store, so nothing has been opened.
        val all = prefs?.all ?: return emptyMap()
        return buildMap {
            for ((key, value) in all) {
                // Entries that are not Strings holding row JSON are skipped rather than failing
                // the whole pass.
                val row = runCatching { rowFromJson(JSONObject(value as String)) }.getOrNull() ?: continue
                if (row.openedAt > 0) put(key, Opened(row.openedAt, row.lastPageIndex, row.pageCount))
            }
        }
    }

    /** Whether [documentId] has any locally recorded reading progress (opened, or pages visited). */
    fun hasProgress(documentId: String): Boolean {
        val row = load(documentId)
        return row.visited.isNotEmpty() || row.openedAt > 0
    }

    /** On-device reading progress for [documentId] as a `0..1` fraction of distinct pages visited
     *  (`visited.size / pageCount`, clamped), or `null` when nothing has been read or the page count is
     *  unknown. */
    fun progressFraction(documentId: String): Float? {
        val row = load(documentId)
        // For example, 3 distinct pages visited out of 10 gives 0.3.
        if (row.pageCount <= 0 || row.visited.isEmpty()) return null
        return (row.visited.size.toFloat() / row.pageCount).coerceIn(0f, 1f)
    }

    /** Mark a document's completion as already reported, so [recordVisit] stops returning `true` for it. */
    fun markPushed(documentId: String) {
        // Not touched: `pushed` is not part of the wire entry, so updatedAt stays as it was.
        save(documentId, load(documentId).copy(pushed = true))
    }

    // --- Local read marking -------------------------------------------------------------------------

    /** True once the paper was marked read locally or enough of its pages have been visited. */
    fun isRead(documentId: String): Boolean {
        val row = load(documentId)
        return row.markedReadAt != null || isComplete(row)
    }

    /** One-tap "mark as read": set the local read mark. Idempotent: repeated calls keep the first
     *  timestamp. */
    fun markRead(documentId: String) {
        val row = load(documentId)
        if (row.markedReadAt != null) return
        save(documentId, row.copy(markedReadAt = System.currentTimeMillis()).touched())
    }

    /**
     * Explicit reset/unread: clear page progress, resume position, open time, and the local mark,
     * and stamp the reset time. The `pushed` marker is kept as it was.
     */
    fun reset(documentId: String) {
        val row = load(documentId)
        val now = System.currentTimeMillis()
        // resetAt only moves forward, so an earlier clock reading cannot replace a later reset
        // stamp.
        save(documentId, row.copy(pageCount = 0, visited = emptySet(), openedAt = 0, lastPageIndex = null, markedReadAt = null, resetAt = maxOf(row.resetAt ?: 0, now)).touched())
    }

    /** The context-menu toggle: [value] = true marks read, false fully resets. */
    fun setRead(documentId: String, value: Boolean) {
        if (value) markRead(documentId) else reset(documentId)
    }

    // --- Star ---------------------------------------------------------------------------------------

    /** True if [documentId] has been starred in the current account. */
    fun isStarred(documentId: String): Boolean = load(documentId).starred

    /**
     * Set the star for [documentId], stamping [Row.starredChangedAt] with the current time. A no-op
     * when the value is already [value], so a repeated set doesn't change the timestamp.
     */
    fun setStarred(documentId: String, value: Boolean) {
        val row = load(documentId)
        if (row.starred == value) return
        // Not touched, for the same reason as markPushed: the star is not in the wire entry.
        save(documentId, row.copy(starred = value, starredChangedAt = System.currentTimeMillis()))
    }

    /** Every starred document id in the bound account — one pass over the store. */
    fun starredIds(): Set<String> {
        val all = prefs?.all ?: return emptySet()
        return buildSet {
            for ((key, value) in all) {
                val row = runCatching { rowFromJson(JSONObject(value as String)) }.getOrNull() ?: continue
                if (row.starred) add(key)
            }
        }
    }

    // --- Sync ---------------------------------------------------------------------------------------

    /**
     * The wire JSON entry for [documentId]: page count, visited pages, resume position and the
     * timestamps as ISO strings, including `updatedAt`. `null` when nothing was ever recorded locally.
     */
    fun wireEntry(documentId: String): String? {
        val row = load(documentId)
        // updatedAt is only raised by touched() or adopted from a merged entry. A row changed only
        // by markPushed or setStarred therefore still yields null.
        if (row.updatedAt <= 0) return null
        return JSONObject()
            .put("pageCount", row.pageCount)
            .put("visitedPages", JSONArray(row.visited.sorted()))
            .putOpt("lastPageIndex", row.lastPageIndex)
            .putOpt("lastOpenedAt", row.openedAt.takeIf { it > 0 }?.let(::isoFromMillis))
            .putOpt("markedReadAt", row.markedReadAt?.let(::isoFromMillis))
            .putOpt("resetAt", row.resetAt?.let(::isoFromMillis))
            .put("updatedAt", isoFromMillis(row.updatedAt))
            .toString()
    }

    /**
     * Take the merged [entryJson] for [documentId] as the new local row. Returns whether it CHANGED
     * the row. An unparseable entry is ignored.
     *
     * `pushed`, `starred` and `starredChangedAt` are not taken from the entry: this device's values
     * are preserved.
     */
    fun adoptMerged(documentId: String, entryJson: String): Boolean {
        // Wire keys differ from the stored ones, for example "visitedPages" here versus "visited"
        // in save.
        val o = runCatching { JSONObject(entryJson) }.getOrNull() ?: return false
        val before = load(documentId)
        // A missing visited array, opened time or resume position means none, not "keep the local
        // value". Only updatedAt falls back to the row before.
        val visitedArr = o.optJSONArray("visitedPages") ?: JSONArray()
        val merged = Row(
            pageCount = o.optInt("pageCount", 0),
            visited = (0 until visitedArr.length()).map { visitedArr.getInt(it) }.toSet(),
            pushed = before.pushed, // device-local — never from the entry
            openedAt = millisFromIso(o.optString("lastOpenedAt").ifEmpty { null }) ?: 0,
            lastPageIndex = if (o.has("lastPageIndex")) o.getInt("lastPageIndex") else null,
            markedReadAt = millisFromIso(o.optString("markedReadAt").ifEmpty { null }),
            resetAt = millisFromIso(o.optString("resetAt").ifEmpty { null }),
            updatedAt = millisFromIso(o.optString("updatedAt").ifEmpty { null }) ?: before.updatedAt,
            starred = before.starred,
            starredChangedAt = before.starredChangedAt,
        )
        // Data-class equality compares every field, and Set equality ignores order. An identical
        // entry therefore causes no write and no onChange.
        if (merged == before) return false
        save(documentId, merged)
        return true
    }

    /**
     * The bar is ceil(pageCount × 0.9) distinct pages. For example, 3 pages need all 3 visited and
     * 1 page needs 1. A row with an unknown page count (0) never counts as complete.
     */
    private fun isComplete(row: Row): Boolean =
        row.pageCount > 0 && row.visited.size >= max(1, ceil(row.pageCount * COMPLETION_THRESHOLD).toInt())

    private fun load(documentId: String): Row {
        // Without a bound store or a saved entry, an empty row is returned. Unreadable JSON also
        // reads as empty, and the next save overwrites it.
        val raw = prefs?.getString(documentId, null) ?: return Row(pageCount = 0, visited = emptySet(), pushed = false)
        return runCatching { rowFromJson(JSONObject(raw)) }.getOrElse { Row(0, emptySet(), false) }
    }

    private fun rowFromJson(o: JSONObject): Row {
        // Rows saved without updatedAt fall back to their openedAt, and then to 0.
        val arr = o.optJSONArray("visited") ?: JSONArray()
        return Row(
            pageCount = o.optInt("pageCount", 0),
            visited = (0 until arr.length()).map { arr.getInt(it) }.toSet(),
            pushed = o.optBoolean("pushed", false),
            openedAt = o.optLong("openedAt", 0),
            lastPageIndex = if (o.has("lastPageIndex")) o.getInt("lastPageIndex") else null,
            markedReadAt = if (o.has("markedReadAt")) o.getLong("markedReadAt") else null,
            resetAt = if (o.has("resetAt")) o.getLong("resetAt") else null,
            updatedAt = o.optLong("updatedAt", o.optLong("openedAt", 0)),
            // A row without a "starred" key reads as unstarred.
            starred = o.optBoolean("starred", false),
            starredChangedAt = if (o.has("starredChangedAt")) o.getLong("starredChangedAt") else null,
        )
    }

    private fun save(documentId: String, row: Row) {
        val o = JSONObject()
            .put("pageCount", row.pageCount)
            .put("visited", JSONArray(row.visited.sorted()))
            .put("pushed", row.pushed)
            .put("openedAt", row.openedAt)
            .putOpt("lastPageIndex", row.lastPageIndex)
            .putOpt("markedReadAt", row.markedReadAt)
            .putOpt("resetAt", row.resetAt)
            .put("updatedAt", row.updatedAt)
            .put("starred", row.starred)
            .putOpt("starredChangedAt", row.starredChangedAt)
        // apply() updates the in-memory map at once and writes to disk later, so a following load
        // already sees this row.
        prefs?.edit()?.putString(documentId, o.toString())?.apply()
        onChange?.invoke()
    }

    /**
     * visited holds 0-based page indices valid for pageCount. A pageCount of 0 means unknown, as
     * after a reset.
     */
    private data class Row(
        val pageCount: Int,
        val visited: Set<Int>,
        val pushed: Boolean,
        val openedAt: Long = 0,
        val lastPageIndex: Int? = null,
        val markedReadAt: Long? = null,
        val resetAt: Long? = null,
        val updatedAt: Long = 0,
        val starred: Boolean = false,
        /** Time [starred] was last changed, or `null` if it never was. */
        val starredChangedAt: Long? = null,
    ) {
        fun touched(): Row = copy(updatedAt = maxOf(updatedAt, System.currentTimeMillis()))
    }
}
