// Stands in for the native core `bradania_jni`: the library server's annotation and ink wire
// formats, and the annotation sync round's planning over the annotation document.
package bradania.jni

import org.json.JSONArray
import org.json.JSONObject

/**
 * The library server's annotation items (`itemType: annotation`, `annotationType`,
 * `annotationText`, `annotationComment`, `annotationColor`, `annotationPosition` as JSON text
 * `{pageIndex, rects: [[x1, y1, x2, y2]]}` or `{pageIndex, width, paths}` for ink) and the sync
 * round over the annotation document ([AnnotationDocs]).
 *
 * A decoded remote annotation is `{key, version, kind, text, comment, color: {r, g, b},
 * positions, pageLabel, sortIndex, dateModified, fontSize, rotation}`, the shape of a document
 * row; positions are 1-based with `top_left` the rect's upper corner.
 */
internal object LibraryWire {
    /** Server annotation types → document kinds. */
    private val KINDS = mapOf("highlight" to "highlight", "underline" to "underline", "note" to "sticky_note", "text" to "text", "image" to "image")

    /** The fields a pull takes over from the server. */
    private val REMOTE_FIELDS = listOf("kind", "text", "comment", "color", "positions", "pageLabel", "sortIndex", "fontSize", "rotation")

    /** A row colour as the server's `#rrggbb`. */
    private fun hexColor(color: JSONObject?): String =
        if (color == null) "#ffd400" else "#%02x%02x%02x".format(color.optInt("r"), color.optInt("g"), color.optInt("b"))

    /** A server colour as `{r, g, b}`; null when unreadable. */
    private fun rgb(hex: String): JSONObject? {
        val bare = hex.removePrefix("#")
        val value = bare.take(6).takeIf { bare.length >= 6 }?.toIntOrNull(16) ?: return null
        return JSONObject().put("r", value shr 16 and 0xff).put("g", value shr 8 and 0xff).put("b", value and 0xff)
    }

    /** The annotation (non-ink) items of a child listing `[{key, version, data}]`, decoded. */
    fun annotationsDecode(listing: ByteArray): ByteArray? = Wire.refusing {
        val out = JSONArray()
        for (item in Wire.objects(Wire.array(listing))) {
            val data = item.optJSONObject("data") ?: continue
            val kind = KINDS[data.optString("annotationType")] ?: continue
            val position = runCatching { JSONObject(data.optString("annotationPosition")) }.getOrNull() ?: continue
            val page = position.optInt("pageIndex") + 1
            val positions = JSONArray()
            val rects = position.optJSONArray("rects") ?: JSONArray()
            for (i in 0 until rects.length()) {
                val r = rects.getJSONArray(i)
                positions.put(JSONObject()
                    .put("bottom_right", JSONObject().put("x", r.getDouble(2)).put("y", r.getDouble(1)))
                    .put("page", page)
                    .put("top_left", JSONObject().put("x", r.getDouble(0)).put("y", r.getDouble(3))))
            }
            val remote = JSONObject().put("key", item.getString("key")).put("version", item.optInt("version", data.optInt("version")))
                .put("kind", kind).put("positions", positions)
            data.optString("annotationText").takeIf { it.isNotEmpty() && !data.isNull("annotationText") }?.let { remote.put("text", it) }
            data.optString("annotationComment").takeIf { it.isNotEmpty() && !data.isNull("annotationComment") }?.let { remote.put("comment", it) }
            rgb(data.optString("annotationColor"))?.let { remote.put("color", it) }
            data.optString("annotationPageLabel").takeIf { it.isNotEmpty() }?.let { remote.put("pageLabel", it) }
            data.optString("annotationSortIndex").takeIf { it.isNotEmpty() }?.let { remote.put("sortIndex", it) }
            data.optString("dateModified").takeIf { it.isNotEmpty() && !data.isNull("dateModified") }?.let { remote.put("dateModified", it) }
            if (position.has("fontSize")) remote.put("fontSize", position.getDouble("fontSize"))
            if (position.has("rotation")) remote.put("rotation", position.getDouble("rotation"))
            out.put(remote)
        }
        Wire.bytes(out)
    }

