/*
 * Builds a zip archive of the local annotation sidecars, and optionally the ink sidecars, for the
 * documents in the requested scope. The work runs on the IO dispatcher. Each candidate found by
 * discoverCandidates is filtered by scope, its sidecars are loaded, and empty documents are
 * counted and skipped. Every remaining document is packed by BradaniaCore.archiveMake into one
 * JSON file, and a manifest lists those files. The staging directory is then zipped next to itself
 * and deleted, so only the zip survives.
 */
package com.bradania.zotero.archive

import android.content.Context
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.liveAnnotationCount
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class LibraryArchiveExporter(
    private val context: Context,
    private val client: ZoteroClient,
) {
    /**
     * entryCount is the number of document files written. skippedEmpty counts candidates that had
     * no live annotations and no non-empty ink.
     */
    class Result(val zip: File, val entryCount: Int, val skippedEmpty: Int)

    suspend fun export(
        content: ArchiveContent,
        scope: ArchiveScope,
        titleByDocumentId: Map<String, String>,
        progress: (ArchiveProgress) -> Unit = {},
    ): Result = withContext(Dispatchers.IO) {
        val allCandidates = discoverCandidates(context, client)
        // A DocumentIds scope drops every candidate without a documentId, even when its fileId is
        // known.
        val candidates = allCandidates.filter { c ->
            when (scope) {
                ArchiveScope.AllLocal -> true
                is ArchiveScope.DocumentIds -> c.documentId != null && c.documentId in scope.ids
            }
        }
        // require throws IllegalArgumentException when nothing matches the scope, before any
        // directory is created.
        require(candidates.isNotEmpty()) { "nothing to export" }

        // Colons are replaced so the ISO timestamp can be used in a directory name.
        val stamp = nowIso().replace(":", "-")
        val root = File(context.cacheDir, "export/BradaniaLibraryArchive-$stamp")
        // Any directory with the same stamp is removed first, so no stale files get zipped.
        root.deleteRecursively()
        root.mkdirs()
        val docsDir = File(root, "documents").apply { mkdirs() }

        val entries = JSONArray()
        var skippedEmpty = 0

        candidates.forEachIndexed { index, c ->
            coroutineContext.ensureActive()
            // The title comes from titleByDocumentId first, then the candidate's own title, and
            // finally its fileId.
            val title = c.documentId?.let { titleByDocumentId[it] } ?: c.title ?: c.fileId
            progress(ArchiveProgress(index, candidates.size, title))

            // Count the live annotations in the annotation sidecar.
            val annotSidecarBytes = AnnotationSidecarStore(c.pdfFile).load()
            val annotDoc = org.json.JSONObject(String(annotSidecarBytes))
            val liveAnnots = liveAnnotationCount(annotDoc)

            val inkBytes =
                if (content == ArchiveContent.ANNOTATIONS_AND_INK) {
                    val ink = InkSidecarStore(c.pdfFile).load()
                    // Ink whose "pdf" and "reading" arrays are both empty or missing counts as no
                    // ink.
                    if (isInkEmpty(ink)) null else ink
                } else {
                    null
                }

            // With ANNOTATIONS_ONLY, inkBytes is always null, so only live annotations decide
            // whether a document is kept.
            if (liveAnnots == 0 && inkBytes == null) {
                // Nothing to archive for this document: skip it, but count it.
                skippedEmpty++
                return@forEachIndexed
            }

            val meta = JSONObject()
                .put("title", title)
                .putOpt("zoteroItemKey", c.documentId)
                .putOpt("zoteroFilehash", c.filehash?.takeIf { it.isNotEmpty() })
                .toString().toByteArray()

            // When there is no ink, an empty byte array is passed.
            val bundle = BradaniaCore.archiveMake(annotSidecarBytes, meta, inkBytes ?: ByteArray(0))
            // Each character outside letters, digits, dot, underscore and hyphen becomes an
            // underscore, e.g. "a/b:c" gives "a_b_c.json".
            val fileName = c.fileId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json"
            File(docsDir, fileName).writeBytes(bundle)

            entries.put(
                JSONObject()
                    .put("fileId", c.fileId)
                    .putOpt("documentId", c.documentId)
                    .put("title", title)
                    .put("relativePath", "documents/$fileName")
                    .put("annotationCount", liveAnnots)
                    .put("inkPageCount", inkBytes?.let { org.json.JSONObject(String(it)).optJSONArray("pdf")?.length() } ?: 0),
            )
        }
        // This throws when every candidate was skipped as empty.
        require(entries.length() > 0) { "nothing to export" }

        val manifest = JSONObject()
            .put("schemaVersion", 1)
            .put("exportedAt", nowIso())
            .put("content", if (content == ArchiveContent.ANNOTATIONS_ONLY) "annotationsOnly" else "annotationsAndInk")
            .put(
                "scope",
                when (scope) {
                    ArchiveScope.AllLocal -> "allLocal"
                    is ArchiveScope.DocumentIds -> "documentIDs:${scope.ids.size}"
                },
            )
            .put("entryCount", entries.length())
            .put("skippedEmpty", skippedEmpty)
            .put("entries", entries)
        File(root, "manifest.json").writeText(manifest.toString(2))
        // A final report with index equal to the total and an empty title marks completion.
        progress(ArchiveProgress(candidates.size, candidates.size, ""))

        // Zip the export directory next to itself, then remove the directory.
        val zip = File(root.parentFile, root.name + ".zip")
        ZipOutputStream(zip.outputStream().buffered()).use { zos ->
            root.walkTopDown().filter { it.isFile }.forEach { f ->
                val rel = f.relativeTo(root).path
                // Each entry is prefixed with the directory name, so unpacking yields a single
                // top-level folder.
                zos.putNextEntry(ZipEntry("${root.name}/$rel"))
                f.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }
        }
        root.deleteRecursively()
        Result(zip, entries.length(), skippedEmpty)
    }

    /**
     * Malformed JSON makes the JSONObject constructor throw JSONException, which aborts the
     * export.
     */
    private fun isInkEmpty(doc: ByteArray): Boolean {
        val o = JSONObject(String(doc))
        return (o.optJSONArray("pdf")?.length() ?: 0) == 0 &&
            (o.optJSONArray("reading")?.length() ?: 0) == 0
    }
}
