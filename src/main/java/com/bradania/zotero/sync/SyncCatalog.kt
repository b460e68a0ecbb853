package com.bradania.zotero.sync

import android.content.Context
import android.content.SharedPreferences

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.zotero.AccountStore

import org.json.JSONObject

/**
 * Maps the provider's file-ids to what they mean in Zotero, so the sync engine
 * can push a file's bytes back to the right record.
 *
 * A record is one of two shapes, told apart by [Entry.documentId]:
 *  - an attachment of a document: documentId is that document's key.
 *  - a standalone PDF: documentId == fileId.
 *
 * Records are kept in `SharedPreferences`, one JSON string per file-id.
 */
class SyncCatalog(
    context: Context,
    userId: String = AccountStore.activeIdOrAnonymous,
) {

    data class Entry(
        val fileId: String,
        /** The document, or the file itself for standalone PDFs. */
        val documentId: String,
        val filehash: String,
        val title: String? = null,
        /** Route into the group library; null means the personal library. */
        val groupId: String? = null,
        val source: FileSource? = null,
        /** The file's mtime at its last successful sync. */
        val mtime: Long? = null,
        /** Our path into a linked-attachment store. */
        val linkedPath: String? = null,
        /** The byte size recorded when [linkedPath] was last adopted. */
        val linkedSize: Long? = null,
        /** The file's mtime at that adoption. */
        val linkedMtime: Long? = null,
    ) {
        val isStandalonePdf: Boolean
            get() = documentId == fileId
    }

    /** A document within a library; the personal library has an empty groupId. */
    private data class Paper(val documentId: String, val groupId: String) {
        companion object {
            /**
             * Null and empty groupId both mean the personal library, so both map to one key.
             */
            fun of(documentId: String, groupId: String?) =
                Paper(documentId, groupId.orEmpty())
        }
    }

    /**
     * The catalog's answers, by paper instead of link. Valid only while [prefs]
     * is the instance it was built from; guarded by the shared lock.
     */
    private class PapersIndex(val prefs: SharedPreferences) {
        /** The file ids recorded for each paper, in insertion order. */
        val fileIds = HashMap<Paper, MutableSet<String>>()
        private val paperOf = HashMap<String, Paper>()

        fun put(fileId: String, paper: Paper?) {
            // Drop the old placement: a relinked file must leave the paper it
            // was recorded under.
            paperOf.remove(fileId)?.let { fileIds[it]?.remove(fileId) }
            if (paper != null) {
                paperOf[fileId] = paper
                // The set keeps ids unique, so recording the same file twice under one paper adds
                // it once.
                fileIds.getOrPut(paper) { linkedSetOf() }.add(fileId)
            }
        }
    }

    // The index is shared across instances and keyed to the prefs it indexes.
    // Every write goes through this class and keeps a live index in step; an
    // index over other prefs is caught by the identity check in [index].
    private val prefs: SharedPreferences =
        context.getSharedPreferences(AccountStore.prefsName("sync_catalog", userId), Context.MODE_PRIVATE)

    fun record(fileId: String, documentId: String, filehash: String, title: String? = null, groupId: String? = null) =
        record(Entry(fileId, documentId, filehash, title, groupId))

    fun record(entry: Entry) {
        // putOpt leaves out null values, so those keys are absent and decode back to null.
        prefs.edit()
            .putString(
                entry.fileId,
                JSONObject()
                    .put("documentId", entry.documentId)
                    .put("filehash", entry.filehash)
                    .putOpt("title", entry.title)
                    .putOpt("groupId", entry.groupId)
                    .putOpt("source", entry.source?.wire)
                    .putOpt("mtime", entry.mtime)
                    .putOpt("linkedPath", entry.linkedPath)
                    .putOpt("linkedSize", entry.linkedSize)
                    .putOpt("linkedMtime", entry.linkedMtime)
                    .toString(),
            )
            .apply()
        // apply updates the in-memory prefs at once, so a read right after sees this record even
        // before the index is touched.
        indexed(entry.fileId, Paper.of(entry.documentId, entry.groupId))
    }

    /** Forget a file's record. */
    fun remove(fileId: String) {
        prefs.edit().remove(fileId).apply()
        indexed(fileId, null)
    }

    /**
     * getString throws if the key holds a non-string value; that reads as no record.
     */
    fun entry(fileId: String): Entry? =
        runCatching { prefs.getString(fileId, null) }.getOrNull()
            ?.let { decode(fileId, it) }

    /**
     * The file ids recorded for a paper, sorted. Each is checked against its
     * stored record, so only ids that still belong to the paper are returned.
     */
    fun fileIdsOfPaper(documentId: String, groupId: String?): List<String> {
        val paper = Paper.of(documentId, groupId)
        // Copied under the lock, so the record reads in the filter below run outside it.
        return synchronized(LOCK) { index().fileIds[paper]?.toList() }
            .orEmpty()
            .filter { entry(it)?.let { e -> Paper.of(e.documentId, e.groupId) } == paper }
            .sorted()
    }

    /** Every record that decodes. */
    fun entries(): List<Entry> =
        prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { decode(k, it) } }

    /**
     * The shared paper index, built with one walk of the records when missing
     * or built over other prefs. Called under [LOCK].
     */
    private fun index(): PapersIndex {
        // An index built over another prefs instance, such as another catalog's, is dropped and
        // rebuilt here rather than reused.
        val current = index
        // Identity, not equality.
        if (current != null && current.prefs === prefs) return current
        return PapersIndex(prefs).also { fresh ->
            entries().forEach { fresh.put(it.fileId, Paper.of(it.documentId, it.groupId)) }
            index = fresh
        }
    }

    /** Keep a live index in step with a write. */
    private fun indexed(fileId: String, paper: Paper?) = synchronized(LOCK) {
        // With no index, or one over other prefs, nothing is updated here; the next call to
        // [index] builds from the stored records instead.
        index?.takeIf { it.prefs === prefs }?.put(fileId, paper)
    }

    // A record that fails to parse decodes to null.
    private fun decode(fileId: String, raw: String): Entry? = runCatching {
        val json = JSONObject(raw)
        Entry(
            fileId = fileId,
            documentId = json.getString("documentId"),
            filehash = json.optString("filehash"),
            title = json.optString("title").ifEmpty { null },
            groupId = json.optString("groupId").ifEmpty { null },
            source = FileSource.of(json.optString("source").ifEmpty { null }),
            mtime = json.optLong("mtime", 0L).takeIf { it > 0 },
            linkedPath = json.optString("linkedPath").ifEmpty { null },
            linkedSize = if (json.has("linkedSize")) json.optLong("linkedSize") else null,
            linkedMtime = if (json.has("linkedMtime")) json.optLong("linkedMtime") else null,
        )
    }.getOrNull()

    private companion object {
        var index: PapersIndex? = null
        val LOCK = Any()
    }
}