    /** The ink items of a child listing, decoded: `[{key, version, pageIndex, colorHex, width, paths}]`. */
    fun inkDecode(listing: ByteArray): ByteArray? = Wire.refusing {
        val out = JSONArray()
        for (item in Wire.objects(Wire.array(listing))) {
            val data = item.optJSONObject("data") ?: continue
            if (data.optString("annotationType") != "ink") continue
            val position = runCatching { JSONObject(data.optString("annotationPosition")) }.getOrNull() ?: continue
            out.put(JSONObject().put("key", item.getString("key")).put("version", item.optInt("version", data.optInt("version")))
                .put("pageIndex", position.optInt("pageIndex")).put("colorHex", data.optString("annotationColor"))
                .put("width", position.optDouble("width", 2.0)).put("paths", position.optJSONArray("paths") ?: JSONArray()))
        }
        Wire.bytes(out)
    }

    /** An ink item's position text from `{pageIndex, width, paths}`. */
    private fun inkPosition(p: JSONObject): String =
        JSONObject().put("pageIndex", p.getInt("pageIndex")).put("width", p.getDouble("width")).put("paths", p.getJSONArray("paths")).toString()

    /** A new ink item from `{parentItem, pageIndex, paths, width, colorHex}`. */
    fun inkWrite(params: ByteArray): ByteArray? = Wire.refusing {
        val p = Wire.obj(params)
        Wire.bytes(JSONObject().put("itemType", "annotation").put("parentItem", p.getString("parentItem"))
            .put("annotationType", "ink").put("annotationColor", p.optString("colorHex", "#333333"))
            .put("annotationPosition", inkPosition(p)).put("tags", JSONArray()))
    }

    /** The patch of an ink item's drawing from `{pageIndex, paths, width}`. */
    fun inkPatch(params: ByteArray): ByteArray? = Wire.refusing {
        Wire.bytes(JSONObject().put("annotationPosition", inkPosition(Wire.obj(params))))
    }

    /** A row's geometry as the server's position text: its page and its rects, lowest corner first. */
    private fun position(row: JSONObject): String {
        val positions = Wire.objects(row.optJSONArray("positions"))
        val rects = JSONArray()
        for (pos in positions) {
            val tl = pos.getJSONObject("top_left")
            val br = pos.getJSONObject("bottom_right")
            val xs = listOf(tl.getDouble("x"), br.getDouble("x"))
            val ys = listOf(tl.getDouble("y"), br.getDouble("y"))
            rects.put(JSONArray().put(xs.min()).put(ys.min()).put(xs.max()).put(ys.max()))
        }
        val out = JSONObject().put("pageIndex", (positions.firstOrNull()?.optInt("page", 1) ?: 1) - 1).put("rects", rects)
        if (row.has("fontSize")) out.put("fontSize", row.getDouble("fontSize"))
        if (row.has("rotation")) out.put("rotation", row.getDouble("rotation"))
        return out.toString()
    }

    /** The server fields of a row. */
    private fun fields(row: JSONObject): JSONObject {
        val type = KINDS.entries.firstOrNull { it.value == row.optString("kind") }?.key ?: "highlight"
        val out = JSONObject().put("annotationType", type)
            .put("annotationText", row.optString("text")).put("annotationComment", row.optString("comment"))
            .put("annotationColor", hexColor(row.optJSONObject("color")))
            .put("annotationPageLabel", row.optString("pageLabel", ((Wire.objects(row.optJSONArray("positions")).firstOrNull()?.optInt("page", 1)) ?: 1).toString()))
            .put("annotationPosition", position(row))
        row.optString("sortIndex").takeIf { it.isNotEmpty() }?.let { out.put("annotationSortIndex", it) }
        return out
    }

    /** The params and the row `localId` they name. */
    private fun rowOf(doc: ByteArray, params: ByteArray): Pair<JSONObject, JSONObject> {
        val p = Wire.obj(params)
        return p to requireNotNull(AnnotationDocs.row(Wire.obj(doc), p.getString("localId")))
    }

    /** The create body of row `localId` under `parentItem`. */
    fun createBody(doc: ByteArray, params: ByteArray): ByteArray? = Wire.refusing {
        val (p, row) = rowOf(doc, params)
        val body = JSONObject().put("itemType", "annotation")
        p.optString("parentItem").takeIf { it.isNotEmpty() }?.let { body.put("parentItem", it) }
        val fields = fields(row)
        for (key in fields.keys()) body.put(key, fields.get(key))
        Wire.bytes(body.put("tags", JSONArray()))
    }

    /** The update body of row `localId`: its server fields, with its key and known version. */
    fun updateBody(doc: ByteArray, params: ByteArray): ByteArray? = Wire.refusing {
        val (_, row) = rowOf(doc, params)
        val body = fields(row).put("key", row.getString("mendeleyId"))
        if (row.has("version")) body.put("version", row.getInt("version"))
        Wire.bytes(body)
    }

