// Stands in for the native core `bradania_jni`: the ink document (the
// `.bradania-ink.json` sidecar) and its strokes, reading buckets, note ink and merges.
package bradania.jni

import org.json.JSONArray
import org.json.JSONObject

/**
 * The ink document: a JSON object with `schema`, `fileId`, `updatedAt`, `pdf` (page groups
 * `{pageIndex, strokes}`), `reading` (buckets `{bucket, identity, space, anchorWidth, basis,
 * strokes}`), `notes` (`{note, strokes}` per note key), `tombstones` (erased stroke id → when),
 * `readingState` (device id → entry) and `paperCard`. A stroke is `{id, tool, color, width,
 * points: [{x, y, t, p}]}` plus `documentId` / `zoteroKey` where known. Empty groups are dropped.
 */
internal object InkDocs {
    const val SCHEMA = 1

    /** The groups of strokes, with the key that names a group in each. */
    private val GROUPS = listOf("pdf" to "pageIndex", "reading" to "bucket", "notes" to "note")

    /** A fresh empty document for [fileId]. */
    fun empty(fileId: ByteArray): ByteArray =
        Wire.bytes(JSONObject().put("schema", SCHEMA).put("fileId", String(fileId, Charsets.UTF_8)))

    /** The schema this build writes: `{currentSchema}`. */
    fun schema(): ByteArray = Wire.bytes(JSONObject().put("currentSchema", SCHEMA))

    /** The parsed document, or an exception when it is none this build reads. */
    private fun parse(doc: ByteArray): JSONObject {
        val root = Wire.obj(doc)
        require(root.optInt("schema", SCHEMA) <= SCHEMA) { "a newer ink schema" }
        for ((section, key) in GROUPS) for (group in Wire.objects(root.optJSONArray(section))) {
            require(group.has(key))
            for (stroke in Wire.objects(group.optJSONArray("strokes"))) require(stroke.optString("id").isNotEmpty())
        }
        return root
    }

    /** The document in its stored form, or null when it is unreadable or of a newer schema. */
    fun load(doc: ByteArray): ByteArray? = Wire.refusing { Wire.bytes(parse(doc)) }

    /** The content that counts: everything but the time stamp. */
    private fun content(root: JSONObject): String = Wire.canonical(Wire.copy(root).also { it.remove("updatedAt") })

    /** Runs [edit]; the input comes back when the content is unchanged, else the edit stamped now. */
    private inline fun edited(doc: ByteArray, edit: (JSONObject) -> Unit): ByteArray? = Wire.refusing {
        val root = parse(doc)
        val before = content(root)
        edit(root)
        tidy(root)
        if (content(root) == before) doc else Wire.bytes(root.put("updatedAt", Wire.now()))
    }

    /** Drops empty groups and sections, so an emptied document reads as empty. */
    private fun tidy(root: JSONObject) {
        for ((section, _) in GROUPS) {
            val groups = root.optJSONArray(section) ?: continue
            val kept = JSONArray()
            for (group in Wire.objects(groups)) if ((group.optJSONArray("strokes")?.length() ?: 0) > 0) kept.put(group)
            if (kept.length() == 0) root.remove(section) else root.put(section, kept)
        }
        if (root.optJSONObject("tombstones")?.length() == 0) root.remove("tombstones")
    }

    /** The group of [section] named [name], made (with [fresh]'s fields) when absent. */
    private fun group(root: JSONObject, section: String, name: Any, fresh: JSONObject.() -> Unit = {}): JSONObject {
        val key = GROUPS.first { it.first == section }.second
        val groups = root.optJSONArray(section) ?: JSONArray().also { root.put(section, it) }
        for (group in Wire.objects(groups)) if (group.opt(key)?.toString() == name.toString()) return group
        val made = JSONObject().put(key, name).apply(fresh).put("strokes", JSONArray())
        groups.put(made)
        return made
    }

    /** A stroke from the params' pen fields, under [id]. */
    private fun stroke(p: JSONObject, id: String): JSONObject {
        val out = JSONObject().put("id", id).put("tool", p.optString("tool", "pen"))
            .put("color", p.optString("color", "#000000ff")).put("width", p.optDouble("width", 2.0))
            .put("points", p.optJSONArray("points") ?: JSONArray())
        for (key in listOf("documentId", "zoteroKey")) if (p.has(key)) out.put(key, p.get(key))
        return out
    }

