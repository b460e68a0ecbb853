package com.bradania.zotero.annotations

import android.graphics.RectF
import android.os.Build
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.Milestones
import com.bradania.zotero.observability.ReadingTally
import com.bradania.zotero.text.CjkText
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.util.SidecarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * One document's annotations: the rows the overlay paints, the history rows the panel lists,
 * and the pending-push count, plus every operation that changes them.
 *
 * Threading:
 * - [lock] guards every operation that reads, writes or publishes the document; it is held
 *   around the store call and the publication.
 * - State only ever changes here, via [publish].
 *
 * Sync: [beginSync] starts the pass and returns its base under one lock grant; [finishSync]
 * commits the outcome and replays. A replay that brought in more edits than this side made
 * during the pass counts as a foreign change.
 */
class AnnotationDocModel(private val store: AnnotationSidecarStore?) {

    /** The document currently on screen; null until loaded. */
    var doc: ByteArray? = null
        /**
         * Written only by [publish].
         */
        private set

    /** Whether edits persist (a store backs this model). */
    val persistent: Boolean get() = store != null

    /** Fired after a change is published. */
    var onChanged: (() -> Unit)? = null

    /** Fired with the previous document before a recorded edit is published. */
    var onBeforeEdit: ((ByteArray) -> Unit)? = null

    /** Fired when the stored document differs from the one on screen. */
    var onForeignChange: (() -> Unit)? = null

    /** Reading statistics fed by adds and deletes. */
    var tally: ReadingTally? = null

    /** This side's edits since the pass began (the replayed-vs-lost signal). */
    private var ownEditsInPass = 0

    /** The rows the overlay paints. */
    var highlights: List<StoredHighlight> by singletonStateOf(emptyList()); private set
    /** The panel's history rows. */
    var history: List<HistoryRow> by singletonStateOf(emptyList()); private set

    /**
     * Mutex is not reentrant. Nothing called while it is held ([publish], [showIfForeign],
     * [noteForeign]) may take it again, or the call suspends forever.
     */
    private val lock = Mutex()

    /** The sync pass in flight, if any. */
    @Volatile
    private var pass: AnnotationSidecarStore.Pass? = null

    suspend fun load() {
        val store = store ?: return
        lock.withLock {
            val loaded = store.load()
            noteForeign(loaded)
            // A load publishes without firing [onChanged].
            publish(loaded, notify = false)
        }
    }

    /** Start a sync pass: returns its base document (null when none is loaded). One grant, so no
     *  local edit slots between the base read and pass registration. */
    suspend fun beginSync(): ByteArray? = lock.withLock {
        val current = doc ?: return@withLock null
        // Without a store no pass is registered, so [finishSync] later takes its no-pass branch.
        val store = store ?: return@withLock current  // no store: the shown doc is the base
        // Only one pass may be in flight, so any earlier one is aborted before the new one
        // registers.
        pass?.abort()
        val newPass = store.beginPass(renameRows, current)
        synchronized(this) { pass = newPass }
        ownEditsInPass = 0
        // A base that differs from the screen is shown without [onChanged] and reported through
        // [onForeignChange].
        showIfForeign(newPass.base)
        newPass.base
    }

    /** Commit the sync outcome and replay. */
    suspend fun finishSync(outcome: ByteArray) = lock.withLock {
        // The pass is cleared before finishing, so a later [beginSync] or [abortSync] never
        // touches a pass that is already committed.
        val finishing = pass; pass = null
        if (finishing == null) {
            // No pass: land the outcome directly.
            store?.save(outcome)
            publish(outcome)
            return@withLock
        }
        val result = finishing.finish(outcome) {
            // Logging is wrapped so a failing Log call cannot break the replay callback.
            runCatching { Log.w(TAG, "replay onto sync outcome: ${it.javaClass.simpleName}") }
        }
        // Each replayed edit is either one this side made during the pass or one from elsewhere.
        // For example, 2 own edits and 3 replayed means at least 1 came from elsewhere, so the
        // screen is flagged as stale.
        if (result.replayed > ownEditsInPass) onForeignChange?.invoke()
        publish(result.doc)
    }