    /** The rows owing a push: `[{localId, op, remoteId?, version?}]`, creates first, deletes last. */
    fun pendingPushes(doc: ByteArray): ByteArray? = Wire.refusing {
        val rows = Wire.objects(Wire.obj(doc).optJSONArray("annotations"))
        val out = JSONArray()
        for (op in listOf("create", "update", "delete")) for (row in rows) if (row.optString("pendingOp") == op) {
            val item = JSONObject().put("localId", row.getString("id")).put("op", op)
            row.optString("mendeleyId").takeIf { it.isNotEmpty() }?.let { item.put("remoteId", it) }
            if (row.has("version")) item.put("version", row.get("version"))
            out.put(item)
        }
        Wire.bytes(out)
    }

    /** The remote list of a pull: a bare list, or `{remotes, answeredByPairedPC}`. */
    private fun remotes(bytes: ByteArray): List<JSONObject> {
        val text = String(bytes, Charsets.UTF_8).trim()
        return Wire.objects(if (text.startsWith("{")) JSONObject(text).getJSONArray("remotes") else JSONArray(text))
    }

    /** The remote's fields onto [row]. */
    private fun takeRemote(row: JSONObject, remote: JSONObject) {
        for (key in REMOTE_FIELDS) if (remote.has(key)) row.put(key, remote.get(key)) else if (key != "kind") row.remove(key)
        row.put("mendeleyId", remote.getString("key")).put("version", remote.optInt("version"))
        remote.optString("dateModified").takeIf { it.isNotEmpty() }?.let { row.put("lastModified", it).put("ackedRemoteModified", it) }
        row.put("pendingOp", "none")
        row.remove("conflictKind")
    }

    /** Whether the remote shows something the row doesn't. */
    private fun changed(row: JSONObject, remote: JSONObject): Boolean =
        REMOTE_FIELDS.any { Wire.canonical(row.opt(it)) != Wire.canonical(remote.opt(it)) && !(it == "kind" && !remote.has(it)) }

    /**
     * Merges pulled remotes into the document: new remote annotations are added, remote edits are
     * taken where nothing local is pending, and a remote edit that meets a pending local one
     * becomes a conflict. Keys whose deletion was pushed stay out. `{doc, pulled, conflicts}`.
     */
    fun mergeRemote(doc: ByteArray, remoteList: ByteArray): ByteArray? = Wire.refusing {
        var pulled = 0
        var conflicts = 0
        val out = AnnotationDocs.edited(doc) { root ->
            val suppressed = AnnotationDocs.suppressed(root)
            for (remote in remotes(remoteList)) {
                val key = remote.getString("key")
                if (key in suppressed) continue
                val row = Wire.objects(AnnotationDocs.rows(root)).firstOrNull { it.optString("mendeleyId") == key }
                if (row == null) {
                    val fresh = JSONObject().put("id", Wire.ulid()).put("createdAt", remote.optString("dateModified", Wire.now()))
                    takeRemote(fresh, remote)
                    AnnotationDocs.rows(root).put(fresh)
                    AnnotationDocs.log(root, "syncedFromRemote", fresh, "Zotero", null)
                    pulled++
                    continue
                }
                val moved = remote.optInt("version") > row.optInt("version") && changed(row, remote)
                if (!moved) {
                    row.put("version", maxOf(row.optInt("version"), remote.optInt("version")))
                    continue
                }
                when (row.optString("pendingOp")) {
                    "", "none" -> {
                        val before = Wire.copy(row)
                        takeRemote(row, remote)
                        AnnotationDocs.log(root, "syncedFromRemote", row, "Zotero", before)
                        pulled++
                    }
                    "conflict" -> Unit
                    else -> {
                        row.put("pendingOp", "conflict").put("conflictKind", "edited")
                        conflicts++
                    }
                }
            }
        } ?: error("not an annotation document")
        Wire.bytes(JSONObject().put("doc", String(out, Charsets.UTF_8)).put("pulled", pulled).put("conflicts", conflicts))
    }

