package com.bradania.zotero.annotations

import android.graphics.RectF
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.util.SidecarFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Owner of a PDF's sidecar annotation file (`<stem>.scholar-annotations`
 * beside the PDF). Document parsing and mutation go through [BradaniaCore];
 * blocking file and core work runs on [Dispatchers.IO].
 *
 * Open [Pass]es on the same sidecar record every write made while they are
 * active, and replay those writes onto the document they finish with.
 */
class AnnotationSidecarStore @JvmOverloads constructor(
    private val pdfFile: File,
    codec: SidecarFile.Codec? = null
) {
    private val sidecar: File = sidecarFor(pdfFile)
    /**
     * "paper.pdf" becomes "paper". Names without a lowercase ".pdf" suffix are kept whole.
     */
    private val fileId: String = pdfFile.name.removeSuffix(".pdf")

    /** Locked access to the sidecar file; a corrupt sidecar is logged. */
    internal val file = SidecarFile(
        file = sidecar,
        codec = codec ?: SidecarFile.Codec(
            decode = { BradaniaCore.annotationsLoad(it) },
            empty = { BradaniaCore.annotationsEmpty(fileId) },
            onUndecodable = {
                DiagnosticLog.recordFailure(
                    category = "store",
                    what = "sidecar corrupt ${sidecar.name}",
                    detail = "${it.size} bytes · quarantined"
                )
            }
        ),
        failure = "sidecar rename failed"
    )

    /** Key into [passes]: the canonical sidecar path, or the absolute path
     *  when it can't be resolved. */
    private val key = try {
        // canonicalPath can throw. Canonical keys let stores reached through different paths to
        // the same PDF share passes.
        sidecar.canonicalPath
    } catch (t: Throwable) {
        sidecar.absolutePath
    }

    /** The sidecar's canonical document bytes. */
    suspend fun load(): ByteArray = withContext(Dispatchers.IO) { file.read() }

    /**
     * Apply [op] to the current document under the file lock. A change is
     * recorded into every open pass, as the operation [replayAs] returns
     * for it when given, otherwise as [op].
     */
    suspend fun update(
        fallback: ByteArray? = null,
        replayAs: ((ByteArray, ByteArray) -> ((ByteArray) -> ByteArray)?)? = null,
        op: (ByteArray) -> ByteArray
    ): SidecarFile.Change = withContext(Dispatchers.IO) {
        file.locked {
            val change = file.updateLocked(fallback, op)
            if (change.changed) {
                // This is a copy taken under the passes monitor, so recording happens outside that
                // monitor but still under the file lock.
                val passes = passesOf()
                if (passes.isNotEmpty()) {
                    // The hook sees the before and after bytes and may return null, in which case
                    // op itself is recorded. It runs once per change, and every open pass gets the
                    // same operation.
                    val recordedOp = replayAs?.invoke(change.before, change.after) ?: op
                    passes.forEach { it.record(recordedOp, change.before, change.after) }
                }
            }
            change
        }
    }

    /** Re-persist the current document if the sidecar exists. */
    suspend fun rewrite() {
        withContext(Dispatchers.IO) {
            file.locked {
                // A PDF that has no sidecar yet does not get one created here.
                if (sidecar.exists()) {
                    file.putLocked(file.currentLocked())
                }
            }
        }
    }

    /** Persist a whole document, recording the write into every open pass. */
    internal suspend fun save(doc: ByteArray) {
        return withContext(Dispatchers.IO) {
            file.locked {
                // The pre-state is only needed when a pass has to record it.
                val passes = passesOf()
                // Reading the current document is skipped when no pass is open. A null here
                // therefore also means that nothing is recorded.
                val before =
                    if (passes.isEmpty()) null else file.currentLocked()
                file.putLocked(doc)
                if (before != null) {
                    // The recorded operation ignores its input and yields doc, so a replay
                    // overwrites whatever document it is given with doc.
                    passes.forEach { it.record({ _ -> doc }, before, doc) }
                }
            }
        }
    }

    /**
     * Open a pass over the current document (or [fallback]) and register it
     * for this sidecar; [rename] is handed to the pass's replay.
     */
    suspend fun beginPass(
        rename: (ByteArray, List<Pair<String, String>>) -> ByteArray =
            coreRename,
        fallback: ByteArray? = null
    ): Pass = withContext(Dispatchers.IO) {
        file.locked {
            val base = file.currentLocked(fallback)
            val replay = SyncReplay(rename = rename)
            replay.begin()
            val pass = Pass(base, replay)
            // Registration happens while the file lock is still held. Every write after base was
            // read is therefore recorded, and none is missed.
            synchronized(passes) {
                passes.getOrPut(key) { mutableListOf() }.add(pass)
            }
            pass
        }
    }

    /**
     * Run [sync] on the base of a fresh pass, then finish the pass with the
     * outcome's document. The pass is unregistered whatever happens.
     */
    suspend fun withPass(
        sync: suspend (ByteArray) -> AnnotationSyncEngine.Outcome
    ): AnnotationSyncEngine.Outcome {
        val pass = beginPass()
        try {
            // sync runs without the file lock, so other writes can land meanwhile and are recorded
            // into this pass.
            val outcome = sync(pass.base)
            pass.finish(outcome.doc)
            return outcome
        } finally {
            // finish has already unregistered on success. This second unregister finds nothing to
            // remove and has no effect.
            pass.abort()
        }
    }

    private fun passesOf(): List<Pass> = synchronized(passes) {
        passes[key]?.toList() ?: emptyList()
    }

    /** Add one annotation to [doc] through the core and return the new document. */
    fun addAnnotation(
        doc: ByteArray,
        kind: String,
        positions: List<AnnotationPosition>,
        text: String?,
        actorDisplayName: String,
        colorRGB: Triple<Int, Int, Int>? = null,
        fontSize: Double? = null,
        anchor: StructuralAnchor? = null
    ): ByteArray {
        val body = JSONObject().put("kind", kind)
            .put("positions", JSONArray(positions.map { it.toWireJson() }))
            .put("actorDisplayName", actorDisplayName)
        // Null optionals are left out of the body rather than sent as JSON null.
        if (text != null) body.put("text", text)
        if (anchor != null) body.put("anchor", anchor.toWireJson())
        if (fontSize != null) body.put("fontSize", fontSize)
        if (colorRGB != null) {
            // The components are passed through as given, with no range check.
            val (r, g, b) = colorRGB
            body.put("color", JSONObject().put("r", r).put("g", g).put("b", b))
        }
        return BradaniaCore.annotationsAdd(doc, body.toString().toByteArray(Charsets.UTF_8))
    }

    /** A finished pass: [doc] is what was persisted (post-replay); [replayed]
     *  the number of writes the pass recorded. */
    class Finished(val doc: ByteArray, val replayed: Int)

    inner class Pass(
        val base: ByteArray,
        private val replay: SyncReplay
    ) {
        /**
         * This is read and written only while the file lock is held.
         */
        private var recorded = 0

        /** Fed by the open passes of this store — called with the file
         *  lock held. */
        internal fun record(
            op: (ByteArray) -> ByteArray,
            before: ByteArray,
            after: ByteArray
        ) {
            recorded++
            replay.record(op, before, after)
        }

        /**
         * Under the file lock, unregister the pass, replay the recorded
         * operations onto [outcome] ([onSkipped] is handed to the replay),
         * and persist the rebased doc if it differs from the current one.
         */
        suspend fun finish(
            outcome: ByteArray,
            onSkipped: (Throwable) -> Unit = {}
        ): Finished = withContext(Dispatchers.IO) {
            file.locked {
                // The pass is unregistered and replayed under one lock hold, so no write can land
                // between the last recorded operation and the persist.
                unregister()
                // The count is read after unregistering under the lock, so it cannot grow any
                // further.
                val replayed = recorded
                val rebased = replay.replayOnto(outcome, onSkipped)
                // Persist only a real difference.
                if (!rebased.contentEquals(file.currentLocked())) {
                    // A direct put is never recorded, so this write does not reach other open
                    // passes.
                    file.putLocked(rebased)
                }
                Finished(rebased, replayed)
            }
        }

        /** Drop the pass without replaying; the sidecar is left as-is. */
        fun abort() = unregister()

        private fun unregister() = synchronized(passes) {
            passes[key]?.let { list ->
                list.remove(this@Pass)
                // Empty lists are dropped so the shared map holds only keys that have live passes.
                if (list.isEmpty()) passes.remove(key)
            }
        }
    }

    companion object {
        const val SUFFIX = ".scholar-annotations"

        /**
         * Live passes keyed by the sidecar key, shared by every store
         * instance in the process so instances over the same PDF see the
         * same passes. Guarded by its own monitor.
         */
        private val passes =
            HashMap<String, MutableList<Pass>>()

        /**
         * Default rename for [beginPass]: renames ids in the doc through the
         * core; without the native library the doc is returned unchanged.
         */
        val coreRename: (ByteArray, List<Pair<String, String>>) -> ByteArray =
            { doc, pairs ->
                try {
                    BradaniaCore.annotationsRename(
                        doc,
                        SyncReplay.renameParams(pairs)
                    )
                } catch (_: UnsatisfiedLinkError) {
                    // Only a missing native library is tolerated here; any other failure
                    // propagates.
                    doc
                }
            }

        /**
         * "/docs/paper.pdf" maps to "/docs/paper.scholar-annotations". A bare name with no parent
         * resolves against the working directory.
         */
        fun sidecarFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)
    }
}

