package com.bradania.zotero.handoff

import com.bradania.zotero.annotations.isLiveAnnotation
import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reviews and imports a student handoff.
 *
 * [plan] reads the manifest and sizes the work without writing anything, and
 * [apply] then imports the planned papers through an injected [Landing].
 */
object StudentHandoffImporter {

    const val LETTER_HEIGHT_PT = 792.0
    const val NOTE_INSET_PT = 24.0
    val NOTE_COLOR = Triple(255, 214, 10)

    /** The app side of an import: finds papers it already holds by content, places
     *  new PDFs, and writes the merged archives. */
    interface Landing {
        fun localBySha1(): Map<String, Placed>
        fun place(fileId: String, title: String, pdf: File): Placed

        /** The PDF's height in points, used to place the guide note; null falls back to letter height. */
        fun pageHeight(placed: Placed): Double? = null

        /**
         * What the place already holds, read for the merge; `null` when it holds nothing.
         */
        fun existingAnnotations(placed: Placed): ByteArray?

        /**
         * Writes the merged archive to the place; false when the archive could not be applied.
         */
        suspend fun apply(placed: Placed, archive: ByteArray, annotations: Boolean, ink: Boolean): Boolean

        /**
         * Called after a paper was imported. Default no-op.
         */
        fun landed(placed: Placed, title: String) {}
    }

    /** Localized labels the guide note and role notes are made of. */
    class Labels(
        val roles: Map<String, String>,
        val noteTitle: String,
        val summary: String,
    )

    data class Placed(
        val fileId: String,
        val pdf: File,
    )

    class Report {
        var imported = 0
        var annotations = 0
        var notes = 0
        var inkPages = 0
        val failures = arrayListOf<String>()
        /**
         * Keeps import order; a repeated student file id overwrites the earlier record.
         */
        val taken = linkedMapOf<String, StudentHandoffImportRecord.Taken>()
    }

    sealed class PlanError(message: String) : Exception(message) {
        class NoManifest : PlanError("no manifest")
        class Unreadable : PlanError("unreadable manifest")
        class NewerSchema(val schema: Int) : PlanError("schema $schema is newer than 1")
    }

    class ImportError(message: String) : Exception(message)

    /** Reads the manifest under [root] and lists the papers whose PDFs are present;
     *  the rest are counted as unreadable. */
    fun plan(root: File): StudentHandoffPlan {
        val manifestFile = File(root, "manifest.json")
        if (!manifestFile.isFile) throw PlanError.NoManifest()
        val bytes = manifestFile.readBytes()
        val manifest = try {
            StudentHandoffManifest.decode(bytes)
        } catch (_: Exception) {
            // A manifest that fails to decode may still state a newer schema; that case is
            // reported as NewerSchema rather than Unreadable.
            val schema = StudentHandoffManifest.schemaOf(bytes)
            if (schema != null && schema > 1) throw PlanError.NewerSchema(schema)
            throw PlanError.Unreadable()
        }
        /**
         * Schema 1 is the newest this code reads; lower values are accepted.
         */
        if (manifest.schema > 1) throw PlanError.NewerSchema(manifest.schema)

        var unreadable = 0
        val papers = manifest.papers.mapNotNull { paper ->
            // A paper with an unsafe file id or a missing PDF is counted as unreadable.
            if (!StudentHandoffLayout.isSafeFileId(paper.fileId)) { unreadable += 1; return@mapNotNull null }
            val pdf = StudentHandoffLayout.resolve(paper.pdf.path, root)
            if (pdf == null || !pdf.isFile) { unreadable += 1; return@mapNotNull null }
            val annotationFile = paper.annotations
                ?.let { StudentHandoffLayout.resolve(it.path, root) }
                ?.takeIf { it.isFile }
            val guideFile = paper.guide
                ?.let { StudentHandoffLayout.resolve(it.path, root) }
                ?.takeIf { it.isFile }
            StudentHandoffPlan.Paper(
                fileId = paper.fileId,
                title = paper.title,
                pdf = pdf,
                sha1 = paper.pdf.sha1.lowercase(),
                annotations = annotationFile,
                guide = guideFile,
                annotationCount = if (annotationFile != null) paper.annotations?.count ?: 0 else 0,
                inkPages = if (annotationFile != null) {
                    (paper.annotations?.inkPages ?: 0) + (paper.annotations?.readingInkPages ?: 0)
                } else {
                    0
                },
            )
        }
        return StudentHandoffPlan(root, manifest, papers, unreadable)
    }

