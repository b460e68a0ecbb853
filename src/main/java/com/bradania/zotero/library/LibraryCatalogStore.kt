/*
 * Persists one JSON catalog file per library scope for a single account and reads it back as a
 * Snapshot. The save path runs encode, then writes the whole text through AtomicFiles while
 * holding a mutex keyed by the user id. The load path parses the file and runs decode, turning any
 * parse or schema error into null. Because the locks live in the companion object, every store
 * instance for the same account shares one lock. Older files that lack trashed, membershipProgress
 * or libraryVersion still decode, with empty or null values in those fields.
 */
package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bibliothekskatalog je Konto: eine Datei `catalog-<scope>.json` pro Scope im
 * Katalogverzeichnis des Kontos (persönlicher Scope = `catalog-personal.json`).
 * Geschrieben wird über [AtomicFiles] unter dem Schreib-Lock des Kontos.
 *
 * Form: {syncedAt, documents:[...], folders:[...], memberships:{key:[...]}, trashed:[...],
 * membershipProgress?, libraryVersion?}
 *
 * Fehlt die Sektion `membershipProgress` in älteren Dateien, bleibt sie `null`.
 */
class LibraryCatalogStore(context: Context, private val userId: String) {
    /**
     * Every path this store uses sits under this directory, so clear and savedScopes act on
     * whatever is in it.
     */
    private val root = AccountStore.catalogDir(context, userId)

    /**
     * The empty key stands for the personal scope, and scopeKeyOf turns the file name back into
     * the empty key.
     */
    private fun file(scopeKey: String) =
        File(root, "catalog-${scopeKey.ifEmpty { "personal" }}.json")

    /** Gespeicherte Scopes dieses Kontos, der persönliche Scope zuerst. */
    fun savedScopes(): List<String> =
        (root.listFiles() ?: emptyArray())
            .mapNotNull { f -> scopeKeyOf(f.name) }
            .sortedBy { it.isNotEmpty() }

    /**
     * Returns null both when the file is missing and when reading, parsing or decode throws, for
     * example on a missing syncedAt. Callers cannot tell these two cases apart. This path does not
     * take the write lock.
     */
    suspend fun load(scopeKey: String): Snapshot? = withContext(Dispatchers.IO) {
        val f = file(scopeKey)
        if (!f.exists()) return@withContext null
        runCatching { decode(scopeKey, JSONObject(f.readText())) }.getOrNull()
    }

    /** Atomar und unter dem Schreib-Lock des Kontos.
     *  Wirft, wenn das Schreiben fehlschlägt. */
    suspend fun save(snapshot: Snapshot) = withContext(Dispatchers.IO) {
        // The mutex is not reentrant, so code running inside this block must not call save again
        // for the same account.
        writeLock(userId).withLock {
            // Creates the directory on the first save, or after clear has emptied it, so the
            // atomic write has a parent folder.
            root.mkdirs()
            val json = encode(snapshot)
            // When AtomicFiles reports false, check throws IllegalStateException carrying this
            // message, and the lock is released as the block exits.
            check(AtomicFiles.writeText(file(snapshot.scopeKey), json.toString())) {
                "catalog save failed"
            }
        }
    }

    /**
     * Deletes every entry listed in the directory, not only catalog files, and ignores any result
     * from delete. It does not take the write lock.
     */
    fun clear() {
        root.listFiles()?.forEach { it.delete() }
    }

    /**
     * Holds the complete state of one scope, the same shape that encode and decode round-trip.
     * effectiveProgress is computed again on each access and is not stored.
     */
    class Snapshot(
        val scopeKey: String,
        val syncedAtIso: String,
        val documents: List<ZoteroClient.RemoteDocument>,
        val folders: List<ZoteroClient.RemoteFolder>,
        val memberships: Map<String, Set<String>>,
        /** Papierkorb. Leer bei alten Dateien. */
        val trashed: List<ZoteroClient.RemoteDocument>,
        /** Versionsstempel der Block-Sektion; `null` = Sektion fehlt (altes Schema). */
        val membershipProgress: MembershipProgress? = null,
        /** Bibliotheksversion; `null`, wenn nicht gesetzt. */
        val libraryVersion: Int? = null,
    ) {
        /** Fehlt membershipProgress, wird ein Legacy-Fortschritt aus Ordnern und
         *  Mitgliedschaften abgeleitet. */
        val effectiveProgress: MembershipProgress?
            get() = membershipProgress
                ?: MembershipProgress.legacy(folders, memberships)
    }

