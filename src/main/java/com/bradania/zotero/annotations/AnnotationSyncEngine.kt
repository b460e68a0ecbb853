package com.bradania.zotero.annotations

import android.content.Context
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.sync.SyncFailureStatus
import com.bradania.zotero.zotero.ListingTrust
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroRefusal
import com.bradania.zotero.zotero.isPermanentZoteroFailure
import com.bradania.zotero.zotero.zoteroRefusal
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * One annotation sync round between a paper's annotation document and the Zotero annotation
 * items under its attachment: pull (merge remote edits, carry remote deletions through), push
 * (create, update, delete what the document owes), then repair the listed items' sort index.
 *
 * Nothing is saved here: the round's document comes back in [Outcome.doc] for the caller to
 * commit. A failed listing throws out of the whole round; a failed write is counted in the
 * [Report] and the other writes go on.
 */
class AnnotationSyncEngine private constructor(
    /** The client the round talks through. */
    val client: ZoteroClient,
    private val attachmentKey: String,
    /** The group library, or null for the personal one. */
    val groupId: String?,
    private val heights: ZoteroSortIndex.PageHeights,
    private val refusals: HeldRefusals,
) {
    /** What one round did and what it left. */
    class Report internal constructor(
        val created: Int = 0,
        val updated: Int = 0,
        val deleted: Int = 0,
        /** Remote edits, additions and deletions taken into the document. */
        val pulled: Int = 0,
        /** Rows that met a remote change while a local one was pending. */
        val conflicts: Int = 0,
        /** Writes that failed, permanently or not. */
        val pushFailures: Int = 0,
        /** Failed writes that may pass on a later round. */
        val transientFailures: Int = 0,
        /** Failed writes that will fail again until something on the account changes. */
        val permanentPushFailures: Int = 0,
        /** Transient failures that met no network or an unreachable server. */
        val linePushFailures: Int = 0,
        /** The line failures met no network at all. */
        val lineOffline: Boolean = false,
        /** Writes the library refused, or held back by an earlier refusal. */
        val refusedWrites: Int = 0,
        /** Owed writes that did not reach the library this round. */
        val unsentWrites: Int = 0,
        /** The listing was not believed about the items it left out: no deletions pulled. */
        val pullDistrusted: Boolean = false,
        /** The first refused write's failure in this round. */
        val firstRejection: Throwable? = null,
        /** The refusal that held writes back without their being sent. */
        val heldRefusal: ZoteroRefusal? = null,
        /** The first failed write's message. */
        val firstPushError: String? = null,
        /** The first failed write's status. */
        internal val firstPushStatus: SyncFailureStatus? = null,
    ) {
        /** A short technical summary: "annotations ↓2 ↑+1/~0/-0 · conflicts 0 · fail 0". */
        val debugLine: String
            get() = "annotations ↓$pulled ↑+$created/~$updated/-$deleted · conflicts $conflicts · fail $pushFailures" +
                (if (refusedWrites > 0) " · refused $refusedWrites" else "") +
                (if (pullDistrusted) " · listing distrusted" else "")
    }

    /** The round's document and its report. */
    class Outcome(val doc: ByteArray, val report: Report)

    /**
     * Runs one round on [bytes]. With [whenOnline] the writes an earlier refusal holds back are
     * sent again; otherwise they stay held and count as refused.
     */
    suspend fun sync(bytes: ByteArray, whenOnline: Boolean): Outcome {
        // ── Pull: the attachment's annotation children, decoded to document rows.
        val listing = client.childListing(attachmentKey, "annotation", groupId)
        val wire = JSONArray()
        for (item in listing.items) wire.put(JSONObject().put("key", item.key).put("version", item.version).put("data", item.data))
        val remotes = BradaniaCore.zoteroAnnotationsDecode(wire.toString().toByteArray())
        val merged = JSONObject(String(BradaniaCore.syncMergeRemote(bytes, remotes, listing.answeredByNearer)))
        var doc = merged.getString("doc").toByteArray()
        var pulled = merged.optInt("pulled")
        var conflicts = merged.optInt("conflicts")

        // Deletions are taken only from a listing that may be believed about what it leaves out.
        val known = remoteKeys(doc)
        val verdict = ListingTrust.verdict(known, listing.items.mapTo(HashSet()) { it.key }, listing.answeredByNearer)
        if (verdict.allowsDeletion) {
            val planned = JSONObject(String(BradaniaCore.syncPlanDeletes(doc, remotes)))
            doc = planned.getString("doc").toByteArray()
            pulled += planned.getJSONArray("deleted").length()
            conflicts += planned.getJSONArray("conflicts").length()
        } else {
            DiagnosticLog.record("annotations", "$attachmentKey listing not believed (${verdict.reasonCode}): no deletions pulled")
        }

        // ── Push: creates, updates, then deletes, one write each.
        val push = Push()
        val held = refusals.held().takeUnless { whenOnline }
        val pending = JSONArray(String(BradaniaCore.syncPendingPushes(doc)))
        for (i in 0 until pending.length()) {
            val owed = pending.getJSONObject(i)
            if (held != null) {
                push.refused++
                continue
            }
            doc = try {
                write(doc, owed).also { push.sent(owed.getString("op")) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                push.failed(e)
                doc
            }
        }
        if (push.reached) refusals.clear()
        push.firstRejection?.zoteroRefusal()?.let(refusals::hold)

        // ── Sort index: listed items whose annotationSortIndex needs repair.
        val repair = SortIndexRepair(heights, AnnotationSyncEngineRepairWriter(this), stopOn = { it.isPermanentZoteroFailure() })
        repair.run(listing.items.map { SortIndexRepair.Item(it.key, it.version, it.data) }) { key, cause ->
            DiagnosticLog.recordFailure("annotations", "sort index of $key not repaired", cause.javaClass.simpleName)
        }

        return Outcome(
            doc,
            Report(
                created = push.created, updated = push.updated, deleted = push.deleted,
                pulled = pulled, conflicts = conflicts,
                pushFailures = push.transient + push.permanent,
                transientFailures = push.transient,
                permanentPushFailures = push.permanent,
                linePushFailures = push.line,
                lineOffline = push.offline,
                refusedWrites = push.refused,
                unsentWrites = push.transient,
                pullDistrusted = !verdict.allowsDeletion,
                firstRejection = push.firstRejection,
                heldRefusal = held,
                firstPushError = push.firstError?.let { it.message ?: it.javaClass.simpleName },
                firstPushStatus = push.firstError?.let { SyncFailureStatus.of(it) },
            ),
        )
    }

    /** Sends one owed write `{localId, op, remoteId?, version?}` and returns the document that records it. */
    private suspend fun write(doc: ByteArray, owed: JSONObject): ByteArray {
        val localId = owed.getString("localId")
        val mark = JSONObject().put("localId", localId)
        when (owed.getString("op")) {
            "create" -> {
                val body = ZoteroSortIndex.stamp(json(BradaniaCore.syncCreateBody(doc, wire(mark.put("parentItem", attachmentKey)))), heights)
                val key = client.createItems(listOf(body), groupId).firstOrNull()
                    ?: throw ZoteroDecodingException("Zotero returned no key for annotation $localId")
                // A failed read of the new item leaves its version to the next pull.
                val item = runCatching { client.fetchItem(key, groupId) }.getOrNull()
                mark.put("op", "markSynced").put("remoteId", key)
                item?.let { mark.put("version", it.version).put("lastModified", it.data.optString("dateModified")) }
            }
            "update" -> {
                val body = json(BradaniaCore.syncUpdateBody(doc, wire(mark)))
                val key = body.remove("key") as String
                // The version goes as the write's precondition, not in the body.
                body.remove("version")
                val version = client.patchItem(key, ZoteroSortIndex.stamp(body, heights), owed.optInt("version"), groupId)
                mark.put("op", "markSynced").put("remoteId", key).put("version", version)
            }
            else -> {
                client.deleteItem(owed.getString("remoteId"), owed.optInt("version"), groupId)
                mark.put("op", "markDeleted")
            }
        }
        return JSONObject(String(BradaniaCore.syncApply(doc, wire(mark)))).getString("doc").toByteArray()
    }

    /** The counts of one round's writes. */
    private class Push {
        var created = 0
        var updated = 0
        var deleted = 0
        var transient = 0
        var permanent = 0
        var line = 0
        var offline = false
        var refused = 0
        var firstError: Throwable? = null
        var firstRejection: Throwable? = null

        /** Some write reached the library. */
        val reached: Boolean get() = created + updated + deleted > 0

        fun sent(op: String) {
            when (op) {
                "create" -> created++
                "update" -> updated++
                else -> deleted++
            }
        }

        fun failed(e: Exception) {
            if (firstError == null) firstError = e
            if (e.isPermanentZoteroFailure()) {
                permanent++
                if (e.zoteroRefusal() != null) {
                    refused++
                    if (firstRejection == null) firstRejection = e
                }
                return
            }
            transient++
            val kind = SyncFailureKind.of(e)
            if (kind.clearsOnItsOwn) {
                line++
                offline = offline || kind == SyncFailureKind.OFFLINE
            }
        }
    }

    /**
     * The refusal that holds a library's writes back until a round that sends them anyway
     * succeeds, kept per account and library across rounds and restarts.
     */
    private class HeldRefusals(context: Context, accountId: String, groupId: String?) {
        private val prefs = context.getSharedPreferences("annotation_sync_$accountId", Context.MODE_PRIVATE)
        private val key = "refusal_${groupId ?: "personal"}"

        fun held(): ZoteroRefusal? = prefs.getString(key, null)?.let { name -> ZoteroRefusal.entries.firstOrNull { it.name == name } }

        fun hold(refusal: ZoteroRefusal) = prefs.edit().putString(key, refusal.name).apply()

        fun clear() = prefs.edit().remove(key).apply()
    }

    companion object {
        /** The engine for one paper: the annotation children of [attachmentKey] in [groupId]'s library. */
        fun forPaper(
            client: ZoteroClient,
            attachmentKey: String,
            groupId: String?,
            heights: ZoteroSortIndex.PageHeights,
            appContext: Context,
            accountId: String,
        ): AnnotationSyncEngine =
            AnnotationSyncEngine(client, attachmentKey, groupId, heights, HeldRefusals(appContext, accountId, groupId))

        /** The remote keys the document's standing rows are bound to. */
        private fun remoteKeys(doc: ByteArray): Set<String> {
            val rows = JSONObject(String(doc)).optJSONArray("annotations") ?: return emptySet()
            return (0 until rows.length()).map { rows.getJSONObject(it) }
                .filterNot { it.has("tombstonedAt") }
                .mapNotNullTo(HashSet()) { it.optString("mendeleyId").ifEmpty { null } }
        }

        private fun json(bytes: ByteArray) = JSONObject(String(bytes))

        private fun wire(json: JSONObject) = json.toString().toByteArray()
    }
}
