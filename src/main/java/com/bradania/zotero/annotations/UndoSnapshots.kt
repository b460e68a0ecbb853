package com.bradania.zotero.annotations

import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/**
 * Helpers for reverting annotation rows to an undo snapshot. They are pure over their
 * inputs (the Core call is injectable), so every rule can be exercised on plain JSON docs.
 */
internal object UndoSnapshots {

    /** Applies one op to a doc through [BradaniaCore.syncApply] and returns the resulting doc. */
    val coreApply: (ByteArray, ByteArray) -> ByteArray = { doc, op ->
        JSONObject(BradaniaCore.syncApply(doc, op).toString(Charsets.UTF_8)).getString("doc").toByteArray(Charsets.UTF_8)
    }

    /** True when the report pulled rows or met conflicts, so annotation rows may have
     *  changed behind the undo. */
    fun spentBy(report: AnnotationSyncEngine.Report): Boolean = report.pulled > 0 || report.conflicts > 0

    /** Rows that carry a Mendeley identity and have nothing left to push, as
     *  local id -> (remoteId, ackedRemoteModified or else lastModified). */
    fun syncedRows(doc: ByteArray): Map<String, Pair<String, String?>> =
        runCatching {
            // An unreadable doc or a missing array yields an empty map.
            val array = JSONObject(doc.toString(Charsets.UTF_8)).optJSONArray("annotations") ?: return@runCatching emptyMap()
            (0 until array.length()).mapNotNull { index ->
                val row = array.getJSONObject(index)
                val remote = row.optString("mendeleyId").ifEmpty { null } ?: return@mapNotNull null
                if (row.owes) return@mapNotNull null
                // Empty strings count as absent, so the timestamp is null when neither key has a
                // value.
                row.optString("id") to (remote to row.optString("ackedRemoteModified").ifEmpty { row.optString("lastModified").ifEmpty { null } })
            }.toMap()
        }.getOrDefault(emptyMap())

    /**
     * Re-applies the sync identity recorded in [synced] to [snapshot]: pushes one markSynced
     * op through [apply] for every synced row that still owes a push or whose mendeleyId
     * differs. An op that fails to apply leaves the doc as it was.
     */
    fun markSynced(
        snapshot: ByteArray,
        synced: Map<String, Pair<String, String?>>,
        apply: (ByteArray, ByteArray) -> ByteArray = coreApply,
    ): ByteArray {
        // With no synced rows, the snapshot is returned without being parsed.
        if (synced.isEmpty()) return snapshot
        var out = snapshot
        val array = runCatching { JSONObject(out.toString(Charsets.UTF_8)).optJSONArray("annotations") }.getOrNull() ?: return snapshot
        for (index in 0 until array.length()) {
            val row = array.getJSONObject(index)
            val local = row.optString("id")
            val (remote, acked) = synced[local] ?: continue
            // A row that owes nothing and already has this mendeleyId gets no op.
            if (!row.owes && row.optString("mendeleyId") == remote) continue // already agrees
            val payload = JSONObject().put("op", "markSynced").put("localId", local)
                .put("remoteId", remote).putOpt("lastModified", acked)
            // A failed op is swallowed, so out keeps the last doc that applied and later rows
            // still get their ops.
            runCatching { out = apply(out, payload.toString().toByteArray(Charsets.UTF_8)) }
        }
        return out
    }

    /** Ids whose content differs between two docs, including rows present in only one.
     *  Rows are compared in canonical form, so key order does not matter. */
    fun changedRows(before: ByteArray, after: ByteArray): Set<String> {
        val old = rowsById(before)
        val new = rowsById(after)
        // An id present in only one doc always counts as changed.
        return (old.keys + new.keys).filterTo(HashSet()) { id ->
            val oldRow = old[id]
            val newRow = new[id]
            oldRow == null || newRow == null || canonical(oldRow) != canonical(newRow)
        }
    }

