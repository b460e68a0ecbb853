/*
 * Decides whether a PDF has ink strokes or annotations saved beside it on the device, by reading
 * its ink and annotation sidecar files. A missing sidecar counts as empty, and a sidecar that
 * fails to parse falls back to its ".previous" copy. The two counts combine into None, Some with
 * the newest write time, or Unreadable. noted then uses such results to point a row that has
 * nothing at the most recently written path that does.
 */
package com.bradania.zotero.library

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.liveAnnotationCount
import com.bradania.zotero.ink.InkSidecarStore
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object PdfNotesOnDevice {

    /**
     * Either sidecar being unreadable gives Unreadable, even when the other one holds notes.
     */
    fun presence(pdf: File): Presence {
        val ink = held(
            InkSidecarStore.sidecarFor(pdf),
            PdfNotesOnDevice::inkHeld,
        ) ?: return Presence.Unreadable
        val annotations = held(
            AnnotationSidecarStore.sidecarFor(pdf),
            PdfNotesOnDevice::annotationsHeld,
        ) ?: return Presence.Unreadable
        val live = listOf(ink, annotations).filter { it.count > 0 }
        if (live.isEmpty()) {
            return Presence.None
        }
        // Stays null when no sidecar with content has a parseable updatedAt.
        val newest = live.mapNotNull { it.stamp }.maxOrNull()
        return Presence.Some(newest)
    }

    /**
     * Among others that are Some, picks the path with the latest lastWritten, ranking missing
     * stamps as Instant.MIN; on a tie, the earlier entry in the list wins.
     */
    fun noted(row: Presence, others: List<Pair<String, Presence>>): String? {
        if (row != Presence.None) {
            return null
        }
        return others
            .mapNotNull { (path, presence) ->
                (presence as? Presence.Some)?.let { path to (it.lastWritten ?: Instant.MIN) }
            }
            .maxByOrNull { it.second }
            ?.first
    }

    // null means the sidecar is present but neither copy parses.
    private fun held(sidecar: File, count: (JSONObject) -> Held): Held? {
        // An absent sidecar means no notes were saved, so it counts as zero rather than failing.
        if (!sidecar.isFile) {
            return Held(0, null)
        }
        // The ".previous" copy is read only when the main file is unreadable or not valid JSON.
        val root = read(sidecar) ?: read(File("${sidecar.path}.previous"))
        return root?.let { count(it) }
    }

    private fun read(file: File): JSONObject? =
        runCatching { JSONObject(file.readText()) }.getOrNull()

    // Counts strokes in the "pdf" and "reading" scopes whose ids are not tombstoned.
    private fun inkHeld(root: JSONObject): Held {
        val tombstones = root.optJSONObject("tombstones")
        fun live(docs: JSONArray?): Int {
            if (docs == null) return 0
            var total = 0
            for (i in 0 until docs.length()) {
                val doc = docs.optJSONObject(i) ?: continue
                val strokes = doc.optJSONArray("strokes") ?: continue
                for (s in 0 until strokes.length()) {
                    // A stroke is skipped only when its id is a key in the tombstones object.
                    val tombstoned = tombstones != null &&
                        tombstones.has(strokes.optJSONObject(s)?.optString("id") ?: "")
                    if (!tombstoned) {
                        total++
                    }
                }
            }
            return total
        }
        return Held(live(root.optJSONArray("pdf")) + live(root.optJSONArray("reading")), stamp(root))
    }

    private fun annotationsHeld(root: JSONObject): Held =
        Held(
            liveAnnotationCount(root),
            stamp(root),
        )

    private fun stamp(root: JSONObject): Instant? =
        root.optString("updatedAt").takeIf { it.isNotEmpty() }?.let {
            // A malformed timestamp yields null instead of making the whole sidecar unreadable.
            runCatching { Instant.parse(it) }.getOrNull()
        }

    sealed interface Presence {
        data object None : Presence

        data class Some(val lastWritten: Instant?) : Presence

        data object Unreadable : Presence
    }

    private class Held(val count: Int, val stamp: Instant?)
}
