package com.bradania.zotero.ink

import com.bradania.zotero.annotations.ZoteroSortIndex
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ListingTrust
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.util.concurrent.CancellationException
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Two-way sync for the ink drawn on top of the PDF: the strokes are
 * Zotero `annotation` child items of the open PDF's attachment.
 *
 * This class does not save anything: it returns the merged document in
 * [Outcome.doc] together with the updated [Outcome.table] for the caller
 * to persist.
 */
class ZoteroInkItemSync(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val groupId: String?,
    private val stateStore: InkSyncStateStore? = null,
    private val pageHeights: ZoteroSortIndex.PageHeights = ZoteroSortIndex.PageHeights.NONE,
) {
    data class Report(
        val pulled: Int,
        val created: Int,
        val updated: Int,
        val deleted: Int,
        val errors: List<String>,
        val firstError: Throwable? = null,
    ) {
        val changeCount: Int get() = pulled + created + updated + deleted

        val debugLine: String
            get() = buildString {
                append("ink items ↓$pulled ↑+$created/~$updated/-$deleted")
                if (errors.isNotEmpty()) append(" · fail ${errors.size}")
            }
    }

    data class Outcome(
        val doc: ByteArray,
        val report: Report,
        val table: InkItemTable,
    )

    /**
     * Lines stroke widths up in half-point steps: groupKey stores the doubled, rounded width here,
     * so a width of 2.3 becomes 5 and reads back as 2.5, while 0.1 becomes 0 and reads back as the
     * 0.5 floor.
     */
    data class GroupKey(val pageIndex: Int, val colorHex: String, val halfWidth: Int) {
        val width: Double get() = maxOf(halfWidth / 2.0, 0.5)
    }

    /**
     * Runs in fixed phases over one working copy of the document: drop duplicate linked strokes,
     * drop strokes whose items are confirmed gone, pull new or newer remote items, push deletes or
     * patches for items that lost strokes locally, then create items for unlinked strokes. Each
     * later phase re-parses `current` so it sees the edits of the phases before it.
     */
    suspend fun sync(input: ByteArray): Outcome {
        var current = input
        var pulled = 0
        var created = 0
        var updated = 0
        var deleted = 0
        val errors = mutableListOf<String>()
        var firstError: Throwable? = null

        // Keeps every failure message but only the first throwable, so the report can carry one
        // cause with all the texts.
        fun recordFailure(op: String, e: Throwable) {
            errors += "ink $op: ${e.message ?: e.javaClass.simpleName}"
            if (firstError == null) firstError = e
        }

        val listing = fetchRemote()
        val remote = listing.items.associateBy { it.key }
        // Copied into a mutable map so this run can add and drop versions without touching the
        // store; the copy goes back out only through the returned table.
        val versions = (stateStore?.get(attachmentKey)?.itemVersions.orEmpty()).toMutableMap()
        // A key counts as known if a local stroke carries it or a version was recorded for it, so
        // a remote item whose strokes were all erased locally is still tracked.
        val knownKeys = parseLocal(current).mapNotNull { it.zoteroKey }.toSet() + versions.keys
        // Sorted so the capped batch in goneKeys picks the same keys from run to run for the same
        // set.
        val absentKnown = knownKeys
            .filterNot { it in remote }
            .toSortedSet()
        val gone = goneKeys(absentKnown, knownKeys, listing)
        val pathCounts = remote.mapValues { (_, ink) -> drawablePathCount(ink.paths) }
        // Duplicates are judged against the remote drawable-path counts, so only items the listing
        // still returns are examined.
        val duplicateIds = duplicateStrokeIds(parseLocal(current), pathCounts)
        if (duplicateIds.isNotEmpty()) {
            duplicateIds.forEach { current = removeStroke(current, it) }
        }

        // Re-parsed after the duplicate removals, and this snapshot is the one the import loop
        // matches against.
        val local = parseLocal(current)
        val goneStrokes = local.filter { it.zoteroKey != null && it.zoteroKey in gone }
        if (goneStrokes.isNotEmpty()) {
            goneStrokes.forEach { current = removeStroke(current, it.id) }
            // Counts distinct gone items, not strokes: three strokes linked to one deleted item
            // add 1.
            pulled += goneStrokes.mapNotNull { it.zoteroKey }.toSet().size
        }
        // Dropping gone keys also forgets items that had no local strokes left.
        versions.keys.removeAll(gone)

        for (item in remote.values) {
            val linked = local.filter { it.zoteroKey == item.key }
            val known = versions[item.key]
            when {
                // No recorded version and no linked strokes leads to the import branch; a recorded
                // version at or above the remote one falls through every case and is left for the
                // next loop.
                known == null && linked.isNotEmpty() -> {
                    // First contact with an item already linked locally:
                    // take the remote version as the baseline and leave
                    // both sides alone.
                    versions[item.key] = item.version
                }
                known == null -> {
                    // Passes the local snapshot so an unlinked stroke drawn identically on the
                    // same page is linked rather than duplicated.
                    current = importItem(current, item, local)
                    pulled++
                    versions[item.key] = item.version
                }
                item.version > known -> {
                    // A newer remote version replaces the linked local strokes.
                    if (linked.isNotEmpty()) {
                        linked.forEach { current = removeStroke(current, it.id) }
                    }
                    // Passes no local strokes, so every drawable remote path is imported fresh
                    // instead of being matched to an unlinked stroke.
                    current = importItem(current, item, emptyList())
                    pulled++
                    versions[item.key] = item.version
                }
            }
        }

        // Items at a known version with more drawable paths than linked
        // local strokes: delete the item when nothing local is linked to
        // it, otherwise patch it from the linked local strokes.
        for (item in remote.values) {
            // Items imported by the loop above now have a version equal to the remote one and are
            // checked here too.
            val known = versions[item.key] ?: continue
            if (item.version > known) continue
            val linked = parseLocal(current).filter { it.zoteroKey == item.key }
            // Compares against drawable paths only, since import skips paths of fewer than two
            // points; an item with 3 drawable paths and 2 linked strokes is patched, one with 3
            // and 3 is left alone.
            if (linked.size >= drawablePathCount(item.paths)) continue
            // No linked stroke remains, so the item is deleted at its listed version and its
            // version entry is dropped only when the delete succeeds.
            if (linked.isEmpty()) {
                try {
                    deleteRetrying(item.key, item.version)
                    versions.remove(item.key)
                    deleted++
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    recordFailure("delete", e)
                }
                continue
            }
            try {
                // The page index and width come from the remote item; only the paths are rebuilt
                // from the linked local strokes.
                val patch = JSONObject()
                    .put("pageIndex", item.pageIndex)
                    .put("paths", pathsJson(linked.map { pdfPath(it.points) }))
                    .put("width", item.width)
                val stamped = ZoteroSortIndex.stamp(
                    JSONObject(String(BradaniaCore.zoteroInkPatch(patch.wire()))),
                    pageHeights,
                )
                // The version returned by the patch becomes the new baseline, so the next run does
                // not read its own write as a newer remote change.
                versions[item.key] = patchRetrying(item.key, stamped, item.version)
                updated++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordFailure("update", e)
            }
        }

        val unlinked = parseLocal(current).filter { it.zoteroKey == null && it.points.isNotEmpty() }
        // An insertion-ordered map, so items are created in the order their first strokes appear
        // in the document.
        val groups = linkedMapOf<GroupKey, MutableList<LocalStroke>>()
        for (stroke in unlinked) {
            // Strokes on the same page with the same RGB color and the same rounded width end up
            // in one new item.
            groups.getOrPut(groupKey(stroke.pageIndex, stroke.color, stroke.width)) { mutableListOf() }.add(stroke)
        }

        for ((key, strokes) in groups) {
            try {
                val item = JSONObject()
                    .put("parentItem", attachmentKey)
                    .put("pageIndex", key.pageIndex)
                    .put("paths", pathsJson(strokes.map { pdfPath(it.points) }))
                    .put("width", key.width)
                    .put("colorHex", key.colorHex)
                val stamped = ZoteroSortIndex.stamp(
                    JSONObject(String(BradaniaCore.zoteroInkWrite(item.wire()))),
                    pageHeights,
                )
                // One item is created per request, so a failure in one group is recorded and the
                // other groups still go ahead.
                val newKeys = client.createItems(listOf(stamped), groupId)
                val newKey = newKeys.firstOrNull()
                    ?: throw ZoteroDecodingException("Zotero returned no key for the ink item")
                // A failed version fetch records 0, and with that baseline any positive remote
                // version counts as newer on the next run.
                val version = runCatching { client.fetchItem(newKey, groupId).version }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrDefault(0)
                val keys = JSONObject()
                // Every stroke in the group is linked to the single new key.
                strokes.forEach { keys.put(it.id, newKey) }
                current = BradaniaCore.inkSetZoteroKeys(current, JSONObject().put("keys", keys).wire())
                versions[newKey] = version
                created++
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                recordFailure("create", e)
            }
        }

        // The table holds a snapshot of the versions map taken at return.
        return Outcome(
            doc = current,
            report = Report(pulled, created, updated, deleted, errors, firstError),
            table = InkItemTable(stateStore, attachmentKey, versions.toMap()),
        )
    }

    /**
     * Which of the known but unlisted keys are gone from Zotero: only
     * those a held-keys check confirms missing, at most
     * [GONE_CHECKS_PER_ROUND] per round. Any doubt leaves them in place.
     */
    private suspend fun goneKeys(absent: Set<String>, known: Set<String>, listing: RemoteListing): Set<String> {
        // With nothing absent, no verdict is needed and no request is made.
        if (absent.isEmpty()) return emptySet()
        val verdict = ListingTrust.verdict(known, listing.listedKeys, listing.answeredByNearer)
        // When the nearer Zotero answered the listing, nothing is taken for deleted this round,
        // whatever the absent count.
        if (verdict is ListingTrust.Verdict.AnsweredByNearer) {
            DiagnosticLog.record(
                "ink-items",
                "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: ${verdict.reasonCode}",
            )
            return emptySet()
        }
        // A listing that is not believed is only logged; the held-keys check below runs in either
        // case, so deletion always rests on that check.
        if (!verdict.allowsDeletion) {
            DiagnosticLog.record(
                "ink-items",
                "$attachmentKey listing not believed (${verdict.reasonCode}): asking zotero.org about ${absent.size} item(s)",
            )
        }
        // Keys left unasked are kept and asked again in a later round.
        val checked = absent.take(GONE_CHECKS_PER_ROUND)
        return try {
            // The attachment key goes along as a control, making each request at most
            // GONE_CHECKS_PER_ROUND + 1 = 50 keys.
            val held = client.heldKeys(listOf(attachmentKey) + checked, groupId)
            when {
                held.answeredByNearer -> {
                    DiagnosticLog.record(
                        "ink-items",
                        "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: the nearer Zotero answered",
                    )
                    emptySet()
                }
                // A missing attachment means the answer cannot be used to judge its children, so
                // no key is taken for gone.
                attachmentKey !in held.keys -> {
                    // The attachment itself missing from the answer makes
                    // the whole answer implausible.
                    DiagnosticLog.record(
                        "ink-items",
                        "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: the paper's attachment was not in the answer",
                    )
                    emptySet()
                }
                else -> {
                    // Only keys that were asked about and are missing from the held set count as
                    // gone; for example, 60 absent keys ask about 49, and if 45 come back held the
                    // result is 4 keys.
                    val gone = checked.filterNot { it in held.keys }.toSet()
                    // Logs only when something stays undecided: keys beyond the cap or keys still
                    // held.
                    if (absent.size > checked.size || gone.size < checked.size) {
                        DiagnosticLog.record(
                            "ink-items",
                            "$attachmentKey ${absent.size} known item(s) not listed: ${gone.size} gone, ${checked.size - gone.size} still held" +
                                (if (absent.size > checked.size) ", ${absent.size - checked.size} for a later round" else ""),
                        )
                    }
                    gone
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure other than cancellation keeps every absent key, to be asked again in a
            // later round.
            DiagnosticLog.record(
                "ink-items",
                "$attachmentKey ${absent.size} known item(s) not listed, none taken for deleted: not confirmed (${e.javaClass.simpleName})",
            )
            emptySet()
        }
    }

    private suspend fun fetchRemote(): RemoteListing {
        // Lists the attachment's `annotation` children.
        val response = client.childListing(attachmentKey, "annotation", groupId)
        val wire = JSONArray()
        for (item in response.items) {
            // Each listed item is passed on as key, version and its raw data object.
            wire.put(JSONObject().put("key", item.key).put("version", item.version).put("data", item.data))
        }
        val decoded = decodedInk(JSONArray(String(BradaniaCore.zoteroInkDecode(wire.toString().toByteArray()))))
        // The listed keys come from the raw response, so they can include items that did not
        // decode into ink.
        return RemoteListing(decoded, response.items.map { it.key }.toSet(), response.answeredByNearer)
    }

    /**
     * The key is required and a missing one throws; version and page default to 0, width to 2.0,
     * and an empty color string becomes null.
     */
    @Throws(JSONException::class)
    private fun decodedInk(decoded: JSONArray): List<RemoteInk> {
        val out = ArrayList<RemoteInk>(decoded.length())
        for (i in 0 until decoded.length()) {
            val item = decoded.getJSONObject(i)
            val paths = item.optJSONArray("paths") ?: JSONArray()
            out.add(
                RemoteInk(
                    key = item.getString("key"),
                    version = item.optInt("version"),
                    pageIndex = item.optInt("pageIndex"),
                    colorHex = item.optString("colorHex").takeIf(String::isNotEmpty),
                    width = item.optDouble("width", 2.0),
                    paths = (0 until paths.length()).map { p ->
                        paths.getJSONArray(p).let { vertex ->
                            (0 until vertex.length()).map { v -> vertex.getDouble(v) }
                        }
                    },
                )
            )
        }
        return out
    }

    /**
     * On a conflict, refetch the item and delete it at its current
     * version. An item that is already gone counts as deleted.
     */
    private suspend fun deleteRetrying(key: String, version: Int) {
        // A second conflict on the retried delete propagates to the caller, which records it as a
        // failed delete.
        try {
            client.deleteItem(key, version, groupId)
        } catch (e: ZoteroNotFoundException) {
            return
        } catch (e: ZoteroConflictException) {
            // A conflict means the item changed on the server; it is refetched only to learn the
            // version to delete at.
            val latest = try {
                client.fetchItem(key, groupId)
            } catch (notFound: ZoteroNotFoundException) {
                return
            }
            client.deleteItem(key, latest.version, groupId)
        }
    }

    /**
     * Returns the version the server reports after the patch, and a second conflict propagates to
     * the caller.
     */
    private suspend fun patchRetrying(key: String, patch: JSONObject, knownVersion: Int): Int {
        // One retry on a conflict, at the version the server reports or,
        // failing that, the refetched one.
        var version = knownVersion
        var retries = 0
        while (true) {
            try {
                return client.patchItem(key, patch, version, groupId)
            } catch (e: ZoteroConflictException) {
                if (retries >= 1) throw e
                retries++
                version = e.currentVersion ?: client.fetchItem(key, groupId).version
            }
        }
    }

    /**
     * Adds one pen stroke per drawable remote path, each tagged with the item's key, and links
     * matching unlinked strokes in a single key update at the end.
     */
    private fun importItem(
        doc: ByteArray,
        remote: RemoteInk,
        localStrokes: List<LocalStroke>,
    ): ByteArray {
        // A remote path equal to an unlinked local stroke's rounded path
        // links that stroke instead of importing a copy.
        val unlinked = localStrokes.filter { it.zoteroKey == null && it.pageIndex == remote.pageIndex }
        // Keyed by rounded flat path; when two unlinked strokes share a path, the later one wins
        // the key.
        val available = unlinked.associateBy({ pdfPath(it.points) }, { it }).toMutableMap()
        val keys = JSONObject()
        var current = doc
        // Uses the same 0.5 width floor as GroupKey.width.
        val width = maxOf(remote.width, 0.5)
        for (path in remote.paths) {
            // Fewer than four values means fewer than two points, which drawablePathCount also
            // leaves out.
            if (path.size < 4) continue
            val key = path.map { round3(it) }
            // Removing the match lets one local stroke link to at most one remote path.
            val match = available.remove(key)
            if (match != null) {
                keys.put(match.id, remote.key)
                continue
            }
            val points = JSONArray()
            // Reads values in pairs and drops a trailing odd value: [1, 2, 3, 4, 5] gives (1,2) at
            // t 0 and (3,4) at t 0.01, each at full pressure.
            for (i in 0 until path.size - 1 step 2) {
                points.put(JSONObject().put("x", path[i]).put("y", path[i + 1]).put("t", points.length() * 0.01).put("p", 1.0))
            }
            if (points.length() < 2) continue
            val stroke = JSONObject()
                .put("pageIndex", remote.pageIndex)
                .put("tool", "pen")
                .put("color", rgbaFromHex(remote.colorHex))
                .put("width", width)
                .put("points", points)
                .put("documentId", attachmentKey)
                .put("zoteroKey", remote.key)
            current = BradaniaCore.inkAddStroke(current, stroke.wire())
        }
        if (keys.length() > 0) {
            // Matched strokes are only relabelled, not redrawn, so their original points and
            // timing stay.
            current = BradaniaCore.inkSetZoteroKeys(current, JSONObject().put("keys", keys).wire())
        }
        return current
    }

    private fun removeStroke(doc: ByteArray, strokeId: String): ByteArray =
        BradaniaCore.inkRemoveStroke(doc, JSONObject().put("strokeId", strokeId).wire())

    private fun pathsJson(paths: List<List<Double>>): JSONArray =
        JSONArray(paths.map { JSONArray(it) })

    private fun JSONObject.wire(): ByteArray = toString().toByteArray()

    /**
     * A stroke as read from the local document, with its point list reduced to x and y.
     */
    data class LocalStroke(
        val id: String,
        val pageIndex: Int,
        val zoteroKey: String?,
        val color: String,
        val width: Double,
        val points: List<Pair<Double, Double>>,
    )

    /**
     * The decoded ink items together with every key the listing returned and where the answer came
     * from.
     */
    class RemoteListing(
        val items: List<RemoteInk>,
        val listedKeys: Set<String>,
        /** The listing was answered by the nearer Zotero. */
        val answeredByNearer: Boolean,
    )

    /**
     * One decoded annotation item with its paths as flat coordinate lists.
     */
    data class RemoteInk(
        val key: String,
        val version: Int,
        val pageIndex: Int,
        val colorHex: String?,
        val width: Double,
        val paths: List<List<Double>>,
    )

    /**
     * Holds the pure helpers shared by sync and its matching; none of them touch the client.
     */
    companion object {
        /** Most unlisted keys asked about per round. */
        const val GONE_CHECKS_PER_ROUND = 49
        /** Paths whose coordinates all differ by at most this are the same drawing. */
        private const val SAME_POINT_TOLERANCE = 0.05
        /** Paths longer than this are thinned by a whole-number step. */
        const val MAX_PATH_POINTS = 200

        // Reads the `pdf` page array; a document without it has no strokes, a page without
        // `strokes` is skipped, and a missing page index, stroke id or point coordinate throws.
        internal fun parseLocal(doc: ByteArray): List<LocalStroke> {
            val pages = JSONObject(String(doc)).optJSONArray("pdf") ?: return emptyList()
            val out = mutableListOf<LocalStroke>()
            for (p in 0 until pages.length()) {
                val page = pages.getJSONObject(p)
                val pageIndex = page.getInt("pageIndex")
                val strokes = page.optJSONArray("strokes") ?: continue
                for (i in 0 until strokes.length()) {
                    val s = strokes.getJSONObject(i)
                    val points = s.optJSONArray("points") ?: JSONArray()
                    out.add(
                        LocalStroke(
                            id = s.getString("id"),
                            pageIndex = pageIndex,
                            zoteroKey = s.optString("zoteroKey").takeIf(String::isNotEmpty),
                            color = s.optString("color", "#000000ff"),
                            width = s.optDouble("width", 2.0),
                            points = (0 until points.length()).map { v ->
                                val point = points.getJSONObject(v)
                                Pair(point.getDouble("x"), point.getDouble("y"))
                            },
                        )
                    )
                }
            }
            return out
        }

        /**
         * Flattens the points to x,y pairs rounded to three decimals,
         * thinned past [MAX_PATH_POINTS]; the last point is always kept.
         */
        internal fun pdfPath(points: List<Pair<Double, Double>>): List<Double> {
            if (points.isEmpty()) return emptyList()
            // The step is the whole-number quotient, so 450 points give step 2: indices 0, 2, …,
            // 448 and then the last index 449, 226 points in all.
            val step = maxOf(1, points.size / MAX_PATH_POINTS)
            val out = ArrayList<Double>((points.size / step + 2) * 2)
            var index = 0
            while (true) {
                val (x, y) = points[index]
                out.add(round3(x))
                out.add(round3(y))
                if (index == points.lastIndex) break
                // Clamping to the last index is what keeps the final point when the step
                // overshoots it.
                index = minOf(index + step, points.lastIndex)
            }
            // A lone point becomes a short segment.
            if (out.size == 2) {
                // For example, a single point (1.0, 2.0) becomes [1.0, 2.0, 1.1, 2.0], which
                // passes the four-value drawable test.
                out.add(round3(out[0] + 0.1))
                out.add(out[1])
            }
            return out
        }

        // Rounds to three decimals with Math.round, so 1.23456 becomes 1.235; path matching in
        // importItem relies on both sides using this rounding.
        internal fun round3(value: Double): Double = Math.round(value * 1000.0) / 1000.0

        /** Paths with at least two points. */
        internal fun drawablePathCount(paths: List<List<Double>>): Int =
            paths.count { it.size >= 4 }

        /**
         * Ids of linked strokes repeating a path already kept for the
         * same item, looked at only where the item has more linked
         * strokes than drawable paths.
         */
        internal fun duplicateStrokeIds(
            local: List<LocalStroke>,
            pathCounts: Map<String, Int>,
        ): Set<String> {
            val duplicates = linkedSetOf<String>()
            // Only linked strokes whose key has a remote path count are examined, and only when
            // they outnumber that item's drawable paths.
            for ((key, strokes) in local.filter { it.zoteroKey != null }.groupBy { it.zoteroKey!! }) {
                val remoteCount = pathCounts[key] ?: continue
                if (strokes.size <= remoteCount) continue
                val keepers = mutableListOf<List<Double>>()
                // Longer strokes are kept first, with the id breaking ties, so the stroke that
                // survives is the same on every run.
                val order = compareByDescending<LocalStroke> { it.points.size }.thenBy { it.id }
                for (stroke in strokes.sortedWith(order)) {
                    val path = pdfPath(stroke.points)
                    if (keepers.any { samePath(it, path) }) {
                        duplicates += stroke.id
                    } else {
                        keepers += path
                    }
                }
            }
            return duplicates
        }

        // Paths match only with equal length and every coordinate within 0.05, so a thinned path
        // never matches an unthinned one.
        private fun samePath(a: List<Double>, b: List<Double>): Boolean =
            a.size == b.size && a.indices.all { abs(a[it] - b[it]) <= SAME_POINT_TOLERANCE }

        // Two strokes of widths 2.1 and 2.2 both round to 4 and share a group; 2.3 rounds to 5 and
        // does not.
        internal fun groupKey(pageIndex: Int, colorRgba: String, width: Double): GroupKey =
            GroupKey(pageIndex, rgbHex(colorRgba), Math.round(width * 2.0).toInt())

        // Accepts six or eight hex digits and keeps the first six in lower case, so "#FF0000CC"
        // becomes "#ff0000"; anything else becomes "#333333".
        internal fun rgbHex(color: String): String {
            val hex = color.removePrefix("#").lowercase()
            return if ((hex.length == 6 || hex.length == 8) && hex.toLongOrNull(16) != null) {
                "#" + hex.substring(0, 6)
            } else {
                "#333333"
            }
        }

        // Only a six-digit hex color is accepted, with an opaque alpha added, so "#3366CC" becomes
        // "#3366ccff"; null or any other form, including eight digits, becomes "#333333ff".
        internal fun rgbaFromHex(hex: String?): String {
            val bare = hex?.removePrefix("#")?.lowercase()
            return if (bare != null && bare.length == 6 && bare.toLongOrNull(16) != null) {
                "#$bare" + "ff"
            } else {
                "#333333ff"
            }
        }
    }
}