    /**
     * Imports the planned papers in order, reporting progress before each one.
     * A failed paper is recorded and never aborts the rest; [Report.taken] gets a
     * record for each imported paper, keyed by the student's file id.
     */
    suspend fun apply(
        papers: List<StudentHandoffPlan.Paper>,
        labels: Labels,
        landing: Landing,
        nowMillis: Long = System.currentTimeMillis(),
        progress: (done: Int, total: Int) -> Unit = { _, _ -> },
    ): Report {
        val report = Report()
        // Read once, before any paper is placed.
        val localBySha1 = landing.localBySha1()
        papers.forEachIndexed { index, paper ->
            progress(index, papers.size)
            try {
                val landed = importOne(paper, labels, landing, localBySha1, nowMillis)
                report.imported += 1
                report.annotations += landed.annotations
                report.inkPages += landed.inkPages
                if (landed.note) report.notes += 1
                report.taken[paper.fileId] = StudentHandoffImportRecord.Taken(
                    sha1 = paper.sha1, landedAs = landed.placed.fileId, importedAt = nowMillis,
                )
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                report.failures += paper.title
                // The title is kept out of the diagnostic log.
                DiagnosticLog.recordFailure("handoff", "import failed for a paper", error.javaClass.simpleName)
            }
        }
        // A final call reports completion, also when the list is empty, as (0, 0).
        progress(papers.size, papers.size)
        return report
    }

    /** [note] is true when the guide note was added. */
    private class Landed(val placed: Placed, val annotations: Int, val inkPages: Int, val note: Boolean)

    /**
     * Checks and places one paper's PDF, merges its annotations and guide note into
     * what the place already holds, and writes the result when anything was added.
     */
    private suspend fun importOne(
        paper: StudentHandoffPlan.Paper,
        labels: Labels,
        landing: Landing,
        localBySha1: Map<String, Placed>,
        nowMillis: Long,
    ): Landed {
        // The PDF magic check is bounded (5 bytes).
        val header = ByteArray(5)
        val read = paper.pdf.inputStream().use { it.read(header) }
        /**
         * A single read may return fewer than 5 bytes, and such a file is rejected as not a PDF.
         */
        if (read < 5 || String(header, Charsets.US_ASCII) != "%PDF-") throw ImportError("not a PDF")
        val sha1 = StudentHandoffJSON.sha1(paper.pdf)
        /**
         * The hash is checked before placing, so a mismatch leaves nothing behind for the paper.
         */
        if (sha1 != paper.sha1) throw ImportError("the PDF is not the manifest's") // nothing was placed yet

        // A PDF the app already holds is found by content; otherwise it is placed anew.
        val placed = localBySha1[sha1]
            ?: landing.place(paper.fileId, paper.title, paper.pdf)

        val incoming = paper.annotations?.let {
            // Unparsable student annotations become null and are merged as having no rows, not as
            // a failure.
            runCatching { JSONObject(String(it.readBytes(), Charsets.UTF_8)) }.getOrNull()
        }
        val guide = paper.guide?.let { StudentHandoffGuideNote.read(it.readBytes()) }

        // What the place holds now; null when it holds nothing or it is unreadable.
        val localAnnotations = landing.existingAnnotations(placed)?.let {
            runCatching { JSONObject(String(it, Charsets.UTF_8)) }.getOrNull()
        }

        val merged = merged(
            existing = localAnnotations,
            incoming = incoming,
            labels = labels,
            note = guide,
            studentFileId = paper.fileId,
            localFileId = placed.fileId,
            title = paper.title,
            sha1 = sha1,
            pageHeight = landing.pageHeight(placed) ?: LETTER_HEIGHT_PT,
            nowMillis = nowMillis,
        )

        // Write only when something was added.
        if (merged.added > 0 || merged.inkPages > 0) {
            val bytes = StudentHandoffJSON.pretty(merged.archive).toByteArray(Charsets.UTF_8)
            if (!landing.apply(placed, bytes, merged.added > 0, merged.inkPages > 0)) {
                throw ImportError("the archive could not be applied")
            }
        }
        landing.landed(placed, paper.title)
        /**
         * added counts the guide note, so it is taken off here: 3 new rows plus the note give
         * annotations = 3 and note = true.
         */
        return Landed(placed, merged.added - if (merged.noteAdded) 1 else 0, merged.inkPages, merged.noteAdded)
    }