    /**
     * The shared lock map and the JSON mapping live here, so any instance can use them.
     */
    companion object {
        /** Schreib-Lock je Konto. */
        private val writeLocks = ConcurrentHashMap<String, Mutex>()
        /**
         * getOrPut on the concurrent map returns the one stored Mutex for each user id, so
         * instances for the same account serialize their writes.
         */
        private fun writeLock(userId: String): Mutex = writeLocks.getOrPut(userId) { Mutex() }

        /** Scope-Schlüssel aus einem Dateinamen `catalog-<scope>.json`; `null` für fremde Dateien. */
        fun scopeKeyOf(name: String): String? =
            if (name.startsWith("catalog-") && name.endsWith(".json")) {
                // For example, "catalog-group7.json" gives "group7" and "catalog-personal.json"
                // gives "". "catalog-.json" gives null, so savedScopes skips it.
                name.removePrefix("catalog-").removeSuffix(".json")
                    .ifEmpty { null }?.let { if (it == "personal") "" else it }
            } else null

        /**
         * Optional fields go through putOpt, so null values are left out of the file entirely
         * rather than written as JSON null.
         */
        internal fun encode(snapshot: Snapshot): JSONObject =
            JSONObject()
                .put("syncedAt", snapshot.syncedAtIso)
                .put("documents", JSONArray(snapshot.documents.map { documentToJson(it) }))
                .put("folders", JSONArray(snapshot.folders.map { folder ->
                    JSONObject()
                        .put("id", folder.id)
                        .put("name", folder.name)
                        .putOpt("parentId", folder.parentId)
                        .put("version", folder.version)
                }))
                .put("memberships", JSONObject().apply {
                    // Members are written in sorted order, so the same set always produces the
                    // same array order.
                    snapshot.memberships.forEach { put(it.key, JSONArray(it.value.sorted())) }
                })
                .put("trashed", JSONArray(snapshot.trashed.map { documentToJson(it) }))
                .apply {
                    // Block-Sektion nur schreiben, wenn sie belegt ist.
                    snapshot.membershipProgress?.let { put("membershipProgress", it.toJson()) }
                    // When libraryVersion is null, the key is not written at all.
                    snapshot.libraryVersion?.let { put("libraryVersion", it) }
                }

        /**
         * syncedAt, documents, folders and memberships are required, and a missing one throws,
         * which load turns into null. Only the sections read with opt may be absent.
         */
        internal fun decode(scopeKey: String, root: JSONObject): Snapshot {
            val synced = root.getString("syncedAt")
            // mapObjects throws if any entry is not a JSON object, which fails the whole decode.
            val documents = root.getJSONArray("documents").mapObjects { documentFromJson(it) }
            // A missing or empty parentId becomes null, and a missing version becomes 0.
            val folders = root.getJSONArray("folders").mapObjects { item ->
                ZoteroClient.RemoteFolder(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    parentId = item.optString("parentId").ifEmpty { null },
                    version = item.optInt("version", 0),
                )
            }
            // Each key maps to its array of strings, and duplicates collapse when the list becomes
            // a set.
            val membershipsJson = root.getJSONObject("memberships")
            val memberships = membershipsJson.keys().asSequence().associate { key ->
                val array = membershipsJson.getJSONArray(key)
                // getString throws on an element that is not a string, which again fails the whole
                // decode.
                key to (0 until array.length()).map { i -> array.getString(i) }.toSet()
            }
            // Fehlt (alte Dateien) → leer.
            val trashed = root.optJSONArray("trashed")
                ?.mapObjects { documentFromJson(it) }
                .orEmpty()
            // Fehlt die Sektion, bleibt progress null; eine defekte Sektion darf den
            // Rest des Katalogs nicht kippen.
            val progress = root.optJSONObject("membershipProgress")
                ?.let { runCatching { MembershipProgress.fromJson(it) }.getOrNull() }
            // Missing, zero and negative values all decode as null, so a stored 0 comes back as
            // null.
            val libraryVersion = root.optInt("libraryVersion", 0).takeIf { it > 0 }
            return Snapshot(scopeKey, synced, documents, folders, memberships,
                trashed, progress, libraryVersion)
        }

        /**
         * The keys must match the ones documentFromJson reads. Renaming one on only one side loses
         * that field on the next load.
         */
        private fun documentToJson(d: ZoteroClient.RemoteDocument): JSONObject =
            JSONObject()
                .put("id", d.id)
                .put("title", d.title)
                .putOpt("year", d.year)
                .put("authors", d.authors)
                .put("authorNames", JSONArray(d.authorNames))
                .putOpt("source", d.source)
                .putOpt("created", d.created)
                .putOpt("lastModified", d.lastModified)
                .put("tags", JSONArray(d.tags))
                .putOpt("doi", d.doi)
                .putOpt("arxiv", d.arxiv)
                .putOpt("fileId", d.fileId)
                .putOpt("filehash", d.filehash)
                .putOpt("fileName", d.fileName)
                .put("collections", JSONArray(d.collections))
                .putOpt("groupId", d.groupId)
                .put("itemType", d.itemType)
                .put("version", d.version)
                .putOpt("linkMode", d.linkMode)
                .putOpt("linkedPath", d.linkedPath)
                .putOpt("fileMtime", d.fileMtime)
                .putOpt("inZfs", d.inZfs)
                .putOpt("citationCount", d.citationCount)
                .putOpt("citationSource", d.citationSource)
                .putOpt("readStatus", d.readStatus)

        /**
         * Only id and title are required. The other text fields turn a missing or empty value into
         * null.
         */
        private fun documentFromJson(item: JSONObject): ZoteroClient.RemoteDocument =
            ZoteroClient.RemoteDocument(
                id = item.getString("id"),
                title = item.getString("title"),
                year = if (item.has("year")) item.getInt("year") else null,
                authors = item.optString("authors"),
                authorNames = item.optJSONArray("authorNames").toStringList(),
                source = item.optString("source").ifEmpty { null },
                created = item.optString("created").ifEmpty { null },
                lastModified = item.optString("lastModified").ifEmpty { null },
                tags = item.optJSONArray("tags").toStringList(),
                doi = item.optString("doi").ifEmpty { null },
                arxiv = item.optString("arxiv").ifEmpty { null },
                fileId = item.optString("fileId").ifEmpty { null },
                filehash = item.optString("filehash").ifEmpty { null },
                fileName = item.optString("fileName").ifEmpty { null },
                collections = item.optJSONArray("collections").toStringList(),
                groupId = item.optString("groupId").ifEmpty { null },
                // Fehlt itemType, gilt "document".
                itemType = item.optString("itemType").ifEmpty { "document" },
                version = item.optInt("version", 0),
                linkMode = item.optString("linkMode").ifEmpty { null },
                linkedPath = item.optString("linkedPath").ifEmpty { null },
                fileMtime = item.optLong("fileMtime", 0L).takeIf { it > 0L },
                inZfs = if (item.has("inZfs")) item.optBoolean("inZfs") else null,
                citationCount = if (item.has("citationCount")) item.optInt("citationCount") else null,
                citationSource = item.optString("citationSource").ifEmpty { null },
                readStatus = item.optString("readStatus").ifEmpty { null },
            )

        /**
         * A null array, meaning the key is missing, yields an empty list rather than throwing.
         */
        private fun JSONArray?.toStringList(): List<String> =
            if (this == null) emptyList() else (0 until length()).map { getString(it) }

        /**
         * Builds the list in index order and calls transform once per element.
         */
        private fun <T> JSONArray.mapObjects(transform: (JSONObject) -> T): List<T> =
            (0 until length()).map { transform(getJSONObject(it)) }
    }
}