    /** Drop the pass without committing anything. */
    fun abortSync() { synchronized(this) { pass?.abort(); pass = null } }

    /** Adopt an externally produced document: persist it when a store backs the model, then show it. */
    suspend fun adopt(updated: ByteArray) = lock.withLock {
        store?.save(updated)
        publish(updated)
    }

    private suspend fun publish(updated: ByteArray, notify: Boolean = true) {
        // All rows are derived before any field is assigned, so doc, highlights, history and the
        // pending count are set together afterwards.
        val derived = withContext(Dispatchers.Default) { buildRows(updated) }
        doc = updated
        highlights = derived.highlights
        history = derived.history
        pendingPushCount = derived.pendingPushCount
        if (notify) onChanged?.invoke()
    }

    /**
     * Does the stored document differ from the one on screen? Fires [onForeignChange] and
     * returns true on mismatch.
     */
    private fun noteForeign(disk: ByteArray): Boolean {
        // With nothing on screen yet, as on the first [load], no document counts as foreign.
        val current = doc ?: return false
        if (current !== disk && !current.contentEquals(disk)) {
            onForeignChange?.invoke()
            return true
        }
        return false
    }

    /** Show a foreign document without notifying. Returns true on mismatch. */
    private suspend fun showIfForeign(disk: ByteArray): Boolean {
        val foreign = noteForeign(disk)
        if (foreign) publish(disk, notify = false)
        return foreign
    }

    /**
     * The shared spine: lock, act on the current doc, persist, publish. A throwing op is logged
     * and leaves the document as it was. [notifyEdit] fires [onBeforeEdit] before a change is
     * published.
     *
     * [guardIdentity]: skip the op when the stored doc is no longer the one that was on screen.
     * Returns null when there is no store or doc, or the op failed or was skipped.
     */
    private suspend fun transform(
        tag: String, notifyEdit: Boolean, guardIdentity: Boolean = false,
        replayAs: ((ByteArray, ByteArray) -> ((ByteArray) -> ByteArray))? = null,
        op: (ByteArray) -> ByteArray,
    ): SidecarFile.Change? {
        val store = store ?: return null
        return lock.withLock {
            val acted = doc ?: return@withLock null
            var skipped = false
            var failed: Exception? = null
            val change = store.update(acted, replayAs) { current ->
                if (guardIdentity && current !== acted && !current.contentEquals(acted)) {
                    skipped = true; return@update current
                }
                // A throwing op hands back the input unchanged, so the store sees no change and
                // nothing is written.
                try {
                    op(current)
                } catch (e: Exception) {
                    failed = e; current
                }
            }
            // The failure is logged after the store update returns, outside the op.
            failed?.let { runCatching { Log.e(TAG, "$tag failed", it) } }
            // An unchanged result may still carry a stored doc that differs from the screen, so
            // that doc is shown. A failed or skipped op yields null, while a successful no-op
            // still returns the change.
            if (!change.changed) {
                showIfForeign(change.before)
                return@withLock if (failed == null && !skipped) change
                                else null
            }
            // The edit is published on top of the stored doc. A mismatch with the screen is only
            // reported, not shown separately.
            noteForeign(change.before)
            if (notifyEdit) onBeforeEdit?.invoke(change.before)
            // Counts only while a pass is registered. [beginSync] resets the count, and
            // [finishSync] compares it with the replay count.
            if (pass != null) ownEditsInPass++
            publish(change.after)
            change
        }
    }

    /** A recorded edit: [transform] with the edit notification on. */
    internal suspend fun mutate(tag: String, op: (ByteArray) -> ByteArray) {
        transform(tag, notifyEdit = true, op = op)
    }

    /**
     * Apply a publication archive onto the document. False when there is no store or doc, or
     * the archive could not be applied.
     */
    suspend fun applyArchive(archive: ByteArray, bindToZotero: Boolean): Boolean {
        val params = JSONObject().put("bindToZotero", bindToZotero).wireJson()
        // A null from the core becomes an error, so [transform] returns null and this returns
        // false. A successful no-op still returns true.
        val result = transform("archive", notifyEdit = false) { doc ->
            BradaniaCore.archiveApply(doc, archive, params) ?: error("not a readable archive")
        }
        return result != null
    }