    /** The merged archive for one paper. [added] counts the new rows, the guide note
     *  included; [noteAdded] tells whether the guide note was one of them; [inkPages]
     *  counts the student's ink pages carried over. */
    class Merged(val archive: JSONObject, val added: Int, val noteAdded: Boolean, val inkPages: Int)

    fun merged(
        existing: JSONObject?,
        incoming: JSONObject?,
        labels: Labels,
        note: StudentHandoffGuideNote?,
        studentFileId: String,
        localFileId: String,
        title: String,
        sha1: String,
        pageHeight: Double,
        nowMillis: Long,
    ): Merged {
        val rows = existing?.optJSONArray("annotations") ?: JSONArray()
        val seen = mutableSetOf<String>()
        val out = JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.optJSONObject(i) ?: continue
            // Every existing id goes into seen, including rows that are not live, so a student row
            // cannot bring back a row removed locally.
            seen.add(row.optString("id"))
            // Only live local rows are written back; the others still block their ids above.
            if (row.isLiveAnnotation()) out.put(row)
        }
        var added = 0
        val incomingRows = incoming?.optJSONArray("annotations") ?: JSONArray()
        for (i in 0 until incomingRows.length()) {
            val row = incomingRows.optJSONObject(i) ?: continue
            val id = row.optString("id").takeIf { it.isNotEmpty() } ?: continue
            if (id in seen) continue
            // Only live student rows with a new id are taken.
            if (!row.isLiveAnnotation()) continue
            seen.add(id)
            out.put(labelled(row, labels))
            added += 1
        }
        var noteAdded = false
        val guide = noteAnnotation(note, studentFileId, labels, pageHeight, nowMillis)
        /**
         * The note's id comes from the student file id, so a note kept from an earlier import
         * counts as seen and is not added twice.
         */
        if (guide != null && guide.getString("id") !in seen) {
            out.put(guide)
            added += 1
            noteAdded = true
        }

