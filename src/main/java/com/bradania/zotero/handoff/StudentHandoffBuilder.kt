package com.bradania.zotero.handoff

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.liveAnnotationCount
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.reading.guide.ReadingGuideStore
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Builds the handoff layout: per paper a copy of its PDF, its annotations archive and its guide,
 *  plus a manifest describing them.
 *
 *  An incremental republish into a container carries forward any paper whose change stamp is
 *  unchanged and prunes folders of papers that are no longer handed off. A one-off export writes
 *  into a fresh directory, where neither applies.
 *
 *  The caller hands in the [Paper] sources. The same builder serves the automatic mirror ([write],
 *  container carrier) and the one-off share action (file carrier) by passing the matching
 *  [StudentHandoffManifest.Carrier]; the layout under the root is identical either way. */
object StudentHandoffBuilder {

    /** One paper as the handoff sees it. [pdf] goes into the layout, the rest feed the manifest
     *  summary and the change stamp. [contentSha1], [guide] and [guideUpdatedAtMillis] are optional
     *  inputs the caller may already have at hand. */
    data class Paper(
        val fileId: String,
        val title: String,
        val addedAtMillis: Long,
        val pdf: File,
        /** Digest of [pdf]; computed from the file when absent. */
        val contentSha1: String? = null,
        /** Guide JSON shipped beside the PDF, if any. */
        val guide: ByteArray? = null,
        /** Edit time of [guide], used in the change stamp. */
        val guideUpdatedAtMillis: Long? = null,
    )

    /** A completed one-off archive publication. [papers] is the manifest row count, not a request
     *  count: papers skipped while writing the layout are not counted. */
    class Exported(val file: File, val papers: Int)

    /** A paper's guide JSON and the edit time it records, if any. */
    class GuideRecord(val json: ByteArray, val updatedAtMillis: Long?)

    /** A built annotations archive: the bytes plus the counts the manifest summary needs. */
    class Payload(val bytes: ByteArray, val count: Int, val inkPages: Int, val readingInkPages: Int)

    /** Builds one paper's annotations archive, or null when it has nothing to hand off (no live
     *  annotation and no ink). */
    fun interface PayloadBuilder {
        suspend fun build(paper: Paper, sha1: String): Payload?
    }

    /** The default payload: count from the annotation sidecar, ink counts from the ink sidecar, and
     *  the merged archive from rectolycore. */
    val corePayload: PayloadBuilder = PayloadBuilder { paper, contentSha1 ->
        val annotations = AnnotationSidecarStore(paper.pdf).load()
        // Unlike the ink sidecar below, malformed annotation JSON is not caught; the exception
        // leaves build and write.
        val count = liveAnnotationCount(JSONObject(annotations.decodeToString()))
        val ink = InkSidecarStore(paper.pdf).load()
        // Unparseable ink is treated as no ink rather than failing the paper.
        val inkJson = runCatching { JSONObject(ink.decodeToString()) }.getOrNull()
        val inkPages = (inkJson?.optJSONArray("pdf")?.length() ?: 0)
        val inkReadingPages = (inkJson?.optJSONArray("reading")?.length() ?: 0)
        // Nothing annotated AND no ink means no annotations.json in the layout — matching the manifest,
        // which then omits the annotations pointer so the importer never looks for a file that isn't there.
        if (count == 0 && inkPages == 0 && inkReadingPages == 0) return@PayloadBuilder null
        val meta = JSONObject().put("title", paper.title).put("contentSha1", contentSha1)
        // Ink with no pages on either side is passed as an empty array, not as its raw bytes.
        val inkToHand = if (inkPages > 0 || inkReadingPages > 0) ink else ByteArray(0)
        Payload(
            BradaniaCore.archiveMake(annotations, meta.toString().toByteArray(Charsets.UTF_8), inkToHand),
            count, inkPages, inkReadingPages,
        )
    }

    /** This build's identity for the manifest's source record. */
    val source: StudentHandoffManifest.Source
        get() = StudentHandoffManifest.Source(
            StudentHandoffLayout.READ_ID,
            "1.0.5",
            "6",
        )

