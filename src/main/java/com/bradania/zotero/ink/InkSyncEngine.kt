package com.bradania.zotero.ink

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.ui.AppPrefs
import org.json.JSONObject

/**
 * One round of ink sync over a [transport]: fetch → merge → maybe push.
 *
 *  - Merge via the core ([BradaniaCore.mergeInkRound]).
 *  - Content-equal merge = success, never a write.
 *  - Conflict (the version moved between fetch and push) → re-fetch,
 *    re-merge, retry up to [CONFLICT_RETRIES], then fail loudly.
 *  - Erasure circuit breaker: a merge that would erase at least
 *    [ERASURE_FRACTION] of a local doc with at least [ERASURE_FLOOR] strokes
 *    is HELD unless [Input.bypassErasureBreaker] is set.
 *  - Deleted-state safety: a missing remote doc with
 *    [InkSyncStateStore.State.lastPushedVersion] non-null is a deletion —
 *    nothing is pushed and the caller holds local mutations
 *    ([Outcome.remoteDeleted]).
 *  - Read-only: a push the transport refuses latches
 *    [InkSyncStateStore.State.readOnly]; later rounds pull but never push.
 *  - A remote generation above [CURRENT_SCHEMA], or one the transport
 *    couldn't read, makes the round pull-only.
 */