    /**
     * Undo the [changed] rows against the live [doc]: each changed row takes its state from
     * [snapshot] (and is dropped when the snapshot lacks it), except a live tombstoned row
     * that was alive in [before], which stays as it is. Rows with a mendeleyId keep their
     * live sync state on the reverted row. Unchanged rows and everything outside the
     * annotations array are kept as they are live.
     */
    fun rowLevel(doc: ByteArray, snapshot: ByteArray, before: ByteArray, changed: Set<String>): ByteArray {
        if (changed.isEmpty()) return doc
        // Unlike the other helpers, an unreadable live doc throws here instead of falling back.
        val root = JSONObject(doc.toString(Charsets.UTF_8))
        val liveRows = root.optJSONArray("annotations") ?: JSONArray()
        val snapById = rowsById(snapshot)
        val beforeById = rowsById(before)
        val merged = JSONArray()
        val handled = HashSet<String>()
        for (index in 0 until liveRows.length()) {
            val row = liveRows.getJSONObject(index)
            val id = row.optString("id")
            // Every live id is recorded, changed or not, so the second loop only picks up rows
            // absent from the live doc.
            handled.add(id)
            if (id in changed) {
                // The == true makes a row missing from before, or already tombstoned there, fall
                // through to the snapshot revert.
                if (row.tombstoned && beforeById[id]?.let { b -> !b.tombstoned } == true) {
                    // A row that died after the pre-doc stays as it is live.
                } else {
                    val snapRow = snapById[id]
                    if (snapRow != null) {
                        // The live sync keys win over the snapshot's, so the reverted row keeps
                        // the server identity and pending state it has now.
                        merged.put(if (row.optString("mendeleyId").isNotEmpty()) snapRow.withSyncStateOf(row) else snapRow)
                        continue
                    }
                    continue// the undo deleted it outright
                }
            }
            merged.put(row)
        }
        for (id in changed) {
            if (id !in handled) {
                // Changed rows missing from the live doc come back from the snapshot.
                snapById[id]?.let { merged.put(it) }
            }
        }
        // Live rows keep their order, and restored rows are appended after them.
        root.put("annotations", merged)
        return root.toString().toByteArray(Charsets.UTF_8)
    }

    /** A reverted snapshot and the (new id, old id) renames made while building it. */
    class Revert(val snapshot: ByteArray, val renames: List<Pair<String, String>>)