    /** [text] as the JSON value it holds, or the text itself. */
    private fun jsonValue(text: String): Any = runCatching { JSONObject(text) }.getOrNull() ?: text

    /** Adds a pen stroke to page `pageIndex`, under a fresh ULID. */
    fun addStroke(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val page = p.getInt("pageIndex")
        group(root, "pdf", page).getJSONArray("strokes").put(stroke(p, Wire.ulid()))
        // Page groups are kept in page order.
        val sorted = Wire.objects(root.getJSONArray("pdf")).sortedBy { it.getInt("pageIndex") }
        root.put("pdf", JSONArray(sorted))
    }

    /** Erases stroke `strokeId` wherever it is, leaving a tombstone so merges don't bring it back. */
    fun removeStroke(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val id = Wire.obj(params).getString("strokeId")
        if (dropStrokes(root) { it.optString("id") == id } > 0) tombstones(root).put(id, Wire.now())
    }

    /** The tombstones, made when absent. */
    private fun tombstones(root: JSONObject): JSONObject =
        root.optJSONObject("tombstones") ?: JSONObject().also { root.put("tombstones", it) }

    /** Removes the strokes [drop] picks from every group; returns how many went. */
    private fun dropStrokes(root: JSONObject, sections: List<String> = GROUPS.map { it.first }, drop: (JSONObject) -> Boolean): Int {
        var dropped = 0
        for (section in sections) for (group in Wire.objects(root.optJSONArray(section))) {
            val strokes = group.optJSONArray("strokes") ?: continue
            val kept = JSONArray()
            for (stroke in Wire.objects(strokes)) if (drop(stroke)) dropped++ else kept.put(stroke)
            group.put("strokes", kept)
        }
        return dropped
    }

    /** Links page strokes to their library item keys: `keys` is stroke id → key. */
    fun setZoteroKeys(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val keys = Wire.obj(params).getJSONObject("keys")
        for (group in Wire.objects(root.optJSONArray("pdf"))) for (stroke in Wire.objects(group.optJSONArray("strokes"))) {
            keys.optString(stroke.optString("id")).takeIf { it.isNotEmpty() }?.let { stroke.put("zoteroKey", it) }
        }
    }

    /** Adds a reading-mode stroke to `bucket`; a bucket's first stroke sets its identity, space and basis. */
    fun addReadingStroke(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val bucket = group(root, "reading", p.getLong("bucket")) {
            put("identity", jsonValue(p.getString("identity")))
            put("space", p.getString("space"))
            if (p.has("anchorWidth")) put("anchorWidth", p.getDouble("anchorWidth"))
            if (p.has("basis")) put("basis", jsonValue(p.getString("basis")))
        }
        bucket.getJSONArray("strokes").put(stroke(p, Wire.ulid()))
    }

    /** Re-homes a bucket's strokes into a new `space`: each listed stroke takes its new width and points. */
    fun rewriteReadingBucket(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val bucket = Wire.objects(root.optJSONArray("reading")).firstOrNull { it.optLong("bucket") == p.getLong("bucket") } ?: return@edited
        bucket.put("space", p.getString("space"))
        if (p.has("anchorWidth")) bucket.put("anchorWidth", p.getDouble("anchorWidth")) else bucket.remove("anchorWidth")
        val given = Wire.objects(p.getJSONArray("strokes")).associateBy { it.getString("id") }
        for (stroke in Wire.objects(bucket.optJSONArray("strokes"))) {
            val next = given[stroke.optString("id")] ?: continue
            stroke.put("width", next.getDouble("width")).put("points", next.getJSONArray("points"))
        }
    }

    /** Stores this device's reading-state entry: `{deviceId, state}`. */
    fun setReadingState(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val states = root.optJSONObject("readingState") ?: JSONObject().also { root.put("readingState", it) }
        states.put(p.getString("deviceId"), p.getJSONObject("state"))
    }

