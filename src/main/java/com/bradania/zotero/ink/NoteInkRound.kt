/*
 * Reads sticky notes from an annotation sidecar JSON into three sets: the ids with a key, the live
 * ids and the deleted ids. It then reworks an ink document in up to three ordered passes. Each
 * pass rereads the layers from the bytes produced by the pass before it, so later lookups see
 * earlier moves. Strokes taken from deleted notes are saved in a NoteInkRetired. They are written
 * back once the note is live again and its ink is gone.
 */
package com.bradania.zotero.ink

import com.bradania.zotero.annotations.AnnotationSidecarStore
import java.io.File
import org.json.JSONObject

class NoteInkRound(val keys: Map<String, String>, val live: Set<String>, val deleted: Set<String>) {

    /**
     * Keyed layers are moved first so that the retire and restore passes find strokes under the
     * keys. Restoring runs only when a retired store is given.
     */
    fun prepare(doc: ByteArray, retired: NoteInkRetired? = null, core: NoteInk.Core = NoteInk.Core.Native): ByteArray =
        moveUnderKeys(doc, core)
            .let { retireDeleted(it, retired, core) }
            .let { if (retired == null) it else restoreReturned(it, retired, core) }

    private fun keysOf(row: String): List<String> = NoteInk.keysOf(row, keys[row])

    /**
     * Only live rows that have a key and an existing "local:<row>" layer are touched. The fold
     * passes each setStrokes result on to the next row.
     */
    private fun moveUnderKeys(doc: ByteArray, core: NoteInk.Core): ByteArray {
        val layers = NoteInk.parse(doc)
        return keys
            .filterKeys { it in live && "local:$it" in layers }
            .entries
            .fold(doc) { acc, (row, key) ->
                core.setStrokes(acc, NoteInk.setParams(key, emptyList(), emptyList(), listOf("local:$row")))
            }
    }

    private fun retireDeleted(doc: ByteArray, retired: NoteInkRetired?, core: NoteInk.Core): ByteArray {
        val layers = NoteInk.parse(doc)
        // Deleted rows with no strokes are dropped, so a round with nothing to retire returns the
        // document unchanged and saves nothing.
        val captured = deleted.associateWith { NoteInk.strokesOf(layers, keysOf(it)) }.filterValues { it.isNotEmpty() }
        if (captured.isEmpty()) return doc
        // The strokes are saved before they are retired. With no store they are retired without
        // being kept.
        retired?.keep(captured)
        return core.retire(doc, NoteInk.keysParams(captured.keys.flatMap(::keysOf)))
    }

    private fun restoreReturned(doc: ByteArray, retired: NoteInkRetired, core: NoteInk.Core): ByteArray {
        val owed = retired.load()
        if (owed.isEmpty()) return doc
        val layers = NoteInk.parse(doc)
        // Restores only rows that are live again and have no strokes left under their keys. A row
        // that still has ink is left in the store for a later round.
        val gone = owed.filterKeys { it in live && NoteInk.strokesOf(layers, keysOf(it)).isEmpty() }
        if (gone.isEmpty()) return doc
        val back = gone.entries.fold(doc) { acc, (row, strokes) ->
            core.setStrokes(
                acc,
                NoteInk.setParams(
                    NoteInk.keyOf(row, keys[row]),
                    strokes.map { NoteStroke.of(it, core.ulid()) },
                    emptyList(),
                ),
            )
        }
        // Rows are cleared from the store only after all of them have been written back.
        retired.forget(gone.keys)
        return back
    }

    companion object {
        /**
         * Returns null when the bytes are null, are not a JSON object, or have no "annotations"
         * array.
         */
        fun of(annotationDoc: ByteArray?): NoteInkRound? {
            val notes = annotationDoc?.let { bytes ->
                runCatching { JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("annotations") }.getOrNull()
            } ?: return null

            val keys = HashMap<String, String>()
            val live = HashSet<String>()
            val deleted = HashSet<String>()
            for (i in 0 until notes.length()) {
                val note = notes.optJSONObject(i)?.takeIf { it.optString("kind") == "sticky_note" } ?: continue
                val id = note.optString("id")
                if (id.isEmpty()) continue
                // A key is recorded only for a non-null, non-empty mendeleyId.
                if (!note.isNull("mendeleyId")) note.optString("mendeleyId").ifEmpty { null }?.let { keys[id] = it }
                val tombstoned = note.has("tombstonedAt") && !note.isNull("tombstonedAt")
                val pendingOp = note.optString("pendingOp")
                // A pending delete without a tombstone counts as neither live nor deleted. A
                // tombstoned note with pendingOp "update" also counts as neither. Only a tombstone
                // with pendingOp empty or "none" counts as deleted.
                if (tombstoned || pendingOp == "delete") {
                    if (tombstoned && (pendingOp.isEmpty() || pendingOp == "none")) deleted += id
                } else {
                    live += id
                }
            }
            return NoteInkRound(keys, live, deleted)
        }

        /**
         * Returns null when the sidecar is not a file or cannot be read.
         */
        fun ofPaper(pdf: File): NoteInkRound? =
            AnnotationSidecarStore.sidecarFor(pdf)
                .takeIf(File::isFile)
                ?.let { runCatching { it.readBytes() }.getOrNull() }
                ?.let(::of)
    }
}