    /**
     * Adjusts [snapshot] for rows whose remote id the live [doc] lists in
     * suppressedRemoteAnnotationIDs:
     *
     * - a snapshot row that is tombstoned in the live doc, owes nothing there and whose live
     *   mendeleyId is suppressed is recreated under a fresh id (from [mint]), loses its server
     *   identity and is marked for create; the rename is recorded as (new id, old id);
     * - a snapshot row that still carries a suppressed mendeleyId while the live row has none
     *   (or is missing) loses its server identity and takes the live pendingOp, or create.
     *
     * Returns the snapshot unchanged when nothing applies or a doc cannot be read.
     */
    fun recreatingSentDeletes(doc: ByteArray, snapshot: ByteArray, mint: () -> String = { UUID.randomUUID().toString() }): Revert {
        val suppressed = runCatching { JSONObject(doc.toString(Charsets.UTF_8)) }.getOrNull()?.optJSONArray("suppressedRemoteAnnotationIDs")
            ?.let { array -> (0 until array.length()).mapTo(HashSet()) { array.optString(it) } } ?: emptySet()
        if (suppressed.isEmpty()) return Revert(snapshot, emptyList())
        // These rows come from the live doc, not from the snapshot.
        val beforeById = runCatching { JSONObject(doc.toString(Charsets.UTF_8)).optJSONArray("annotations") }
            .getOrNull()?.let { rowsById(it) } ?: emptyMap()
        val revertDoc = runCatching { JSONObject(snapshot.toString(Charsets.UTF_8)) }.getOrNull()
            ?: return Revert(snapshot, emptyList())
        val rows = revertDoc.optJSONArray("annotations") ?: return Revert(snapshot, emptyList())
        val renames = ArrayList<Pair<String, String>>()
        var reopened = false
        for (index in 0 until rows.length()) {
            val row = rows.getJSONObject(index)
            // Rows already tombstoned in the snapshot are never recreated or reopened.
            if (row.tombstoned) continue
            val rowId = row.optString("id")
            val before = beforeById[rowId]
            // A row needs recreating only when the live copy is tombstoned and its delete has
            // already been pushed.
            if (before != null && before.tombstoned && !before.owes) {
                val remoteId = before.optString("mendeleyId")
                if (remoteId.isNotEmpty() && remoteId in suppressed) {
                    // Recreate under a fresh id with no server identity.
                    val freshId = "$rowId~recreated-${mint()}"
                    row.put("id", freshId)
                    row.put("pendingOp", "create")
                    for (key in SERVER_ID) row.remove(key)
                    renames.add(freshId to rowId)
                    continue
                }
            }
            val remoteId = row.optString("mendeleyId")
            if (remoteId.isNotEmpty() && remoteId in suppressed) {
                // The live row still has an identity of its own: leave this one alone.
                if (before != null && before.optString("mendeleyId").isNotEmpty()) continue
                for (key in SERVER_ID) row.remove(key)
                // An empty or missing live pendingOp falls back to "create".
                row.put("pendingOp", before?.optString("pendingOp")?.ifEmpty { null } ?: "create")
                reopened = true
            }
        }
        // When nothing was touched, the original snapshot bytes are returned rather than a
        // re-serialized copy.
        if (renames.isEmpty() && !reopened) return Revert(snapshot, emptyList())
        return Revert(revertDoc.toString().toByteArray(Charsets.UTF_8), renames)
    }

    /** A copy of this row whose [SYNC_STATE] keys are taken from [cur]; keys [cur] lacks
     *  are removed. */
    private fun JSONObject.withSyncStateOf(cur: JSONObject): JSONObject {
        // Working on a re-parsed copy leaves the snapshot row in snapById unmodified.
        val merged = JSONObject(toString())
        for (key in SYNC_STATE) {
            if (cur.has(key)) merged.put(key, cur.get(key)) else merged.remove(key)
        }
        return merged
    }

    /** Keys that tie a row to its server copy. */
    private val SERVER_ID = listOf("mendeleyId", "ackedRemoteModified", "conflictKind")

    /** The sync-state keys carried over when a cloud-backed row is rolled back. */
    private val SYNC_STATE = listOf("mendeleyId", "pendingOp", "lastModified", "ackedRemoteModified", "conflictKind")

    /**
     * A row owes a push only when pendingOp is non-empty and not "none"; a missing key and "none"
     * both mean nothing is queued.
     */
    private val JSONObject.owes: Boolean get() = optString("pendingOp").let { it.isNotEmpty() && it != "none" }

    /**
     * A tombstonedAt key holding JSON null still counts as alive.
     */
    private val JSONObject.tombstoned: Boolean get() = has("tombstonedAt") && !isNull("tombstonedAt")

    private fun rowsById(doc: ByteArray): Map<String, JSONObject> = runCatching {
        val array = JSONObject(doc.toString(Charsets.UTF_8)).optJSONArray("annotations") ?: return@runCatching null
        rowsById(array)
    }.getOrNull().orEmpty()

    /**
     * Duplicate ids keep the last row, and rows without an id all share the key "".
     */
    private fun rowsById(array: JSONArray): Map<String, JSONObject> =
        (0 until array.length()).map { array.getJSONObject(it) }.associateBy { it.optString("id") }

    /** Key-order-independent canonical form of a JSON value. */
    private fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted().joinToString(",", "{", "}") { key ->
            "${JSONObject.quote(key)}:${canonical(value.opt(key))}"
        }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        else -> "$value" // numbers, booleans, null
    }
}
