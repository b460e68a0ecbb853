package com.bradania.zotero.reader

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The documents the user has open, in open order, which one is active, and how the two panes are
 * arranged. Persisted per account once [bind] has been called.
 *
 * Held in [singletonStateOf] so the state survives the activity being rebuilt.
 */
object OpenDocumentsSession {
    /**
     * The shelf holds at most this many papers; opening another drops the oldest.
     */
    const val MAX_OPEN = 8

    var papers by singletonStateOf<List<OpenPaper>>(emptyList())
        private set

    var activeFileId by singletonStateOf<String?>(null)
        private set

    /**
     * Whether the shelf is expanded. Reset on [bind] and not persisted.
     */
    var shelfExpanded by singletonStateOf(false)

    /**
     * The file open in the right pane, or `null` when there isn't one.
     *
     * The file stays a member of [papers]; the split is a way of looking at the shelf, not a
     * separate collection.
     */
    var rightFileId by singletonStateOf<String?>(null)
        private set

    /**
     * Whether the left and right panes are exchanged.
     */
    var swapped by singletonStateOf(false)
        private set

    var splitOpen: Boolean
        get() = splitOpenSaved ?: AppPrefs.defaultDualPane
        set(open) {
            // Setting the default value explicitly is still saved while nothing is stored, because
            // null never equals a Boolean.
            if (splitOpenSaved == open) return
            splitOpenSaved = open
            persist()
        }

    private var splitOpenSaved: Boolean? = null

    /**
     * Null when nothing is active or the active id is no longer on the shelf.
     */
    val activePaper: OpenPaper? get() = papers.firstOrNull { it.fileId == activeFileId }

    /**
     * Whether page alignment between the panes is on right now. Reset on [bind] and not persisted.
     */
    var pagesLinked = false
        private set

    /**
     * Only kept in memory; bind clears it.
     */
    fun notePagesLinked(linked: Boolean) {
        pagesLinked = linked
    }

    private var prefs: SharedPreferences? = null
    private var boundAccount: String? = null

