package com.bradania.zotero.export

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.PaperBibliography
import com.bradania.zotero.companion.NoteText
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.sync.WatchedFolderStore
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The user's own folder of plain-Markdown notes: one note per annotated paper,
 * produced by [NotesExport] and written into a folder the user chose through
 * the storage access framework.
 */
object NotesFolder {

    private const val PREFS = "notes_folder"
    private const val KEY_TREE = "treeUri"
    private const val KEY_NAME = "name"

    private var disk: (() -> NotesFolderDisk?)? = null
    private var appContext: Context? = null
    private var treeUri: String? = null

    /** Where each paper's note was last written, per account and document id. */
    private var names: FileNames = MemoryFileNames()

    /** Serialises every folder access, so two writes never overlap on one file. */
    private val lock = Mutex()

    /** The chosen folder's name; null when the folder is off. */
    var folderName: String? by singletonStateOf<String?>(null)
        private set

    /** The result of the last write, for the settings card. Null until
     *  something is written, and again after the folder changes. Set by [write]. */
    var status: Status? by singletonStateOf<Status?>(null)
        private set

    val isOn: Boolean get() = folderName != null

    /** Once per process: adopts the remembered folder, if there is one. */
    fun init(context: Context) {
        // Later calls keep the first context and leave the current folder as it is.
        if (appContext != null) return
        appContext = context.applicationContext
        names = AccountFileNames(context.applicationContext)
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val uri = prefs.getString(KEY_TREE, null) ?: return
        // Without a stored name the address itself is shown.
        adopt(context.applicationContext, uri, prefs.getString(KEY_NAME, null) ?: uri)
    }

