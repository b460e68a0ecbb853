package com.bradania.zotero.ink

import com.bradania.zotero.util.AtomicFiles
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Device-local record of retired note strokes, `{ noteKey → [stroke…] }`,
 * stored next to the PDF. Every access is a read-modify-write under the
 * file lock; an empty record deletes the file.
 */
class NoteInkRetired(val file: File) {

    /** The recorded set, under the file lock. */
    fun load(): Map<String, List<StoredStroke>> =
        AtomicFiles.locked(file) { read() }

    /** Merge `noteKey → strokes` recordings in, deduplicated by stroke id. */
    fun keep(strokes: Map<String, List<StoredStroke>>) {
        AtomicFiles.locked(file) {
            val notes = read().toMutableMap()
            for ((key, retired) in strokes) {
                // Existing recordings come first, so distinctBy keeps an already-recorded stroke
                // and drops a later duplicate with the same id.
                notes[key] = ((notes[key] ?: emptyList()) + retired).distinctBy(StoredStroke::id)
            }
            write(notes)
        }
    }

    /** Drop the recordings of `rows`; the file is left alone when none is recorded. */
    fun forget(rows: Collection<String>) {
        AtomicFiles.locked(file) {
            val notes = read()
            // The file is only rewritten when at least one of `rows` is recorded, so forgetting
            // unknown rows never touches it.
            if (rows.any(notes::containsKey)) {
                write(notes - rows.toSet())
            }
        }
    }

    private fun read(): Map<String, List<StoredStroke>> {
        if (!file.isFile) return emptyMap()
        // An unreadable or malformed file reads as empty, and the next keep or forget overwrites
        // it.
        val notes = runCatching { JSONObject(file.readText(Charsets.UTF_8)).optJSONObject("notes") }
            .getOrNull() ?: return emptyMap()
        return buildMap {
            for (key in notes.keys()) {
                // A key whose value is not an array reads as no strokes, and a stroke that fails
                // to parse is dropped alone, not the whole record.
                val array = notes.optJSONArray(key) ?: JSONArray()
                put(key, (0 until array.length()).mapNotNull { index ->
                    runCatching { array.getJSONObject(index).toStroke() }.getOrNull()
                })
            }
        }
    }

    private fun write(notes: Map<String, List<StoredStroke>>) {
        if (notes.isEmpty()) {
            // Deleting rather than writing `{}` means read sees no file and returns an empty map.
            file.delete()
            return
        }
        val document = JSONObject().put("format", 1)
        document.put("notes", JSONObject(notes.mapValues { (_, retired) ->
            JSONArray(retired.map { NoteStroke.of(it).wire() })
        }))
        AtomicFiles.writeText(file, document.toString())
    }

    companion object {
        const val SUFFIX = ".bradania-note-ink-retired.json"

        /** The record file for the note rows behind this PDF. */
        fun fileFor(pdf: File): File =
            File(pdf.parentFile, pdf.name.removeSuffix(".pdf") + SUFFIX)
    }
}
