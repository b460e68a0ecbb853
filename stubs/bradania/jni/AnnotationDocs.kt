// Stands in for the native core `bradania_jni`: the annotation document (the
// `.scholar-annotations` sidecar) and its edits, anchors, history and archives.
package bradania.jni

import org.json.JSONArray
import org.json.JSONObject

/**
 * The annotation document: a JSON object with `annotations` (one row per annotation, keyed by
 * `id`), `changeLog` (the history panel's entries, with the row's prior state in `before`) and
 * `suppressedRemoteAnnotationIDs` (remote keys whose deletion was pushed). Rows carry `kind`,
 * 1-based `positions`, `color`, `text`, `comment`, `anchor`, and their sync state: `pendingOp`
 * (create, update, delete, conflict or none), `mendeleyId` (the remote key), `lastModified`,
 * `ackedRemoteModified`, `conflictKind`, `tombstonedAt`. Every edit returns a whole new document;
 * an edit that changes nothing hands its input back.
 */
internal object AnnotationDocs {
    const val SCHEMA = 1
    private val BODY_IN_TEXT = setOf("sticky_note", "text")
    private val TEXT_MARKUP = setOf("highlight", "underline")

    /** Keys that tie a row to its server copy rather than to what it shows. */
    val SYNC_KEYS = listOf("pendingOp", "lastModified", "mendeleyId", "ackedRemoteModified", "conflictKind", "version")

    /** A fresh empty document for [fileId]. */
    fun empty(fileId: ByteArray): ByteArray = Wire.bytes(normalized(JSONObject().put("fileId", String(fileId, Charsets.UTF_8))))

    /** The document in its stored form, or null when the bytes are no annotation document. */
    fun load(bytes: ByteArray): ByteArray? = Wire.refusing {
        val root = Wire.obj(bytes)
        // Every row must be an object; anything else is not this document.
        val rows = root.optJSONArray("annotations") ?: JSONArray()
        for (i in 0 until rows.length()) rows.getJSONObject(i)
        Wire.bytes(normalized(root))
    }

    /** [root] with the arrays every reader expects, so loading a stored document is idempotent. */
    private fun normalized(root: JSONObject): JSONObject {
        if (!root.has("schemaVersion")) root.put("schemaVersion", SCHEMA)
        if (root.optJSONArray("annotations") == null) root.put("annotations", JSONArray())
        if (root.optJSONArray("changeLog") == null) root.put("changeLog", JSONArray())
        return root
    }

    /** Runs [edit] on the parsed [doc]; null when it throws, the input itself when nothing changed. */
    fun edited(doc: ByteArray, edit: (JSONObject) -> Unit): ByteArray? = Wire.refusing {
        val root = normalized(Wire.obj(doc))
        val before = root.toString()
        edit(root)
        val after = root.toString()
        if (after == before) doc else after.toByteArray(Charsets.UTF_8)
    }

    /** The document's rows. */
    fun rows(root: JSONObject): JSONArray = root.getJSONArray("annotations")

    /** The row [id], live or not. */
    fun row(root: JSONObject, id: String): JSONObject? = Wire.objects(root.optJSONArray("annotations")).firstOrNull { it.optString("id") == id }

    /** Neither tombstoned nor pending its delete. */
    fun isLive(row: JSONObject): Boolean = !row.has("tombstonedAt") && row.optString("pendingOp") != "delete"

    /** The row [id] when it is live. */
    private fun liveRow(root: JSONObject, id: String): JSONObject? = row(root, id)?.takeIf(::isLive)

    /** The pending op after a local edit: a row the server never saw stays a create. */
    fun markEdited(row: JSONObject) {
        val op = row.optString("pendingOp")
        if (op == "create" || op == "conflict") return
        row.put("pendingOp", if (row.optString("mendeleyId").isNotEmpty()) "update" else "create")
    }

    /** Tombstones [row]: a delete to push when the server holds it, else nothing owed. */
    fun tombstone(row: JSONObject, at: String) {
        row.put("tombstonedAt", at).put("lastModified", at)
        row.put("pendingOp", if (row.optString("mendeleyId").isNotEmpty()) "delete" else "none")
        row.remove("conflictKind")
    }