    /**
     * Revert the document to [snapshot] as one [transform], skipped when the stored doc is no
     * longer the one on screen. On replay the revert is narrowed to the rows the original
     * revert changed.
     */
    suspend fun revert(snapshot: ByteArray, action: String): Boolean {
        val params = JSONObject().put("action", action).put("actorDisplayName", ACTOR).wireJson()
        // Replay plan: revert only the rows that changed between the base and the acted doc.
        val plan: ((ByteArray, ByteArray) -> ((ByteArray) -> ByteArray))? = { base, acted ->
            val rows = UndoSnapshots.changedRows(base, acted)
            val op: (ByteArray) -> ByteArray = { cur -> putBack(cur, UndoSnapshots.rowLevel(cur, snapshot, base, rows), params) }
            op
        }
        val change = transform("revert", notifyEdit = false, guardIdentity = true, replayAs = plan) { cur ->
            putBack(cur, snapshot, params)
        }
        // False when the revert was skipped, failed or changed nothing.
        return change != null && change.changed
    }

    /** Recreates sent rows that were deleted, reverts to the snapshot, then applies any renames. */
    private fun putBack(doc: ByteArray, snapshot: ByteArray, params: ByteArray): ByteArray {
        // Deleted sent rows are recreated first so the revert has rows to act on. Renames are then
        // applied to the reverted output.
        val bridged = UndoSnapshots.recreatingSentDeletes(doc, snapshot)
        var out = revertRows(doc, bridged.snapshot, params)
        if (bridged.renames.isNotEmpty()) out = renameRows(out, bridged.renames)
        return out
    }

    /** Core seams; production values are the core calls, replaceable for tests. */
    internal var revertRows: (ByteArray, ByteArray, ByteArray) -> ByteArray =
        { doc, snapshot, params -> BradaniaCore.annotationsRevert(doc, snapshot, params) }
    /**
     * This seam is also handed to [beginSync] for the pass, so replacing it affects sync as well
     * as reverts.
     */
    internal var renameRows: (ByteArray, List<Pair<String, String>>) -> ByteArray = AnnotationSidecarStore.coreRename

    var pendingPushCount: Int by singletonIntStateOf(0)
        private set

    /**
     * Land a creation on the open document. Without a store the mark is only shown.
     * [pageIndex] is 0-based; [pageRects] the highlight geometry.
     */
    suspend fun add(
        kind: String, positions: List<AnnotationPosition>, text: String, pageIndex: Int,
        pageRects: List<RectF>, colorRGB: Triple<Int, Int, Int>?, fontSize: Double? = null,
        anchor: StructuralAnchor? = null,
    ) {
        val store = store
        if (store != null) mutate("add") {
            store.addAnnotation(
                it, kind, positions, text, ACTOR,
                colorRGB, fontSize, anchor,
            )
        }
        else highlights = highlights + StoredHighlight(  // non-persisted doc: show it, nothing to keep
            id = "local-${System.nanoTime()}", kind = kind, colorArgb = AnnotationKind.defaultArgb(kind),
            text = text, conflictKind = null, pageIndex = pageIndex, pageRects = pageRects,
        )
        // Counted and reported whatever the outcome of the mutate above.
        tally?.annotationAdded(kind)
        if (kind == "text") Analytics.featureUsed(Analytics.Feature.TEXT_ANNOTATION, surface = Analytics.Surface.PDF)
        else if (kind == "image") Analytics.featureUsed(Analytics.Feature.IMAGE_ANNOTATION, surface = Analytics.Surface.PDF)
        Milestones.reach(Milestones.Step.FIRST_ANNOTATION)
    }

