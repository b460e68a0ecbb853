package com.bradania.zotero.zotero

import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Zotero item helpers: creating attachment and parent items, writing file metadata with
// conflict retries, updating document metadata, and downloading attachments.
// Members used here but declared elsewhere in the class:
//   private fun lib(groupId: String?): String
//   suspend fun fetchItem(key: String, groupId: String?): ItemResponse
//   suspend fun createItems(writes: List<JSONObject>, groupId: String?): List<String>
//   suspend fun patchItem(key: String, patch: JSONObject, version: Int, groupId: String?): Int?
//   suspend fun patchItemRetrying(key: String, patch: JSONObject, groupId: String?): ItemResponse
//   companion object (jsonBody, normalizedMd5, createdKeys, creatorsJson, createParentWithFallback)
//   class ItemResponse
//   class PdfAddMetadata
//   enum class PdfAddStage
class ZoteroClient internal constructor(
    private val transport: ZoteroTransport,
) {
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
}
