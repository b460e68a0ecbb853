package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.cite.styles.ZoteroFormattedItem
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.ink.ZoteroInkTransport
import com.bradania.zotero.library.CatalogChanges
import com.bradania.zotero.library.LibraryCensus
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Client for the Zotero Web API. */
class ZoteroClient(
    context: Context,
    // Pinned account id; null = the account active at construction.
    pinnedAccountId: String?,
    apiBase: String,
    retry: ZoteroRetryPolicy = ZoteroRetryPolicy.NONE,
) {

    constructor(
        context: Context,
        pinnedAccountId: String? = null,
    ) : this(context, pinnedAccountId, ZoteroConfig.API_BASE, ZoteroRetryPolicy.STANDARD)

    private val appContext = context.applicationContext

    /** The account whose tokens and cache this client reads — fixed at construction. */
    val accountId: String? = pinnedAccountId ?: AccountStore.activeId

    private fun lib(groupId: String?) = libraryPath(userId, groupId)

    /** The Zotero user id requests are scoped to — the account id, or "anonymous" signed out. */
    val userId: String get() = accountId ?: "anonymous"

    /** This account's download-cache folder. */
    val cachedFilesDir: File
        get() = AccountStore.filesDir(appContext, userId)

    internal val transport = ZoteroTransport(
        apiBase,
        { apiKey() },
        retry = retry,
    )

    val isSignedIn: Boolean get() = accountId != null && AccountStore.tokens(accountId) != null

    fun cachedFilePath(fileId: String): File = File(cachedFilesDir, "$fileId.pdf")

    fun apiKey(): String = accountId
        ?.let { AccountStore.tokens(it)?.apiKey }
        ?: throw ZoteroAuthException(401, "signed out", true)

    /** GET /keys/current — stores the account's username when the key reports one. */
    suspend fun refreshProfile() {
        val id = accountId ?: throw ZoteroAuthException(401, "signed out", true)
        val key = transport.getObject("/keys/current")
        key.optString("username").takeIf { it.isNotBlank() }?.let {
            AccountStore.updateProfile(id, it)
        }
    }

    /**
     * GET items/top + attachments in parallel.
     *
     * Progress reports the sum of both fetches' running totals.
     */
    suspend fun documents(
        groupId: String?,
        onProgress: ((Int) -> Unit)? = null,
    ): LibraryListing = coroutineScope {
        val lib = lib(groupId)

        val topReceived = AtomicInteger()
        val attachmentsReceived = AtomicInteger()
        fun sum() = topReceived.get() + attachmentsReceived.get()

        val attJob = async {
            transport.getAllPages(
                path = "$lib/items",
                query = listOf("itemType" to "attachment", "format" to "json"),
                onProgress = { total ->
                    attachmentsReceived.set(total)
                    onProgress?.invoke(sum())
                },
            )
        }

        val top = transport.getAllPages(
            path = "$lib/items/top",
            query = listOf("format" to "json"),
            onProgress = { total ->
                topReceived.set(total)
                onProgress?.invoke(sum())
            },
        )
        val att = attJob.await()

        // Minimum across all responses — the weakest snapshot bounds the pair.
        val version = listOfNotNull(top.libraryVersion, att.libraryVersion).minOrNull() ?: 0

        buildListing(
            top.items.map(::parseItem),
            att.items.map(::parseItem),
            groupId,
            version,
        )
    }

    suspend fun libraryVersion(groupId: String?): Int {
        val lib = lib(groupId)
        val response = transport.request(
            "GET",
            "$lib/items/top",
            listOf("format" to "versions", "limit" to "1"),
        )
        return response.libraryVersion
            ?: throw ZoteroApiException(response.code, "GET items/top: no Last-Modified-Version")
    }

    /**
     * One sync round-trip, run concurrently: the version-limited item page, the changed collections
     * and the tombstones. The item page is always a single page (`limit` 50). Underfetching is
     * detected by comparing the size of the response body to the `Total-Results` header
     * (`totalResults`).
     */
    internal suspend fun catalogChanges(version: Int, groupId: String?): CatalogChanges {
        val lib = lib(groupId)
        // If any of the three fetches throws, the scope cancels the others and rethrows.
        return coroutineScope {
            // Collections and tombstones start first so they overlap the item page request.
            val collectionsDeferred = async { fetchCollectionChanges(this@ZoteroClient, lib, version) }
            val deletedDeferred = async { fetchDeletedChanges(this@ZoteroClient, lib, version) }

            // One page, not getAllPages; `format=json` asks for plain JSON items.
            // includeTrashed=1 pulls the trash in too.
            val (itemsJson, itemsReply) = transport.getArray(
                "$lib/items",
                listOf("since" to version.toString(), "itemType" to "-annotation", "includeTrashed" to "1", "format" to "json", "limit" to "50"),
            )

            val deleted = deletedDeferred.await()
            val items = itemsJson.map(::parseItem)
            // Total-Results above the body size means more changed items than this one page holds:
            // a header of 120 against 50 items sets the flag, and a missing header falls back to
            // the body size, so it stays false. Blank tombstone keys are dropped and duplicates
            // collapse in the set.
            CatalogChanges(
                items.count(::showsInCatalog),
                (itemsReply.totalResults ?: itemsJson.size) > itemsJson.size,
                collectionsDeferred.await().length() > 0 || (deleted.optJSONArray("collections")?.length() ?: 0) > 0,
                deleted.optJSONArray("items")?.let { arr ->
                    List(arr.length()) { arr.optString(it) }.filter(String::isNotEmpty).toSet()
                } ?: emptySet(),
            )
        }
    }

    /**
     * The trash as delete candidates, cross-checked against the attachments elsewhere in the
     * library. The two fetches are independent, so they run concurrently.
     */
    suspend fun trashedDocuments(groupId: String?): List<RemoteDocument> {
        val lib = lib(groupId)
        return coroutineScope {
            val liveAttachmentsDeferred = async { fetchAllAttachments(lib) }
            val trash = transport.getAllPages("$lib/items/trash", listOf("format" to "json")).items.map(::parseItem)
            val liveAttachments = liveAttachmentsDeferred.await().items.map(::parseItem)
            trashListing(trash, liveAttachments, groupId)
        }
    }

    /** All groups of the current user. */
    suspend fun groups(): List<RemoteGroup> =
        transport.getAllPages("/users/${userId}/groups").items.mapNotNull { o ->
            val groupId = o.opt("id")?.toString()?.takeIf(String::isNotBlank) ?: return@mapNotNull null
            // Without a data object the name falls back to "(group)" and the type to null.
            val data = o.optJSONObject("data") ?: JSONObject()
            RemoteGroup(groupId, data.optString("name").ifBlank { "(group)" }, data.optString("type").takeIf(String::isNotBlank))
        }

    /** Every live collection of the library. */
    suspend fun folders(groupId: String?): List<RemoteFolder> =
        liveFolders(transport.getAllPages("${lib(groupId)}/collections").items)

    /** Single collection fetch, null if it isn't found. */
    suspend fun fetchCollection(key: String, groupId: String?): RemoteFolder? = try {
        parseCollectionWithTrash(transport.getObject("${lib(groupId)}/collections/$key"))
    } catch (_: ZoteroNotFoundException) {
        // Only not-found maps to null; other transport errors propagate.
        null
    }

    /**
     * One library census: the top-level item total, notes, attachments, the active
     * and deleted folder counts, and the trashed total.
     *
     * The note, attachment, trash and folder reads are BEST-EFFORT: a failed fetch
     * leaves its field null and the rest stay valid. Those reads run in parallel with
     * the top-level total.
     */
    suspend fun census(groupId: String?): LibraryCensus = coroutineScope {
        val lib = lib(groupId)
        val notes = async { bestEffort { noteCount(this@ZoteroClient, lib) } }
        val attachments = async { bestEffort { attachmentCount(this@ZoteroClient, lib) } }
        val trash = async { bestEffort { trashCount(this@ZoteroClient, lib) } }
        // The folder listing yields both the active and the deleted folder counts.
        val listing = async { bestEffort { fetchListedFolders(this@ZoteroClient, lib) } }
        // This total is not best-effort: if it throws, coroutineScope cancels the four sibling
        // reads and census fails as a whole.
        val total = listingTotal("$lib/items/top")
        // If the folder listing failed, both folder counts below are null together.
        val folders = listing.await()
        LibraryCensus(
            topLevelItems = total,
            standaloneNotes = notes.await(),
            standaloneAttachments = attachments.await(),
            collections = folders?.count { !it.deleted },
            trashedCollections = folders?.count { it.deleted },
            trashedItems = trash.await(),
        )
    }

    /**
     * Run a best-effort census read: success returns its value, any other exception
     * returns null. A coroutine cancellation must propagate, so it is rethrown.
     */
    internal suspend fun <T> bestEffort(read: suspend () -> T): T? = try {
        read()
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the catch below
        // would swallow a cancellation and return null instead of stopping.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * The total of a listing endpoint: its `Total-Results` header, fetched with
     * `limit=1`.
     */
    internal suspend fun listingTotal(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): Int? = transport.getArray(path, query + listOf("format" to "json", "limit" to "1"))
        .second.totalResults

    /** The library's folder tree WITH each folder's deleted flag, one entry per folder id. */
    suspend fun collectionsWithTrash(groupId: String?): List<RemoteFolder> {
        val path = "${lib(groupId)}/collections"
        val items = transport.getAllPages(path).items
        // Entries that fail to parse are dropped. distinctBy keeps the first entry for each id, so
        // a folder seen twice across pages counts once.
        return items.mapNotNull { parseCollectionWithTrash(it) }
            .distinctBy { it.id }
    }

    // ---- Folders ------------------------------------------------------------

    /**
     * Create a Zotero collection and return the parsed identity with its server version.
     *
     * With `groupId` the collection lives in the group library; absent, in the personal
     * library. The version comes from the response (`successful.0.version`, falling back to
     * the reply's library version).
     */
    suspend fun createFolder(
        name: String,
        parentId: String?,
        groupId: String?,
    ): RemoteFolder {
        val requestBody = jsonBody(
            JSONArray()
                .put(JSONObject().put("name", name).put("parentCollection", parentId ?: false))
        )
        val response = transport.request(
            method = "POST",
            path = "${lib(groupId)}/collections",
            body = requestBody,
        )
        // A JSONException is rethrown as ZoteroDecodingException, so callers get one decoding
        // error type for a malformed reply.
        val json = try {
            JSONObject(response.body)
        } catch (t: JSONException) {
            throw ZoteroDecodingException("collections: ${t.message}")
        }
        // Only one collection is posted, so only the first key is used; no key at all is a
        // decoding failure.
        val id = createdKeys(json, 1).firstOrNull()
            ?: throw ZoteroDecodingException("Collection create returned no key")
        // Prefer the positive per-entry `version`, then the reply's library version, else 0.
        val version = json.optJSONObject("successful")
            ?.optJSONObject("0")
            ?.optInt("version", 0)
            ?.takeIf { it > 0 }
            ?: response.libraryVersion
            ?: 0
        return RemoteFolder(
            id = id,
            name = name,
            parentId = parentId,
            version = version,
        )
    }

    /** Add a document itemKey to a folder (no-op if already present). */
    suspend fun addDocumentToFolder(folderId: String, itemKey: String, groupId: String?) {
        // optString gives "" for entries that are not strings, and those are filtered out so they
        // are not written back.
        patchWithVersionRetry(itemKey, groupId) { item ->
            val current = item.data.optJSONArray("collections")
                ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }
                ?: emptyList()
            if (folderId in current) {
                null // already a member — nothing to do
            } else {
                // The whole existing list is sent with folderId appended, so the item keeps its
                // other folder memberships.
                JSONObject().put("collections", JSONArray(current + folderId))
            }
        }
    }

    /**
     * Remove a document itemKey from a folder. Idempotent: removing a key that is already
     * absent is a no-op, and a missing item is treated as success.
     */
    suspend fun removeDocumentFromFolder(folderId: String, itemKey: String, groupId: String?) {
        try {
            patchWithVersionRetry(itemKey, groupId) { item ->
                val current = item.data.optJSONArray("collections")
                    ?.let { arr -> (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotEmpty() } }
                    ?: emptyList()
                if (folderId !in current) null // already absent — nothing to do
                else JSONObject().put("collections", JSONArray(current.filter { it != folderId }))
            }
        } catch (t: ZoteroNotFoundException) {
            // The item no longer exists, so it is not in the folder either.
        }
    }

    // ---- Trash / delete ------------------------------------------------------

    /** Move an item to the Zotero trash (optimistic-locked PATCH `{deleted: 1}`). */
    suspend fun moveToTrash(itemKey: String, groupId: String?) {
        patchWithVersionRetry(itemKey, groupId) { JSONObject().put("deleted", 1) }
    }

    /**
     * Restore an item from Zotero trash (optimistic-locked PATCH `{deleted: 0}`).
     * Unlike [removeDocumentFromFolder] this does not swallow [ZoteroNotFoundException].
     */
    suspend fun restoreFromTrash(itemKey: String, groupId: String?) {
        patchWithVersionRetry(itemKey, groupId) { JSONObject().put("deleted", 0) }
    }

    /** Permanently delete a single item (uses current item version). */
    suspend fun deleteItemPermanently(itemKey: String, groupId: String?) {
        // The item is read first to get its current version for the delete.
        val freshItem = try {
            fetchItem(itemKey, groupId)
        } catch (t: ZoteroNotFoundException) {
            // Already gone — treat as success.
            return
        }
        deleteItem(itemKey, freshItem.version, groupId)
    }

    @Throws(WebDavNotConfigured::class, ZoteroApiException::class)
    suspend fun createDocumentFromPdf(
        filename: String,
        file: File,
        metadata: PdfAddMetadata?,
        groupId: String?,
        onCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onSent: ((Long, Long) -> Unit)?,
        onItemKey: ((String) -> Unit)?,
        sourceMtimeMs: Long?,
        resume: PdfAddResume?,
        uploadTimeoutMs: Long,
    ): CreatedItem {
        // Check the "%PDF-" magic header off the main thread.
        val isPdf = withContext(Dispatchers.IO) {
            file.inputStream().use { input ->
                val header = ByteArray(5)
                // A file shorter than five bytes, or one whose first five bytes are not exactly
                // "%PDF-", is rejected.
                input.read(header) == 5 && String(header, Charsets.US_ASCII) == "%PDF-"
            }
        }
        if (!isPdf) {
            // Non-PDF input is reported as a 400 API error, before any account lookup or item
            // creation.
            throw ZoteroApiException(400, "Not a PDF")
        }
        // A resumed upload must go back to the configured WebDAV account.
        val account: WebDavAccount? = if (resume != null) {
            // When resuming, a missing account throws instead of falling back to Zotero storage.
            WebDavAccounts.forAccount(appContext, userId) ?: throw WebDavNotConfigured()
        } else {
            // A null result here sends the upload to Zotero storage below.
            WebDavAccounts.forUpload(appContext, userId, groupId)
        }
        return if (account != null) {
            createDocumentOnWebDav(
                account, filename, file, metadata, onCreated, onStage, onSent,
                onItemKey, sourceMtimeMs, resume, uploadTimeoutMs,
            )
        } else {
            // This path ignores sourceMtimeMs, resume and uploadTimeoutMs.
            createDocument(
                filename, ZoteroFileTransfer.Payload.Staged(file), metadata, groupId,
                onCreated, onStage, onSent, onItemKey,
            )
        }
    }

    @Throws(ZoteroDecodingException::class)
    private suspend fun createDocument(
        filename: String,
        pdf: ZoteroFileTransfer.Payload,
        metadata: PdfAddMetadata?,
        groupId: String?,
        onItemCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onProgress: ((Long, Long) -> Unit)?,
        onAttachmentCreated: ((String) -> Unit)?,
    ): CreatedItem {
        val meta = metadata ?: PdfAddMetadata()
        // A null, empty or whitespace-only title falls back to one derived from the filename.
        val title = meta.title?.trim()?.takeIf { it.isNotEmpty() } ?: titleFromFilename(filename)

        onStage?.invoke(PdfAddStage.CREATE_ITEM.wire)
        val parentKey = createParentItem(meta, title, groupId)
        // The parent key is reported before the attachment is created, so the caller has it even
        // if a later step throws.
        onItemCreated?.invoke(parentKey)

        onStage?.invoke(PdfAddStage.CREATE_ATTACHMENT.wire)
        // The attachment write needs parentKey, so the parent must exist first. An empty key list
        // throws.
        val attachmentKey = createItems(listOf(attachmentWrite(parentKey, filename)), groupId).firstOrNull()
            ?: throw ZoteroDecodingException("Attachment create returned no key")
        onAttachmentCreated?.invoke(attachmentKey)

        // The file goes to the attachment's "/file" endpoint only after both items exist.
        val storageRef = ZoteroFileTransfer.upload(
            transport,
            lib(groupId) + "/items/" + attachmentKey + "/file",
            filename,
            "application/pdf",
            pdf,
            null,
            onStage,
            onProgress,
        )

        // For example, [" Smith ", "", "Doe"] becomes ["Smith", "Doe"], joined as "Smith; Doe".
        val authors = meta.authorNames.map { it.trim() }.filter { it.isNotEmpty() }
        return CreatedItem(
            parentKey,
            title,
            authors.joinToString("; "),
            authors,
            meta.year,
            meta.doi,
            meta.arxiv,
            attachmentKey,
            storageRef,
            groupId,
        )
    }

    /**
     * Creates the parent item and its attachment (unless [resume] already holds their keys),
     * uploads the PDF to WebDAV and writes the file's md5/mtime onto the attachment.
     * Upload and metadata outcomes are reported to [Analytics].
     */
    private suspend fun createDocumentOnWebDav(
        account: WebDavAccount,
        filename: String,
        pdf: File,
        metadata: PdfAddMetadata?,
        onItemCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onProgress: ((Long, Long) -> Unit)?,
        onAttachmentCreated: ((String) -> Unit)?,
        mtimeMs: Long?,
        resume: PdfAddResume?,
        maxWaitMs: Long
    ): CreatedItem {
        val meta = metadata ?: PdfAddMetadata()
        val title = meta.title?.trim()?.takeIf { it.isNotEmpty() } ?: titleFromFilename(filename)

        // Runs before any item is created.
        account.ensureVerified()

        val parentKey = resume?.parentKey ?: run {
            onStage?.invoke(PdfAddStage.CREATE_ITEM.wire)
            createParentItem(meta, title, null).also { onItemCreated?.invoke(it) }
        }

        // Stays null when the attachment key comes from resume.
        var attachmentVersion: Int? = null
        val attachmentKey = resume?.attachmentKey ?: run {
            onStage?.invoke(PdfAddStage.CREATE_ATTACHMENT.wire)
            val (key, version) = createItem(attachmentWrite(parentKey, filename), null)
            attachmentVersion = version
            onAttachmentCreated?.invoke(key)
            key
        }

        // A resumed add keeps its original mtime; otherwise use the caller's value when positive.
        val mtime = resume?.mtimeMs ?: mtimeMs?.takeIf { it > 0L } ?: System.currentTimeMillis()

        // Without a resume, the upload starts from the zip step.
        var stage = resume?.stage ?: PdfAddStage.WEBDAV_ZIP
        val md5 = try {
            // Resuming at ITEM_MD5 skips the upload and hashes the local file instead.
            val hash = if (stage == PdfAddStage.ITEM_MD5) {
                // The file is already on the server; only its hash is needed for the item.
                withContext(Dispatchers.IO) {
                    val digest = MessageDigest.getInstance("MD5")
                    pdf.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Lowercase hex with two digits per byte, so the 16-byte digest gives 32
                    // characters.
                    digest.digest().joinToString("") { "%02x".format(it) }
                }
            } else {
                val uploadStage = if (stage == PdfAddStage.WEBDAV_PROP) {
                    ZoteroWebDavFiles.Stage.PROP
                } else {
                    ZoteroWebDavFiles.Stage.ZIP
                }
                val stored = account.upload(
                    attachmentKey,
                    pdf,
                    filename,
                    mtime,
                    uploadStage,
                    { wire ->
                        PdfAddStage.values().firstOrNull { it.wire == wire }?.let { stage = it }
                        onStage?.invoke(wire)
                    },
                    onProgress,
                    maxWaitMs
                )
                (stored as ZoteroWebDavFiles.Upload.Stored).md5
            }
            // Set before the metadata write so that a failure there is reported under the item-md5
            // step, not under the last upload step.
            stage = PdfAddStage.ITEM_MD5
            onStage?.invoke(PdfAddStage.ITEM_MD5.wire)
            val written = writeFileMetadata(attachmentKey, hash, mtime, null, attachmentVersion)
            Analytics.webDavUploaded(
                if (written) Analytics.WebDavUpload.OK else Analytics.WebDavUpload.KEPT_THEIRS,
                stage.wire,
                pdf.length()
            )
            hash
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Analytics.webDavUploaded(Analytics.webDavUploadOutcome(e), stage.wire, pdf.length())
            throw e
        }

        // For example, [" A ", "", "B"] gives "A; B".
        val authorsList = meta.authorNames.map { it.trim() }.filter { it.isNotEmpty() }
        return CreatedItem(
            parentKey,
            title,
            authorsList.joinToString("; "),
            authorsList,
            meta.year,
            meta.doi,
            meta.arxiv,
            attachmentKey,
            md5,
            null,
            FileSource.WEBDAV,
            mtime
        )
    }

    /** Wraps a stage callback so every known stage wire is also recorded in [tracker]. */
    private fun onWireStage(onStage: ((String) -> Unit)?, tracker: Ref.ObjectRef<PdfAddStage?>): (String) -> Unit = { wire: String ->
        val stage = PdfAddStage.of(wire)
        if (stage != null) {
            // Unknown wires are still forwarded to the callback but leave the tracker unchanged.
            tracker.element = stage
        }
        onStage?.invoke(wire)
    }

    /**
     * The content type is always PDF, whatever the filename's extension.
     */
    private fun attachmentWrite(parentKey: String, filename: String): JSONObject =
        JSONObject()
            .put("itemType", "attachment")
            .put("title", filename)
            .put("parentItem", parentKey)
            .put("linkMode", "imported_file")
            .put("contentType", "application/pdf")
            .put("filename", filename)

    /** Creates one item and returns its key with the item version (falling back to the library version). */
    private suspend fun createItem(write: JSONObject, groupId: String?): Pair<String, Int?> {
        val reply = transport.request(
            "POST", lib(groupId) + "/items",
            body = jsonBody(JSONArray(listOf(write))),
        )
        // A body that is not JSON is reported as a decoding error, not a JSON exception.
        val obj = try { JSONObject(reply.body) } catch (e: JSONException) {
            throw ZoteroDecodingException("items: ${e.message}")
        }
        val key = createdKeys(obj, 1).firstOrNull()
            ?: throw ZoteroDecodingException("Attachment create returned no key")
        // The version is read from entry "0" of "successful", matching the single write sent. A
        // missing or zero version falls back to the library version from the reply.
        val version = obj.optJSONObject("successful")
            ?.optJSONObject("0")
            ?.optInt("version", 0)
            ?.takeIf { it > 0 }
            ?: reply.libraryVersion
        return key to version
    }

    /**
     * Writes md5 and mtime onto an attachment. On a version conflict the item is re-read: if its
     * md5 now differs from ours the write is abandoned (false), otherwise it is retried on the
     * newer version, up to three attempts.
     */
    suspend fun writeFileMetadata(
        key: String,
        md5: String,
        mtimeMs: Long,
        groupId: String?,
        version: Int? = null,
    ): Boolean {
        // A caller that already holds the version skips the initial fetch.
        var current = version ?: fetchItem(key, groupId).version
        val patch = JSONObject().put("md5", md5).put("mtime", mtimeMs)
        repeat(3) {
            try {
                patchItem(key, patch, current, groupId)
                return true
            } catch (e: ZoteroConflictException) {
                val fresh = fetchItem(key, groupId)
                val remoteMd5 = normalizedMd5(fresh.md5)
                // Only a differing remote md5 abandons the write; if the remote item has no md5
                // yet, the patch is retried on the fresh version instead.
                if (remoteMd5 != null && remoteMd5 != normalizedMd5(md5)) {
                    return false
                }
                current = fresh.version
            }
        }
        // Three conflicts in a row throw rather than return false, because no differing md5 was
        // ever seen.
        throw ZoteroConflictException("$key: the md5 write kept meeting newer versions")
    }

    private suspend fun createParentItem(meta: PdfAddMetadata, title: String, groupId: String?): String =
        createParentWithFallback(meta, title) { write: JSONObject ->
            createItems(listOf(write), groupId).firstOrNull()
                ?: throw ZoteroDecodingException("Document create returned no key")
        }

    @Throws(JSONException::class)
    suspend fun updateDocumentMetadata(
        itemKey: String,
        title: String?,
        authorNames: List<String>?,
        year: Int?,
        groupId: String?,
    ) {
        val patch = JSONObject()
        if (title != null) {
            patch.put("title", title)
        }
        if (authorNames != null) {
            patch.put("creators", creatorsJson(authorNames))
        }
        // A year of zero or below is left out rather than written as a date.
        if (year != null && year > 0) {
            patch.put("date", year.toString())
        }
        // When nothing was supplied, no request is sent.
        if (patch.length() == 0) return
        patchItemRetrying(itemKey, patch, groupId)
    }

    // ---- download --------------------------------------------------------

    suspend fun downloadFile(
        attachmentKey: String,
        destination: File,
        groupId: String?,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) =
        ZoteroFileTransfer.download(transport, "${lib(groupId)}/items/$attachmentKey/file", destination, onProgress)

    suspend fun downloadFileBytes(attachmentKey: String, groupId: String?): ByteArray =
        ZoteroFileTransfer.downloadBytes(transport, "${lib(groupId)}/items/$attachmentKey/file")

    /** One sidecar read, plus the source that actually served it. */
    class SidecarBytes(val data: ByteArray, val source: FileSource)

    /**
     * Download a sidecar from whichever mirror actually holds it.
     *
     * Tries Zotero storage and the WebDAV server in the order given by [PdfDownloads.sourceOrder]
     * for the account's mode, stopping at the first that has it. [remembered] is the source the
     * attachment was last served from and is passed on to that ordering.
     *
     * A real failure from one mirror is remembered and rethrown only when no other mirror served
     * the sidecar; with no failure and no mirror holding it, a [ZoteroNotFoundException] is thrown.
     */
    suspend fun downloadSidecarBytes(
        itemKey: String,
        filename: String?,
        expectedMd5: String?,
        groupId: String?,
        remembered: FileSource?,
    ): SidecarBytes {
        val account = WebDavAccounts.forDownload(appContext, userId, groupId)
        var firstFailure: Exception? = null
        /**
         * Without an account, the ordering is asked for Zotero mode with accountUsable false. The
         * first source that returns bytes ends the search.
         */
        for (source in PdfDownloads.sourceOrder(
            accountMode = account?.mode ?: FileSyncMode.ZOTERO,
            accountUsable = account != null,
            remembered = remembered,
        )) {
            when (source) {
                FileSource.ZFS -> try {
                    val data = downloadFileBytes(itemKey, groupId)
                    return SidecarBytes(data, FileSource.ZFS)
                } catch (e: ZoteroNotFoundException) {
                    DiagnosticLog.record("ink-sidecar", "read · not in Zotero storage item=$itemKey")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the first failure is kept and later ones are dropped. It is rethrown
                    // only if no later source returns the bytes.
                    if (firstFailure == null) firstFailure = e
                }
                // With no account the WebDAV source is skipped silently and records no failure.
                FileSource.WEBDAV -> if (account != null) {
                    try {
                        sidecarFromWebDav(account, itemKey, filename, expectedMd5)
                            ?.let { return SidecarBytes(it, FileSource.WEBDAV) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (firstFailure == null) firstFailure = e
                    }
                }
                // These sources are never tried for a sidecar.
                FileSource.LINKED, FileSource.PC -> Unit
            }
        }
        // Nothing served it: surface the first real failure, otherwise report it as missing.
        throw firstFailure
            ?: ZoteroNotFoundException("sidecar $itemKey has no file in Zotero storage or on the WebDAV server")
    }

    /**
     * Fetch the sidecar from the WebDAV server into a staging file and read its bytes.
     * Returns `null` when the server does not hold it. The staging file is always deleted.
     */
    private suspend fun sidecarFromWebDav(
        account: WebDavAccount,
        itemKey: String,
        filename: String?,
        expectedMd5: String?,
    ): ByteArray? {
        // Called before the try, so if it throws no staging file has been made and nothing needs
        // deleting.
        account.ensureVerified()
        val staged = sidecarStagingFile(itemKey)
        try {
            return when (val download = account.download(itemKey, filename.orEmpty(), expectedMd5, staged)) {
                is ZoteroWebDavFiles.Download.Stored -> {
                    DiagnosticLog.record("ink-sidecar", "read · from the WebDAV server (${download.matched.wire}) item=$itemKey")
                    withContext(Dispatchers.IO) { staged.readBytes() }
                }
                ZoteroWebDavFiles.Download.NotOnServer, ZoteroWebDavFiles.Download.ZipMissing -> {
                    DiagnosticLog.record("ink-sidecar", "read · not on the WebDAV server ($download) item=$itemKey")
                    null
                }
            }
        } finally {
            // Runs on success, on NotOnServer or ZipMissing, and on any thrown error.
            staged.delete()
        }
    }

    /** A sidecar file after its upload settled, and the storage it settled in. */
    class SidecarStored(val md5: String, val source: FileSource)

    /**
     * Uploads a sidecar file to Zotero storage; when that storage is full and a WebDAV account
     * is configured for the group, the file goes to the WebDAV server instead.
     */
    suspend fun uploadSidecarFile(
        itemKey: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        lastSyncedMd5: String?,
        groupId: String?,
        mtimeMs: Long = System.currentTimeMillis(),
    ): SidecarStored = try {
        SidecarStored(
            uploadItemFile(itemKey, filename, contentType, data, lastSyncedMd5, groupId),
            FileSource.ZFS,
        )
    } catch (full: ZoteroQuotaException) {
        // With no WebDAV account for the group, the original quota error reaches the caller
        // unchanged.
        val account = sidecarWebDavAccount(groupId) ?: throw full
        DiagnosticLog.record(
            "ink-sidecar",
            "push · Zotero storage is full; the file goes to the WebDAV server instead",
        )
        SidecarStored(
            uploadSidecarToWebDav(account, itemKey, filename, data, lastSyncedMd5, mtimeMs),
            FileSource.WEBDAV,
        )
    }

    /** The group's WebDAV upload account, or null when it is not configured. */
    private fun sidecarWebDavAccount(groupId: String?): WebDavAccount? = try {
        WebDavAccounts.forUpload(appContext, userId, groupId)
    } catch (e: WebDavNotConfigured) {
        null
    }

    /**
     * Uploads one sidecar file to the WebDAV account through a staging file, then records the
     * stored file's md5 and mtime on the item. Returns that md5.
     */
    private suspend fun uploadSidecarToWebDav(
        account: WebDavAccount,
        itemKey: String,
        filename: String,
        data: ByteArray,
        lastSyncedMd5: String?,
        mtimeMs: Long,
    ): String {
        // Tracks the last step reached so failure analytics name it. It starts at the zip step,
        // and the replace callback advances it.
        var stage = PdfAddStage.WEBDAV_ZIP
        account.ensureVerified()
        // Each call gets its own randomly suffixed file, so two uploads for the same item never
        // share a staging file.
        val raw = sidecarStagingFile(itemKey)
        try {
            withContext(Dispatchers.IO) { raw.writeBytes(data) }
            // Wire names that PdfAddStage.of does not recognise leave the stage unchanged.
            when (val upload = account.replace(itemKey, raw, filename, mtimeMs, lastSyncedMd5, { wire: String ->
                PdfAddStage.of(wire)?.let { stage = it }
            })) {
                is ZoteroWebDavFiles.Upload.Stored -> {
                    // Set before the metadata write, so a failure there is reported at the
                    // item-md5 step.
                    stage = PdfAddStage.ITEM_MD5
                    val linked = writeFileMetadata(itemKey, upload.md5, upload.mtimeMs, null)
                    Analytics.webDavUploaded(
                        if (linked) Analytics.WebDavUpload.OK else Analytics.WebDavUpload.KEPT_THEIRS,
                        stage.wire, data.size.toLong(), Analytics.WebDavUploadKind.SIDECAR
                    )
                    // Analytics are already recorded here, and the conflict catch below rethrows
                    // without recording again.
                    if (!linked) throw ZoteroConflictException("$itemKey: the sidecar's md5 met another file's")
                    return upload.md5
                }

                // The .prop on the server names a file this device did not put there.
                is ZoteroWebDavFiles.Upload.Conflict -> {
                    Analytics.webDavUploaded(
                        Analytics.WebDavUpload.KEPT_THEIRS, stage.wire,
                        data.size.toLong(), Analytics.WebDavUploadKind.SIDECAR,
                    )
                    throw ZoteroConflictException("$itemKey: the .prop on the server names a file this device did not put there")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so it is never counted as a
            // failed upload.
            throw e
        } catch (e: ZoteroConflictException) {
            // Both conflict paths record analytics before throwing, so this path records nothing a
            // second time.
            throw e // classified at the thrower
        } catch (e: Exception) {
            Analytics.webDavUploaded(
                Analytics.webDavUploadOutcome(e), stage.wire,
                data.size.toLong(), Analytics.WebDavUploadKind.SIDECAR,
            )
            throw e
        } finally {
            // The staging file is removed on every outcome, including cancellation.
            raw.delete()
        }
    }

    /** A per-upload scratch file in the cache's webdav folder. */
    private fun sidecarStagingFile(itemKey: String): File =
        File(appContext.cacheDir, "webdav").also { it.mkdirs() }
            .resolve("$itemKey.${UUID.randomUUID().toString().take(8)}.sidecar")

    suspend fun fetchItem(key: String, groupId: String?): ItemResponse =
        parseItem(transport.getObject("${lib(groupId)}/items/$key"))

    suspend fun childItems(
        itemKey: String,
        itemType: String?,
        groupId: String?,
    ): List<ItemResponse> = childListing(itemKey, itemType, groupId).items

    /** All child items under [itemKey], optionally narrowed to one [itemType]. */
    suspend fun childListing(
        itemKey: String,
        itemType: String?,
        groupId: String?,
    ): ChildListing {
        // A null [itemType] adds no parameter, so every child type is listed.
        val pages = transport.getAllPages(
            "${lib(groupId)}/items/$itemKey/children",
            listOfNotNull(itemType?.let { "itemType" to it }),
        )
        return ChildListing(pages.items.map { parseItem(it) }, pages.answeredByNearer)
    }

    /** Which of [keys] this library holds, by key. One query for the page, not one per item. */
    suspend fun heldKeys(keys: List<String>, groupId: String?): HeldKeys {
        // All keys go in one comma-joined itemKey parameter, and duplicates collapse in the result
        // set.
        val pages = transport.getAllPages(
            "${lib(groupId)}/items",
            listOf(
                "itemKey" to keys.joinToString(","),
                "format" to "json",
            ),
        )
        // Items without a key are skipped.
        val held = pages.items.mapNotNull { it.optString("key").ifEmpty { null } }.toSet()
        return HeldKeys(held, pages.answeredByNearer)
    }

    /** One `/items?itemType=annotation` page, sorted oldest-first by date added. */
    suspend fun annotationPage(groupId: String?, start: Int, limit: Int): AnnotationPage {
        // An ascending dateAdded sort puts newly added annotations after existing ones, so earlier
        // start offsets keep pointing at the same items.
        val (annotations, reply) = transport.getArray(
            "${lib(groupId)}/items",
            listOf(
                "itemType" to "annotation",
                "sort" to "dateAdded",
                "direction" to "asc",
                "limit" to limit.toString(),
                "start" to start.toString(),
            ),
        )
        // The total lets the caller step through pages; with limit 50 and a total of 120, pages
        // start at 0, 50 and 100.
        return AnnotationPage(annotations.map { parseListedAnnotation(it) }, reply.totalResults)
    }

    /** Attachments carrying [tag]. */
    suspend fun searchAttachments(tag: String, groupId: String?): List<ItemResponse> =
        transport.getAllPages(
            "${lib(groupId)}/items",
            listOf(
                "itemType" to "attachment",
                "tag" to tag,
            ),
        ).items.map { parseItem(it) }

    // region ---------------------------------------------------------------------------------- Writes

    /** Creates [writes] in one POST and returns the keys the server assigned to them. */
    suspend fun createItems(writes: List<JSONObject>, groupId: String?): List<String> {
        val reply = transport.request(
            "POST",
            "${lib(groupId)}/items",
            body = jsonBody(JSONArray(writes)),
        )
        val response = try {
            JSONObject(reply.body)
        } catch (e: JSONException) {
            // A reply body that is not a JSON object surfaces as a decoding error.
            throw ZoteroDecodingException("items: ${e.message}")
        }
        return createdKeys(response, writes.size)
    }

    /**
     * Patches one item, guarded by [version]. Returns the library version the reply reports,
     * or [version] when the reply carries none.
     */
    suspend fun patchItem(key: String, patch: JSONObject, version: Int, groupId: String?): Int {
        // The Zotero API refuses this write when the item has changed since [version], so a stale
        // edit is not applied over a newer one.
        val reply = transport.request(
            "PATCH",
            "${lib(groupId)}/items/$key",
            body = jsonBody(patch),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
        )
        // A reply without a library version falls back to the caller's [version] rather than
        // failing.
        return reply.libraryVersion ?: version
    }

    // endregion

    // MARK: - Writes

    // Patch an item, retrying once on a version conflict; returns the refreshed item.
    suspend fun patchItemRetrying(key: String, patch: JSONObject, groupId: String?): ItemResponse {
        patchWithVersionRetry(key, groupId) { patch }
        return fetchItem(key, groupId)
    }

    // Fetches the current version, builds the patch from it and applies it.
    // A null patch means nothing to write. On a version conflict the item is
    // fetched again and the patch retried once; a second conflict is rethrown.
    private suspend fun patchWithVersionRetry(
        key: String, groupId: String?, build: (ItemResponse) -> JSONObject?,
    ) {
        var attempt = 0
        while (true) {
            val current = fetchItem(key, groupId)
            // The patch is rebuilt from the freshly fetched item on every attempt, so a retry
            // writes against the latest version, not the stale one.
            val patch = build(current) ?: return
            try {
                patchItem(key, patch, current.version, groupId)
                return
            } catch (e: ZoteroConflictException) {
                // The first conflict retries and the second is rethrown, so at most two PATCH
                // requests are sent.
                if (attempt > 0) throw e
                attempt++
            }
        }
    }

    // Deletes an item at the given version; an item that is already gone is ignored.
    suspend fun deleteItem(key: String, version: Int, groupId: String?) {
        try {
            // The version header makes the delete conditional. Only not-found is swallowed, and
            // any other failure propagates.
            transport.request(
                "DELETE", "${lib(groupId)}/items/$key",
                headers = mapOf("If-Unmodified-Since-Version" to version.toString()),
            )
        } catch (e: ZoteroNotFoundException) {
            // Already deleted: nothing to do.
        }
    }

    // Uploads an item's file; the old MD5 is normalized before the upload.
    suspend fun uploadItemFile(
        itemKey: String, filename: String, contentType: String,
        data: ByteArray, oldMd5: String?, groupId: String?, onStage: ((String) -> Unit)? = null,
    ): String = ZoteroFileTransfer.upload(
        transport, "${lib(groupId)}/items/$itemKey/file",
        filename, contentType, data, normalizedMd5(oldMd5), onStage,
    )

    // Create/update a note via the generic write API. A note is a synced item
    // like any other.
    suspend fun createNote(html: String, parentItemKey: String?, groupId: String?): String {
        val noteItem = JSONObject().put("itemType", "note").put("note", html).apply {
            if (parentItemKey != null) put("parentItem", parentItemKey)
        }
        // An empty key list means the server created nothing, so it is treated as a decoding
        // failure.
        return createItems(listOf(noteItem), groupId).firstOrNull()
            ?: throw ZoteroDecodingException("Note create returned no key")
    }

    suspend fun updateNote(key: String, html: String, groupId: String?) {
        // The note body ignores the fetched item, so on a retry this html overwrites whatever
        // changed in between.
        patchWithVersionRetry(key, groupId) { JSONObject().put("note", html) }
    }
    // MARK: - My Library note

    // Current version of a My-Library note; null = 404/trashed.
    suspend fun myLibraryItemVersion(key: String): Int? {
        val item = try { fetchItem(key, null) } catch (e: ZoteroNotFoundException) { return null }
        if (isTrashed(item.data)) return null
        return item.version
    }

    // Version and live content of a My-Library note; null = 404/trashed.
    suspend fun myLibraryNote(key: String): Pair<Int, String>? {
        val item = try { fetchItem(key, null) } catch (e: ZoteroNotFoundException) { return null }
        if (isTrashed(item.data)) return null
        // optString yields an empty string when the item has no note field.
        return item.version to item.data.optString("note")
    }

    // Create an unlinked My-Library note; returns its key and version.
    suspend fun createStandaloneNote(html: String): Pair<String, Int> {
        val note = JSONObject().put("itemType", "note").put("note", html)
        // A reply without any version reads as version 0, so the next write asks again.
        return createItem(note, null).let { (key, version) -> key to (version ?: 0) }
    }

    // Replace a My-Library note via version patch; returns the new version,
    // or null if the note is gone or trashed.
    suspend fun replaceMyLibraryNote(key: String, html: String, version: Int): Int? {
        // This is sent once with no conflict retry. The new version is then read back, and a trash
        // between the two calls yields null.
        patchItem(key, JSONObject().put("note", html), version, null)
        return myLibraryItemVersion(key)
    }

    // ------------------------------------------------------------------
    // Generic item + notes
    // ------------------------------------------------------------------


    /** Version and HTML of the note [key]; null if it is trashed or missing. */
    suspend fun note(key: String, groupId: String?): Pair<Int, String>? = try {
        val item = fetchItem(key, groupId)
        // A trashed note is reported the same way as a missing one.
        if (isTrashed(item.data)) null else item.version to item.data.optString("note")
    } catch (_: ZoteroNotFoundException) {
        null
    }


    /** Create a note carrying [tags], under [parentKey] if one is given. */
    suspend fun createTaggedNote(
        html: String,
        parentKey: String?,
        tags: List<String>,
        groupId: String?
    ): Pair<String, Int> {
        val write = JSONObject().put("itemType", "note").put("note", html)
        if (parentKey != null) write.put("parentItem", parentKey)
        // With no tags, the field is left out rather than sent as an empty array.
        if (tags.isNotEmpty()) {
            write.put("tags", JSONArray(tags.map { JSONObject().put("tag", it) }))
        }
        return createItem(write, groupId).let { (key, version) -> key to (version ?: 0) }
    }

    /** Patches the note's HTML, then re-reads it; its version, or null if it is gone. */
    suspend fun replaceNote(key: String, html: String, version: Int, groupId: String?): Int? {
        patchItem(key, JSONObject().put("note", html), version, groupId)
        // A second request; it yields null if the note was trashed or deleted between the patch
        // and the read.
        return note(key, groupId)?.first
    }

    // ------------------------------------------------------------------
    // Formatted items
    // ------------------------------------------------------------------

    /** Formatted references for up to 50 of [itemKeys]. */
    suspend fun formattedItems(
        itemKeys: List<String>,
        groupId: String?,
        style: String,
        locale: String
    ): List<ZoteroFormattedItem> {
        // An empty key list returns at once without a request.
        if (itemKeys.isEmpty()) return emptyList()
        // Keys past the first 50 are dropped, and limit 50 keeps the answer to one page, so
        // callers must split longer lists themselves.
        val (items) = transport.getArray(
            path = "${lib(groupId)}/items",
            query = listOf(
                "itemKey" to itemKeys.take(ITEM_KEYS_PER_REQUEST).joinToString(","),
                "format" to "json",
                "include" to "data,bib,citation",
                "style" to style,
                "locale" to locale,
                "limit" to "50"
            )
        )
        // Items that ZoteroFormattedItem.of cannot build are dropped, so the result may be shorter
        // than the keys asked for.
        return items.mapNotNull(ZoteroFormattedItem::of)
    }

    // ------------------------------------------------------------------
    // Delta management
    // ------------------------------------------------------------------

    /** itemKey -> version for up to 50 items. */
    suspend fun itemVersions(itemKeys: List<String>, groupId: String?): Map<String, Int> {
        if (itemKeys.isEmpty()) return emptyMap()
        val json = transport.getObject(
            path = "${lib(groupId)}/items",
            query = listOf(
                "itemKey" to itemKeys.take(ITEM_KEYS_PER_REQUEST).joinToString(","),
                "format" to "versions"
            )
        )
        // Entries whose value is not a number are skipped rather than failing the whole map;
        // numbers are truncated to Int.
        return json.keys().asSequence().mapNotNull { key ->
            (json.opt(key) as? Number)?.let { key to it.toInt() }
        }.toMap()
    }

    // ------------------------------------------------------------------
    // Annotations
    // ------------------------------------------------------------------

    /**
     * Every annotation in the library, across all pages.
     *
     * @param since Only annotations changed after this library version; null for all of them.
     */
    suspend fun libraryAnnotations(since: Int?, groupId: String?): List<JSONObject> =
        transport.getAllPages(
            path = "${lib(groupId)}/items",
            query = listOfNotNull(
                "itemType" to "annotation",
                "format" to "json",
                since?.let { "since" to it.toString() }
            )
        ).items

    /** Keys deleted from the library since [since], as sent by `/deleted`. */
    suspend fun deletedItemKeys(since: Int, groupId: String?): List<String> {
        val json = transport.getObject(
            path = "${lib(groupId)}/deleted",
            query = listOf("since" to since.toString())
        )
        // A response without an items array means nothing was deleted.
        val array = json.optJSONArray("items") ?: return emptyList()
        // Blank entries are filtered out, so the list holds only non-empty keys.
        return (0 until array.length())
            .map { array.optString(it) }
            .filter { it.isNotEmpty() }
    }

    // ------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------

    /** The user's current settings. */
    suspend fun settings(): Map<String, Setting> {
        val json = transport.getObject(path = "/users/${userId}/settings")
        return parseSettings(json)
    }

    /** Writes [value] under [key], conditional on [version]; returns the new version. */
    suspend fun putSetting(key: String, value: Int, version: Int): Int {
        val outcome = transport.request(
            method = "PUT",
            path = "/users/${userId}/settings/$key",
            body = jsonBody(JSONObject().put("value", value).put("version", version)),
            headers = mapOf("If-Unmodified-Since-Version" to version.toString())
        )
        // When the response carries no library version, the version that was sent is returned
        // unchanged.
        return outcome.libraryVersion ?: version
    }



    /** A created parent item: the fields the processing pipeline needs. */
    data class CreatedItem(
        val id: String,
        val title: String,
        /** Joined author display string. */
        val authors: String,
        val authorNames: List<String>,
        val year: Int?,
        val doi: String?,
        val arxiv: String?,
        val fileId: String,
        /** Hash Zotero holds for [fileId]; read it together with [source]. */
        val filehash: String?,
        /** The group the item was added to, if any. */
        val groupId: String?,
        /** How Zotero hosts the file's bytes. */
        val source: FileSource = FileSource.ZFS,
        /** The attachment file's modification time, if known. */
        val fileMtime: Long? = null,
    )

    /** A set of item keys, and whether a nearer source answered for them. */
    data class HeldKeys(
        val keys: Set<String>,
        val answeredByNearer: Boolean,
    )

    /** The child items of one item, and whether a nearer source answered for them. */
    data class ChildListing(
        val items: List<ItemResponse>,
        val answeredByNearer: Boolean,
    )

    /** One page of the library's annotations, with the listing's total when the server sent it. */
    data class AnnotationPage(
        val items: List<ListedAnnotation>,
        val total: Int?,
    )

    /** One library item as returned by the Zotero Web API. */
    data class ItemResponse(
        val key: String,
        val version: Int,
        val data: JSONObject,
        /** Whether the server reports stored file bytes. Null when unknown. */
        val hasEnclosure: Boolean? = null,
        /** Number of child items, if known. */
        val childCount: Int? = null,
    ) {
        /**
         * Unlike the fields below, this is "" rather than null when the key is absent, so callers
         * compare against type names directly.
         */
        val itemType: String get() = data.optString("itemType")
        /**
         * Both a missing key and an empty string come back as null, since optString yields "" for
         * an absent key. The sibling fields below follow the same rule.
         */
        val parentItem: String? get() = data.optString("parentItem").ifEmpty { null }
        val filename: String? get() = data.optString("filename").ifEmpty { null }
        val md5: String? get() = data.optString("md5").ifEmpty { null }
        val contentType: String? get() = data.optString("contentType").ifEmpty { null }
        val linkMode: String? get() = data.optString("linkMode").ifEmpty { null }
        val path: String? get() = data.optString("path").ifEmpty { null }
        /** Modification time of the stored file, given as a number or a numeric string; null unless positive. */
        val mtime: Long? get() = when (val value = data.opt("mtime")) {
            is Number -> value.toLong()
            is String -> value.trim().toLongOrNull()
            else -> null
        }?.takeIf { it > 0 }
        /**
         * Both dates stay as the server's raw strings and are never parsed here.
         */
        val dateModified: String? get() = data.optString("dateModified").ifEmpty { null }
        val dateAdded: String? get() = data.optString("dateAdded").ifEmpty { null }

        /** Tag names on this item, in array order. */
        val tagNames: List<String>
            get() = data.optJSONArray("tags")?.let { array ->
                (0 until array.length()).mapNotNull { index ->
                    array.optJSONObject(index)?.optString("tag")?.ifEmpty { null }
                }
            }.orEmpty()

        /** Whether this item is a PDF attachment. */
        val isPdf: Boolean
            get() = contentType?.lowercase()?.contains("pdf") == true ||
                filename?.endsWith(".pdf", ignoreCase = true) == true

        /** Whether the item is a PDF whose bytes live in the Zotero library. */
        val isImportedPdf: Boolean
            get() = isPdf && (linkMode == null || linkMode == "imported_file" || linkMode == "imported_url")

        /** Whether the item is a linked-file PDF. */
        val isLinkedPdf: Boolean
            get() = linkMode == "linked_file" &&
                (contentType?.lowercase()?.contains("pdf") == true || path?.endsWith(".pdf", ignoreCase = true) == true)

        /**
         * A hasEnclosure of false or null does not decide this alone. An md5 that normalizedMd5
         * accepts still marks the file as stored remotely.
         */
        val hasRemoteFile: Boolean get() = hasEnclosure == true || normalizedMd5(md5) != null
    }

    /** A full listing of one library. */
    data class LibraryListing(
        val documents: List<RemoteDocument>,
        /** Tag names keyed by item. */
        val memberships: Map<String, Set<String>>,
        /** Library version of the listing. */
        val libraryVersion: Int,
    )

    data class ListedAnnotation(
        val key: String,
        val version: Int,
        val data: JSONObject,
        val parentItem: String?,
        /** Id of the user who created the annotation. */
        val createdByUserId: String?,
    )

    data class PdfAddMetadata(
        val title: String? = null,
        val authorNames: List<String> = emptyList(),
        val year: Int? = null,
        val doi: String? = null,
        val arxiv: String? = null,
        val source: String? = null,
    ) {
        /**
         * This is recomputed on every read from the current fields, so a copy with a changed title
         * or DOI reports a fresh item type.
         */
        val itemType: String get() = parentItemType(this)
    }

    /**
     * This holds the keys already created plus the stage reached, so an interrupted add can
     * continue with the same parent and attachment.
     */
    data class PdfAddResume(
        val parentKey: String,
        val attachmentKey: String,
        val stage: PdfAddStage,
        val mtimeMs: Long,
    )

    /** A Zotero item as the library list needs it; PDFs may be standalone attachment items. */
    data class RemoteDocument(
        val id: String,
        val title: String,
        val year: Int?,
        val authors: String,
        val authorNames: List<String>,
        val source: String?,
        val read: Boolean = false,
        val starred: Boolean = false,
        val created: String?,
        val lastModified: String?,
        val tags: List<String>,
        val authored: Boolean = false,
        val doi: String?,
        val arxiv: String?,
        val fileId: String?,
        val filehash: String?,
        val fileName: String?,
        /** Collection keys this item is filed in (empty = unfiled). */
        val collections: List<String> = emptyList(),
        /** Set on items from a group library; null → user library. */
        val groupId: String? = null,
        /** Item type; defaults to `document`. */
        val itemType: String = "document",
        val version: Int = 0,
        /** Attachment link mode, e.g. `linked_file`. */
        val linkMode: String? = null,
        /** Local path of a linked file. */
        val linkedPath: String? = null,
        /** Modification time of the file. */
        val fileMtime: Long? = null,
        /** Whether the file is in Zotero storage; null when unknown. */
        val inZfs: Boolean? = null,
        /** Cached citation count (null = unknown) and where that number came from. */
        val citationCount: Int? = null,
        val citationSource: String? = null,
        /** Cached read status; null when never set. */
        val readStatus: String? = null,
    ) {
        /** A Zotero attachment item: a single PDF treated as its own library document. */
        val isStandalonePdf: Boolean get() = itemType == "attachment"

        /** The tags plus the read status, if set and not already among them. */
        val filterLabels: List<String>
            get() {
                // With no read status the tags list itself is returned, not a copy.
                val status = readStatus ?: return tags
                // When the status is already one of the tags, the list is returned unchanged so
                // each label appears once; e.g. tags [a, b] with status "b" give [a, b], and with
                // status "c" give [a, b, c].
                return if (status in tags) tags else tags + status
            }

        /** A PDF attached as a linked file. */
        val isLinkedPdf: Boolean get() = fileId != null && linkMode == "linked_file"

        /** A non-linked file whose item carries no valid md5. */
        val isPdfMissingFromStorage: Boolean
            get() = fileId != null && !isLinkedPdf && normalizedMd5(filehash) == null

        /** A non-linked file in the user library, which may live on a WebDAV server. */
        val mayBeOnWebDav: Boolean
            get() = fileId != null && !isLinkedPdf && groupId.isNullOrEmpty()

        /** [mayBeOnWebDav], known to be absent from Zotero storage, and with a valid md5. */
        val looksLikeWebDav: Boolean
            get() = mayBeOnWebDav && inZfs == false &&
                normalizedMd5(filehash) != null

        /** File name taken from the linked path. */
        val linkedFileName: String? get() = linkedFileName(linkedPath)
    }

    /** One step of the PDF add flow; [wire] is its string form. */
    enum class PdfAddStage(val wire: String) {
        /**
         * Each wire string must stay unique and unchanged, because of() maps a string back to the
         * first entry with an equal wire.
         */
        CREATE_ITEM("create_item"),
        CREATE_ATTACHMENT("create_attachment"),
        UPLOAD_AUTHORIZE("upload_authorize"),
        UPLOAD_STORAGE("upload_storage"),
        UPLOAD_REGISTER("upload_register"),
        WEBDAV_ZIP("webdav_zip"),
        WEBDAV_PROP("webdav_prop"),
        /**
         * isWebDav counts ITEM_MD5 as a WebDAV stage alongside the two WEBDAV_ entries.
         */
        ITEM_MD5("item_md5"),
        ;

        /** Whether this stage belongs to the WebDAV path. */
        val isWebDav: Boolean get() = this == WEBDAV_ZIP || this == WEBDAV_PROP || this == ITEM_MD5

        companion object {
            /**
             * Matching is exact and case-sensitive; an unknown string gives null instead of
             * throwing as valueOf would.
             */
            fun of(wire: String?): PdfAddStage? = entries.firstOrNull { it.wire == wire }
        }
    }

    /**
     * Data-class equality covers every field, so one folder at another version or deletion state
     * compares unequal.
     */
    data class RemoteFolder(
        val id: String,
        val name: String,
        val parentId: String?,
        val version: Int = 0,
        val deleted: Boolean = false,
    )

    /**
     * type stays null unless a caller supplies it.
     */
    data class RemoteGroup(
        val id: String,
        val name: String,
        val type: String? = null,
    )

    /** Setting value with its version number. */
    data class Setting(val value: Any?, val version: Int)

    /** Reports the sum of the top-item and attachment fetches' running totals to [onProgress]. */
    internal fun documentsProgressReport(
        onProgress: (Int) -> Unit,
        topReceived: AtomicInteger,
        attachmentsReceived: AtomicInteger,
    ) = onProgress(topReceived.get() + attachmentsReceived.get())

    companion object {

        private const val ARXIV_DOI_PREFIX = "10.48550/arxiv."
        const val CHANGED_ITEMS_PAGE_SIZE = 50
        private const val FILE_METADATA_WRITES = 3
        const val ITEM_KEYS_PER_REQUEST = 50
        const val LINKED_FILE = "linked_file"
        const val MAX_FILENAME_BYTES = 100

        private val nameReserved = Regex("")
        private val nameBreaks = Regex("")
        private val nameThinSpaces = Regex("")
        private val nameInvisible = Regex("")
        private val nameSeparators = Regex("")
        private val nameNotInXml = Regex("")
        private val nameIsolates = Regex("")
        private val yearRegex = Regex("")
        private val doiPrefixRegex = Regex("""https?://doi\.org/""", RegexOption.IGNORE_CASE)
        private val arxivUrlRegex = Regex(
            """arxiv\.org/(?:abs|pdf)/([0-9]{4}\.[0-9]{4,5}(?:v\d+)?)""",
            RegexOption.IGNORE_CASE,
        )
        private val arxivLabelRegex = Regex("""arxiv:\s*([0-9]{4}\.[0-9]{4,5})""", RegexOption.IGNORE_CASE)
        private val arxivVersionRegex = Regex("")

        private val jsonMediaType = "application/json".toMediaType()

        /** The API path of a library: the user's own (`/users/{id}`) or a group's (`/groups/{id}`). */
        fun libraryPath(userId: String, groupId: String?): String =
            if (groupId.isNullOrEmpty()) "/users/$userId" else "/groups/$groupId"

        /** The synced setting that holds an attachment's last page, as Zotero names it per library. */
        fun lastPageIndexSettingKey(groupId: String?, attachmentKey: String): String =
            if (groupId.isNullOrEmpty()) "lastPageIndex_u_$attachmentKey" else "lastPageIndex_g${groupId}_$attachmentKey"

        /** An md5 as 32 lowercase hex digits, or null when [md5] is missing or not an md5. */
        fun normalizedMd5(md5: String?): String? =
            md5?.trim()?.lowercase()?.takeIf { it.length == 32 && it.all { c -> c in '0'..'9' || c in 'a'..'f' } }

        /** The md5 of [data] as lowercase hex. */
        fun md5Hex(data: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }

        /** The md5 of [file]'s contents as lowercase hex, read in blocks. */
        fun md5Hex(file: File): String {
            val digest = MessageDigest.getInstance("MD5")
            file.inputStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            return digest.digest().joinToString("") { "%02x".format(it) }
        }

        /**
         * [filename] as a name Zotero storage takes: the unwanted characters removed, ending in
         * `.pdf`, and at most [MAX_FILENAME_BYTES] bytes of UTF-8.
         */
        fun validPdfFilename(filename: String): String {
            val cleaned = listOf(nameReserved, nameBreaks, nameThinSpaces, nameInvisible, nameSeparators, nameNotInXml, nameIsolates)
                .fold(filename) { name, regex -> name.replace(regex, "") }
                .trim()
            var stem = if (cleaned.endsWith(".pdf", ignoreCase = true)) cleaned.dropLast(4) else cleaned
            // Shortened a character at a time so a multi-byte character is never cut in half.
            while (stem.isNotEmpty() && "$stem.pdf".toByteArray(Charsets.UTF_8).size > MAX_FILENAME_BYTES) {
                stem = stem.dropLast(if (stem.length > 1 && stem[stem.length - 2].isHighSurrogate()) 2 else 1)
            }
            return stem.trim().ifEmpty { "document" } + ".pdf"
        }

        /** The PDF attachments among [attachments]: those carrying ink first, then oldest first. */
        fun pdfAttachments(attachments: List<ItemResponse>): List<ItemResponse> =
            attachments.filter { it.isImportedPdf || it.isLinkedPdf }
                .oldestFirst()
                .markedFirst(markedAttachmentKeys(attachments))

        /** One item of a listing reply: its key, version, data, and the enclosure and child count. */
        fun parseItem(json: JSONObject): ItemResponse {
            val data = json.optJSONObject("data") ?: JSONObject()
            return ItemResponse(
                key = json.optString("key").ifEmpty { data.optString("key") },
                version = json.optInt("version", data.optInt("version", 0)),
                data = data,
                // Without links the server said nothing about the file, so it stays unknown.
                hasEnclosure = json.optJSONObject("links")?.has("enclosure"),
                childCount = json.optJSONObject("meta")?.takeIf { it.has("numChildren") }?.optInt("numChildren"),
            )
        }

        /** One annotation of a listing reply, with its parent and the user who created it. */
        fun parseListedAnnotation(json: JSONObject): ListedAnnotation {
            val item = parseItem(json)
            return ListedAnnotation(
                key = item.key,
                version = item.version,
                data = item.data,
                parentItem = item.parentItem,
                createdByUserId = json.optJSONObject("meta")?.optJSONObject("createdByUser")
                    ?.opt("id")?.toString()?.takeIf(String::isNotEmpty),
            )
        }

        /** One collection of a listing reply, with its trash flag; null without a key or data. */
        fun parseCollectionWithTrash(json: JSONObject): RemoteFolder? {
            val data = json.optJSONObject("data") ?: return null
            val key = json.optString("key").ifEmpty { data.optString("key") }.ifEmpty { return null }
            return RemoteFolder(
                id = key,
                name = data.optString("name"),
                // A top-level collection has `parentCollection: false`.
                parentId = (data.opt("parentCollection") as? String)?.takeIf(String::isNotEmpty),
                version = json.optInt("version", data.optInt("version", 0)),
                deleted = isTrashed(data),
            )
        }

        /** The collections of [items] that are not in the trash. */
        fun liveFolders(items: List<JSONObject>): List<RemoteFolder> =
            items.mapNotNull(::parseCollectionWithTrash).filterNot { it.deleted }

        /** Whether an item's or collection's data marks it as trashed (`deleted` is 1 or true). */
        fun isTrashed(data: JSONObject): Boolean = data.optBoolean("deleted") || data.optInt("deleted") != 0

        /** A DOI without its `https://doi.org/` prefix; null when blank. */
        fun normalizedDoi(doi: String?): String? =
            doi?.trim()?.replace(doiPrefixRegex, "")?.trim()?.takeIf(String::isNotEmpty)

        /** The arXiv id from an arXiv DOI, an arxiv.org URL or an `arXiv:` line in extra. */
        fun arxivId(extra: String?, url: String?, doi: String?): String? {
            val found = doi?.trim()?.takeIf { it.lowercase().startsWith(ARXIV_DOI_PREFIX) }?.drop(ARXIV_DOI_PREFIX.length)
                ?: url?.let { arxivUrlRegex.find(it)?.groupValues?.get(1) }
                ?: extra?.let { arxivLabelRegex.find(it)?.groupValues?.get(1) }
            return found?.replace(arxivVersionRegex, "")?.takeIf(String::isNotEmpty)
        }

        /** The year of a Zotero date field, when it holds one. */
        fun publicationYear(date: String?): Int? =
            date?.let { yearRegex.find(it)?.value?.toIntOrNull() }


        // Attachment keys that carry ink: those a sidecar points at, plus any attachment with child items.
        internal fun markedAttachmentKeys(attachments: List<ItemResponse>): Set<String> {
            val marked = attachments.mapNotNullTo(HashSet()) { ZoteroInkTransport.sidecarAttachmentKey(it) }
            for (sidecar in attachments) {
                // A missing childCount counts as zero.
                if ((sidecar.childCount ?: 0) > 0) marked.add(sidecar.key)
            }
            return marked
        }

        private fun List<ItemResponse>.markedFirst(marked: Set<String>): List<ItemResponse> =
            filter { it.key in marked } + filterNot { it.key in marked }

        // Items without a date go last.
        private fun List<ItemResponse>.oldestFirst(): List<ItemResponse> =
            sortedWith(compareBy<ItemResponse, String?>(nullsLast(naturalOrder<String>())) { it.dateAdded })

        // The first PDF attachment found for each parent item.
        internal fun pdfByParent(attachments: List<ItemResponse>): Map<String, ItemResponse> {
            val pdfsByParent = HashMap<String, ItemResponse>()
            for (attachment in pdfAttachments(attachments)) {
                val parent = attachment.parentItem ?: continue
                // putIfAbsent keeps the first PDF, so the order of the input list decides which
                // PDF a parent gets. Attachments with no parentItem are skipped.
                pdfsByParent.putIfAbsent(parent, attachment)
            }
            return pdfsByParent
        }

        internal fun buildListing(
            top: List<ItemResponse>,
            attachments: List<ItemResponse>,
            groupId: String?,
            totalResults: Int,
        ): LibraryListing {
            val pdfsByParent = pdfByParent(attachments)
            // Collections keep the order they first appear in, and each set holds a document id
            // once, in the order it was added.
            val linksByCollection = LinkedHashMap<String, MutableSet<String>>()
            val documents = ArrayList<RemoteDocument>(top.size)
            val seenKeys = HashSet<String>(top.size)
            for (item in top) {
                // Only the first occurrence of a key is mapped.
                if (seenKeys.add(item.key)) {
                    // A key counts as seen even when mapping returns null, so a later duplicate of
                    // a note or non-PDF attachment is not tried again.
                    mapDocument(item, pdfsByParent[item.key], groupId)?.let { doc ->
                        documents.add(doc)
                        doc.collections.forEach { collectionKey ->
                            linksByCollection.getOrPut(collectionKey) { linkedSetOf() }.add(doc.id)
                        }
                    }
                }
            }
            return LibraryListing(documents, linksByCollection, totalResults)
        }

        // Trashed children of trashed parents are not listed on their own.
        internal fun trashListing(
            trash: List<ItemResponse>,
            liveAttachments: List<ItemResponse>,
            groupId: String?,
        ): List<RemoteDocument> {
            val trashedKeys = trash.mapTo(HashSet()) { it.key }
            // Keeps items with no parent or with a live parent. For a trashed parent with a
            // trashed PDF child, only the parent is a row, and the child can still become its PDF.
            val rowLevel = trash.filter { it.parentItem == null || it.parentItem !in trashedKeys }
            // Trashed attachments come before live ones, so pdfByParent's putIfAbsent picks a
            // trashed PDF over a live one for the same parent. The total is not used for trash, so
            // it is 0.
            return buildListing(rowLevel, trash + liveAttachments, groupId, totalResults = 0).documents
        }

        internal fun mapDocument(
            item: ItemResponse,
            pdf: ItemResponse?,
            groupId: String?,
        ): RemoteDocument? {
            val data = item.data
            // Types are compared in lowercase, so "Note" and "Annotation" are dropped too.
            val type = item.itemType.lowercase()
            if (type == "note" || type == "annotation") return null
            val collectionKeys = data.optJSONArray("collections")
                ?.let { collections -> List(collections.length()) { collections.optString(it).takeIf(String::isNotEmpty) }.filterNotNull() }
                .orEmpty()
            val doi = normalizedDoi(data.optString("DOI").takeIf(String::isNotEmpty))
            val extra = data.optString("extra").takeIf(String::isNotEmpty)
            val url = data.optString("url").takeIf(String::isNotEmpty)
            // arxivId gets the raw DOI, not the normalized one.
            val arxiv = arxivId(extra, url, data.optString("DOI").takeIf(String::isNotEmpty))
            val year = publicationYear(data.optString("date").takeIf(String::isNotEmpty))
            // A standalone PDF attachment is listed as its own document.
            if (type == "attachment") {
                // Attachments that are not PDFs are not listed.
                if (!item.isImportedPdf && !item.isLinkedPdf) return null
                return RemoteDocument(
                    id = item.key,
                    title = data.optString("title").takeIf(String::isNotEmpty) ?: item.filename ?: linkedFileName(item.path) ?: "PDF",
                    year = year,
                    authors = "",
                    authorNames = emptyList(),
                    source = null,
                    created = item.dateAdded,
                    lastModified = item.dateModified,
                    tags = item.tagNames,
                    doi = doi,
                    arxiv = arxiv,
                    fileId = item.key,
                    filehash = item.md5,
                    fileName = item.filename,
                    collections = collectionKeys,
                    groupId = groupId,
                    itemType = "attachment",
                    version = item.version,
                    linkMode = item.linkMode,
                    linkedPath = item.path?.takeIf { item.isLinkedPdf },
                    fileMtime = item.mtime,
                    inZfs = item.hasEnclosure,
                )
            }
            val creators = data.optJSONArray("creators")
            val authorList = authorNames(creators)
            val extraFields = ZoteroExtraField(data.optString("extra").takeIf(String::isNotEmpty))
            return RemoteDocument(
                id = item.key,
                title = data.optString("title").takeIf(String::isNotEmpty) ?: "(No Title)",
                year = year,
                authors = authorList.joinToString(separator = "; "),
                authorNames = authorList,
                source = data.optString("publicationTitle").takeIf(String::isNotEmpty),
                created = item.dateAdded,
                lastModified = item.dateModified,
                tags = item.tagNames,
                doi = doi,
                arxiv = arxiv,
                fileId = pdf?.key,
                filehash = pdf?.md5,
                fileName = pdf?.filename,
                collections = collectionKeys,
                groupId = groupId,
                itemType = item.itemType.ifEmpty { "document" },
                version = item.version,
                linkMode = pdf?.linkMode,
                linkedPath = pdf?.takeIf { it.isLinkedPdf }?.path,
                fileMtime = pdf?.mtime,
                inZfs = pdf?.hasEnclosure,
                citationCount = extraFields.citationCount?.count,
                citationSource = extraFields.citationCount?.source,
                readStatus = extraFields.readStatus,
            )
        }

        /**
         * Top-level items always show. Child items show only if they are PDF attachments.
         */
        internal fun showsInCatalog(item: ItemResponse): Boolean = item.parentItem == null ||
            (item.itemType.equals("attachment", ignoreCase = true) && (item.isImportedPdf || item.isLinkedPdf))

        // The last non-blank path segment of an `attachments:` relative path.
        fun linkedFileName(path: String?): String? =
            path?.removePrefix("attachments:")
                ?.split('/', '\\')
                ?.lastOrNull(String::isNotBlank)

        // Prefers creators of type "author"; falls back to all creators when there are none.
        internal fun authorNames(creators: JSONArray?): List<String> {
            val items = if (creators == null) emptyList() else List(creators.length()) { creators.optJSONObject(it) }
                .filterNotNull()
            // Only when no creator is typed "author" are all creators used.
            val authors = items.filter { it.optString("creatorType") == "author" }.ifEmpty { items }
            // Creators with no name, lastName or firstName are dropped, so the list can be shorter
            // than the creators array.
            return authors.map(::creatorDisplayName).filter(String::isNotEmpty)
        }

        /**
         * The creator's single-field name when set; otherwise "Last, First" when both halves are
         * known, else whichever half exists.
         */
        private fun creatorDisplayName(creator: JSONObject): String {
            creator.optString("name").takeIf { it.isNotEmpty() }?.let { return it }
            val last = creator.optString("lastName")
            val first = creator.optString("firstName")
            return when {
                last.isNotEmpty() && first.isNotEmpty() -> "$last, $first"
                last.isNotEmpty() -> last
                else -> first
            }
        }

        /**
         * Author names → Zotero creators JSON. "Last, First" and "First Last" split into
         * firstName/lastName; a single token becomes a single-field name.
         */
        internal fun creatorsJson(names: List<String>): JSONArray {
            val creators = JSONArray()
            for (entry in names) {
                val name = entry.trim()
                if (name.isEmpty()) continue
                val creator = JSONObject().put("creatorType", "author")
                // limit = 2 splits only at the first comma: "Doe, John, Jr." gives lastName "Doe"
                // and firstName "John, Jr.".
                val split = name.split(",", limit = 2).map(String::trim)
                when {
                    split.size == 2 && split[0].isNotEmpty() && split[1].isNotEmpty() ->
                        creator.put("firstName", split[1]).put("lastName", split[0])
                    else -> {
                        val tokens = name.split(Regex("\\s+")).filter(String::isNotEmpty)
                        if (tokens.size >= 2) {
                            // All tokens but the last form the first name: "Ada King Byron" gives
                            // firstName "Ada King" and lastName "Byron".
                            creator.put("firstName", tokens.dropLast(1).joinToString(" ")).put("lastName", tokens.last())
                        } else {
                            // A single token such as "Plato" is stored as a single-field name.
                            creator.put("name", name)
                        }
                    }
                }
                creators.put(creator)
            }
            return creators
        }

        /**
         * The parent item type for a standalone PDF: an arXiv id makes a preprint unless a
         * non-arXiv DOI is also given (arXiv DOIs start with 10.48550/arXiv.), any other DOI makes
         * a journal article, and no identifier a plain document.
         */
        internal fun parentItemType(meta: PdfAddMetadata): String {
            val doi = meta.doi?.trim()?.takeIf { it.isNotEmpty() }
            val arxiv = meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }
            return when {
                // The arXiv DOI prefix is checked case-insensitively. A DOI with any other prefix
                // outranks the arXiv id and makes a journal article.
                arxiv != null && (doi == null || doi.lowercase().startsWith("10.48550/arxiv.")) -> "preprint"
                doi != null -> "journalArticle"
                else -> "document"
            }
        }

        internal fun parentItemWrite(meta: PdfAddMetadata, title: String): JSONObject {
            val itemType = parentItemType(meta)
            val write = baseWrite(itemType, meta, title)
            val doi = meta.doi?.trim()?.takeIf { it.isNotEmpty() }
            val arxiv = meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }
            // A "document" gets neither DOI nor arXiv fields.
            when (itemType) {
                "journalArticle" -> if (doi != null) write.put("DOI", doi)
                "preprint" -> {
                    if (doi != null) write.put("DOI", doi)
                    if (arxiv != null) {
                        // parentItemType gives "preprint" only when arxiv is non-blank, so this
                        // branch always runs for preprints.
                        write.put("url", arxivUrl(arxiv))
                        write.put("repository", "arXiv")
                        write.put("archiveID", "arXiv:$arxiv")
                    }
                }
            }
            return write
        }
    


        /**
         * Create a parent item with the guessed item type. If Zotero rejects that write with
         * HTTP 400 and the guess was not already `document`, retry once as `document` via
         * [documentFallbackWrite], reporting the retry's outcome to analytics.
         */
        internal suspend fun createParentWithFallback(
            meta: PdfAddMetadata,
            title: String,
            create: suspend (JSONObject) -> String,
        ): String {
            val guessedType = parentItemType(meta)
            try {
                return create(parentItemWrite(meta, title))
            } catch (e: ZoteroApiException) {
                // Only a 400 on a non-`document` guess gets the retry. Other codes, and a 400 that
                // was already `document`, propagate unchanged.
                if (e.code != 400 || guessedType == "document") throw e
            }
            // This is the only retry. A failure here propagates without a further attempt.
            return try {
                val result = create(documentFallbackWrite(meta, title))
                Analytics.pdfAddItemTypeFallback(guessedType, "document_ok")
                result
            } catch (e: Exception) {
                // Cancellation is rethrown without reporting, so it is never counted as a failed
                // fallback.
                if (e !is CancellationException) {
                    Analytics.pdfAddItemTypeFallback(guessedType, "failed")
                }
                throw e
            }
        }

        /** `document` + DOI/arXiv in the free-text `extra` field (and `url` for arXiv). */
        internal fun documentFallbackWrite(meta: PdfAddMetadata, title: String): JSONObject {
            val json = baseWrite("document", meta, title)
            val extra = mutableListOf<String>()
            meta.doi?.trim()?.takeIf { it.isNotEmpty() }?.let { extra += "DOI: $it" }
            meta.arxiv?.trim()?.takeIf { it.isNotEmpty() }?.let {
                extra += "arXiv: $it"
                json.put("url", arxivUrl(it))
            }
            // Each identifier goes on its own line. With both present, `extra` holds two lines,
            // DOI first.
            if (extra.isNotEmpty()) json.put("extra", extra.joinToString("\n"))
            return json
        }

        /** Title, creators and date in Zotero's write format. */
        @Throws(JSONException::class)
        private fun baseWrite(itemType: String, meta: PdfAddMetadata, title: String): JSONObject =
            JSONObject().put("itemType", itemType).put("title", title).apply {
                val creators = creatorsJson(meta.authorNames)
                // An empty creators array is omitted instead of sent.
                if (creators.length() > 0) put("creators", creators)
                // A year of zero or below is left out rather than written as a date.
                meta.year?.takeIf { it > 0 }?.let { put("date", it.toString()) }
            }

        private fun arxivUrl(id: String): String = "https://arxiv.org/abs/$id"

        /**
         * "paper.pdf" gives "paper", and "notes" with no dot stays "notes". ".pdf" would strip to
         * empty, so the full name is kept.
         */
        internal fun titleFromFilename(filename: String): String =
            filename.substringBeforeLast('.', filename).trim().ifEmpty { filename }

        /**
         * Read the created keys for indices 0 until [count] from a write response's `success`
         * map. Raises [ZoteroApiException] for the first entry of `failed`, if there is one.
         */
        @Throws(ZoteroApiException::class)
        internal fun createdKeys(response: JSONObject, count: Int): List<String> {
            val failed = response.optJSONObject("failed")
            if (failed != null) {
                // Keys are sorted as numbers, so "2" comes before "10". Keys that are not numbers
                // sort ahead of all numeric ones.
                val index = failed.keys().asSequence().sortedBy { it.toIntOrNull() }.firstOrNull()
                if (index != null) {
                    val body = failed.optJSONObject(index)
                    throw ZoteroApiException(
                        body?.optInt("code", 0) ?: 0,
                        body?.optString("message")?.takeIf { it.isNotEmpty() }
                            ?: "write $index failed",
                    )
                }
            }
            // A response without `success` yields an empty list rather than an error.
            val success = response.optJSONObject("success") ?: return emptyList()
            // Missing or empty indices are dropped, so the list can be shorter than count. With
            // count 3 and success {"0":"A","2":"C"}, the result is [A, C].
            return (0..<count).mapNotNull { success.optString(it.toString()).ifEmpty { null } }
        }

        /**
         * Decode a `/settings` response: each entry's `{value, version}` envelope, keyed by
         * setting name. Entries that are not objects are skipped.
         */
        internal fun parseSettings(json: JSONObject): Map<String, Setting> =
            json.keys().asSequence().associateWith { key ->
                val entry = json.optJSONObject(key) ?: return@associateWith null
                Setting(
                    value = entry.opt("value").takeIf { it != JSONObject.NULL },
                    version = entry.optInt("version", 0),
                )
            }.mapNotNull { (k, v) -> v?.let { k to it } }.toMap()

        private fun jsonBody(json: Any): RequestBody =
            json.toString().toByteArray(Charsets.UTF_8).toRequestBody(jsonMediaType)

        /**
         * Run [block], converting a `JSONException` into [ZoteroDecodingException] with [what]
         * as context.
         */
        @Throws(ZoteroDecodingException::class)
        private inline fun <T> decode(what: String, block: () -> T): T = try {
            block()
        } catch (e: JSONException) {
            // Only `JSONException` is wrapped. Any other exception passes through as thrown.
            throw ZoteroDecodingException("$what: ${e.message}")
        }
    
    }
}