    /** The anchor subjects of the current doc; empty when none is loaded or parsing fails. */
    fun anchorSubjects(): List<AnchorSubject> = doc?.let {
            // Reads [doc] without the lock, so it sees whichever document was last published.
            runCatching { AnchorSubject.parseAll(BradaniaCore.annotationsAnchors(it)) }
                .onFailure { t -> Log.e(TAG, "anchors failed", t) }
                .getOrDefault(emptyList())
        } ?: emptyList()

    suspend fun setAnchors(anchors: List<Pair<String, StructuralAnchor>>) {
        // Empty input returns before the lock or the store is touched, as do [setGlyphs] and
        // [reanchor].
        if (anchors.isEmpty()) return
        applyUnrecorded("set anchors") { BradaniaCore.annotationsSetAnchors(it, AnchorBackfill.toWireJson(anchors).wireJson()) }
    }

    /** Write glyph addresses for the file identified by [sha1]; not recorded as an edit. */
    suspend fun setGlyphs(sha1: String, entries: List<AnchorGlyphAddress.Entry>) {
        if (entries.isEmpty()) return
        applyUnrecorded("set glyphs") {
            BradaniaCore.annotationsSetGlyphs(it, AnchorGlyphAddress.toWireJson(sha1, entries).wireJson())
        }
    }

    /** Apply a re-anchoring plan; not recorded as an edit. */
    suspend fun reanchor(plan: ReanchorPlan) {
        if (plan.moves.isEmpty()) return
        applyUnrecorded("reanchor") { BradaniaCore.annotationsReanchor(it, plan.toWireJson(ACTOR).wireJson()) }
    }

    /**
     * Remove margin-stamp markers; not recorded as an edit. When the document changed, the store
     * rewrites its file (failures are ignored). Returns whether anything changed.
     */
    suspend fun takeOutMarginStamps(stamps: Map<Int, List<String>>, markPending: Boolean): Boolean {
        val store = store
        if (stamps.isEmpty() || store == null) return false
        val result = applyUnrecorded("take out margin stamps") {
            BradaniaCore.annotationsTakeOutMarginStamps(it, MarginStampCleanup.params(stamps, markPending, ACTOR))
        }
        // Null means the op failed or there was no store or doc. Either way, like an unchanged
        // doc, nothing is rewritten.
        if (result?.changed != true) return false
        // Rewritten only after [transform] has released the lock, since the lock cannot be taken
        // twice. Rewrite failures are discarded.
        lock.withLock { runCatching { store.rewrite() } }
        return true
    }

    private suspend fun applyUnrecorded(tag: String, op: (ByteArray) -> ByteArray): SidecarFile.Change? = transform(tag, notifyEdit = false, op = op)

    suspend fun delete(id: String) {
        // Counted before the store check, so non-persisted deletes are tallied too.
        tally?.annotationDeleted()
        val store = store
        if (store == null) {
            highlights = highlights.filterNot { it.id == id }
            return
        }
        mutate("delete") { BradaniaCore.annotationsDelete(it, baseParams(id).wireJson()) }
    }

    suspend fun setColor(id: String, rgb: Triple<Int, Int, Int>) {
        mutate("set color") {
            val params = baseParams(id)
                .put("color", JSONObject().put("r", rgb.first).put("g", rgb.second).put("b", rgb.third))
            BradaniaCore.annotationsSetColor(it, params.wireJson())
        }
    }

    suspend fun updateText(id: String, text: String) {
        mutate("note edit") { BradaniaCore.annotationsUpdateText(it, baseParams(id).put("text", text).wireJson()) }
    }

    suspend fun moveSticky(id: String, page1Based: Int, x: Double, y: Double) {
        mutate("sticky move") {
            BradaniaCore.annotationsMoveSticky(it, baseParams(id).put("page", page1Based).put("x", x).put("y", y).wireJson())
        }
    }

    /** [positions] and [rotation] are sent only when not null. */
    suspend fun updateGeometry(id: String, positions: List<AnnotationPosition>?, rotation: Double? = null) {
        mutate("geometry") { doc ->
            val params = baseParams(id)
            if (positions != null) params.put("positions", JSONArray(positions.map { it.toWireJson() }))
            if (rotation != null) params.put("rotation", rotation)
            BradaniaCore.annotationsUpdateGeometry(doc, params.wireJson())
        }
    }