class InkSyncEngine(
    private val transport: InkTransport,
    private val documentId: String,
    private val stateStore: InkSyncStateStore? = null,
    /** The reading-state register synced through the same doc; null = not shared. */
    private val readingState: ReadingStateShare? = null,
) {
    /** Everything a sync round needs: the local doc and whether to skip the erasure breaker. */
    class Input(val local: ByteArray, val bypassErasureBreaker: Boolean = false)

    data class Outcome(
        /** The converged doc. */
        val doc: ByteArray,
        val pushed: Boolean,
        val message: String,
        val erasureHold: ErasureHold? = null,
        /** The remote doc was deleted after we pushed; nothing was pushed. */
        val remoteDeleted: Boolean = false,
        /** Read-only: rounds pull but never push. */
        val readOnly: Boolean = false,
        val itemTable: InkItemTable? = null,
        /** Local ink was not pushed because the remote holds a generation this build can't take over. */
        val heldForNewerSchema: Boolean = false,
        val itemsUnsent: Throwable? = null,
        /** Header of the last remote doc seen this round. */
        val remote: InkDeviceRecord.RemoteHeader? = null,
    ) {
        /** True when local content was left on this device instead of being sent. */
        val leftUnsent get() = itemsUnsent != null || readOnly
            || erasureHold != null || remoteDeleted || heldForNewerSchema
    }

    /** The shape of a held erasure, for the UI: [localLive] is the local
     * doc's stroke count and [erased] how many of those the merge would drop
     * without a matching remote twin (see [erasure]). */
    data class ErasureHold(val localLive: Int, val erased: Int)

    /** The reading-state slot of this device and how to adopt the merged state. */
    class ReadingStateShare(
        val deviceId: String,
        /** This device's entry, or null if there's nothing to send. */
        val localEntry: () -> String?,
        /** Adopt the merged reading state. */
        val adopt: (String) -> Unit,
    )

    suspend fun sync(local: ByteArray): Outcome = sync(Input(local))

    suspend fun sync(input: Input): Outcome {
        var latest: ByteArray? = null
        /**
         * Re-fetches update latest, so the header describes the last remote doc seen, not the
         * first.
         */
        return round(input) { latest = it }.copy(remote = InkDeviceRecord.RemoteHeader.of(latest))
    }

    private suspend fun round(input: Input, seen: (ByteArray?) -> Unit): Outcome {
        // Stamp our reading-state slot onto the local doc before any merge.
        var local = withReadingState(input.local)
        val state = stateStore?.get(documentId) ?: InkSyncStateStore.State()
        var remote = transport.fetch()
        seen(remote.mergedDoc)

        // A missing remote counts as a deletion only if this device has pushed before. Otherwise
        // the doc is new and may be created.
        if (remote.mergedDoc == null && state.lastPushedVersion != null) {
            // Deleted on the server since we last pushed: no recreate, the
            // caller holds its mutations.
            stateStore?.update(documentId) { it.copy(remoteDeleted = true) }
            return Outcome(local, pushed = false, message = "ink held (deleted on server)", remoteDeleted = true)
        }
        // The remote doc is back, so the stale deletion flag is cleared before merging.
        if (remote.mergedDoc != null && state.remoteDeleted) {
            stateStore?.update(documentId) { it.copy(remoteDeleted = false) }
        }

        var doc = local
        for (attempt in 0..CONFLICT_RETRIES) {
            // Unreadable generations on the server with no readable doc: pull-only.
            if (remote.unreadableGenerations > 0) {
                val remoteDoc = remote.mergedDoc
                // Some remote generations can't be read. The round is pull-only unless the merged
                // doc still loads.
                val readable = remoteDoc != null && BradaniaCore.inkLoad(remoteDoc) != null
                if (!readable) {
                    return Outcome(local, pushed = false, message = "ink ↓ (no generation on server this build reads)",
                        heldForNewerSchema = !isEmpty(local))
                }
            }
            doc = remote.mergedDoc?.let { BradaniaCore.mergeInkRound(local, it) } ?: local
            adoptReadingState(doc)

            // Erasure circuit breaker.
            if (remote.mergedDoc != null && !input.bypassErasureBreaker) {
                val (localLive, erased) = erasure(local, doc)
                val trivial = localLive < ERASURE_FLOOR
                // The erased > 0 check keeps a zero count from reaching the division. With 12
                // local strokes and 6 erased, 6 / 12 = 0.5 meets the fraction and the round is
                // held. With 9 local strokes, the round is below the floor and never held.
                val fractional = erased > 0 &&
                    erased.toDouble() / localLive >= ERASURE_FRACTION
                if (!trivial && fractional) {
                    return Outcome(local, pushed = false,
                        message = "ink held (would erase $erased of $localLive)",
                        erasureHold = ErasureHold(localLive, erased))
                }
            }

            val wire = NoteInk.forWire(doc)
            val remoteSchema = remote.mergedDoc?.let {
                // A doc without a "schema" field is taken as the current schema, so it never
                // forces pull-only. A body that isn't JSON throws out of the round.
                JSONObject(String(it, Charsets.UTF_8)).optInt("schema", CURRENT_SCHEMA)
            }
            if (remoteSchema != null && remoteSchema > CURRENT_SCHEMA) {
                // Local ink counts as held only when the wire form differs from what the server
                // already has.
                val held = remote.mergedDoc?.let { !sameContent(wire, it) } ?: false
                return Outcome(doc, pushed = false, message = "ink ↓ (newer schema on server)",
                    heldForNewerSchema = held)
            }
            if (remote.unreadableGenerations > 0) {
                val held = remote.mergedDoc?.let { !sameContent(wire, it) } ?: false
                return Outcome(doc, pushed = false, message = "ink ↓ (unreadable generation on server)",
                    heldForNewerSchema = held)
            }

            val rule = remote.mergedDoc?.let { pushRule(wire, it) }
            // Equal content ends the round without a write, even if the bytes differ.
            if (rule != null && rule.sameContent) {
                return Outcome(doc, pushed = false, message = "ink ✓")
            }
            // With no remote doc and nothing local, there is nothing to create.
            if (remote.mergedDoc == null && isEmpty(wire)) {
                return Outcome(doc, pushed = false, message = "ink —") // nothing to sync
            }
            if (state.readOnly) {
                return Outcome(doc, pushed = false, message = "ink ↓ (read-only)", readOnly = true)
            }

            val updateOnly = rule != null && rule.updateOnly
            // This flag is cleared by any later successful push.
            if (updateOnly && state.updateOnlyPushRefused) {
                return Outcome(doc, pushed = false, message = "ink ↓ (update-only push refused before)")
            }

            // Re-fetch right before the conditional push; if the version moved,
            // merge again on top of it.
            val fresh = transport.fetch()
            // On the last attempt a moved version is not merged again, and the round gives up
            // without pushing.
            if (fresh.version != remote.version && attempt >= CONFLICT_RETRIES) break
            if (fresh.version != remote.version && attempt < CONFLICT_RETRIES) {
                remote = fresh
                seen(remote.mergedDoc)
                // The next attempt merges the fresh remote onto the already merged doc, not onto
                // the original input.
                local = doc
                continue
            }

            try {
                val pushedVersion = transport.push(wire, fresh)
                stateStore?.update(documentId) {
                    it.copy(lastPushedVersion = pushedVersion, remoteDeleted = false, updateOnlyPushRefused = false)
                }
                return Outcome(doc, pushed = true, message = "ink ↑")
            } catch (e: InkTransportReadOnly) {
                // A refused update-only push sets only its own flag. Later rounds can still push
                // real content changes.
                return if (updateOnly) {
                    stateStore?.update(documentId) { it.copy(updateOnlyPushRefused = true) }
                    Outcome(doc, pushed = false, message = "ink ↓ (update-only push refused)")
                } else {
                    stateStore?.update(documentId) { it.copy(readOnly = true) }
                    Outcome(doc, pushed = false, message = "ink ↓ (read-only)", readOnly = true)
                }
            } catch (e: InkTransportConflict) {
                // Conflicts before the last attempt re-merge on the remote state. Without
                // e.current, that state is fetched again.
                if (attempt >= CONFLICT_RETRIES) throw e
                remote = e.current ?: transport.fetch()
                seen(remote.mergedDoc)
                local = doc
            }
        }
        error("ink sync gave up after $CONFLICT_RETRIES conflict retries")
    }

    /** True when the doc holds no strokes, notes, tombstones, reading state or paper card. */
    private fun isEmpty(doc: ByteArray): Boolean {
        val json = JSONObject(String(doc, Charsets.UTF_8))
        return (json.optJSONArray("pdf")?.length() ?: 0) == 0 &&
            (json.optJSONArray("reading")?.length() ?: 0) == 0 &&
            (json.optJSONArray("notes")?.length() ?: 0) == 0 &&
            (json.optJSONObject("tombstones")?.length() ?: 0) == 0 &&
            (json.optJSONObject("readingState")?.length() ?: 0) == 0 &&
            !json.has("paperCard")
    }

    /** Writes this device's reading-state entry into [doc]; on failure the doc is kept as is. */
    private fun withReadingState(doc: ByteArray): ByteArray {
        val share = readingState ?: return doc
        val entry = share.localEntry() ?: return doc
        // The entry is spliced in raw, so localEntry must return JSON text.
        val wrapped = "{\"deviceId\":" + JSONObject.quote(share.deviceId) + ",\"state\":" + entry + "}"
        // If the core rejects the entry, the round goes on without the reading-state slot.
        return runCatching { BradaniaCore.inkSetReadingState(doc, wrapped.toByteArray()) }.getOrDefault(doc)
    }

    /** Folds the reading state of the merged [doc] and hands the result to [ReadingStateShare.adopt]. */
    private fun adoptReadingState(doc: ByteArray) {
        val share = readingState ?: return
        // With no local entry, "{}" folds the merged doc's reading state alone.
        val fold = share.localEntry()?.let { "{\"local\":$it}" } ?: "{}"
        val folded = runCatching { BradaniaCore.inkFoldReadingState(doc, fold.toByteArray()) }.getOrNull() ?: return
        val merged = JSONObject(String(folded, Charsets.UTF_8)).optJSONObject("state") ?: return
        share.adopt(merged.toString())
    }

    companion object {
        /** Conflict retries before giving up. */
        const val CONFLICT_RETRIES = 3

        /** Erasure circuit breaker thresholds: both must hold. */
        const val ERASURE_FLOOR = 10
        const val ERASURE_FRACTION = 0.5

        private const val SCHEMA_PROBE_CARD =
            "{\"dropped\":0,\"fields\":{},\"madeAt\":\"2026-10-07T00:00:00Z\",\"modelID\":\"probe\",\"passages\":[]}"

        /** Tools drawn as themselves; anything else draws as the pen. */
        private val KNOWN_TOOLS = setOf("pen", "marker", "pencil")

        /** The newest ink schema this build writes: asked from the core, or
         * probed from an empty doc with and without a paper card. */
        val CURRENT_SCHEMA: Int by lazy {
            runCatching {
                // If the core can't report its schema, the schema is probed instead.
                JSONObject(String(BradaniaCore.inkSchema(), Charsets.UTF_8)).getInt("currentSchema")
            }.getOrNull() ?: run {
                val empty = BradaniaCore.inkEmpty("schema-probe")
                val carded = runCatching {
                    BradaniaCore.inkSetPaperCard(empty, SCHEMA_PROBE_CARD.toByteArray())
                }.getOrNull()
                // Setting a card may raise the schema, so the higher of the two values is taken. A
                // failed card probe counts as 0.
                maxOf(
                    JSONObject(String(empty, Charsets.UTF_8)).getInt("schema"),
                    carded?.let { JSONObject(String(it, Charsets.UTF_8)).getInt("schema") } ?: 0,
                )
            }
        }

        /**
         * Strokes the merge would erase, for the circuit breaker. A local
         * stroke missing from [merged] counts as erased unless the merged doc
         * holds a remote-only stroke of the same shape in the same group;
         * each such twin credits one drop. A group whose remote side has no
         * remote-only strokes counts all its drops.
         * Returns (local stroke count, erased count).
         */
        internal fun erasure(local: ByteArray, merged: ByteArray): Pair<Int, Int> {
            val localGroups = strokeGroups(local)
            val mergedGroups = strokeGroups(merged)
            val localIds = localGroups.values.flatten().mapTo(HashSet()) { it.getString("id") }
            val mergedIds = mergedGroups.values.flatten().mapTo(HashSet()) { it.getString("id") }
            var erased = 0
            for ((key, localStrokes) in localGroups) {
                // A stroke is dropped only when its id is gone from the whole merged doc. A stroke
                // that moved to another page or bucket is not counted.
                val dropped = localStrokes.filter { it.getString("id") !in mergedIds }
                if (dropped.isEmpty()) continue
                // Remote-only shape credits; each drop consumes one.
                val credits = HashMap<String, Int>()
                for (stroke in mergedGroups[key].orEmpty()) {
                    // Remote-only means the id appears nowhere in the local doc. Only those
                    // strokes can be a twin of a dropped local stroke.
                    if (stroke.getString("id") !in localIds) credits.merge(shapeKey(stroke), 1, Int::plus)
                }
                // If the merged group has no remote-only strokes, nothing can stand in for a drop,
                // so every drop counts.
                if (credits.isEmpty()) { erased += dropped.size; continue }
                for (stroke in dropped) {
                    val shape = shapeKey(stroke)
                    // Each drop of a shape spends one remote-only twin of that shape. With two
                    // local drops and one twin, one drop is credited and one counts as erased.
                    if ((credits[shape] ?: 0) > 0) credits[shape] = credits[shape]!! - 1 else erased++
                }
            }
            // The first value counts distinct ids across all groups, so a duplicated id counts
            // once.
            return localIds.size to erased
        }

        /** The drawn shape of a stroke: tool, color and the points relative
         * to the first one, rounded to 1/100. */
        internal fun shapeKey(stroke: JSONObject): String {
            // Unknown tools are keyed as "pen" to match how they are drawn, so twins drawn alike
            // still match.
            val key = StringBuilder().append(drawnTool(stroke.optString("tool"))).append('|')
                .append(stroke.optString("color")).append('|')
            val points = stroke.optJSONArray("points")
            // A stroke without points is keyed by tool and color alone, so any two such strokes
            // match.
            if (points == null || points.length() == 0) return key.toString()
            val first = points.getJSONObject(0)
            val x0 = first.optDouble("x", 0.0)
            val y0 = first.optDouble("y", 0.0)
            for (i in 0 until points.length()) {
                val point = points.getJSONObject(i)
                // Points are offset from the first point, so a stroke moved as a whole keeps its
                // key. For example, a first point (1.234, 2) and a second (1.5, 2.01) give
                // "0,0;27,1;".
                key.append(Math.round((point.optDouble("x", 0.0) - x0) * 100.0)).append(',')
                    .append(Math.round((point.optDouble("y", 0.0) - y0) * 100.0)).append(';')
            }
            return key.toString()
        }

        internal fun drawnTool(tool: String): String = if (tool in KNOWN_TOOLS) tool else "pen"

        /** Strokes grouped by "section:page-or-bucket" across the pdf and reading sections. */
        private fun strokeGroups(doc: ByteArray): Map<String, List<JSONObject>> {
            val json = JSONObject(String(doc))
            val groups = LinkedHashMap<String, MutableList<JSONObject>>()
            for ((section, bucketKey) in listOf("pdf" to "pageIndex", "reading" to "bucket")) {
                val buckets = json.optJSONArray(section) ?: continue
                for (i in 0 until buckets.length()) {
                    val bucket = buckets.getJSONObject(i)
                    val strokes = bucket.optJSONArray("strokes") ?: continue
                    // The key is built from the page index or bucket, for example "pdf:3". A
                    // missing value gives "pdf:null".
                    val key = "$section:${bucket.opt(bucketKey)}"
                    val group = groups.getOrPut(key) { ArrayList(strokes.length()) }
                    for (j in 0 until strokes.length()) group.add(strokes.getJSONObject(j))
                }
            }
            return groups
        }

        /** The core's comparison of [merged] and [remote]; null when the
         * core gives no answer or it can't be parsed. */
        internal fun pushRule(merged: ByteArray, remote: ByteArray): PushRule? {
            val raw = BradaniaCore.inkSameContent(merged, remote) ?: return null
            val rule = runCatching { JSONObject(String(raw)) }.getOrNull() ?: return null
            return PushRule(
                rule.optBoolean("sameContent"),
                rule.optBoolean("sameContentApartFromWhatThisBuildAdds"),
            )
        }

        /**
         * Byte-equal docs skip the core call.
         */
        internal fun sameContent(a: ByteArray, b: ByteArray): Boolean =
            a.contentEquals(b) || pushRule(a, b)?.sameContent == true

        internal fun sameContentApartFromWhatThisBuildAdds(a: ByteArray, b: ByteArray): Boolean =
            pushRule(a, b)?.updateOnly == true

        /** The reading-state share for a document; none for group documents. */
        fun readingShare(documentId: String, groupId: String?): ReadingStateShare? {
            // Group documents share no reading state.
            if (groupId != null) return null
            return ReadingStateShare(
                deviceId = AppPrefs.installId,
                localEntry = { ReadingStateStore.wireEntry(documentId) },
                adopt = { ReadingStateStore.adoptMerged(documentId, it) },
            )
        }

        class PushRule(val sameContent: Boolean, val updateOnly: Boolean)
    }
}
