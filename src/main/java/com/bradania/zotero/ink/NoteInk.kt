package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.core.BradaniaCore
import org.json.JSONArray
import org.json.JSONObject

/**
 * App-side glue for Zotero standalone note ink: store keys, the per-note
 * store document, and the JSON params for the core's note-ink calls.
 */
object NoteInk {
    /** Width of a note's drawing area. */
    const val AREA_WIDTH = 1000f

    /** Key prefix for a note without a remote key yet. */
    const val LOCAL_PREFIX = "local:"

    /** Extra scroll room below a note's drawing area. */
    const val OVERSCROLL = 500f

    /** A stable store key: the remote key once known, else the row's local id. */
    fun keyOf(rowId: String, remoteKey: String?): String =
        remoteKey?.takeIf(String::isNotBlank) ?: "$LOCAL_PREFIX$rowId"

    /** Whether a store key is still an unsynced row-id key: `keyOf("a", "R")`
     *  renders `R`, `keyOf("a", null)` renders `local:a`. */
    fun isLocal(key: String): Boolean = key.startsWith(LOCAL_PREFIX)

    /** Every key a note can load under (remote first, then its row-id twin). */
    fun keysOf(rowId: String, remoteKey: String?): List<String> =
        listOfNotNull(remoteKey?.takeIf(String::isNotBlank), "$LOCAL_PREFIX$rowId")

    /** Parse the per-note store document. */
    fun parse(doc: ByteArray): Map<String, List<StoredStroke>> = parseNoteStrokes(doc)

    /**
     * The strokes of every row sharing `keys`, deduplicated by id and
     * sorted by id.
     */
    fun strokesOf(byKey: Map<String, List<StoredStroke>>, keys: List<String>): List<StoredStroke> =
        keys.flatMap { byKey[it].orEmpty() }.distinctBy(StoredStroke::id).sortedBy(StoredStroke::id)

    /**
     * The store keys still carrying the `local:` prefix, in document order:
     * every note row not yet re-homed to its remote key.
     */
    fun localKeys(doc: ByteArray): List<String> {
        // A doc that is not valid JSON, or has no `notes` array, yields no local keys, so forWire
        // uploads it unchanged.
        val notes = runCatching { JSONObject(String(doc, Charsets.UTF_8)).optJSONArray("notes") }.getOrNull()
            ?: return emptyList()
        // Entries that are not objects are skipped; a missing `note` reads as an empty string,
        // which isLocal rejects.
        return (0 until notes.length())
            .mapNotNull { notes.optJSONObject(it)?.optString("note") }
            .filter(::isLocal)
    }

    /**
     * The upload form of a note doc: the doc minus the `local:` rows,
     * returned untouched when nothing is local.
     */
    fun forWire(
        doc: ByteArray,
        without: (ByteArray, ByteArray) -> ByteArray = BradaniaCore::inkWithoutNotes,
    ): ByteArray {
        val keys = localKeys(doc)
        // The core is only called when some row is local; otherwise the very same array is
        // returned, not a copy.
        return if (keys.isEmpty()) doc else without(doc, keysParams(keys))
    }

    /** `inkSetNoteStrokes` params with a per-row `erased` list. `from` lists
     *  the former store keys on the local→remote upgrade. */
    fun setParams(
        note: String,
        added: List<NoteStroke>,
        erased: Collection<String>,
        from: List<String> = emptyList(),
    ): ByteArray =
        JSONObject()
            .put("note", note)
            .put("strokes", JSONArray(added.map(NoteStroke::wire)))
            .put("erased", JSONArray(erased.toList()))
            .put("from", JSONArray(from))
            .toString().toByteArray(Charsets.UTF_8)

    /** `inkRetireNotes` / `inkWithoutNotes` params: the store keys to drop. */
    fun keysParams(keys: Collection<String>): ByteArray =
        JSONObject().put("notes", JSONArray(keys.toList())).toString().toByteArray(Charsets.UTF_8)

    /** A screen position mapped into note-area coordinates by undoing the zoom. */
    fun areaPoint(position: Offset, zoom: Float, seconds: Double, pressure: Double): InkPoint =
        InkPoint((position.x / zoom).toDouble(), (position.y / zoom).toDouble(), seconds, pressure)

    /** The core operations the note store drives. */
    interface Core {
        // Each call takes the current doc bytes and returns the updated doc rather than changing
        // it in place.
        fun setStrokes(doc: ByteArray, params: ByteArray): ByteArray
        fun retire(doc: ByteArray, params: ByteArray): ByteArray
        fun ulid(): String

        /** Production seam: the real core ABI, one call per mutation. */
        object Native : Core {
            override fun setStrokes(doc: ByteArray, params: ByteArray): ByteArray =
                com.bradania.zotero.core.BradaniaCore.inkSetNoteStrokes(doc, params)
            override fun retire(doc: ByteArray, params: ByteArray): ByteArray =
                com.bradania.zotero.core.BradaniaCore.inkRetireNotes(doc, params)
            override fun ulid(): String = com.bradania.zotero.core.BradaniaCore.ulid()
        }
    }
}
