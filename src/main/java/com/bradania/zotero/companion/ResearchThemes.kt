package com.bradania.zotero.companion

import android.content.Context
import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.R
import com.bradania.zotero.export.FileFolderDisk
import com.bradania.zotero.export.NotesFolder
import com.bradania.zotero.export.NotesFolderDisk
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Process-wide home of the Research Themes store.
 * It observes the notes folder and refreshes the store whenever the folder changes.
 * Labels follow the app's current language.
 */
object ResearchThemes {

    /**
     * Scopes a notes folder to its Themes subfolder. Reads never create the subfolder;
     * writes create it on demand.
     */
    private class ThemesSubfolder(
        private val parent: NotesFolderDisk
    ) : NotesFolderDisk {
        private fun existing() = parent.folder(APP_FOLDER, create = false)
        private fun made() = parent.folder(APP_FOLDER, create = true)

        override fun list(): List<NotesFolderDisk.Entry>? {
            val scoped = existing()?.list()
            if (scoped != null) return scoped
            // Not written yet: empty only if the parent itself is readable.
            // An unreadable parent must stay a failure, not "nothing".
            return parent.list()?.let { emptyList() }
        }

        override fun entry(name: String): NotesFolderDisk.Entry? = existing()?.entry(name)

        override fun read(name: String): ByteArray? = existing()?.read(name)

        // Writes may create the subfolder; reads never do.
        override fun write(name: String, bytes: ByteArray): Boolean =
            made()?.write(name, bytes) == true

        override fun create(name: String, bytes: ByteArray): Boolean =
            made()?.create(name, bytes) == true

        /**
         * Before the subfolder exists there is nothing to rename, so this returns false instead of
         * creating it.
         */
        override fun rename(from: String, to: String): Boolean =
            existing()?.rename(from, to) == true

        // No subfolder means there is nothing to delete: that is a success as long as the
        // parent is readable, and no empty folder is created just to agree.
        override fun delete(name: String): Boolean {
            val scoped = existing()
            if (scoped != null) return scoped.delete(name)
            return parent.list() != null
        }

        override fun folder(name: String, create: Boolean): NotesFolderDisk? {
            val scoped = if (create) made() else existing()
            return scoped?.folder(name, create)
        }
    }

    private const val PREFS = "research_themes"

    /** Themes live in a dedicated subfolder. */
    private const val APP_FOLDER = "Themes"

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones;
     * Main.immediate skips a redispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    @Volatile private var appContext: Context? = null

    @Volatile private var built: ResearchThemesStore? = null

    /**
     * Before init this builds a store with in-memory memory; init replaces it, so a reference
     * taken earlier keeps the in-memory instance.
     */
    val store: ResearchThemesStore
        get() = built ?: synchronized(this) {
            built ?: ResearchThemesStore(
                place = { placeNow() },
                memory = ThemeMemory.InMemory(),
                labels = { labelsNow() }
            ).also { built = it }
        }

    fun init(context: Context) {
        // Only the first call counts; later calls neither rebuild the store nor start a second
        // collector.
        if (appContext != null) return
        val applicationContext = context.applicationContext
        appContext = applicationContext
        NotesFolder.init(applicationContext!!)
        val fresh = ResearchThemesStore(
            place = { placeNow() },
            memory = ThemeMemory.Prefs(applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)),
            labels = { labelsNow() }
        )
        // Assigned under the getter's lock, so a getter building concurrently either finishes
        // first and is overwritten, or sees this store.
        synchronized(this) {
            built = fresh
        }
        // Refresh the store whenever the chosen notes folder changes; failures are ignored.
        scope.launch {
            // snapshotFlow emits the current folder name first, so this refreshes once at start
            // and then on each distinct change; runCatching keeps the collector alive after a
            // failed refresh.
            snapshotFlow { NotesFolder.folderName }.collect { runCatching { fresh.refresh() } }
        }
    }

    /** Reloads the store in the background; failures are ignored. */
    fun refresh() {
        scope.launch { runCatching { store.refresh() } }
    }

    private fun labelsNow(): ThemeLabels {
        // Without a context, fixed English labels stand in, in the same order as the template,
        // inbox last.
        val context = appContext ?: return ThemeLabels(
            headings = listOf("Questions", "Claims", "Evidence", "Objections", "Open questions", "Inbox"),
            inbox = "Inbox"
        )
        val headings = TEMPLATE_HEADINGS.map { context.getString(it) }
        return ThemeLabels(
            headings = headings,
            inbox = headings.last()
        )
    }

    private fun placeNow(): ThemePlace {
        // With no context yet, the JVM temp directory is used, or the working directory if that
        // property is unset.
        val filesDir = appContext?.filesDir ?: File(System.getProperty("java.io.tmpdir") ?: ".")
        val local: NotesFolderDisk = FileFolderDisk(File(filesDir, APP_FOLDER))
        // No notes folder picked: themes live in app storage.
        val root = NotesFolder.folderName
            ?: return ThemePlace(disk = local, appFolder = local, chosen = false)
        val disk = NotesFolder.openDisk()
        // Picked folder readable: themes live in its Themes subfolder.
        if (disk != null && disk.list() != null) {
            // Themes are read and written in the picked folder's Themes subfolder; the app folder
            // is handed on so its themes can move over. chosen is true only here.
            return ThemePlace(
                disk = ThemesSubfolder(disk),
                appFolder = local,
                chosen = true,
                folderName = root
            )
        }
        // Picked folder unreadable: fall back to app storage and report it as unreachable.
        return ThemePlace(
            disk = local,
            appFolder = local,
            chosen = false,
            unreachable = true,
            folderName = root
        )
    }

    /** String resources of the template's headings; the last one is the inbox. */
    val TEMPLATE_HEADINGS = listOf(
        R.string.themes_template_question,
        R.string.themes_template_claim,
        R.string.themes_template_evidence,
        R.string.themes_template_objection,
        R.string.themes_template_open,
        R.string.themes_template_inbox
    )
}