    /** Takes and persists the grant on [tree], remembers it and makes it the
     *  notes folder, releasing the folder it replaces. */
    fun choose(context: Context, tree: Uri) {
        val app = context.applicationContext
        init(app)
        // Done first: if the grant cannot be taken this throws, and the previous folder and its
        // settings stay in place.
        app.contentResolver.takePersistableUriPermission(
            tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION,
        )
        // Read before adopt() overwrites it, so the replaced grant can be released.
        val previous = treeUri
        // Reported only when the folder goes from off to on, not when one folder replaces another.
        if (previous == null) Analytics.settingChanged(Analytics.Setting.NOTES_FOLDER, true)
        val name = SafFolderDisk.folderName(app, tree)
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString(KEY_TREE, tree.toString())
            putString(KEY_NAME, name)
        }
        status = null
        adopt(app, tree.toString(), name)
        // The grant on the replaced folder is no longer needed.
        if (previous != null && previous != tree.toString()) release(app, previous)
        HintCenter.featureUsed(HintId.NOTES_FOLDER)
        Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_SET, Analytics.Via.BUTTON)
        onFolderChosen?.invoke()
    }

    /** Called after a folder has been chosen. */
    var onFolderChosen: (() -> Unit)? = null

    /** Turns the folder off, forgets it and releases its grant. */
    fun stop() {
        val previous = treeUri
        if (previous != null) Analytics.settingChanged(Analytics.Setting.NOTES_FOLDER, false)
        appContext?.let { app ->
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
                remove(KEY_TREE)
                remove(KEY_NAME)
            }
            if (previous != null) release(app, previous)
        }
        status = null
        treeUri = null
        disk = null
        folderName = null
    }

    /** Gives back the persisted grant on [tree]. When the watched library
     *  folder is the same tree, only the write permission is released, so the
     *  watch keeps its read access. Failures are ignored. */
    private fun release(app: Context, tree: String) {
        runCatching {
            val uri = Uri.parse(tree)
            // Compares the parsed address with the watched folder's; a match keeps the read grant.
            val flags = if (WatchedFolderStore(app).treeUri == uri) {
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            } else {
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            }
            app.contentResolver.releasePersistableUriPermission(uri, flags)
        }
    }

    private fun adopt(app: Context, tree: String, name: String) {
        treeUri = tree
        // An address that cannot be parsed leaves the folder without a disk.
        disk = { runCatching { Uri.parse(tree) }.getOrNull()?.let { SafFolderDisk.open(app, it) } }
        folderName = name
    }

    /** The folder's disk, opened outside the lock; null when the folder is off
     *  or cannot be opened. */
    fun openDisk(): NotesFolderDisk? = disk?.invoke()

    /** Runs [work] on the folder's disk, under the same lock as [write] and on
     *  the IO dispatcher. Null when the folder is off or cannot be opened. */
    suspend fun <T> withFolder(work: (NotesFolderDisk) -> T?): T? {
        // The disk is captured before waiting for the lock, so a stop() during the wait does not
        // cancel the work.
        val open = disk ?: return null
        return lock.withLock {
            withContext(Dispatchers.IO) { open()?.let(work) }
        }
    }

    /** Drops the remembered note names of [accountId]. */
    fun forget(accountId: String) {
        names.forget(accountId)
    }

    /** Whether a note for [paper] has been written in the folder for [accountId]. */
    suspend fun hasNote(paper: CitedPaper, accountId: String = AccountStore.activeIdOrAnonymous): Boolean =
        withContext(Dispatchers.IO) { names.get(accountId, paper.documentId) != null }

    /** Writes or updates the note for [paper] in the folder. Nothing is written
     *  when the folder is off, for an account that is not the active one, or
     *  when there are no highlights and no earlier note. With [createOnly], an
     *  existing note is left as it is. */
    suspend fun write(
        paper: CitedPaper,
        highlights: List<StoredHighlight>,
        labels: PageLabels = PageLabels.NONE,
        hint: String,
        askZotero: Boolean = true,
        accountId: String = AccountStore.activeIdOrAnonymous,
        createOnly: Boolean = false,
    ): Outcome {
        // A write that has captured the disk finishes against that folder even if the folder is
        // stopped or changed meanwhile.
        val open = disk ?: return Outcome.OFF
        // Another account's write is a no-op rather than OFF, so the settings card keeps its
        // status.
        if (accountId != AccountStore.activeIdOrAnonymous) return Outcome.NOTHING_TO_WRITE
        val found = withContext(Dispatchers.IO) { names.get(accountId, paper.documentId) }
        if (highlights.isEmpty() && found == null) return Outcome.NOTHING_TO_WRITE
        if (createOnly && found != null) return Outcome.UNCHANGED
        // Bibliographic details from Zotero, for a library paper on an unlocked plan.
        if (askZotero && !paper.isLocal && BillingStore.entitlements.isUnlocked) {
            // This runs before the lock is taken, so other folder work is not held up by it.
            PaperBibliography.ensure(paper)
        }
        return lock.withLock {
            try {
                val (outcome, written) = withContext(Dispatchers.IO) {
                    val exported = NotesExport.Paper.of(paper)
                    val markdown = NotesExport(highlights, exported, labels).markdown(true)
                    // The disk is opened under the lock, so every write sees the folder as the
                    // previous one left it.
                    val disk = open() ?: return@withContext Outcome.UNAVAILABLE to null
                    writeLocked(disk, accountId, paper, found, exported, markdown, hint, highlights.isEmpty(), createOnly)
                }
                when (outcome) {
                    Outcome.WRITTEN -> {
                        status = Status.Written(written ?: "")
                        // Reported once per process, not once per write.
                        if (!writeCounted) {
                            writeCounted = true
                            Analytics.featureUsed(Analytics.Feature.NOTES_FOLDER_WRITE)
                        }
                    }
                    Outcome.UNAVAILABLE -> status = Status.Unavailable
                    Outcome.FAILED -> status = Status.Failed
                    // Keeps the last written note showing.
                    else -> if (status !is Status.Written) status = null
                }
                outcome
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Only the exception's class is logged.
                Log.w(TAG, "note not written: ${error::class.simpleName}")
                status = Status.Failed
                Outcome.FAILED
            }
        }
    }

    /** One write, under the lock and on the IO dispatcher.
     *
     *  The remembered file is used if it still carries this paper's region;
     *  otherwise the first candidate name that is free or already holds this
     *  paper's region. A remembered file under a name that is not one of the
     *  paper's candidates is renamed to a free candidate. */
    private fun writeLocked(
        disk: NotesFolderDisk,
        accountId: String,
        paper: CitedPaper,
        found: String?,
        exported: NotesExport.Paper,
        markdown: String,
        hint: String,
        nothingYet: Boolean,
        createOnly: Boolean,
    ): Pair<Outcome, String?> {
        val listing = disk.list() ?: return Outcome.UNAVAILABLE to null
        // Folder entries by lower-cased name; the first of equal names wins.
        val taken = HashMap<String, NotesFolderDisk.Entry>()
        // Matching ignores case, so "Paper.md" and "paper.md" count as one name.
        for (entry in listing) taken.putIfAbsent(entry.name.lowercase(), entry)

        val ours = regionId(paper)
        val stem = NotesExport.safeName(exported.citationKey ?: paper.title)

        // Region id of each file read so far, by file name.
        val regions = HashMap<String, String?>()
        // Gives the name as it is spelled in the folder, and null for a folder entry.
        fun fileNamed(name: String): String? =
            taken[name.lowercase()]?.takeUnless { it.isFolder }?.name
        fun isTaken(name: String): Boolean = taken.containsKey(name.lowercase())
        // Each file is read at most once per write; a file that cannot be read aborts the search,
        // because its owner cannot be ruled out.
        fun ownerOf(name: String): String? = regions.getOrPut(name) {
            val read = disk.read(name) ?: throw UnreadableNote()
            NotesRegion.idOf(NoteText.decode(read).text)
        }

        val (chosen, remembered) = try {
            // A remembered name is trusted only while that file still carries this paper's region;
            // a file renamed or reused by someone else falls through to the candidate search.
            val known = found?.let { fileNamed(it) }?.takeIf { ownerOf(it) == ours }
            if (known != null) {
                known to true
            } else {
                // With no highlights, a note is only ever updated, never started under a new name.
                if (nothingYet) return Outcome.NOTHING_TO_WRITE to null
                // A candidate fits when nothing has that name, or a file of that name already
                // holds this paper's region. A folder of that name counts as taken and is skipped.
                // After MAX_SAME_NAME tries the write fails.
                val candidate = candidates(stem)
                    .firstOrNull { !isTaken(it) || fileNamed(it)?.let { name -> ownerOf(name) == ours } == true }
                    ?: return Outcome.FAILED to null
                (fileNamed(candidate) ?: candidate) to false
            }
        } catch (reconciliation: UnreadableNote) {
            return Outcome.FAILED to null
        }
        var writeAt = chosen

        // With createOnly an existing file is adopted as this paper's note and left as it is.
        if (createOnly && fileNamed(writeAt) != null) {
            names.put(accountId, paper.documentId, writeAt)
            return Outcome.UNCHANGED to writeAt
        }

        // A remembered note whose name no longer matches the stem, for instance after the cite key
        // changed, moves to a free candidate. If no name is free or the rename fails, the note is
        // written where it is.
        if (remembered && !isNamed(writeAt, stem)) {
            val free = candidates(stem).firstOrNull { !isTaken(it) }
            if (free != null && disk.rename(writeAt, free)) {
                // The listing is patched so the later lookups see the file under its new name.
                taken.remove(writeAt.lowercase())?.let { moved ->
                    taken[free.lowercase()] = NotesFolderDisk.Entry(free, false, moved.size, moved.lastModified)
                }
                writeAt = free
            }
        }

        val exists = fileNamed(writeAt) != null
        val text = if (exists) {
            NoteText.decode(disk.read(writeAt) ?: return Outcome.FAILED to null)
        } else {
            null
        }
        // A note that cannot be re-encoded is left untouched rather than overwritten.
        if (text != null && !text.editable) return Outcome.FAILED to null

        // Only this paper's region is replaced; text outside it is kept. Null means the region
        // could not be merged.
        val merged = NotesRegion.merged(text?.text, ours, hint, markdown, frontMatter(exported))
            ?: return Outcome.FAILED to null
        // Nothing is written when the merge changes nothing, but the name is still remembered.
        if (merged == text?.text) {
            names.put(accountId, paper.documentId, writeAt)
            return Outcome.UNCHANGED to writeAt
        }
        // An existing note is encoded the way it was decoded.
        val bytes = (text ?: NoteText("")).encode(merged)
        val saved = if (exists) disk.write(writeAt, bytes) else disk.create(writeAt, bytes)
        if (!saved) return Outcome.FAILED to null
        // The name is remembered only after the file is saved.
        names.put(accountId, paper.documentId, writeAt)
        return Outcome.WRITTEN to writeAt
    }

    /** Thrown when a file whose region has to be known cannot be read. */
    private class UnreadableNote : Exception()

    /** The names tried for a note: `stem.md`, then `stem-2.md` up to
     *  `stem-[MAX_SAME_NAME].md`. */
    private fun candidates(stem: String): Sequence<String> =
        (1..MAX_SAME_NAME).asSequence().map { n -> (if (n == 1) stem else "$stem-$n") + ".md" }

    /** Whether [actual] is one of the candidate names for [stem], ignoring case. */
    private fun isNamed(actual: String, stem: String): Boolean =
        actual.equals("$stem.md", ignoreCase = true) ||
            Regex("${Regex.escape(stem)}-\\d+\\.md", RegexOption.IGNORE_CASE).matches(actual)

    /** The paper's region id: its document id with every character outside
     *  `A-Za-z0-9._:-` replaced by `_`, and `--` by `__`. */
    private fun regionId(paper: CitedPaper): String {
        // For example "ABC 12/x--y" becomes "ABC_12_x__y".
        val safe = paper.documentId.replace(Regex("""[^A-Za-z0-9._:-]"""), "_")
        return safe.replace("--", "__")
    }

    /** YAML front matter with the paper's title and, when known, its authors,
     *  year, cite key and DOI. */
    internal fun frontMatter(paper: NotesExport.Paper): String {
        val out = StringBuilder()
        out.append("---\n")
        out.append("title: ").append(quote(paper.title)).append('\n')
        if (paper.authors.isNotEmpty()) {
            out.append("authors: [").append(paper.authors.joinToString(", ") { quote(it) }).append(']').append('\n')
        }
        // The year is written unquoted, as a YAML number.
        paper.year?.let { out.append("year: ").append(it).append('\n') }
        paper.citationKey?.let { out.append("citekey: ").append(quote(it)).append('\n') }
        paper.doi?.let { out.append("doi: ").append(quote(it)).append('\n') }
        // The blank line separates the front matter from the note body.
        out.append("---\n\n")
        return out.toString()
    }

    /** A double-quoted YAML scalar on one line, with backslashes and quotes
     *  escaped and runs of whitespace collapsed. */
    private fun quote(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace(Regex("\\s+"), " ").trim() + "\""

    internal fun setForTests(open: (() -> NotesFolderDisk?)?, fileNames: FileNames = MemoryFileNames()) {
        status = null
        names = fileNames
        disk = open
        // Any name makes isOn true, so tests pass the folder-off check.
        folderName = if (open == null) null else "test"
        treeUri = null
    }

    /** The last write's result, as shown on the settings card. */
    sealed interface Status {
        data class Written(val name: String) : Status
        object Unavailable : Status
        object Failed : Status
    }

    enum class Outcome { OFF, NOTHING_TO_WRITE, UNCHANGED, WRITTEN, UNAVAILABLE, FAILED }

    /** Remembers, per account and document, the file name a paper's note was
     *  written to. */
    interface FileNames {
        fun get(accountId: String, documentId: String): String?
        fun put(accountId: String, documentId: String, name: String)
        fun forget(accountId: String)
    }

    class MemoryFileNames : FileNames {
        private val names = HashMap<String, String>()
        override fun get(accountId: String, documentId: String) =
            synchronized(names) { names["$accountId/$documentId"] }
        override fun put(accountId: String, documentId: String, name: String) {
            synchronized(names) { names["$accountId/$documentId"] = name }
        }
        override fun forget(accountId: String) {
            // The slash keeps account "a1" from dropping the names of "a10".
            synchronized(names) { names.keys.removeAll { it.startsWith("$accountId/") } }
        }
    }

    /** Keeps the names as JSON in each account's directory. */
    private class AccountFileNames(private val app: Context) : FileNames {
        private fun file(accountId: String) = File(AccountStore.accountDir(app, accountId), FILE)

        /**
         * A missing or unparsable file reads as empty, so the names are lost instead of failing
         * the write.
         */
        private fun load(accountId: String): JSONObject = runCatching {
            file(accountId).takeIf(File::isFile)?.readText()?.let(::JSONObject)
        }.getOrNull() ?: JSONObject()

        /**
         * One lock per instance makes each load, change and save a single step.
         */
        override fun get(accountId: String, documentId: String): String? = synchronized(this) {
            // optString gives an empty string for a missing key; that is treated as no name.
            load(accountId).optString(documentId).takeIf { it.isNotEmpty() }
        }

        override fun put(accountId: String, documentId: String, name: String) {
            synchronized(this) {
                val map = load(accountId)
                // An unchanged name is not rewritten to disk.
                if (map.optString(documentId) == name) return
                map.put(documentId, name)
                runCatching {
                    val target = file(accountId)
                    target.parentFile?.mkdirs()
                    // A failed save is only logged; the name lasts until the next load finds it
                    // missing.
                    AtomicFiles.writeText(target, map.toString())
                }.onFailure { Log.w(TAG, "note names not kept: ${it::class.simpleName}") }
            }
        }

        override fun forget(accountId: String) {
            synchronized(this) {
                file(accountId).delete()
            }
        }

        private companion object {
            const val FILE = "notes-folder-files.json"
        }
    }

    private const val TAG = "BradaniaNotesFolder"
    const val THEMES_FOLDER = "Themes"
    /** How many candidate names are tried for one note. */
    private const val MAX_SAME_NAME = 50
    const val QUIET_MILLIS = 2_000L

    /** Whether the first write of this process has been reported. */
    @Volatile private var writeCounted = false
}