    fun bind(context: Context, accountId: String) {
        // Binding the same account again keeps the in-memory state; a different account reloads
        // everything from its own store.
        if (prefs != null && boundAccount == accountId) return
        val app = context.applicationContext
        boundAccount = accountId
        val store = app.getSharedPreferences(AccountStore.prefsName("open_documents", accountId), Context.MODE_PRIVATE)
        prefs = store
        // View state starts fresh for each bound account.
        shelfExpanded = false
        pagesLinked = false
        // If the on-disk JSON is corrupt, start the shelf empty rather than crash.
        papers = runCatching {
            val array = JSONArray(store.getString("papers", "[]"))
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                OpenPaper(
                    file = File(o.getString("path")),
                    documentId = o.optString("documentId").ifEmpty { null },
                    filehash = o.optString("filehash").ifEmpty { null },
                    title = o.optString("title"),
                    authors = o.optJSONArray("authors")?.let { a -> (0 until a.length()).map(a::getString) } ?: emptyList(),
                    year = if (o.has("year")) o.getInt("year") else null,
                    doi = o.optString("doi").ifEmpty { null },
                    isSample = o.optBoolean("sample", false) ||
                        // Entries saved without the flag can still be a bundled sample; check the file itself.
                        SamplePaper.isSample(context, File(o.getString("path"))),
                )
            }
        }.getOrDefault(emptyList())
            .filter { it.file.exists() }
        val restoredFileId = store.getString("active", null)
        // An active id whose paper was dropped because its file no longer exists is discarded
        // rather than left dangling.
        activeFileId = restoredFileId?.takeIf { id -> papers.any { it.fileId == id } }
        val restoredRightFileId = store.getString("right", null)
        rightFileId = restoredRightFileId?.takeIf { id -> papers.any { it.fileId == id } }
        // Absent means no choice was ever made, so splitOpen falls back to the app-wide default
        // instead of reading false.
        splitOpenSaved = if (store.contains("splitOpen")) store.getBoolean("splitOpen", false) else null
        // getBoolean throws if the key holds a value of another type, so that falls back to
        // unswapped.
        swapped = runCatching { store.getBoolean(KEY_SWAPPED, false) }.getOrDefault(false)
    }

    /**
     * Append [paper] to the shelf unless it is already open, without making it active.
     */
    fun add(paper: OpenPaper) {
        if (papers.any { it.fileId == paper.fileId }) return
        papers = papers + paper
        persist()
    }

    fun assignRight(fileId: String?) {
        if (rightFileId == fileId) return
        rightFileId = fileId
        persist()
    }

    fun setPanesSwapped(value: Boolean) {
        if (swapped == value) return
        swapped = value
        persist()
    }

    fun activate(fileId: String) {
        // Ids not on the shelf are ignored, so activeFileId always names a paper in papers or is
        // null.
        if (activeFileId == fileId || papers.none { it.fileId == fileId }) return
        activeFileId = fileId
        persist()
    }

    fun close(fileId: String) {
        papers = papers.filterNot { it.fileId == fileId }
        // Closing the active paper hands focus to the last one left, or to none once the shelf is
        // empty.
        if (activeFileId == fileId) activeFileId = papers.lastOrNull()?.fileId
        if (rightFileId == fileId) rightFileId = null
        persist()
    }

    /**
     * The result of stepping [delta] papers along the shelf from a given file.
     *
     * The shelf-taking overload of [adjacent] is pure and takes its shelf as an argument rather
     * than reading [papers].
     */
    sealed interface Adjacent {
        /** Open this one. */
        data class Moved(val paper: com.bradania.zotero.reader.OpenPaper) : Adjacent
        /** You are on the last open paper and you asked to go on. */
        data object AtLast : Adjacent
        /** You are on the first and you asked to go back. */
        data object AtFirst : Adjacent
        /** There is no further-on to give. */
        data object Unavailable : Adjacent
    }

    fun adjacent(delta: Int, from: String? = activeFileId): Adjacent = adjacent(papers, delta, from)

    internal fun adjacent(shelf: List<com.bradania.zotero.reader.OpenPaper>, delta: Int, from: String?): Adjacent {
        if (shelf.isEmpty()) return Adjacent.Unavailable
        val i = shelf.indexOfFirst { it.fileId == from }
        if (i < 0) return Adjacent.Unavailable
        // A step that lands outside the shelf reports which end was passed, judged by the sign of
        // delta.
        val to = i + delta
        return when {
            // A delta of zero lands back on the starting file, which counts as Unavailable rather
            // than a move.
            to in shelf.indices -> if (shelf[to].fileId == from) Adjacent.Unavailable else Adjacent.Moved(shelf[to])
            delta < 0 -> Adjacent.AtFirst
            else -> Adjacent.AtLast
        }
    }

    /**
     * Open [paper], appending it to the shelf (or moving it to the end if it was already open) and
     * making it active.
     *
     * Going past the cap drops the oldest entries at the front rather than refusing.
     */
    fun open(paper: OpenPaper) {
        // Reopening an open paper moves it to the end without growing the shelf; with eight papers
        // open, a new ninth one drops the first.
        papers = (papers.filterNot { it.fileId == paper.fileId } + paper).takeLast(MAX_OPEN)
        if (papers.none { it.fileId == rightFileId }) rightFileId = null
        activeFileId = paper.fileId
        persist()
    }

    private fun persist() {
        // Before bind, changes stay in memory and nothing is written.
        val store = prefs ?: return
        val array = JSONArray(papers.map { p ->
            JSONObject()
                .put("path", p.file.path)
                .putOpt("documentId", p.documentId)
                .putOpt("filehash", p.filehash)
                .put("title", p.title)
                .put("authors", JSONArray(p.authors))
                .putOpt("year", p.year)
                .putOpt("doi", p.doi)
                .put("sample", p.isSample)
        })
        // A null active or right id removes that key, so bind reads it back as null.
        store.edit()
            // Only what is open is stored, not the reading position within each document.
            .putString("papers", array.toString())
            .putString("active", activeFileId)
            .putString("right", rightFileId)
            .apply {
                // Written only once a choice has been made; absent means the app-wide default applies.
                splitOpenSaved?.let { putBoolean("splitOpen", it) }
            }
            .putBoolean(KEY_SWAPPED, swapped).apply()
    }

    private const val KEY_SWAPPED = "swapped"
}