    /**
     * Every device's reading state, with the `local` entry, folded into one: pages visited since
     * the latest reset, the newest resume position, the latest read and reset marks. `{"state": …}`.
     */
    fun foldReadingState(doc: ByteArray, params: ByteArray): ByteArray? = Wire.refusing {
        val entries = ArrayList<JSONObject>()
        val states = parse(doc).optJSONObject("readingState")
        states?.keys()?.forEach { key -> states.optJSONObject(key)?.let(entries::add) }
        Wire.obj(params).optJSONObject("local")?.let(entries::add)
        val state = JSONObject()
        if (entries.isNotEmpty()) {
            fun latest(key: String) = entries.mapNotNull { it.optString(key).ifEmpty { null } }.maxOrNull()
            val reset = latest("resetAt")
            val visited = sortedSetOf<Int>()
            for (entry in entries) if (reset == null || entry.optString("updatedAt") >= reset) {
                val pages = entry.optJSONArray("visitedPages")
                for (i in 0 until (pages?.length() ?: 0)) visited += pages!!.getInt(i)
            }
            state.put("pageCount", entries.maxOf { it.optInt("pageCount", 0) }).put("visitedPages", JSONArray(visited.toList()))
            val resume = entries.filter { it.has("lastPageIndex") }.maxByOrNull { it.optString("lastOpenedAt") }
            resume?.let { state.put("lastPageIndex", it.getInt("lastPageIndex")) }
            latest("lastOpenedAt")?.let { state.put("lastOpenedAt", it) }
            latest("markedReadAt")?.takeIf { reset == null || it >= reset }?.let { state.put("markedReadAt", it) }
            reset?.let { state.put("resetAt", it) }
            latest("updatedAt")?.let { state.put("updatedAt", it) }
        }
        Wire.bytes(JSONObject().put("state", state))
    }

    /** Sets the paper card. */
    fun setPaperCard(doc: ByteArray, card: ByteArray): ByteArray? = edited(doc) { root -> root.put("paperCard", Wire.obj(card)) }

    /**
     * One note's ink: strokes under the `from` keys move to `note`, `erased` ids are erased and
     * the `strokes` given are added (replacing any of the same id).
     */
    fun setNoteStrokes(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val p = Wire.obj(params)
        val note = p.getString("note")
        val from = Wire.strings(p.optJSONArray("from")).filter { it != note }.toSet()
        val moved = ArrayList<JSONObject>()
        val notes = JSONArray()
        for (group in Wire.objects(root.optJSONArray("notes"))) {
            if (group.optString("note") in from) moved += Wire.objects(group.optJSONArray("strokes")) else notes.put(group)
        }
        root.put("notes", notes)
        val target = group(root, "notes", note).getJSONArray("strokes")
        val held = Wire.objects(target).mapTo(HashSet()) { it.optString("id") }
        for (stroke in moved) if (held.add(stroke.optString("id"))) target.put(stroke)
        val erased = Wire.strings(p.optJSONArray("erased")).toSet()
        val added = Wire.objects(p.optJSONArray("strokes"))
        val replaced = added.mapTo(HashSet()) { it.optString("id") }
        dropStrokes(root, listOf("notes")) { it.optString("id") in erased || it.optString("id") in replaced }
        val at = Wire.now()
        for (id in erased) tombstones(root).put(id, at)
        val strokes = group(root, "notes", note).getJSONArray("strokes")
        for (stroke in added) strokes.put(stroke)
    }

    /** Retires the `notes` keys: their strokes go, with tombstones so no merge revives them. */
    fun retireNotes(doc: ByteArray, params: ByteArray): ByteArray? = edited(doc) { root ->
        val keys = Wire.strings(Wire.obj(params).getJSONArray("notes")).toSet()
        val at = Wire.now()
        for (group in Wire.objects(root.optJSONArray("notes"))) if (group.optString("note") in keys) {
            for (stroke in Wire.objects(group.optJSONArray("strokes"))) tombstones(root).put(stroke.getString("id"), at)
            group.put("strokes", JSONArray())
        }
    }

    /** The document without the `notes` keys' rows (the upload form), nothing tombstoned. */
    fun withoutNotes(doc: ByteArray, params: ByteArray): ByteArray? = Wire.refusing {
        val keys = Wire.strings(Wire.obj(params).getJSONArray("notes")).toSet()
        val root = parse(doc)
        val kept = Wire.objects(root.optJSONArray("notes")).filter { it.optString("note") !in keys }
        if (kept.isEmpty()) root.remove("notes") else root.put("notes", JSONArray(kept))
        Wire.bytes(root)
    }

