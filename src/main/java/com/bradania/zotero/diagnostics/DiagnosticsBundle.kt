/*
 * Assembles a diagnostics ZIP in the app's cache directory and returns the file, doing all work on
 * the IO dispatcher. build flushes the diagnostic log first, then writes entries in a fixed order:
 * report, log files, device, preferences, sync catalog, file-sync, sidecar summaries and logcat.
 * Each private helper reads shared stores (several keyed by client.userId) and returns a string or
 * a JSONObject that is serialized with two-space indentation. Once the stream is closed, the
 * bundle's size is recorded back into the diagnostic log.
 */
package com.bradania.zotero.diagnostics

import android.content.Context
import android.os.Build
import com.bradania.zotero.annotations.liveAnnotationCount
import com.bradania.zotero.annotations.pendingPushCount
import com.bradania.zotero.archive.discoverCandidates
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.filesync.FileSyncDiagnostics
import com.bradania.zotero.ink.InkDeviceRecord
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.ink.InkSyncStateStore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.ZoteroClient
import java.io.BufferedOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds a local diagnostic ZIP: a text report, the diagnostic log files, device
 * info, the AppPrefs settings, the sync catalog snapshot, file-sync diagnostics,
 * sidecar summaries and recent logcat. Annotation JSON is summarized; raw
 * sidecars are not included.
 */
class DiagnosticsBundle(private val context: Context, client: ZoteroClient? = null) {
    /**
     * When no client is passed, a new ZoteroClient is created; its userId, sign-in state and
     * cached file paths feed several sections.
     */
    private val client = client ?: ZoteroClient(context)

