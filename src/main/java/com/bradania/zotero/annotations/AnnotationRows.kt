package com.bradania.zotero.annotations

import org.json.JSONObject

/**
 * A pendingOp outside this set, or an absent one, never counts as owing a push.
 */
private val PENDING_OPS = setOf("create", "update", "delete")

/** Not tombstoned and not pending delete. */
fun JSONObject.isLiveAnnotation(): Boolean = !has("tombstonedAt") && optString("pendingOp") != "delete"

/** A row with a pending create, update or delete still to push. */
fun JSONObject.owesPush(): Boolean = optString("pendingOp") in PENDING_OPS

/** Number of live annotations (tombstoned and pending-delete rows excluded). */
fun liveAnnotationCount(root: JSONObject): Int = countRows(root) { it.isLiveAnnotation() }

/** Number of annotation rows that still owe a push. */
fun pendingPushCount(root: JSONObject): Int = countRows(root) { it.owesPush() }

private inline fun countRows(root: JSONObject, predicate: (JSONObject) -> Boolean): Int {
    // A missing annotations array counts as zero rows.
    val rows = root.optJSONArray("annotations") ?: return 0
    var count = 0
    for (i in 0 until rows.length()) {
        // A non-object entry throws here; buildRows turns that into a count of 0.
        if (predicate(rows.getJSONObject(i))) count++
    }
    return count
}