    /** Appends a history entry for [row]; [before] is the state a restore brings back. */
    fun log(root: JSONObject, action: String, row: JSONObject, actor: String, before: JSONObject?) {
        val entry = JSONObject().put("id", Wire.ulid()).put("at", Wire.now()).put("action", action)
            .put("localId", row.optString("id")).put("kind", row.optString("kind"))
            .put("actorDisplayName", actor)
        firstPage(row)?.let { entry.put("page", it) }
        val summary = row.optString("text").ifEmpty { row.optString("comment") }
        if (summary.isNotEmpty()) entry.put("summary", summary.take(200))
        if (before != null) entry.put("before", before)
        root.getJSONArray("changeLog").put(entry)
    }

    /** The 1-based page of the row's first position. */
    private fun firstPage(row: JSONObject): Int? =
        row.optJSONArray("positions")?.optJSONObject(0)?.takeIf { it.has("page") }?.optInt("page")

    /** The row's content: everything but its sync state. */
    fun content(row: JSONObject): String = Wire.canonical(Wire.copy(row).also { r -> SYNC_KEYS.forEach(r::remove) })

    /** Who made the edit, as the params name them. */
    private fun actor(params: JSONObject) = params.optString("actorDisplayName")

    /** Adds the annotation [params] describe, pending its create. */
    fun add(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val kind = p.getString("kind")
        require(kind.isNotEmpty())
        val now = Wire.now()
        val row = JSONObject().put("id", Wire.ulid()).put("kind", kind).put("positions", p.getJSONArray("positions"))
        for (key in listOf("color", "text", "anchor", "fontSize")) if (p.has(key)) row.put(key, p.get(key))
        row.put("createdAt", now).put("lastModified", now).put("authorDisplayName", actor(p)).put("pendingOp", "create")
        rows(root).put(row)
        log(root, "created", row, actor(p), null)
    }

    /** Tombstones the row `localId`. */
    fun delete(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val row = liveRow(root, p.getString("localId")) ?: return@edited
        val before = Wire.copy(row)
        tombstone(row, Wire.now())
        log(root, "deleted", row, actor(p), before)
    }