    suspend fun build(): File = withContext(Dispatchers.IO) {
        val outDir = File(context.cacheDir, "export").apply { mkdirs() }
        // Colons in the timestamp become dashes so the name is valid as a file name, e.g. 12:30:05
        // becomes 12-30-05.
        val name = "bradania-diagnostics-" + nowIso().replace(":", "-") + ".zip"
        val out = File(outDir, name)
        // Flushing before the log files are read makes buffered lines part of the copied files.
        DiagnosticLog.flush()
        ZipOutputStream(BufferedOutputStream(out.outputStream())).use { zip ->
            zip.writeEntry("report.txt", report())
            // A null log directory adds no logs entries. Files are copied previous then current,
            // and any that are not regular files are skipped.
            DiagnosticLog.dir?.let { dir ->
                listOf(DiagnosticLog.previousFile(dir), DiagnosticLog.currentFile(dir)).forEach { file ->
                    if (!file.isFile) return@forEach
                    zip.putNextEntry(ZipEntry("logs/${file.name}"))
                    // Bytes stream straight into the open entry; use closes only the input stream,
                    // leaving the zip open.
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            zip.writeEntry("device.json", device().toString(2))
            zip.writeEntry("preferences.json", preferences().toString(2))
            zip.writeEntry("sync-catalog.json", syncCatalog().toString(2))
            zip.writeEntry("file-sync.json", FileSyncDiagnostics.json(context, client.userId).toString(2))
            zip.writeEntry("sidecars.json", sidecars().toString(2))
            zip.writeEntry("logcat.txt", recentLog())
        }
        // The length is read after use has closed the stream, so it includes the finished ZIP
        // directory.
        DiagnosticLog.record("diagnostics", "bundle exported · ${out.length()} bytes")
        out
    }

    /**
     * Each call writes exactly one entry, encoded as UTF-8.
     */
    private fun ZipOutputStream.writeEntry(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        write(text.toByteArray(Charsets.UTF_8))
        closeEntry()
    }

    /**
     * Lines are joined with newlines and end with a trailing newline.
     */
    private fun report(): String = buildList {
        add("bradania diagnostic report")
        add("generated: ${nowIso()}")
        add("app: com.bradania.read 1.0.5 (6)")
        add("device: ${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        add("")
        add("— purchase —")
        addAll(BillingStore.reportLines())
        add("")
        val dir = DiagnosticLog.dir
        // Persisted lines are preferred; when none exist, the in-memory tail is used instead.
        val persisted = DiagnosticLog.persistedLines(dir)
        addAll(DiagnosticLog.reportLines(persisted.ifEmpty { DiagnosticLog.tail() }, dir))
    }.joinToString("\n") + "\n"

    /**
     * Both directory sizes walk every file recursively. cacheDirBytes also counts the export
     * folder, including earlier bundles and the partly written current ZIP.
     */
    private fun device(): JSONObject = JSONObject()
        .put("exportedAt", nowIso())
        .put("app", "com.bradania.read 1.0.5 (6)")
        .put("debug", false)
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        .put("abi", Build.SUPPORTED_ABIS.joinToString(","))
        .put("signedIn", client.isSignedIn)
        .put("filesDirBytes", context.filesDir.walkTopDown().filter { it.isFile }.sumOf { it.length() })
        .put("cacheDirBytes", context.cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() })

    private fun preferences(): JSONObject {
        val stored = JSONObject()
        // Set values become sorted string arrays so their order is stable between exports; all
        // other values are stored unchanged.
        AppPrefs.snapshot().forEach { (key, value) ->
            stored.put(key, when (value) {
                is Set<*> -> JSONArray(value.map { it.toString() }.sorted())
                else -> value
            })
        }
        // Resolved values are written next to the raw stored map, so defaults show even when a key
        // was never saved.
        return JSONObject()
            .put("stored", stored)
            .put("deviceClass", AppPrefs.deviceClass.name)
            .put("einkOptimized", AppPrefs.einkOptimized)
            .put("scrollMode", AppPrefs.scrollMode.name)
            .put("renameTemplate", AppPrefs.renameTemplateOrDefault)
    }

    private fun syncCatalog(): JSONObject {
        // Ink state is looked up per fileId; putOpt drops keys whose value is null, such as a
        // missing groupId or source.
        val store = InkSyncStateStore(context, client.userId)
        val entries = SyncCatalog(context, client.userId).entries()
        val array = JSONArray(entries.map { entry ->
            val state = store.get(entry.fileId)
            JSONObject()
                .put("fileId", entry.fileId)
                .put("documentId", entry.documentId)
                .putOpt("groupId", entry.groupId)
                .put("filehashPresent", entry.filehash.isNotEmpty())
                .putOpt("source", entry.source?.wire)
                .put("cached", client.cachedFilePath(entry.fileId).exists())
                .put("inkReadOnly", state.readOnly)
                .put("inkRemoteDeleted", state.remoteDeleted)
                .putOpt("inkLastPushedVersion", state.lastPushedVersion)
        })
        return JSONObject().put("entries", array)
    }

    private fun sidecars(): JSONObject {
        val papers = JSONArray()
        // Missing or malformed sidecar files become null through runCatching, and the counts then
        // fall back to -1, which is distinct from zero annotations.
        discoverCandidates(context, client).forEach { candidate ->
            val sidecar = runCatching { JSONObject(candidate.annotationFile.readText()) }.getOrNull()
            val inkSidecar = runCatching { JSONObject(InkSidecarStore.sidecarFor(candidate.pdfFile).readText()) }.getOrNull()
            val device = InkDeviceRecord.summary(candidate.pdfFile)
            papers.put(
                JSONObject()
                    .put("fileId", candidate.fileId)
                    .putOpt("documentId", candidate.documentId)
                    .put("pdfPresent", candidate.pdfFile.exists())
                    .put("annotations", sidecar?.let(::liveAnnotationCount) ?: -1)
                    .put("pendingPushes", sidecar?.let(::pendingPushCount) ?: -1)
                    .put("changeLog", sidecar?.optJSONArray("changeLog")?.length() ?: 0)
                    .put("inkPages", inkSidecar?.optJSONArray("pdf")?.length() ?: 0)
                    .put("inkTombstones", inkSidecar?.optJSONObject("tombstones")?.length() ?: 0)
                    .put("inkDeviceFile", device.present)
                    .put("inkDeviceReadable", device.readable)
                    .put("inkDeviceBases", device.bases)
                    .put("inkDeviceCards", device.cards)
                    .put("sidecarBytes", candidate.annotationFile.length())
            )
        }
        return JSONObject().put("papers", papers)
    }

    /**
     * logcat -d dumps the last 2000 lines with timestamps and exits, with stderr merged into
     * stdout. Any failure returns a message string instead of throwing, so the bundle is still
     * built.
     */
    private fun recentLog(): String = runCatching {
        val process = ProcessBuilder("logcat", "-d", "-t", "2000", "-v", "time")
            .redirectErrorStream(true)
            .start()
        // readText blocks until the process closes its output.
        process.inputStream.bufferedReader().use { it.readText() }
    }.getOrElse { "logcat unavailable: ${it.message}" }
}
