package com.bradania.zotero.cite

import android.content.Context
import android.util.Log

import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

import org.json.JSONObject

/**
 * Persistent bibliography cache, identified by a paper's documentId.
 *
 * Records are Zotero itemData, trimmed before storage. They are kept
 * per account under the active AccountStore directory, written
 * atomically, and read defensively: an unreadable file is treated as a
 * miss.
 */
object PaperBibliography {

    @Volatile private var appContext: Context? = null
    private val memory = ConcurrentHashMap<String, JSONObject>()
    /**
     * Sentinel stored in memory for papers with no cached record, so
     * the disk is consulted once per paper rather than on every call.
     */
    private val missing = JSONObject()

    /**
     * Bumped on every adopted record so views holding cached() results
     * can recompose.
     */
    private val revisionState = singletonIntStateOf(0)
    var revision: Int
        get() = revisionState.intValue
        private set(value) { revisionState.intValue = value }

    /** Fields removed from a record before it is adopted. */
    private val dropped =
        listOf("abstract", "notes", "tags", "keywords")

    internal fun trimmed(doc: JSONObject): JSONObject {
        // Mutates and returns the same object; absent keys are ignored.
        for (key in dropped) doc.remove(key)
        return doc
    }

    fun init(context: Context) { appContext = context.applicationContext }

    private fun file(paper: CitedPaper): File? = try {
        // Resolved live against the currently active account.
        val id = AccountStore.activeId ?: return null
        val dir = File(
            AccountStore.accountDir(appContext ?: return null, id),
            "bib"
        )
        // For example, "10.1000/x y" becomes "10.1000_x_y.json".
        val safe =
            paper.documentId.replace(Regex("[^A-Za-z0-9._-]"), "_")
        File(dir, "$safe.json")
    } catch (_: Throwable) {
        null
    }

    /**
     * Keyed by the active account as well, so switching accounts never serves another account's
     * record; with no account the prefix is "null".
     */
    private fun memoryKey(paper: CitedPaper): String =
        "${AccountStore.activeId}/${paper.documentId}"

    /** Null for unknown papers, local PDFs and unreadable records. */
    fun cached(paper: CitedPaper): JSONObject? {
        if (paper.isLocal) return null
        val key = memoryKey(paper)
        memory[key]?.let {
            // Identity comparison keeps the shared sentinel apart from real records, so a known
            // miss returns null without touching the disk.
            return if (it === missing) null else it
        }
        val found = file(paper)?.takeIf { it.isFile }
            ?.let { runCatching { JSONObject(it.readText()) }.getOrNull() }
        // Unreadable or absent files are remembered as misses too; a file written later is only
        // seen after adopt() or forgetMemory().
        memory[key] = found ?: missing
        return found
    }

    /**
     * Ensure a bibliography cache entry exists, fetching on first
     * touch. A cache hit costs no network; otherwise refresh() runs
     * within [timeoutMillis], and a timeout counts as failure.
     *
     * @param client optional caller-owned client used for the Zotero
     *   lookup.
     * @param fetch optional source tried before Zotero.
     */
    suspend fun ensure(
        paper: CitedPaper,
        timeoutMillis: Long = 4_000,
        client: ZoteroClient? = null,
        fetch: (suspend (CitedPaper) -> JSONObject?)? = null,
    ): Boolean {
        if (cached(paper) != null) return true
        // A timeout yields null, which counts as false.
        return withTimeoutOrNull(timeoutMillis) {
            refresh(paper, client, fetch)
        } == true
    }

    /**
     * Fetch and persist unconditionally, replacing whatever was cached.
     * [fetch] is tried first; when it is absent or yields nothing, the
     * record is read from Zotero. True when a record was adopted.
     */
    suspend fun refresh(
        paper: CitedPaper,
        client: ZoteroClient? = null,
        fetch: (suspend (CitedPaper) -> JSONObject?)? = null,
    ): Boolean {
        if (paper.isLocal) return false
        // With no fetch, no client and no account, there is nowhere to read from.
        if (fetch == null && client == null &&
            AccountStore.activeId == null
        ) return false
        // Cancellation propagates; any other failure means no metadata
        // and no write.
        return try {
            val doc = fetch?.invoke(paper) ?: run {
                val active = client
                    ?: (appContext?.let {
                        ZoteroClient(it, AccountStore.activeId)
                    } ?: return false)
                fromZotero(paper, active)
            }
            adopt(paper, trimmed(doc))
            true
        } catch (cancelled: CancellationException) {
            // CancellationException is an Exception, so without this clause the next one would
            // swallow a cancellation and report it as a failed fetch.
            throw cancelled
        } catch (error: Exception) {
            Log.w(TAG, "bibliography unavailable: " +
                error::class.simpleName)
            false
        }
    }

    private suspend fun fromZotero(
        paper: CitedPaper,
        client: ZoteroClient,
    ): JSONObject {
        // An empty groupId is sent as null.
        val response = client.fetchItem(
            paper.documentId, paper.groupId?.takeIf { it.isNotEmpty() },
        )
        return ZoteroBibliography.record(response.data)
    }

    internal suspend fun adopt(paper: CitedPaper, doc: JSONObject) {
        // Memory and revision are updated before the disk write, so the record is served this
        // session even if persisting it fails.
        memory[memoryKey(paper)] = doc
        revision++
        withContext(Dispatchers.IO) {
            runCatching {
                // With no active account or no init() context the record stays in memory only.
                val target = file(paper) ?: return@runCatching
                target.parentFile?.mkdirs()
                AtomicFiles.writeText(target, doc.toString())
            }.onFailure { Log.w(TAG, "bibliography not kept: " +
                it::class.simpleName) }
        }
    }

    /** Drops all in-memory entries; disk caches are untouched. */
    internal fun forgetMemory() {
        memory.clear()
    }

    private const val TAG = "BradaniaBib"
}
