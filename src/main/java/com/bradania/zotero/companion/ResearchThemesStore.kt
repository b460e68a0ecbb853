package com.bradania.zotero.companion

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.ThemeMarginStampsFlow
import com.bradania.zotero.export.NotesFolderDisk
import com.bradania.zotero.similar.ThemeSuggestions
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.ThemeHistory
import com.bradania.zotero.zotero.ThemeMarginStampResend
import com.bradania.zotero.zotero.ThemeZoteroNoteRecord
import com.bradania.zotero.zotero.ThemeZoteroOrganize
import com.bradania.zotero.zotero.ThemeZoteroSend
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The theme notes in the folder the place points at.
 * [chosen] says whether that is the folder the person chose, [unreachable] whether it could not
 * be reached, [folderName] what to call it.
 */
class ResearchThemesStore(
    private val place: () -> ThemePlace,
    private val memory: ThemeMemory,
    private val labels: () -> ThemeLabels,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val today: () -> String = { SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(Date()) },
) {
    /** One theme note by its file name. */
    data class Theme(val fileName: String, val modified: Long, val size: Long) {
        val title get() = ThemeTemplate.titleOf(fileName)
    }

    /** One open theme note: its text, the parsed outline, and whether it can be written. */
    data class Document(
        val fileName: String,
        val text: String,
        val outline: NoteOutline,
        val editable: Boolean,
    )

    /** What stopped an edit. */
    enum class Failure { READ_ONLY, UNREADABLE, UNWRITABLE, STALE, NO_THEME }

    // Newest first, as refresh sorts them.
    var themes by singletonStateOf<List<Theme>>(emptyList())
        private set
    var current by singletonStateOf<Theme?>(null)
        private set
    var document by singletonStateOf<Document?>(null)
        private set

    /** Whether the place is the folder the person chose. */
    var chosen by singletonStateOf(false)
        private set
    var unreachable by singletonStateOf(false)
        private set

    /** The folder's name, for showing. */
    var folderName by singletonStateOf<String?>(null)
        private set

    /** Bumped when a theme's section target changes here, so what shows the targets repaints. */
    var targetsRevision by singletonIntStateOf(0)
        private set

    /** The block ids the last send added. */
    var recentlyAdded by singletonStateOf<Set<String>>(emptySet())

    // Written by refresh and read by send outside the lock, so it must be seen across threads.
    @Volatile
    private var loaded = false
    private val lock = Mutex()
    // The chosen folder and the app's own folder each remember their own current theme.
    private fun currentKey(chosen: Boolean) = if (chosen) KEY_CURRENT_CHOSEN else KEY_CURRENT
    private fun targetKey(fileName: String) = "$KEY_TARGET$fileName"
    private fun zoteroNoteKey(fileName: String) = "$KEY_ZOTERO_NOTE$fileName"

    /** Reads the theme notes and settles the current one, falling back to the first when it is gone. */
    suspend fun refresh() {
        // Marked before the read starts. Send checks this without the lock to read the folder once
        // before its first send.
        loaded = true
        withLocked { place ->
            // A chosen folder takes over the themes kept in the app's own folder.
            if (place.chosen) ThemesAdoption.moveAppThemes(place.appFolder, place.disk, memory)
            // A folder that cannot be listed reads as empty.
            val found = (place.disk.list() ?: emptyList())
                .filter { !it.isFolder && ThemeTemplate.isThemeFile(it.name) }
                .map { Theme(it.name, it.lastModified, it.size) }
                .sortedWith(compareByDescending<Theme> { it.modified }.thenBy { it.fileName })
            val rememberedName = memory.get(currentKey(place.chosen))
            // With nothing remembered, or the remembered file gone, the newest theme becomes
            // current. An empty folder leaves it null.
            val rememberedTheme = found.firstOrNull { it.fileName == rememberedName } ?: found.firstOrNull()
            // An unreadable current theme leaves the document null while the theme stays current.
            val rememberedDocument = rememberedTheme?.let { read(place.disk, it.fileName) }
            State(place, found, rememberedTheme, rememberedDocument)
        }
    }

    /** Remembers which one edits and sends reach, then rereads the folder. */
    suspend fun select(theme: Theme) {
        withLocked { place ->
            memory.set(currentKey(place.chosen), theme.fileName)
            // A null result updates the place fields alone. The refresh below rereads the themes.
            null
        }
        refresh()
    }

    /**
     * Creates a theme note from the template. Returns what it made, or null when the name is
     * empty, the folder could not be listed, or the file could not be written. A taken name is
     * made unique.
     */
    suspend fun create(name: String): Theme? = create(name) { title, today ->
        ThemeTemplate.text(title, today, labels().headings)
    }

    /** Creates a theme note with what [body] writes from the title and today's date. */
    suspend fun create(name: String, body: (title: String, today: String) -> String): Theme? {
        val title = ThemeTemplate.title(name)
        // An empty title stops the create before the folder is touched.
        if (title.isEmpty()) return null
        val created = withLocked { place ->
            val existing = place.disk.list()?.map { it.name.lowercase(Locale.ROOT) }?.toSet()
                ?: return@withLocked null
            val fileName = ThemeTemplate.uniqueFileName(ThemeTemplate.fileStem(title)) {
                it.lowercase(Locale.ROOT) in existing
            }
            // Read once, so the inbox recorded below comes from the same labels as this create.
            val labels = labels()
            if (!place.disk.create(fileName, NoteText("").encode(body(title, today())))) return@withLocked null
            // A new theme sends to its inbox and becomes the current one.
            memory.set(targetKey(fileName), labels.inbox)
            memory.set(currentKey(place.chosen), fileName)
            fileName
        } ?: return null
        refresh()
        // Null when the refresh did not find the file it just wrote.
        return themes.firstOrNull { it.fileName == created }
    }

    /**
     * Renames a theme file, keeping the extension. Null when the name is empty or gives the
     * same title, when the folder could not be listed, or when the disk did not take it.
     */
    suspend fun rename(theme: Theme, name: String): Theme? {
        val title = ThemeTemplate.title(name)
        val stem = ThemeTemplate.fileStem(title)
        // The new name, once made into a file stem, is compared with the current title, so a
        // rename to the same title does nothing.
        if (title.isEmpty() || stem == theme.title) return null
        val renamed = withLocked { place ->
            val existing = place.disk.list()?.map { it.name.lowercase(Locale.ROOT) }?.toSet()
                ?: return@withLocked null
            // A file name without a dot keeps "md" as its extension.
            val extension = theme.fileName.substringAfterLast('.', "md")
            val fileName = ThemeTemplate.uniqueFileName(stem, extension) {
                // The theme's own name does not count as taken, so a rename that only changes case
                // can keep that name.
                it.lowercase(Locale.ROOT) in existing && !it.equals(theme.fileName, ignoreCase = true)
            }
            if (!place.disk.rename(theme.fileName, fileName)) return@withLocked null

            // The memory is keyed by file name, so the theme's records move to the new name.
            memory.get(targetKey(theme.fileName))?.let {
                memory.set(targetKey(fileName), it)
                memory.set(targetKey(theme.fileName), null)
            }
            FOLLOWING_KEYS.forEach { prefix ->
                memory.get("$prefix${theme.fileName}")?.let {
                    memory.set("$prefix$fileName", it)
                    memory.set("$prefix${theme.fileName}", null)
                }
            }
            // The in-memory current is checked too, since it may be the fallback theme with
            // nothing remembered for it.
            if (
                memory.get(currentKey(place.chosen)) == theme.fileName ||
                current?.fileName == theme.fileName
            ) memory.set(currentKey(place.chosen), fileName)
            fileName
        } ?: return null
        refresh()
        return themes.firstOrNull { it.fileName == renamed }
    }

    /**
     * Deletes a theme file, and its section target. Removes the target anyway when the file
     * is already gone. False when the disk refused.
     */
    suspend fun delete(theme: Theme): Boolean {
        val deleted = withLocked { place ->
            if (place.disk.entry(theme.fileName) != null && !place.disk.delete(theme.fileName)) {
                return@withLocked null
            }
            memory.set(targetKey(theme.fileName), null)
            FOLLOWING_KEYS.forEach { prefix -> memory.set("$prefix${theme.fileName}", null) }
            // The remembered name is cleared only when it was this theme, so the refresh falls
            // back to the newest one.
            if (memory.get(currentKey(place.chosen)) == theme.fileName) memory.set(currentKey(place.chosen), null)
            true
        } ?: false
        if (!deleted) return false
        refresh()
        return true
    }

    // The per-theme Zotero records.

    /** The Zotero note record of one of these themes for [account], or null when there is none. */
    fun zoteroNote(theme: Theme, account: String): ThemeZoteroNoteRecord? =
        ThemeZoteroNoteRecord.decodeAll(memory.get(zoteroNoteKey(theme.fileName)))[account]

    /** Every account's note record of one of these themes. */
    fun zoteroNotes(theme: Theme): Map<String, ThemeZoteroNoteRecord> =
        ThemeZoteroNoteRecord.decodeAll(memory.get(zoteroNoteKey(theme.fileName)))

    /** [zoteroNote] and [setZoteroNote] for one theme and account, as the send's records. */
    fun zoteroNoteRecords(theme: Theme, account: String): ThemeZoteroSend.Records = object : ThemeZoteroSend.Records {
        override fun get() = zoteroNote(theme, account)
        override fun set(record: ThemeZoteroNoteRecord?) = setZoteroNote(theme, account, record)
    }

    /** Records, or forgets, the note record of one of these themes for [account]. */
    fun setZoteroNote(theme: Theme, account: String, note: ThemeZoteroNoteRecord?) {
        // One key holds every account's record for the theme, so the others are decoded and
        // written back unchanged.
        val records = ThemeZoteroNoteRecord.decodeAll(memory.get(zoteroNoteKey(theme.fileName))).toMutableMap()
        if (note == null) records.remove(account) else records[account] = note
        memory.set(zoteroNoteKey(theme.fileName), ThemeZoteroNoteRecord.encodeAll(records))
    }

    /** The organize choice recorded for this theme. */
    fun zoteroOrganizeChoice(theme: Theme): ThemeZoteroOrganize.Choice? =
        ThemeZoteroOrganize.Choice.decode(memory.get("$KEY_ZOTERO_ORGANIZE${theme.fileName}"))

    /** Records the organize choice of this theme. One per theme. */
    fun setZoteroOrganizeChoice(theme: Theme, choice: ThemeZoteroOrganize.Choice) {
        memory.set("$KEY_ZOTERO_ORGANIZE${theme.fileName}", choice.encode())
    }

    /**
     * The collections one of these themes was placed in through [account], keyed by collection
     * key. Empty when there is no record for that account.
     */
    fun zoteroCollections(theme: Theme, account: String): Map<String, ThemeZoteroOrganize.Collection> =
        ThemeZoteroOrganize.Collection.decodeAll(memory.get("$KEY_ZOTERO_COLLECTIONS${theme.fileName}"))[account]
            .orEmpty()

    /**
     * Records, or forgets ([collections] empty), that account's collections for one of these
     * themes. One per theme and account, so the other accounts' records are kept.
     */
    fun setZoteroCollections(
        theme: Theme,
        account: String,
        collections: Map<String, ThemeZoteroOrganize.Collection>,
    ) {
        // All accounts share one key per theme, so only this account's entry is replaced or
        // removed.
        val records = ThemeZoteroOrganize.Collection.decodeAll(memory.get("$KEY_ZOTERO_COLLECTIONS${theme.fileName}")).toMutableMap()
        if (collections.isEmpty()) records.remove(account) else records[account] = collections
        memory.set("$KEY_ZOTERO_COLLECTIONS${theme.fileName}", ThemeZoteroOrganize.Collection.encodeAll(records))
    }

    /** The suggestions dismissed on this theme, so they stay gone. */
    fun dismissedSuggestions(fileName: String): Set<String> =
        ThemeSuggestions.decodeDismissed(memory.get("$KEY_SUGGESTIONS_DISMISSED$fileName")).toSet()

    /** Dismisses one on this theme so it stops being offered. */
    fun dismissSuggestion(fileName: String, id: String) {
        val dismissed = ThemeSuggestions.decodeDismissed(memory.get("$KEY_SUGGESTIONS_DISMISSED$fileName"))
        memory.set("$KEY_SUGGESTIONS_DISMISSED$fileName", ThemeSuggestions.encodeDismissed(ThemeSuggestions.dismissing(dismissed, id)))
    }

    /** The body as it is on the disk and whether it is writable. */
    suspend fun readText(theme: Theme): Pair<String, Boolean>? = withLocked { place ->
        val bytes = place.disk.read(theme.fileName) ?: return@withLocked null
        NoteText.decode(bytes)?.let { it.text to it.editable }
    }

    /** Everything a Zotero write needs from the note. */
    suspend fun zoteroRead(theme: Theme): ThemeZoteroSend.Read? =
        readText(theme)?.let { (text, editable) -> ThemeZoteroSend.Read(text, editable) }

    /**
     * Swaps one of these themes' bodies when it still holds the text given as its base, so an
     * edit made since it was read is not written over. The open document follows it. False for
     * a body changed since it was read, a read-only one, or one that would not save.
     */
    suspend fun replaceText(theme: Theme, base: String, text: String): Boolean {
        val replaced = withLocked { place ->
            val bytes = place.disk.read(theme.fileName) ?: return@withLocked false
            val note = NoteText.decode(bytes)
            // The write goes ahead only when the disk still holds exactly the base text, so an
            // edit made in between is never written over.
            if (!note.editable || note.text != base) return@withLocked false
            if (!place.disk.write(theme.fileName, note.encode(text))) return@withLocked false
            // Another theme's body is written, but the shown list and document stay as they were.
            if (current?.fileName != theme.fileName) return@withLocked true
            // The entry after the write gives the new time and size. Without it the old entry is
            // kept.
            val written = place.disk.entry(theme.fileName)
            // The list keeps its order, even though this theme's time has changed, until the next
            // refresh resorts it.
            val found = themes.map {
                if (it.fileName != theme.fileName || written == null) it
                else Theme(written.name, written.lastModified, written.size)
            }
            val carried = current
            val outline = NoteOutline.parse(text)
            State(place, found, carried, Document(theme.fileName, text, outline, true))
        }
        // True covers a theme that is not the current one, which is written but not shown. A State
        // covers the current one, whose document follows the write.
        return replaced == true || replaced is State
    }

    /** Records the theme's text in the history folder of the place. */
    suspend fun keepHistory(theme: Theme, text: String, nowMillis: Long) {
        withLocked { place ->
            val folder = place.disk.folder(".history", create = true) ?: return@withLocked false
            ThemeHistory.save(
                text,
                theme.title,
                object : ThemeHistory.Folder {
                    override fun names(): List<String> =
                        folder.list().orEmpty().filter { !it.isFolder }.map { it.name }

                    override fun create(name: String, bytes: ByteArray): Boolean =
                        folder.create(name, bytes)

                    override fun delete(name: String): Boolean = folder.delete(name)
                },
                nowMillis,
            )
            true
        }
    }

    /** Every theme text in the place, the themes and their history both. */
    suspend fun marginStampTexts(): List<String> = withLocked { place ->
        stampFiles(place).mapNotNull { (disk, name) -> disk.read(name)?.let { NoteText.decode(it).text } }
    } ?: emptyList()

    /** The name and text of each live theme, leaving out the history. */
    suspend fun marginStampThemeTexts(): List<Pair<String, String>> = withLocked { place ->
        stampFiles(place)
            .filterNot { it.third }
            .mapNotNull { (disk, name) -> disk.read(name)?.let { name to NoteText.decode(it).text } }
    } ?: emptyList()

    /**
     * Takes the frozen stamps out of every file that holds them, the live themes and their
     * history both. A read-only file, or one [clean] leaves as it is, is not written. Rereads
     * the folder when a live theme changed.
     */
    suspend fun takeOutMarginStamps(clean: (String) -> String?): List<StampCleaned> =
        withLocked { place ->
            stampFiles(place).mapNotNull { (disk, name, isHistory) ->
                val bytes = disk.read(name) ?: return@mapNotNull null
                val note = NoteText.decode(bytes)
                if (!note.editable) return@mapNotNull null
                // A null result from clean, or an unchanged text, leaves the file alone and
                // unreported.
                val after = clean(note.text)?.takeIf { it != note.text } ?: return@mapNotNull null
                // A failed write is left out of the result.
                if (disk.write(name, note.encode(after))) {
                    StampCleaned(name, note.text, after, isHistory)
                } else null
            }
        }.orEmpty().also { if (it.any { change -> !change.isHistory }) refresh() }

    /**
     * Every file that may hold a frozen stamp: each theme, then the history. The third value
     * says whether the file is in the history.
     */
    private fun stampFiles(place: ThemePlace): List<Triple<NotesFolderDisk, String, Boolean>> {
        val result = mutableListOf<Triple<NotesFolderDisk, String, Boolean>>()
        (place.disk.list() ?: emptyList())
            .filter { !it.isFolder && ThemeTemplate.isThemeFile(it.name) }
            .forEach { result += Triple(place.disk, it.name, false) }
        // The history folder is not created just to look for stamps.
        place.disk.folder(".history", create = false)?.let { folder ->
            (folder.list() ?: emptyList())
                .filter { !it.isFolder && ThemeTemplate.isThemeFile(it.name) }
                .forEach { result += Triple(folder, it.name, true) }
        }
        return result
    }

    /** The stamp resend mark of this theme for [account]. */
    fun marginStampResend(theme: Theme, account: String): ThemeMarginStampResend.Mark? =
        ThemeMarginStampResend.Mark.decodeAll(memory.get(KEY_ZOTERO_STAMP_RESEND + theme.fileName))[account]

    /** Records, or forgets, the stamp resend mark of this theme. One per theme and account. */
    fun setMarginStampResend(theme: Theme, account: String, mark: ThemeMarginStampResend.Mark?) {
        // Marks for the other accounts are kept in the same entry.
        val marks = ThemeMarginStampResend.Mark.decodeAll(memory.get(KEY_ZOTERO_STAMP_RESEND + theme.fileName)).toMutableMap()
        if (mark == null) marks.remove(account) else marks[account] = mark
        memory.set(KEY_ZOTERO_STAMP_RESEND + theme.fileName, ThemeMarginStampResend.Mark.encodeAll(marks))
    }

    // The section target.

    /** The section title a theme sends to, or null when none is recorded. */
    fun preferredSection(theme: Theme): String? = memory.get(targetKey(theme.fileName))

    /** Sets or clears ([title] null) a theme's section target. */
    fun setPreferredSection(theme: Theme, title: String?) {
        // A cleared target is stored as an empty string rather than removed.
        memory.set(targetKey(theme.fileName), title ?: "")
        // Only changes made here bump the revision. Create, rename and delete do not.
        targetsRevision++
    }

    /** The section of a note a send would go to, for capture rows to show where they will land. */
    fun targetSection(outline: NoteOutline): NoteOutline.Section? =
        current?.let {
            ThemeTemplate.targetSection(outline, preferredSection(it), labels().inbox)
        }

    /**
     * Appends [block] to the target section of the current theme and keeps the edit.
     * [Sent.Done] carries the theme it went to and the block ids it added. Reads the folder
     * first when it has not been read yet.
     */
    suspend fun send(block: String): Sent {
        // Without a first read there is no current theme to send to.
        if (!loaded) refresh()
        val theme = current ?: return Sent.Failed(Failure.NO_THEME)
        var added = emptySet<String>()
        val failure = edit(theme) { outline ->
            val before = outline.blocks.map { it.id }.toSet()
            val text = ThemeTemplate.append(block, outline.text, ThemeTemplate.targetSection(outline, preferredSection(theme), labels().inbox))
            added = NoteOutline.parse(text).blocks.map { it.id }.filterNot(before::contains).toSet()
            text
        }
        if (failure != null) return Sent.Failed(failure)
        // A send makes its theme the remembered one.
        withLocked { place ->
            memory.set(currentKey(place.chosen), theme.fileName)
            null
        }
        // Left as it was when the send fails.
        recentlyAdded = added
        return Sent.Done(theme, added)
    }

    sealed interface Sent {
        data class Done(val theme: Theme, val added: Set<String>) : Sent
        data class Failed(val failure: Failure) : Sent
    }

    /**
     * Applies one editor operation to the current theme and keeps the edit. An unchanged text
     * is not written; a null one means the note went stale.
     */
    suspend fun apply(operation: (NoteOutline) -> String?): Failure? {
        val theme = current ?: return Failure.NO_THEME
        return edit(theme, operation)
    }

    /** The shared read, operation, write and keep of the edits. */
    private suspend fun edit(theme: Theme, operation: (NoteOutline) -> String?): Failure? {
        val done = withLocked { place ->
            val disk = place.disk
            val bytes = disk.read(theme.fileName) ?: return@withLocked Failure.UNREADABLE
            val note = NoteText.decode(bytes)
            if (!note.editable) return@withLocked Failure.READ_ONLY
            val outline = NoteOutline.parse(note.text)
            val text = operation(outline) ?: return@withLocked Failure.STALE
            // An unchanged text is not written, yet it still counts as done and the document is
            // kept.
            if (text != note.text && !disk.write(theme.fileName, note.encode(text))) return@withLocked Failure.UNWRITABLE
            val written = disk.entry(theme.fileName)
            val found = themes.map {
                if (it.fileName != theme.fileName || written == null) it
                else Theme(written.name, written.lastModified, written.size)
            }
            val carried = current
            // When the text is unchanged, the parsed outline is reused rather than parsed again.
            val kept = Document(theme.fileName, text, if (text != note.text) NoteOutline.parse(text) else outline, true)
            State(place, found, carried, kept)
        }
        // A kept edit gives a State, which reads here as no failure.
        return done as? Failure
    }

    /** Rereads the folder and settles the current theme, for a file changed from outside. */
    suspend fun reload() = refresh()

    /** One read of the place: the themes found, the current one and its document. */
    private class State(val place: ThemePlace, val themes: List<Theme>, val current: Theme?, val document: Document?)

    /**
     * Runs [work] on the place under the lock on [io]. A [State] result is shown, and a null
     * one shows the place alone.
     */
    private suspend fun <T> withLocked(work: (ThemePlace) -> T): T {
        val (place, result) = lock.withLock {
            // The place is read and the work run in the same locked step, so what is shown
            // afterwards matches the place the work saw, and no two reads or writes of the folder
            // overlap.
            withContext(io) { place().let { it to work(it) } }
        }
        // Only a State or a null result changes what is shown. A Failure, a Boolean or a file name
        // shows nothing, which is why create, rename and delete refresh afterwards.
        when (result) {
            is State -> show(result)
            null -> show(place)
            else -> Unit
        }
        return result
    }

    private fun show(place: ThemePlace) {
        chosen = place.chosen
        unreachable = place.unreachable
        folderName = place.folderName
    }

    private fun show(state: State) {
        show(state.place)
        if (themes != state.themes) themes = state.themes
        if (current != state.current) current = state.current
        // The document is always replaced, since its text may change while the theme entry stays
        // equal.
        document = state.document
    }

    private fun read(disk: NotesFolderDisk, fileName: String): Document? {
        // An unreadable file gives no document.
        val note = disk.read(fileName)?.let { NoteText.decode(it) } ?: return null
        return Document(fileName, note.text, NoteOutline.parse(note.text), note.editable)
    }

    /** One file the frozen stamps were taken out of: its name, what it held, and what is left. */
    data class StampCleaned(
        val fileName: String,
        override val before: String,
        override val after: String,
        override val isHistory: Boolean,
    ) : ThemeMarginStampsFlow.Cleaned

    // The current and target keys are outside the following keys. Rename and delete handle the
    // target on its own, and the current key only when it names the theme.
    companion object {
        const val KEY_CURRENT = "themes.current"
        const val KEY_CURRENT_CHOSEN = "themes.current.chosen"
        const val KEY_TARGET = "themes.target."

        /** The Zotero note records of each theme, by account. */
        const val KEY_ZOTERO_NOTE = "themes.zoteroNote."

        /** The collections each theme was placed in, by account. */
        const val KEY_ZOTERO_COLLECTIONS = "themes.zoteroCollections."

        /** The organize choice of each theme. */
        const val KEY_ZOTERO_ORGANIZE = "themes.zoteroOrganize."

        /** The stamp resend marks of each theme, by account. */
        const val KEY_ZOTERO_STAMP_RESEND = "themes.zoteroStampResend."

        /** The suggestion ids dismissed on each theme, so they stay gone. */
        const val KEY_SUGGESTIONS_DISMISSED = "themes.suggestions.dismissed."

        /** Every per-theme record of the Zotero side. */
        val ZOTERO_KEYS = listOf(KEY_ZOTERO_NOTE, KEY_ZOTERO_ORGANIZE, KEY_ZOTERO_COLLECTIONS, KEY_ZOTERO_STAMP_RESEND)

        /** Every per-theme record a rename carries along and a delete clears. */
        val FOLLOWING_KEYS = ZOTERO_KEYS + KEY_SUGGESTIONS_DISMISSED
    }
}