    /** One recorded edit of the live row `localId`: [change] applies it, history keeps the prior state. */
    private fun update(doc: ByteArray, params: ByteArray, change: (JSONObject, JSONObject) -> Unit): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val row = liveRow(root, p.getString("localId")) ?: return@edited
        val before = Wire.copy(row)
        change(row, p)
        if (content(row) == content(before)) return@edited
        row.put("lastModified", Wire.now())
        markEdited(row)
        log(root, "updated", row, actor(p), before)
    }

    /** Recolours the row `localId`. */
    fun setColor(doc: ByteArray, params: ByteArray) = update(doc, params) { row, p -> row.put("color", p.getJSONObject("color")) }

    /** The body of a note kind, the comment of a mark. */
    fun updateText(doc: ByteArray, params: ByteArray) = update(doc, params) { row, p ->
        row.put(if (row.optString("kind") in BODY_IN_TEXT) "text" else "comment", p.getString("text"))
    }

    /** Moves a sticky note to `page` (1-based) with its top-left at `x`, `y`, keeping its size. */
    fun moveSticky(doc: ByteArray, params: ByteArray) = update(doc, params) { row, p ->
        val old = row.optJSONArray("positions")?.optJSONObject(0)
        val tl = old?.optJSONObject("top_left")
        val br = old?.optJSONObject("bottom_right")
        val dx = if (tl != null && br != null) br.optDouble("x") - tl.optDouble("x") else 0.0
        val dy = if (tl != null && br != null) br.optDouble("y") - tl.optDouble("y") else 0.0
        val x = p.getDouble("x")
        val y = p.getDouble("y")
        row.put("positions", JSONArray().put(JSONObject()
            .put("bottom_right", JSONObject().put("x", x + dx).put("y", y + dy))
            .put("page", p.getInt("page"))
            .put("top_left", JSONObject().put("x", x).put("y", y))))
    }

    /** New positions and/or rotation; moved geometry leaves the stored anchor no longer current. */
    fun updateGeometry(doc: ByteArray, params: ByteArray) = update(doc, params) { row, p ->
        p.optJSONArray("positions")?.let { positions ->
            if (Wire.canonical(positions) != Wire.canonical(row.optJSONArray("positions"))) {
                row.put("positions", positions)
                row.optJSONObject("anchor")?.put("current", false)
            }
        }
        if (p.has("rotation")) row.put("rotation", p.getDouble("rotation"))
    }

    /** Applies a re-anchoring plan: each move's new positions and anchor. */
    fun reanchor(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        for (move in Wire.objects(p.getJSONArray("moves"))) {
            val row = liveRow(root, move.getString("localId")) ?: continue
            val before = Wire.copy(row)
            move.optJSONArray("positions")?.let { row.put("positions", it) }
            move.optJSONObject("anchor")?.let { row.put("anchor", it) }
            if (content(row) == content(before)) continue
            row.put("lastModified", Wire.now())
            markEdited(row)
            log(root, "updated", row, actor(p), before)
        }
    }

    /** Brings back the state a history entry recorded in `before`. */
    fun restore(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val entry = Wire.objects(root.getJSONArray("changeLog")).first { it.optString("id") == p.getString("entryId") }
        val restored = Wire.copy(entry.getJSONObject("before"))
        val live = row(root, restored.getString("id"))
        restored.remove("tombstonedAt")
        SYNC_KEYS.forEach(restored::remove)
        if (live != null) for (key in listOf("mendeleyId", "ackedRemoteModified", "version")) if (live.has(key)) restored.put(key, live.get(key))
        // A remote copy whose deletion was already pushed is gone: the row is created anew.
        val remote = restored.optString("mendeleyId")
        if (remote.isNotEmpty() && remote in suppressed(root)) {
            restored.remove("mendeleyId"); restored.remove("ackedRemoteModified"); restored.remove("version")
        }
        restored.put("lastModified", Wire.now())
        restored.put("pendingOp", if (restored.has("mendeleyId")) "update" else "create")
        replaceOrAppend(root, restored)
        log(root, "restored", restored, actor(p), live?.let(Wire::copy))
    }

    /** Remote keys whose deletion reached the server. */
    fun suppressed(root: JSONObject): Set<String> = Wire.strings(root.optJSONArray("suppressedRemoteAnnotationIDs")).toSet()

    /** Puts [row] in place of the row with its id, or at the end. */
    fun replaceOrAppend(root: JSONObject, row: JSONObject) {
        val rows = rows(root)
        for (i in 0 until rows.length()) if (rows.getJSONObject(i).optString("id") == row.optString("id")) {
            rows.put(i, row); return
        }
        rows.put(row)
    }

    /**
     * Reverts every row whose content differs from [snapshot] to its snapshot state, keeping the
     * live sync identity so the change is pushed as an edit; rows the snapshot lacks are deleted.
     */
    fun revert(doc: ByteArray, snapshot: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val action = p.optString("action").ifEmpty { "reverted" }
        val snap = Wire.objects(normalized(Wire.obj(snapshot)).getJSONArray("annotations")).associateBy { it.optString("id") }
        val liveIds = HashSet<String>()
        for (row in Wire.objects(rows(root))) {
            val id = row.optString("id")
            liveIds += id
            val then = snap[id]
            if (then == null) {
                if (!isLive(row)) continue
                val before = Wire.copy(row)
                tombstone(row, Wire.now())
                log(root, action, row, actor(p), before)
                continue
            }
            if (content(then) == content(row)) continue
            val before = Wire.copy(row)
            val reverted = Wire.copy(then)
            SYNC_KEYS.forEach(reverted::remove)
            for (key in listOf("mendeleyId", "ackedRemoteModified", "version", "pendingOp")) if (row.has(key)) reverted.put(key, row.get(key))
            val now = Wire.now()
            if (reverted.has("tombstonedAt")) tombstone(reverted, now) else {
                reverted.put("lastModified", now)
                if (reverted.optString("pendingOp") == "delete" || reverted.optString("pendingOp") == "none") reverted.remove("pendingOp")
                markEdited(reverted)
            }
            replaceOrAppend(root, reverted)
            log(root, action, reverted, actor(p), before)
        }
        for ((id, then) in snap) if (id !in liveIds) {
            val back = Wire.copy(then)
            rows(root).put(back)
            log(root, action, back, actor(p), null)
        }
    }

    /**
     * Renames row ids `from` → `to`, in the rows and in the history that names them. A row
     * already under `to` gives way only when it is a tombstone owing nothing (a recreated row
     * takes back its old id); otherwise the rename is skipped.
     */
    fun rename(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        for (pair in Wire.objects(Wire.obj(params).getJSONArray("renames"))) {
            val from = pair.getString("from")
            val to = pair.getString("to")
            val moving = row(root, from) ?: continue
            val holder = row(root, to)
            if (from == to || (holder != null && (isLive(holder) || holder.optString("pendingOp") !in setOf("", "none")))) continue
            if (holder != null) {
                val rows = rows(root)
                for (i in 0 until rows.length()) if (rows.getJSONObject(i) === holder) { rows.remove(i); break }
            }
            moving.put("id", to)
            for (entry in Wire.objects(root.getJSONArray("changeLog"))) {
                if (entry.optString("localId") == from) entry.put("localId", to)
                entry.optJSONObject("before")?.takeIf { it.optString("id") == from }?.put("id", to)
            }
        }
    }

    /** The live rows with their geometry, stored anchor and glyph address, for re-anchoring. */
    fun anchors(doc: ByteArray): ByteArray? = Wire.refusing {
        val out = JSONArray()
        for (row in Wire.objects(Wire.obj(doc).optJSONArray("annotations"))) {
            if (!isLive(row)) continue
            val item = JSONObject().put("localId", row.getString("id")).put("kind", row.optString("kind"))
                .put("positions", row.optJSONArray("positions") ?: JSONArray())
            if (row.has("text")) item.put("text", row.get("text"))
            row.optJSONObject("anchor")?.let { anchor ->
                anchor.optJSONObject("glyphs")?.let { item.put("glyphs", it) }
                item.put("anchor", Wire.copy(anchor).also { it.remove("glyphs") })
            }
            out.put(item)
        }
        Wire.bytes(out)
    }

    /** Stores backfilled anchors; a glyph address survives when it was read from the same file. */
    fun setAnchors(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        for (item in Wire.objects(Wire.obj(params).getJSONArray("anchors"))) {
            val row = liveRow(root, item.getString("localId")) ?: continue
            val anchor = Wire.copy(item.getJSONObject("anchor"))
            val old = row.optJSONObject("anchor")
            val glyphs = old?.optJSONObject("glyphs")
            if (glyphs != null && old.optString("sourceContentSha1") == anchor.optString("sourceContentSha1")) anchor.put("glyphs", glyphs)
            row.put("anchor", anchor)
        }
    }

    /** Writes (or, for null, withdraws) glyph addresses of rows still at the positions they were read for. */
    fun setGlyphs(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val sha1 = p.getString("sourceContentSha1")
        for (item in Wire.objects(p.getJSONArray("glyphs"))) {
            val row = liveRow(root, item.getString("localId")) ?: continue
            val anchor = row.optJSONObject("anchor") ?: continue
            if (anchor.optString("sourceContentSha1") != sha1) continue
            if (Wire.canonical(item.optJSONArray("positions")) != Wire.canonical(row.optJSONArray("positions"))) continue
            val glyphs = item.optJSONObject("glyphs")
            if (glyphs == null) anchor.remove("glyphs") else anchor.put("glyphs", glyphs)
        }
    }

    /**
     * Removes quoted margin stamps (`stamps`: 0-based page → stamp lines) from the text of the
     * text marks on those pages and from the history that quotes them; with `markPending` a
     * cleaned live row is pushed again.
     */
    fun takeOutMarginStamps(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val byPage = p.getJSONObject("stamps")
        fun stampsOn(pages: Collection<Int>) = pages.flatMap { Wire.strings(byPage.optJSONArray(it.toString())) }.distinct()
        fun clean(row: JSONObject?, markPending: Boolean) {
            if (row == null || row.optString("kind") !in TEXT_MARKUP) return
            val pages = Wire.objects(row.optJSONArray("positions")).map { it.optInt("page") - 1 }
            val text = row.optString("text")
            val cleaned = without(text, stampsOn(pages))
            if (cleaned == text) return
            row.put("text", cleaned)
            if (markPending && isLive(row)) markEdited(row)
        }
        for (row in Wire.objects(rows(root))) clean(row, p.optBoolean("markPending"))
        for (entry in Wire.objects(root.getJSONArray("changeLog"))) {
            clean(entry.optJSONObject("before"), false)
            val page = entry.optInt("page", 0)
            if (page >= 1 && entry.has("summary")) {
                val summary = entry.getString("summary")
                val cleaned = without(summary, stampsOn(listOf(page - 1, page)))
                if (cleaned != summary) entry.put("summary", cleaned)
            }
        }
    }

    /** [text] without any occurrence of [stamps], its spaces collapsed where one was cut. */
    private fun without(text: String, stamps: List<String>): String {
        var out = text
        for (stamp in stamps.sortedByDescending { it.length }) if (stamp.isNotEmpty()) out = out.replace(stamp, " ")
        return if (out == text) text else out.replace(Regex("\\s+"), " ").trim()
    }

    /**
     * The archive of a paper: its live rows plus the header `meta` gives (title, Zotero item key
     * and file hash, content SHA-1), and the ink document as `neutralInk` when there is ink.
     */
    fun archiveMake(doc: ByteArray, meta: ByteArray, ink: ByteArray): ByteArray? = Wire.refusing {
        val root = normalized(Wire.obj(doc))
        val archive = JSONObject().put("schemaVersion", SCHEMA).put("fileId", root.optString("fileId"))
        val header = Wire.obj(meta)
        for (key in header.keys()) archive.put(key, header.get(key))
        archive.put("exportedAt", Wire.now())
        val live = JSONArray()
        for (row in Wire.objects(rows(root))) if (isLive(row)) live.put(Wire.copy(row).also { it.remove("conflictKind") })
        archive.put("annotations", live)
        if (ink.isNotEmpty()) archive.put("neutralInk", Wire.obj(ink))
        Wire.bytes(archive)
    }

    /**
     * Folds an archive's rows into the document: a row it doesn't hold is added, a row it holds
     * takes the archive's content when that was modified later. With `bindToZotero` the rows keep
     * their remote keys; otherwise they are new to the server and pend a create.
     */
    fun archiveApply(doc: ByteArray, archive: ByteArray, params: ByteArray): ByteArray? = Wire.refusing {
        val source = Wire.obj(archive)
        require(source.optInt("schemaVersion", 0) >= 1)
        val bind = Wire.obj(params).optBoolean("bindToZotero")
        edited(doc) { root ->
            for (incoming in Wire.objects(source.optJSONArray("annotations"))) {
                val row = Wire.copy(incoming)
                if (!bind) listOf("mendeleyId", "ackedRemoteModified", "version", "conflictKind").forEach(row::remove)
                val remote = row.optString("mendeleyId")
                val held = row(root, row.getString("id"))
                    ?: remote.takeIf { it.isNotEmpty() }?.let { key -> Wire.objects(rows(root)).firstOrNull { it.optString("mendeleyId") == key } }
                if (held == null) {
                    if (remote.isNotEmpty() && remote in suppressed(root)) continue
                    row.put("pendingOp", if (remote.isNotEmpty()) "none" else "create")
                    rows(root).put(row)
                    log(root, "created", row, "archive", null)
                } else if (content(held) != content(row) && row.optString("lastModified") > held.optString("lastModified")) {
                    val before = Wire.copy(held)
                    val merged = Wire.copy(row)
                    SYNC_KEYS.forEach(merged::remove)
                    for (key in SYNC_KEYS) if (held.has(key)) merged.put(key, held.get(key))
                    merged.put("id", held.getString("id")).put("lastModified", row.optString("lastModified"))
                    merged.remove("tombstonedAt")
                    markEdited(merged)
                    replaceOrAppend(root, merged)
                    log(root, "updated", merged, "archive", before)
                }
            }
        }
    }
}