    /** Resolve a conflict by keeping the local or the remote side; [remoteListJson] is passed to the core as UTF-8. */
    suspend fun resolveConflict(id: String, keepLocal: Boolean, remoteListJson: String) {
        mutate("resolve") { doc ->
            val params = baseParams(id).put("choice", if (keepLocal) "keepLocal" else "keepRemote").wireJson()
            // The remote list goes as its own byte argument rather than inside the params JSON.
            BradaniaCore.annotationsResolve(doc, params, remoteListJson.toByteArray(Charsets.UTF_8))
        }
    }

    /** Restore the state recorded in the history entry [entryId], as a recorded edit. */
    suspend fun restoreFromHistory(entryId: String) {
        mutate("restore") { doc ->
            val params = JSONObject().put("entryId", entryId).put("actorDisplayName", ACTOR).wireJson()
            BradaniaCore.annotationsRestore(doc, params)
        }
    }

    // --- History panel rows ---------------------------------------------------------------

    data class HistoryRow(
        val id: String, val at: String, val action: String, val kind: String?, val page: Int?,
        val summary: String?, val actor: String, val restorable: Boolean,
    ) {
        /** The summary with spaces collapsed; kinds whose body is the text keep it as is. */
        val displaySummary: String? get() = summary?.let { s -> if (kind != null && kind in AnnotationKind.BODY_IN_TEXT) s else CjkText.collapseSpaces(s) }
    }

    /**
     * The result of one derivation, assigned to the model's state in one step.
     */
    internal class Rows(
        val highlights: List<StoredHighlight>,
        val history: List<HistoryRow>,
        val pendingPushCount: Int,
    )

    internal fun parseHistory(bytes: ByteArray): List<HistoryRow> = runCatching {
        /**
         * A missing changeLog gives an empty list. Any parse error, such as an entry without an
         * id, also yields an empty list for the whole log.
         */
        val array = JSONObject(bytes.toString(Charsets.UTF_8)).optJSONArray("changeLog") ?: return emptyList()
        (0 until array.length()).map { i ->
            val entry = array.getJSONObject(i)
            // optString gives an empty string when the key is absent, which matches no restorable
            // action.
            val action = entry.optString("action")
            HistoryRow(
                id = entry.getString("id"), at = entry.optString("at"), action = action,
                kind = entry.optString("kind").ifEmpty { null },
                page = if (entry.has("page")) entry.getInt("page") else null,
                summary = entry.optString("summary").ifEmpty { null },
                actor = entry.optString("actorDisplayName"),
                restorable = entry.has("before") && action in RESTORABLE_ACTIONS,
            )
        }
    }.getOrDefault(emptyList())

    // --- Wire params: UTF-8 JSON bytes ----------------------------------------------------

    private fun baseParams(id: String) =
        JSONObject().put("localId", id).put("actorDisplayName", ACTOR)

    /**
     * Every params object reaches the core as UTF-8 JSON bytes.
     */
    private fun JSONObject.wireJson(): ByteArray = toString().toByteArray(Charsets.UTF_8)

    companion object {
        private const val TAG = "BradaniaAnnotations"
        /** The author recorded on this device's edits (engine actorDisplayName). */
        val ACTOR = "Android (${Build.MODEL})"
        /** History actions that can be restored when the entry carries a `before` state. */
        private val RESTORABLE_ACTIONS = setOf("deleted", "updated", "syncedFromRemote", "conflictKeptRemote")
    }
}

/**
 * The rows published for an updated doc: the parsed visible highlights/notes, the history, and
 * the number of rows that still owe a push (0 when the doc can't be parsed).
 */
internal fun AnnotationDocModel.buildRows(updated: ByteArray): AnnotationDocModel.Rows = AnnotationDocModel.Rows(
    parseVisibleHighlights(updated),
    parseHistory(updated),
    runCatching { pendingPushCount(JSONObject(String(updated, Charsets.UTF_8))) }
        .getOrDefault(0),
)