/**
 * Throws on malformed JSON or on a position missing top_left, bottom_right or page. A document
 * without "annotations" yields an empty list. Each annotation yields one entry per page it
 * touches.
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    val text = String(doc, Charsets.UTF_8)
    val root = JSONObject(text)
    val arr = root.optJSONArray("annotations") ?: return emptyList()
    val out = mutableListOf<StoredHighlight>()
    for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (obj.isLiveAnnotation().not()) continue
        val kind = obj.optString("kind")
        if (kind !in AnnotationKind.VISIBLE) continue
        val positions = obj.optJSONArray("positions") ?: continue
        val byPage = mutableMapOf<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val pos = positions.getJSONObject(j)
            val tl = pos.getJSONObject("top_left")
            val br = pos.getJSONObject("bottom_right")
            val page = pos.getInt("page") - 1  // sidecar pageIndex 0-based
            val rect = RectF(
                tl.getDouble("x").toFloat(), tl.getDouble("y").toFloat(),
                br.getDouble("x").toFloat(), br.getDouble("y").toFloat(),
            )
            byPage.getOrPut(page) { mutableListOf() }.add(rect)
        }
        val id = obj.optString("id")
        val color = obj.optJSONObject("color")
        val argb = if (color != null) {
            // Alpha is forced opaque and each channel is assumed to be 0..255; r=255, g=212, b=0
            // gives 0xFFFFD400.
            0xFF000000.toInt() or
                (color.optInt("r") shl 16) or
                (color.optInt("g") shl 8) or
                color.optInt("b")
        } else AnnotationKind.DEFAULT_ARGB
        val text = obj.optString("text").ifEmpty { null }
        val comment = obj.optString("comment").ifEmpty { null }
        val fontSize = if (obj.has("fontSize") && !obj.isNull("fontSize"))
            obj.optDouble("fontSize") else null
        val rotation = if (obj.has("rotation") && !obj.isNull("rotation"))
            obj.optDouble("rotation") else null
        // conflictKind is read only while pendingOp is "conflict"; otherwise it is null even when
        // present.
        val conflictKind = if (obj.optString("pendingOp") == "conflict")
            obj.optString("conflictKind").ifEmpty { null } else null
        val createdAt = obj.optString("createdAt").ifEmpty { null }
        val anchor = obj.optJSONObject("anchor")
        val blockID = anchor?.optString("blockID")?.ifEmpty { null }
        val range = anchor?.optJSONObject("range")?.let { r ->
            val loc = r.optInt("location")
            // End-exclusive: location 10 with length 5 covers 10..14.
            loc until (loc + r.optInt("length"))
        }
        val glyphs = AnchorGlyphs.fromJson(anchor?.optJSONObject("glyphs"))
        // An explicit JSON null and an empty string both read as absent.
        val authorName = if (obj.isNull("authorDisplayName")) null
            else obj.optString("authorDisplayName").ifEmpty { null }
        val profileId = if (obj.isNull("authorProfileId")) null
            else obj.optString("authorProfileId").ifEmpty { null }
        val lastModified = if (obj.isNull("lastModified")) null
            else obj.optString("lastModified").ifEmpty { null }
        val mendeleyId = if (obj.isNull("mendeleyId")) null
            else obj.optString("mendeleyId").ifEmpty { null }
        // Pages come out in first-seen order, and every entry for one annotation shares its id. An
        // empty positions array produces no entry.
        for ((pageIndex, pdfRects) in byPage) {
            out += StoredHighlight(id, kind, argb, text, conflictKind, pageIndex, pdfRects,
                createdAt, comment, fontSize, rotation, blockID, range, authorName,
                profileId, lastModified, mendeleyId, glyphs)
        }
    }
    return out
}
