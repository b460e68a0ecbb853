package com.bradania.zotero.archive

import android.content.Context
import com.bradania.zotero.annotations.pendingPushCount
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Directories searched for annotation sidecars of [client]: its cached file store,
 * the cache `inbox` directory, and the cache root itself.
 * */
fun sidecarRoots(context: Context, client: ZoteroClient): List<File> = listOf(
    client.cachedFilesDir,
    File(context.cacheDir, "inbox"),
    context.cacheDir,
)

/**
 * Every annotation sidecar under an account's roots, matched by file id to its
 * catalog entry (same account only) when there is one. The first sidecar found for
 * a file id wins.
 * */
fun discoverCandidates(context: Context, client: ZoteroClient): List<ArchiveCandidate> {
    // associateBy keeps the last catalog entry when two share a file id.
    val byPdf = SyncCatalog(context, client.userId).entries().associateBy { it.fileId }
    val out = mutableMapOf<String, ArchiveCandidate>() // keyed on the PDF file id
    for (dir in sidecarRoots(context, client)) {
        // listFiles gives null for a missing directory, which is then skipped.
        dir.listFiles()
            ?.filter { it.name.endsWith(".scholar-annotations") }
            ?.forEach { sidecar ->
                val fileId = sidecar.name.removeSuffix(".scholar-annotations")
                // The order of sidecarRoots sets precedence, so a sidecar in the cached file store
                // shadows one with the same name in inbox or the cache root.
                if (fileId in out) return@forEach
                val entry = byPdf[fileId]
                out[fileId] = ArchiveCandidate(
                    fileId = fileId,
                    annotationFile = sidecar,
                    pdfFile = File(dir, "$fileId.pdf"),
                    documentId = entry?.documentId,
                    filehash = entry?.filehash,
                    title = entry?.title,
                )
            }
    }
    return out.values.toList()
}

/**
 * Counts the pending annotation edits in sidecars whose document id is unknown, and
 * how many such documents have any. Sidecars that can't be read or parsed count as
 * having none.
 * */
suspend fun surveyStranded(context: Context, client: ZoteroClient): StrandedSurvey =
    withContext(Dispatchers.IO) {
        var edits = 0
        var docs = 0
        for (c in discoverCandidates(context, client)) {
            if (c.documentId != null) continue // only documents without a known id
            // A failed read or parse yields 0, so one bad sidecar never aborts the survey.
            val n = runCatching {
                pendingPushCount(JSONObject(c.annotationFile.readText()))
            }.getOrDefault(0)
            if (n > 0) { edits += n; docs++ }
        }
        StrandedSurvey(edits, docs)
    }
