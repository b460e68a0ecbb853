package com.bradania.zotero.translation

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Moves the translation-share files through the library. It owns the item layout and the
 * push-side conflict policy; the file itself is [TranslationShareFile] / [TranslationShareRequests].
 *
 * Layout: generation files `"${prefix} ${attachmentKey}.${lang}.g1"` / `.g2`, a requests file
 * `"${requestsPrefix} …"` per device, and the `bradania-translation:<attachmentKey>` tag on all of
 * them. A push that loses a race lands on the other generation filename, and the next pull
 * merges both.
 */
class ZoteroTranslationTransport(
    private val library: Library,
    private val attachmentKey: String,
    private val parentItemKey: String?,
    private val targetLanguage: String,
    private val merge: (ByteArray, ByteArray) -> ByteArray = { a, b -> BradaniaCore.translationShareMerge(a, b) }
) {
    /** Narrow view of [ZoteroClient]. */
    interface Library {
        suspend fun children(parentItemKey: String): List<ZoteroClient.ItemResponse>
        suspend fun tagged(tag: String): List<ZoteroClient.ItemResponse>
        suspend fun download(itemKey: String): ByteArray?
        suspend fun upload(itemKey: String, filename: String, contentType: String, data: ByteArray, oldMd5: String?)
        suspend fun create(write: JSONObject): String
    }

    private class ClientLibrary(private val client: ZoteroClient) : Library {
        override suspend fun children(parentItemKey: String) =
            client.childItems(parentItemKey, "attachment", null)

        override suspend fun tagged(tag: String) = client.searchAttachments(tag, null)

        override suspend fun download(itemKey: String) = client.downloadFileBytes(itemKey, null)

        override suspend fun upload(
            itemKey: String,
            filename: String,
            contentType: String,
            data: ByteArray,
            oldMd5: String?
        ) {
            client.uploadItemFile(itemKey, filename, contentType, data, oldMd5.orEmpty(), null)
        }

        /**
         * A create call that returns no key is reported as a decoding failure.
         */
        override suspend fun create(write: JSONObject): String =
            client.createItems(listOf(write), null).firstOrNull()
                ?: throw ZoteroDecodingException("Zotero returned no key for the translation item")
    }

    constructor(
        client: ZoteroClient,
        attachmentKey: String,
        parentItemKey: String?,
        targetLanguage: String
    ) : this(ClientLibrary(client), attachmentKey, parentItemKey, targetLanguage)

    /** A translation-sync item as it appears in the library — only what conflict handling needs. */
    data class Candidate(val key: String, val filename: String?, val md5: String?, val version: Int)

    /** The merged share found in the library, and the items it was found in (for slot choosing). */
    data class RemoteShare(val merged: ByteArray?, val items: List<Candidate>)

    /** All translation-sync items for this paper, oldest first. */
    suspend fun items(): List<ZoteroClient.ItemResponse> =
        if (parentItemKey != null) {
            library.children(parentItemKey)
        } else {
            // Every item created here carries this tag, so the tag search finds items that have no
            // parent.
            library.tagged(tag(attachmentKey))
        }.filter { isTranslationItem(it.itemType, it.filename, attachmentKey) }
            .sortedBy { it.version }

    /**
     * Downloads every generation file for [targetLanguage] that has content and folds them
     * together with [merge].
     */
    suspend fun fetchShare(listing: List<ZoteroClient.ItemResponse>? = null): RemoteShare {
        // A caller may pass one listing and reuse it for fetchShare and fetchRequests, so the
        // library is queried only once.
        val shares = (listing ?: items()).filter {
            isShare(it.itemType, it.filename, attachmentKey, targetLanguage)
        }
        // Items with no content or no stored file are skipped. The first readable file seeds the
        // result, and each later one is merged into it. The result stays null when nothing could
        // be read. When the listing comes from items(), files are folded oldest version first.
        val merged = shares.fold<ZoteroClient.ItemResponse, ByteArray?>(null) { acc, item ->
            if (ZoteroClient.normalizedMd5(item.md5) == null) return@fold acc
            val bytes = downloadQuietly(item) ?: return@fold acc
            acc?.let { merge(it, bytes) } ?: bytes
        }
        return RemoteShare(merged, shares.map { Candidate(it.key, it.filename, it.md5, it.version) })
    }

    /**
     * Every device's translation requests for this paper and language. Files that turn out to
     * belong to another paper or language are skipped.
     */
    suspend fun fetchRequests(listing: List<ZoteroClient.ItemResponse>? = null):
        List<TranslationShareRequests> =
        (listing ?: items())
            .filter { isRequests(it.itemType, it.filename, attachmentKey, targetLanguage) }
            .mapNotNull { item ->
                if (ZoteroClient.normalizedMd5(item.md5) == null) return@mapNotNull null
                val bytes = downloadQuietly(item) ?: return@mapNotNull null
                val requests = TranslationShareRequests.decode(bytes) ?: return@mapNotNull null
                // The filename only hints at the paper and language. The decoded content has the
                // final say.
                if (requests.targetLanguage == targetLanguage && requests.documentId == attachmentKey) {
                    requests
                } else {
                    DiagnosticLog.record("translation-share", "read · requests for another paper or language skipped")
                    null
                }
            }

    /**
     * Uploads [file] into the slot [chooseSlot] picks from [existing]. On a conflict another
     * device won the race: the share is fetched again, merged with [file], and uploaded into a
     * freshly chosen slot.
     */
    suspend fun pushShare(file: ByteArray, existing: List<Candidate>) {
        try {
            // The slot is chosen inside the try, so a conflict from uploading into it leads to the
            // re-fetch below.
            val slot = chooseSlot(existing, attachmentKey, targetLanguage)
            upload(file, slot, TITLE)
        } catch (_: ZoteroConflictException) {
            // Another device wrote first: merge its share in and upload again.
            val remote = fetchShare()
            // The remote share is passed as the first argument and this device's file as the
            // second. When nothing remote could be read, the file is uploaded on its own. A second
            // conflict is not caught and reaches the caller.
            val merged = remote.merged?.let { merge(it, file) } ?: file
            upload(merged, chooseSlot(remote.items, attachmentKey, targetLanguage), TITLE)
        }
    }

    /**
     * Uploads this device's [requests] file, or an empty requests file when [wants] is empty but
     * a file already exists. A device that wants nothing and has no file has nothing to do.
     */
    suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: List<String>) {
        val filename = requestsFilename(attachmentKey, targetLanguage, deviceTag)
        val existing = items().firstOrNull { it.filename == filename }
        // When the file exists with content, it is re-uploaded only if its wants differ. An
        // unreadable or missing download gives null, which never equals a set, so the file is
        // overwritten.
        if (existing != null && ZoteroClient.normalizedMd5(existing.md5) != null) {
            // Skip the upload when the stored file already asks for exactly these languages.
            // A file whose wants could not be read is overwritten below.
            val current = downloadQuietly(existing)?.let(::wantsOf)
            if (current == wants.toSet()) return
        } else if (wants.isEmpty()) {
            return
        }
        // When nothing is wanted, an empty requests file replaces this device's existing file.
        val bytes = requests?.takeIf { wants.isNotEmpty() } ?: emptyRequests()
        // The existing item is reused with its current md5 as the guard. When there is no item,
        // upload creates one.
        upload(
            bytes,
            Slot(existing?.key, filename, existing?.let { ZoteroClient.normalizedMd5(it.md5) }),
            REQUESTS_TITLE
        )
    }

    private fun emptyRequests(): ByteArray =
        TranslationShareFile.requests(attachmentKey, "", targetLanguage, "", emptyList())

    /** The `wants` of a requests file, or null when it cannot be read. */
    private fun wantsOf(bytes: ByteArray): Set<String>? = runCatching {
        // A parse failure or a non-string entry makes the whole result null. A missing "wants"
        // array does too.
        val wants = JSONObject(String(bytes, Charsets.UTF_8)).optJSONArray("wants")
            ?: return@runCatching null
        (0 until wants.length()).map { wants.getString(it) }.toSet()
    }.getOrNull()

    private suspend fun downloadQuietly(item: ZoteroClient.ItemResponse): ByteArray? =
        try {
            // Only a missing stored file is treated as absent. Other failures propagate.
            library.download(item.key)
        } catch (_: ZoteroNotFoundException) {
            DiagnosticLog.record("translation-share", "read · not in Zotero storage item=${item.key}")
            null
        }

    private suspend fun upload(data: ByteArray, slot: Slot, title: String) {
        // With no item key, an attachment item is created first and the file is uploaded into it.
        val key = slot.key ?: createItem(slot.filename, title)
        library.upload(key, slot.filename, CONTENT_TYPE, data, slot.oldMd5)
        DiagnosticLog.record(
            "translation-share",
            "push · ${data.size} bytes to $key (${slot.filename.takeLast(28)})"
        )
    }

    private suspend fun createItem(filename: String, title: String): String {
        val body = JSONObject()
            .put("itemType", "attachment")
            .put("title", title)
            .put("linkMode", "imported_file")
            .put("contentType", CONTENT_TYPE)
            .put("filename", filename)
            .put("tags", JSONArray().put(JSONObject().put("tag", tag(attachmentKey))))
        // Without a parent, the item is standalone and is found again only through the tag added
        // above.
        parentItemKey?.let { body.put("parentItem", it) }
        return library.create(body)
    }

    data class Slot(val key: String?, val filename: String, val oldMd5: String?)

    companion object {
        const val CONTENT_TYPE = "application/json"
        const val TAG_PREFIX = "bradania-translation:"

        /** How many generation files exist per paper and language. */
        const val REMOTE_HISTORY_DEPTH = 2

        /**
         * For example, key ABCD1234 and language de give "Bradania translation (do not delete)
         * ABCD1234.de". The generation files append ".g1" or ".g2" and the file suffix.
         */
        fun sharePrefix(attachmentKey: String, targetLanguage: String) =
            "$TITLE $attachmentKey.$targetLanguage"

        /** The generation filenames for one paper and language — `chooseSlot`'s world. */
        fun generationFilenames(attachmentKey: String, targetLanguage: String): List<String> =
            listOf("g1", "g2").map { "${sharePrefix(attachmentKey, targetLanguage)}.$it$FILE_SUFFIX" }

        fun requestsFilename(attachmentKey: String, targetLanguage: String, deviceTag: String) =
            "$REQUESTS_TITLE $attachmentKey.$targetLanguage.$deviceTag$REQUESTS_FILE_SUFFIX"

        fun tag(attachmentKey: String) = "$TAG_PREFIX$attachmentKey"

        /** A generation file for this paper and this language. */
        fun isShare(itemType: String, filename: String?, attachmentKey: String, targetLanguage: String) =
            itemType == "attachment" && filename != null &&
                filename in generationFilenames(attachmentKey, targetLanguage)

        /**
         * The prefix ends with a dot, so language "en" does not match files for "en-GB".
         */
        fun isRequests(itemType: String, filename: String?, attachmentKey: String, targetLanguage: String) =
            itemType == "attachment" && filename != null &&
                filename.startsWith("$REQUESTS_TITLE $attachmentKey.$targetLanguage.") &&
                filename.endsWith(REQUESTS_FILE_SUFFIX)

        /**
         * This matches both kinds of file for every language, and it drops the paper's other
         * attachments.
         */
        fun isTranslationItem(itemType: String, filename: String?, attachmentKey: String) =
            itemType == "attachment" && filename != null && (
                (filename.startsWith("$TITLE $attachmentKey.") && filename.endsWith(FILE_SUFFIX)) ||
                    (filename.startsWith("$REQUESTS_TITLE $attachmentKey.") &&
                        filename.endsWith(REQUESTS_FILE_SUFFIX))
                )

        /**
         * The language codes among [codes] for which [names] contains a requests file for
         * [attachmentKey].
         */
        fun requestedLanguages(names: List<String?>, attachmentKey: String, codes: Collection<String>): Set<String> =
            codes.filterTo(LinkedHashSet()) { language ->
                names.any { isRequests(ATTACHMENT, it, attachmentKey, language) }
            }

        private const val ATTACHMENT = "attachment"

        /**
         * Which slot this push writes: an item that has no file content yet, else a free
         * generation filename while fewer than two items exist, else a replace of the item with
         * the lowest version, guarded by its md5.
         */
        fun chooseSlot(
            items: List<Candidate>,
            attachmentKey: String,
            targetLanguage: String
        ): Slot {
            val filenames = generationFilenames(attachmentKey, targetLanguage)
            // An item with no md5 has no file content yet. It is reused before anything is
            // overwritten, and it gets no md5 guard because there is no content to protect.
            items.firstOrNull { ZoteroClient.normalizedMd5(it.md5) == null }?.let {
                return Slot(it.key, it.filename ?: filenames[0], oldMd5 = null)
            }
            // With fewer than two items, at most one generation filename is taken. New items go to
            // the other one, so the share grows to two generations before any overwrite happens.
            if (items.size < REMOTE_HISTORY_DEPTH) {
                // Fewer than two generations exist: take a filename not yet in use.
                val free = filenames.firstOrNull { it !in items.mapNotNull(Candidate::filename) }
                return Slot(null, free ?: filenames[0], oldMd5 = null)
            }
            // The earlier size check guarantees at least two items here, so minByOrNull cannot
            // return null.
            val oldest = items.minByOrNull(Candidate::version)!!
            return Slot(
                oldest.key,
                oldest.filename ?: filenames[0],
                ZoteroClient.normalizedMd5(oldest.md5)
            )
        }

        private const val FILE_SUFFIX = ".bradania-translation.json"
        private const val REQUESTS_FILE_SUFFIX = ".bradania-translation-requests.json"
        private const val TITLE = "Bradania translation (do not delete)"
        private const val REQUESTS_TITLE = "Bradania translation requests (do not delete)"
    }
}