    /**
     * Both documents' ink in one: strokes joined by id group by group ([a]'s copy first, a link
     * key taken from either), tombstones joined and applied, reading states joined by device,
     * the newer paper card. Null when either input is unreadable.
     */
    fun merge(a: ByteArray, b: ByteArray): ByteArray? = Wire.refusing {
        val x = parse(a)
        val y = parse(b)
        val out = JSONObject()
        for (key in x.keys()) out.put(key, x.get(key))
        for (key in y.keys()) if (!out.has(key)) out.put(key, y.get(key))
        out.put("schema", maxOf(x.optInt("schema", SCHEMA), y.optInt("schema", SCHEMA)))
        val stamps = listOfNotNull(x.optString("updatedAt").ifEmpty { null }, y.optString("updatedAt").ifEmpty { null })
        stamps.maxOrNull()?.let { out.put("updatedAt", it) }
        val dead = JSONObject()
        for (side in listOf(x, y)) side.optJSONObject("tombstones")?.let { t -> t.keys().forEach { if (!dead.has(it)) dead.put(it, t.get(it)) } }
        if (dead.length() > 0) out.put("tombstones", dead)
        for ((section, key) in GROUPS) {
            val groups = LinkedHashMap<String, JSONObject>()
            for (side in listOf(x, y)) for (group in Wire.objects(side.optJSONArray(section))) {
                val name = group.opt(key).toString()
                val into = groups.getOrPut(name) { Wire.copy(group).put("strokes", JSONArray()) }
                for (field in group.keys()) if (!into.has(field)) into.put(field, group.get(field))
                val strokes = into.getJSONArray("strokes")
                for (stroke in Wire.objects(group.optJSONArray("strokes"))) {
                    val id = stroke.getString("id")
                    if (dead.has(id)) continue
                    val held = Wire.objects(strokes).firstOrNull { it.optString("id") == id }
                    if (held == null) strokes.put(Wire.copy(stroke))
                    else if (!held.has("zoteroKey") && stroke.has("zoteroKey")) held.put("zoteroKey", stroke.get("zoteroKey"))
                }
            }
            if (groups.isEmpty()) out.remove(section) else out.put(section, JSONArray(groups.values.toList()))
        }
        val states = JSONObject()
        for (side in listOf(x, y)) side.optJSONObject("readingState")?.let { s ->
            s.keys().forEach { device ->
                val held = states.optJSONObject(device)
                val next = s.optJSONObject(device)
                if (held == null || (next != null && next.optString("updatedAt") > held.optString("updatedAt"))) states.put(device, s.get(device))
            }
        }
        if (states.length() > 0) out.put("readingState", states)
        val cards = listOfNotNull(x.optJSONObject("paperCard"), y.optJSONObject("paperCard"))
        cards.maxByOrNull { it.optString("madeAt") }?.let { out.put("paperCard", it) }
        tidy(out)
        Wire.bytes(out)
    }

    /**
     * Whether [a] holds [b]'s content (time stamps aside), and whether it differs from it only
     * by top-level parts [b] lacks (what this build adds): `{sameContent, sameContentApartFromWhatThisBuildAdds}`.
     */
    fun sameContent(a: ByteArray, b: ByteArray): ByteArray? = Wire.refusing {
        val x = parse(a)
        val y = parse(b)
        val same = content(x) == content(y)
        val trimmed = Wire.copy(x).also { copy -> x.keys().forEach { if (!y.has(it)) copy.remove(it) } }
        Wire.bytes(JSONObject().put("sameContent", same)
            .put("sameContentApartFromWhatThisBuildAdds", !same && content(trimmed) == content(y)))
    }

    /** Folds the server's generations (`generations`: document texts) into one; unreadable ones are counted. */
    fun foldGenerations(params: ByteArray): ByteArray? = Wire.refusing {
        var folded: ByteArray? = null
        var unreadable = 0
        for (text in Wire.strings(Wire.obj(params).getJSONArray("generations"))) {
            val bytes = text.toByteArray(Charsets.UTF_8)
            if (load(bytes) == null) { unreadable++; continue }
            folded = folded?.let { merge(it, bytes) } ?: load(bytes)
        }
        val out = JSONObject().put("unreadable", unreadable)
        folded?.let { out.put("folded", String(it, Charsets.UTF_8)) }
        Wire.bytes(out)
    }
}