        val archive = JSONObject().apply {
            put("schemaVersion", 1)
            put("exportedAt", StudentHandoffJSON.iso(nowMillis))
            put("fileId", localFileId)
            put("title", title)
            put("contentSha1", sha1)
            put("annotations", out)
            // The local archive's own ink pages are not carried over; neutralInk below comes from
            // the student's archive alone.
            put("inkPages", JSONArray())
            // The local values take precedence over the student's.
            val changeLog = existing?.optJSONArray("changeLog") ?: incoming?.optJSONArray("changeLog")
            if (changeLog != null) put("changeLog", changeLog)
            val suppressed = existing?.optJSONArray("suppressedRemoteAnnotationIDs")
                ?: incoming?.optJSONArray("suppressedRemoteAnnotationIDs")
            if (suppressed != null) put("suppressedRemoteAnnotationIDs", suppressed)
        }
        var inkPages = 0
        /**
         * Ink with no strokes in either list is dropped, so inkPages stays 0 and the archive is
         * not written for ink alone.
         */
        incoming?.optJSONObject("neutralInk")?.takeIf { it.holdsStrokes() }?.let { ink ->
            archive.put("neutralInk", ink)
            inkPages = (ink.optJSONArray("pdf")?.length() ?: 0) +
                (ink.optJSONArray("reading")?.length() ?: 0)
        }
        return Merged(archive, added, noteAdded, inkPages)
    }

    // True when the ink holds any PDF or reading strokes.
    private fun JSONObject.holdsStrokes(): Boolean {
        if ((optJSONArray("pdf")?.length() ?: 0) > 0) return true
        return (optJSONArray("reading")?.length() ?: 0) > 0
    }

    // Adds the localized role label to the comment of a row tagged with a known role;
    // sticky notes and other rows pass through unchanged.
    fun labelled(row: JSONObject, labels: Labels): JSONObject {
        if (row.optString("kind") == "sticky_note") return row
        val tags = row.optJSONArray("tags")?.let { array ->
            (0 until array.length()).mapNotNull { array.optString(it).takeIf(String::isNotEmpty) }
        }
        val field = StudentHandoffRole.field(tags) ?: return row
        val role = labels.roles[field] ?: return row
        // A missing or JSON-null comment is passed on as null.
        val existing = if (row.has("comment") && !row.isNull("comment")) row.optString("comment") else null
        // Copied through its JSON text so the caller's row is left unchanged.
        return JSONObject(row.toString()).apply {
            put("comment", StudentHandoffRole.comment(existing, role))
        }
    }

    // The guide annotation.
    fun noteAnnotation(
        note: StudentHandoffGuideNote?,
        studentFileId: String,
        labels: Labels,
        pageHeight: Double,
        nowMillis: Long,
    ): JSONObject? {
        if (note == null || note.isEmpty) return null
        val lines = mutableListOf(labels.noteTitle)
        note.summary?.let { lines += "${labels.summary}: $it" }
        // Fields with no localized label fall back to the field key itself.
        for ((field, own) in note.ownWords) lines += "${labels.roles[field] ?: field}: $own"
        // Inset from the page height, never below the inset itself.
        val anchor = JSONObject().put("x", NOTE_INSET_PT)
            .put("y", maxOf(NOTE_INSET_PT, pageHeight - NOTE_INSET_PT))
        val stamp = StudentHandoffJSON.iso(nowMillis)
        return JSONObject().apply {
            put("id", stableId("handoff-note:$studentFileId"))
            put("kind", "sticky_note")
            put("positions", JSONArray().put(JSONObject().apply {
                put("top_left", anchor)
                // A separate copy, so the two corners do not share one object.
                put("bottom_right", JSONObject(anchor.toString()))
                put("page", 1)
            }))
            put("color", JSONObject().apply {
                put("r", NOTE_COLOR.first)
                put("g", NOTE_COLOR.second)
                put("b", NOTE_COLOR.third)
            })
            put("text", lines.joinToString("\n"))
            put("createdAt", stamp)
            put("lastModified", stamp)
            put("pendingOp", "none")
        }
    }

    // Dashed lowercase UUID with version 5 bits, built from the SHA-256 of the seed.
    fun stableId(seed: String): String {
        // The seed fixes the id, so re-importing the same student file yields the same note id and
        // the merge's seen-id check skips a note already present.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(seed.toByteArray(Charsets.UTF_8))
        val bytes = digest.copyOf(16)
        // Sets the version nibble to 5: a byte 0xAB becomes 0x5B.
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x50).toByte()
        // Sets the two top bits to 10 (the RFC 4122 variant): a byte 0xFF becomes 0xBF.
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        return bytes.joinToString("") { "%02x".format(it) }.let { hex ->
            "${hex.substring(0, 8)}-${hex.substring(8, 12)}-${hex.substring(12, 16)}-" +
                "${hex.substring(16, 20)}-${hex.substring(20, 32)}"
        }
    }
}
