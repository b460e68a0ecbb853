package com.bradania.zotero.handoff

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Decides *whether* to surface the student handoff offer and runs the import.
 * Any record in the container (declined or imported) keeps the offer from showing again.
 */
class StudentHandoffCenter(
    private val prefs: SharedPreferences,
    private val bundleId: String,
    private val containerRoot: () -> File?,
    private val landing: () -> StudentHandoffImporter.Landing,
    private val labels: () -> StudentHandoffImporter.Labels,
    /** A scratch folder for a file layout being read. */
    private val workDir: () -> File,
    private val reads: () -> Boolean = { BradaniaEdition.current.readsStudentHandoff },
) {
    data class Offer(val papers: Int, val annotations: Int, val inkPages: Int, val fromFile: Boolean)
    data class Outcome(val via: Via, val papers: Int, val failed: Int)
    /** How a handoff arrived. */
    enum class Via(val wire: String) { OFFER("offer"), SETTINGS("settings"), FILE("file") }

    /** A `.rectolyread` already opened, not yet imported. */
    private class Staged(val dir: File, val plan: StudentHandoffPlan)

    var offer by singletonStateOf<Offer?>(null); private set
    /** Manifest papers in this volume not yet taken. */
    var untakenInContainer by singletonStateOf(0); private set
    var progress by singletonStateOf<Pair<Int, Int>?>(null); private set
    var outcome by singletonStateOf<Outcome?>(null); private set
    /** A `.rectolyread` the share sheet handed us that could not be read. */
    var fileProblem by singletonStateOf(false)
    private var staged: Staged? = null
    private var checking = false
    /** Set while [importFromContainer] is reading or importing. */
    private var containerImporting = false
    /** Whether a handoff has ever arrived here; persisted under [SEEN_KEY]. */
    var hasSeenHandoff by singletonStateOf(prefs.getBoolean(SEEN_KEY, false)); private set

    val isImporting: Boolean get() = progress != null

    private fun noteSeen() {
        if (!hasSeenHandoff) {
            hasSeenHandoff = true
            prefs.edit { putBoolean(SEEN_KEY, true) }
        }
    }

    /** Refreshes the offer from the shared container; skipped while a check or import is running. */
    suspend fun check() {
        if (!reads() || checking || isImporting || staged != null) return
        checking = true
        try {
            val root = containerRoot() ?: return
            val bundle = bundleId
            val received = fileTaken().keys
            val read = withContext(Dispatchers.IO) {
                runCatching { StudentHandoffImporter.plan(root) }.getOrNull()
                    ?.let { it to StudentHandoffImportRecord.read(bundle, root) }
            }
            if (read == null) { offer = null; untakenInContainer = 0; return }
            val (plan, record) = read
            // Truth, not evidence: a receipt shared into this volume must stop counting here.
            val untaken = plan.untaken(received + (record?.papers?.keys.orEmpty()))
            untakenInContainer = untaken.size
            if (untaken.isNotEmpty()) noteSeen()
            if (record == null && untaken.isNotEmpty()) {
                val next = Offer(
                    papers = untaken.size,
                    annotations = untaken.sumOf { it.annotationCount },
                    inkPages = untaken.sumOf { it.inkPages },
                    fromFile = false,
                )
                if (offer != next) offer = next
                // "offer shown" is FIRST-view-only, deduped by createdAt: a foreground re-check of the
                // same manifest must not inflate the funnel.
                val shown = plan.manifest.createdAtMillis
                if (prefs.getLong(OFFERED_KEY, -1L) != shown) {
                    prefs.edit { putLong(OFFERED_KEY, shown) }
                    Analytics.handoffOffered(untaken.size)
                }
            } else {
                offer = null
            }
        } finally { checking = false }
    }

    /** Import this volume's untaken manifest papers. */
    suspend fun importFromContainer(via: Via) {
        if (isImporting || containerImporting) return
        containerImporting = true
        try {
            val root = containerRoot() ?: return
            val plan = withContext(Dispatchers.IO) { runCatching { StudentHandoffImporter.plan(root) }.getOrNull() } ?: return
            val prior = withContext(Dispatchers.IO) {
                StudentHandoffImportRecord.read(bundleId, root)
            }
            // Receipts and files are both evidence; intersecting them books a second take.
            val received = fileTaken().keys + (prior?.papers?.keys.orEmpty())
            val untaken = plan.untaken(received)
            val report = run(untaken)
            val papers = (prior?.papers.orEmpty()) + report.taken
            write(StudentHandoffImportRecord(1, bundleId, StudentHandoffImportRecord.Decision.IMPORTED,
                System.currentTimeMillis(), plan.manifest.createdAtMillis, papers), root)
            offer = null
            outcome = Outcome(via, report.imported, report.failures.size)
            Analytics.handoffImported(via, report.imported, report.failures.size, report.annotations, report.notes)
            check()
        } finally {
            containerImporting = false
        }
    }

    /** Accept from the offer card: the staged file wins over the shared container. */
    suspend fun acceptOffer() {
        val s = staged
        if (s != null) importStaged(s) else importFromContainer(Via.OFFER)
    }

    /** Decline the offer. A staged file is deleted; otherwise a declined record is written into
     *  the container. */
    fun decline() {
        val s = staged
        if (s != null) {
            staged = null
            s.dir.deleteRecursively()
            offer = null
            Analytics.handoffDeclined(); return
        }
        val root = containerRoot() ?: run { offer = null; return }
        val createdAt = runCatching {
            StudentHandoffManifest.decode(File(root, "manifest.json").readBytes()).createdAtMillis
        }.getOrNull()
        write(StudentHandoffImportRecord(1, bundleId, StudentHandoffImportRecord.Decision.DECLINED,
            System.currentTimeMillis(), createdAt, emptyMap()), root)
        offer = null
        Analytics.handoffDeclined()
    }

    fun dismissOutcome() { outcome = null }

    /** Does the share sheet's name say this file is ours? Only by name. */
    fun isHandoffFileName(name: String?): Boolean =
        name?.lowercase(Locale.ROOT)?.endsWith(".rectolyread") == true

    /**
     * Take a `.rectolyread` the share sheet handed over.
     *
     * With [offerFirst] and something untaken, the file is staged behind an offer; otherwise it is
     * imported at once. Returns false when handoff reads are off, an import is running, or the file
     * cannot be read.
     */
    suspend fun receiveFile(file: File, offerFirst: Boolean): Boolean {
        if (!reads() || isImporting) return false
        val dir = File(workDir(), "StudentHandoffImport-${UUID.randomUUID()}")
        val plan = withContext(Dispatchers.IO) {
            runCatching {
                val layout = File(dir, "layout")
                StudentHandoffZip.extract(file, layout)
                StudentHandoffImporter.plan(layout)
            }.onFailure {
                DiagnosticLog.recordFailure("handoff", "file not readable", it::class.java.simpleName)
            }.getOrNull()
        }
        if (plan == null) {
            dir.deleteRecursively()
            fileProblem = true
            Analytics.handoffImportedFile(0, 1); return false
        }
        noteSeen()
        val received = fileTaken().keys + containerRecordPapers()
        val untaken = plan.untaken(received)
        if (offerFirst && untaken.isNotEmpty()) {
            staged?.dir?.deleteRecursively()
            staged = Staged(dir, plan)
            offer = Offer(
                papers = untaken.size,
                annotations = untaken.sumOf { it.annotationCount },
                inkPages = untaken.sumOf { it.inkPages },
                fromFile = true,
            )
            Analytics.handoffOffered(untaken.size)
            return true
        }
        try {
            importPlanned(plan, untaken)
        } finally {
            dir.deleteRecursively()
        }
        return true
    }

    /** Import the staged file. Re-derives the untaken set so anything the container record now
     *  holds is not taken a second time. */
    private suspend fun importStaged(s: Staged) {
        staged = null; offer = null
        try {
            val received = fileTaken().keys + containerRecordPapers()
            importPlanned(s.plan, s.plan.untaken(received))
        } finally { s.dir.deleteRecursively() }
    }

    private suspend fun importPlanned(plan: StudentHandoffPlan, untaken: List<StudentHandoffPlan.Paper>) {
        val report = run(untaken)
        // Keyed by paper so a re-shared file books nothing a second time.
        val byKey = fileTaken().toMutableMap()
        for ((key, taken) in report.taken) byKey[key] = taken.sha1
        prefs.edit { putString(FILE_TAKEN_KEY, JSONObject(byKey as Map<*, *>).toString()) }
        outcome = Outcome(Via.FILE, report.imported, report.failures.size)
        Analytics.handoffImportedFile(report.imported, report.failures.size)
        // The manifest named papers this file does not hold; note it in the diagnostic log.
        if (plan.missing > 0) {
            DiagnosticLog.recordFailure("handoff", "papers named by the manifest were not in the file",
                plan.missing.toString())
        }
    }

    private suspend fun run(papers: List<StudentHandoffPlan.Paper>): StudentHandoffImporter.Report {
        progress = 0 to papers.size
        try {
            return StudentHandoffImporter.apply(papers, labels(), landing()) { done, total ->
                progress = done to total
            }
        } finally {
            progress = null
        }
    }

    /** What the file door has already booked, keyed by paper. */
    private fun fileTaken(): Map<String, String> {
        val raw = prefs.getString(FILE_TAKEN_KEY, null) ?: return emptyMap()
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    /** Papers a receipt in the container has already booked. */
    private fun containerRecordPapers(): Set<String> {
        val root = containerRoot() ?: return emptySet()
        return StudentHandoffImportRecord.read(bundleId, root)?.papers?.keys.orEmpty()
    }

    private fun write(record: StudentHandoffImportRecord, root: File) {
        try {
            val f = StudentHandoffImportRecord.file(bundleId, root)
            f.parentFile?.mkdirs()
            f.writeBytes(record.encoded())
        } catch (e: Exception) {
            DiagnosticLog.recordFailure("handoff", "record write failed", e::class.java.simpleName)
        }
    }

    companion object {
        /** The last `createdAt` we offered for, so a re-check of the same manifest stays silent. */
        const val OFFERED_KEY = "bradania.handoff.offeredManifest"

        /** Set once a handoff has ever arrived. */
        const val SEEN_KEY = "bradania.handoff.seen"

        /** JSON `{paperKey: sha1}` of papers booked from files. */
        const val FILE_TAKEN_KEY = "bradania.handoff.fileTaken"
    }
}