    /**
     * Carries the server's deletions through: a synced row whose key the listing no longer holds
     * is deleted here when nothing local is pending, and becomes a `remoteDeleted` conflict when
     * a local edit is. `{doc, deleted: [localId], conflicts: [localId]}`.
     */
    fun planDeletes(doc: ByteArray, remoteList: ByteArray): ByteArray? = Wire.refusing {
        val listed = remotes(remoteList).mapTo(HashSet()) { it.getString("key") }
        val deleted = JSONArray()
        val conflicts = JSONArray()
        val out = AnnotationDocs.edited(doc) { root ->
            for (row in Wire.objects(AnnotationDocs.rows(root))) {
                val key = row.optString("mendeleyId")
                if (key.isEmpty() || key in listed || row.has("tombstonedAt")) continue
                when (row.optString("pendingOp")) {
                    "", "none" -> {
                        val before = Wire.copy(row)
                        row.put("tombstonedAt", Wire.now()).put("pendingOp", "none")
                        AnnotationDocs.log(root, "syncedFromRemote", row, "Zotero", before)
                        deleted.put(row.getString("id"))
                    }
                    "delete" -> row.put("pendingOp", "none").put("tombstonedAt", Wire.now())
                    else -> {
                        row.put("pendingOp", "conflict").put("conflictKind", "remoteDeleted")
                        conflicts.put(row.getString("id"))
                    }
                }
            }
        } ?: error("not an annotation document")
        Wire.bytes(JSONObject().put("doc", String(out, Charsets.UTF_8)).put("deleted", deleted).put("conflicts", conflicts))
    }

    /**
     * Applies one outcome of a push: `markSynced` (`localId`, `remoteId`, `lastModified`,
     * `version`) or `markDeleted` (`localId`: the delete reached the server). `{doc}`.
     */
    fun apply(doc: ByteArray, opJson: ByteArray): ByteArray? = Wire.refusing {
        val op = Wire.obj(opJson)
        val out = AnnotationDocs.edited(doc) { root ->
            val row = requireNotNull(AnnotationDocs.row(root, op.getString("localId")))
            when (op.getString("op")) {
                "markSynced" -> {
                    row.put("mendeleyId", op.getString("remoteId"))
                    op.optString("lastModified").takeIf { it.isNotEmpty() }?.let { row.put("ackedRemoteModified", it) }
                    if (op.has("version")) row.put("version", op.getInt("version"))
                    row.put("pendingOp", if (row.has("tombstonedAt")) "delete" else "none")
                    row.remove("conflictKind")
                }
                "markDeleted" -> {
                    row.put("pendingOp", "none")
                    row.optString("mendeleyId").takeIf { it.isNotEmpty() }?.let { key ->
                        val suppressed = root.optJSONArray("suppressedRemoteAnnotationIDs") ?: JSONArray().also { root.put("suppressedRemoteAnnotationIDs", it) }
                        if (key !in Wire.strings(suppressed)) suppressed.put(key)
                    }
                }
                else -> error("unknown op")
            }
        } ?: error("not an annotation document")
        Wire.bytes(JSONObject().put("doc", String(out, Charsets.UTF_8)))
    }

    /**
     * Settles the conflict of row `localId` with `choice` keepLocal or keepRemote, the remote
     * copy taken from [remoteList] where the choice needs it.
     */
    fun resolve(doc: ByteArray, params: ByteArray, remoteList: ByteArray): ByteArray? = Wire.refusing {
        val p = Wire.obj(params)
        val keepLocal = p.getString("choice") == "keepLocal"
        AnnotationDocs.edited(doc) { root ->
            val row = requireNotNull(AnnotationDocs.row(root, p.getString("localId")))
            val kind = row.optString("conflictKind").ifEmpty { "edited" }
            val remote = remotes(remoteList).firstOrNull { it.optString("key") == row.optString("mendeleyId") }
            val before = Wire.copy(row)
            row.remove("conflictKind")
            when {
                kind == "remoteDeleted" && keepLocal -> {
                    listOf("mendeleyId", "ackedRemoteModified", "version").forEach(row::remove)
                    row.put("pendingOp", "create")
                }
                kind == "remoteDeleted" || (kind == "duplicate" && !keepLocal) -> {
                    row.put("tombstonedAt", Wire.now()).put("pendingOp", "none")
                    AnnotationDocs.log(root, "deleted", row, p.optString("actorDisplayName"), before)
                }
                keepLocal -> {
                    remote?.let { r -> row.put("version", r.optInt("version")); r.optString("dateModified").takeIf { it.isNotEmpty() }?.let { row.put("ackedRemoteModified", it) } }
                    row.put("pendingOp", if (row.has("mendeleyId")) "update" else "create")
                }
                else -> {
                    takeRemote(row, requireNotNull(remote))
                    AnnotationDocs.log(root, "conflictKeptRemote", row, p.optString("actorDisplayName"), before)
                }
            }
        }
    }
}