    /** The guide JSON shipped for a paper, pretty-printed. The shared store's state is used when a
     *  store is live; otherwise the store's file under [filesDir] is read. Reading only
     *  `papers/{id}` keeps the store's other keys out of the handoff. Null when the paper has no
     *  guide or the file can't be read. */
    fun guideRecordOf(filesDir: File, fileId: String): GuideRecord? {
        // A live store is authoritative: a paper missing from it yields null without falling back
        // to the file.
        ReadingGuideStore.shared?.let { store ->
            val record = store.state(fileId) ?: return null
            return GuideRecord(
                StudentHandoffJSON.pretty(record.toJson()).toByteArray(Charsets.UTF_8),
                record.updatedAt.toEpochMilli(),
            )
        }
        val store = ReadingGuideStore.fileUnder(filesDir)
        if (!store.isFile) return null
        // Any read or parse failure yields null; the returns inside leave guideRecordOf directly.
        return runCatching {
            val papers = JSONObject(store.readText()).optJSONObject("papers") ?: return null
            val record = papers.optJSONObject(fileId) ?: return null
            GuideRecord(
                StudentHandoffJSON.pretty(record).toByteArray(Charsets.UTF_8),
                record.optString("updatedAt").takeIf { it.isNotEmpty() }
                    ?.let(StudentHandoffJSON::parseIso),
            )
        }.getOrNull()
    }

    /** A paper's change stamp: its PDF, annotation sidecar and ink sidecar each as `size@lastModified`
     *  (or `-` if absent), the guide's recorded edit time (or `-`), then the title. An incremental
     *  republish rebuilds a paper only when this moves. */
    fun stamp(paper: Paper): String {
        val parts = listOf(
            paper.pdf,
            AnnotationSidecarStore.sidecarFor(paper.pdf),
            InkSidecarStore.sidecarFor(paper.pdf),
        ).map { if (it.isFile) "${it.length()}@${it.lastModified()}" else "-" }
        // Only the guide's recorded time enters the stamp, not its bytes; a guide with no time
        // contributes `-`.
        val guidePart = paper.guideUpdatedAtMillis?.toString() ?: "-"
        // E.g. a 2048-byte PDF modified at 5000 with no sidecars or guide gives
        // `2048@5000|-|-|-|Title`.
        return (parts + guidePart + paper.title).joinToString("|")
    }

    /** Publishes the whole handoff under [root] for [papers] and returns the fresh manifest. Papers
     *  with an unsafe file id or a missing PDF are skipped. Incremental against an existing container
     *  manifest (carries forward papers whose stamp is unchanged); fresh onto a file root. */
    suspend fun write(
        papers: List<Paper>,
        root: File,
        carrier: StudentHandoffManifest.Carrier,
        source: StudentHandoffManifest.Source,
        payload: PayloadBuilder,
        nowMillis: Long = System.currentTimeMillis(),
    ): StudentHandoffManifest {
        // One truncated timestamp is shared by the manifest and every row rebuilt in this pass.
        val stamped = StudentHandoffJSON.wholeSecond(nowMillis)
        root.mkdirs()
        val manifestFile = File(root, "manifest.json")
        // Incremental against an existing container manifest; a one-off share onto a fresh directory
        // has none, so it builds everything but otherwise runs the same pass.
        val previous = if (carrier == StudentHandoffManifest.Carrier.CONTAINER && manifestFile.isFile)
            // An unreadable or undecodable manifest counts as none: every paper is rebuilt and the
            // file rewritten.
            runCatching { StudentHandoffManifest.decode(manifestFile.readBytes()) }.getOrNull()
        else null
        // Keyed by file id; if the old manifest repeats an id, the last row wins.
        val previousByID = previous?.papers?.associateBy { it.fileId }.orEmpty()
        val entries = mutableListOf<StudentHandoffManifest.Paper>()

        for (paper in papers) {
            // A skipped paper gets no row, so in a container the prune below also removes any
            // folder it left earlier.
            if (!StudentHandoffLayout.isSafeFileId(paper.fileId) || !paper.pdf.isFile) continue
            val folder = StudentHandoffLayout.paperFolder(paper.fileId, root)
            val pdfDest = File(folder, "paper.pdf")
            val stamp = stamp(paper)
            val old = previousByID[paper.fileId]

            // An unchanged paper whose PDF copy is still in place is carried forward as recorded.
            if (old != null && old.stamp == stamp && pdfDest.isFile) {
                entries += old
                continue
            }

            folder.mkdirs()
            // Lowercased so a caller-supplied digest compares equal to the one recorded in the
            // previous manifest regardless of case.
            val sha1 = paper.contentSha1?.lowercase(Locale.ROOT) ?: StudentHandoffJSON.sha1(paper.pdf)
            // A changed paper's PDF may have been rewritten with identical bytes; don't churn it.
            if (old?.pdf?.sha1 != sha1 || !pdfDest.isFile) {
                pdfDest.delete()
                paper.pdf.copyTo(pdfDest, overwrite = true)
            }

            val annotationsFile = File(folder, "annotations.json")
            // Runs even when only the title or guide changed; the payload has no stamp of its own.
            val built = payload.build(paper, sha1)
            val annotations = built?.let {
                annotationsFile.writeBytes(it.bytes)
                StudentHandoffManifest.Annotations(
                    "papers/${paper.fileId}/annotations.json",
                    it.count, it.inkPages, it.readingInkPages,
                )
            } ?: run { annotationsFile.delete(); null }

            val guideFile = File(folder, "guide.json")
            val guide = if (paper.guide != null) {
                guideFile.writeBytes(paper.guide)
                StudentHandoffManifest.Guide("papers/${paper.fileId}/guide.json")
            } else {
                // Same rule as annotations: no guide this pass means no guide.json left behind.
                guideFile.delete()
                null
            }

            entries += StudentHandoffManifest.Paper(
                paper.fileId,
                paper.title,
                StudentHandoffManifest.Pdf(
                    "papers/${paper.fileId}/paper.pdf",
                    pdfDest.length(),
                    sha1,
                ),
                annotations,
                guide,
                StudentHandoffJSON.wholeSecond(paper.addedAtMillis),
                stamped,
                stamp,
            )
        }

        // Prune the carrier tree now that this pass's exact survivor set is known — only the container
        // does this: a one-off share directory is fresh, so nothing has left it. A paper that is no
        // longer handed off must not keep its folder; the layout travels to the student, so orphans
        // must not.
        if (carrier == StudentHandoffManifest.Carrier.CONTAINER) {
            val live = entries.map { it.fileId }.toSet()
            // listFiles is null when papers/ doesn't exist yet. Anything whose name isn't a live
            // id goes, stray files included.
            File(root, "papers").listFiles()
                ?.filter { it.name !in live }
                ?.forEach { it.deleteRecursively() }
        }

        val built = StudentHandoffManifest(
            1,
            carrier,
            stamped,
            source,
            null,
            entries,
        )
        // An unchanged republish keeps the previous manifest's creation time and leaves the file as it
        // is, so a timestamp-only change causes no rewrite. A previous manifest carrying a purchase
        // block is always replaced.
        if (previous != null && previous.papers == entries &&
            previous.purchase == null && previous.source == source
        ) {
            // The copy's creation time matches the manifest already on disk, so the caller sees
            // what the file holds. Equality uses == on the rows; any rebuilt row carries this
            // pass's time and so forces a rewrite.
            return built.copy(createdAtMillis = previous.createdAtMillis)
        }
        // Written last: the manifest is updated only once every paper folder beside it is complete.
        manifestFile.writeBytes(built.encoded())
        return built
    }

    /** Materializes the complete self-contained layout into a private scratch tree under [workDir],
     *  then seals it into one `Bradania-<date>.rectolyread` archive beside that tree. Null when there
     *  are no papers, or when none of them made it into the layout. */
    suspend fun exportFile(
        papers: List<Paper>,
        source: StudentHandoffManifest.Source,
        payload: PayloadBuilder,
        workDir: File,
        nowMillis: Long = System.currentTimeMillis(),
    ): Exported? {
        // Returning before the scratch tree exists leaves nothing to clean up.
        if (papers.isEmpty()) return null
        val work = File(workDir, "StudentHandoff-${UUID.randomUUID()}")
        work.mkdirs()
        val layout = File(work, "layout")
        return try {
            val built = write(
                papers, layout, StudentHandoffManifest.Carrier.FILE, source, payload, nowMillis,
            )
            if (built.papers.isEmpty()) {
                // With no rows there is no archive, so the whole scratch tree goes, not just the
                // layout.
                work.deleteRecursively()
                null
            } else {
                // The date follows the device's zone, so the name shows the local day of the
                // export.
                val date = DateTimeFormatter.ISO_LOCAL_DATE.format(
                    Instant.ofEpochMilli(nowMillis).atZone(ZoneId.systemDefault()),
                )
                // The archive sits in work, beside layout, so it survives the layout's removal in
                // finally.
                val destination = File(work, "Bradania-$date.rectolyread")
                StudentHandoffZip.write(layout, destination)
                Exported(destination, built.papers.size)
            }
        } finally {
            // The sealed archive, not this tree, is the hand-off product.
            layout.deleteRecursively()
        }
    }
}
