/*
 * Parses an archive's JSON manifest, read as UTF-8, into a Header summary, or pulls out its
 * neutral-ink section as standalone JSON bytes. The two calls each parse the full manifest
 * separately and share no state, so either can be used without the other.
 */
package com.bradania.zotero.archive

import com.bradania.zotero.annotations.liveAnnotationCount
import org.json.JSONException
import org.json.JSONObject

/** Pure inspection of an archive's manifest — no Android, no PDF. */
internal object ArchiveFile {

    /** The manifest plus whether it carries neutral ink. */
    class Header(
        val fileId: String,
        val documentId: String?,
        val filehash: String?,
        val contentSha1: String?,
        val title: String,
        val annotationCount: Int,
        val hasInk: Boolean,
    )

    /**
     * Throws JSONException for malformed JSON and IllegalArgumentException when schemaVersion is
     * missing or below 1.
     */
    @Throws(JSONException::class)
    fun header(bytes: ByteArray): Header {
        val root = JSONObject(String(bytes, Charsets.UTF_8))
        require(root.optInt("schemaVersion", 0) >= 1) { "unknown schema" }
        /**
         * Empty document ID, filehash and content hash become null, and an empty title falls back
         * to the fileId.
         */
        return Header(
            fileId = root.optString("fileId"),
            documentId = root.optString("zoteroItemKey").ifEmpty { null },
            filehash = root.optString("zoteroFilehash").ifEmpty { null },
            contentSha1 = root.optString("contentSha1").takeIf { it.isNotEmpty() },
            title = root.optString("title").ifEmpty { root.optString("fileId") },
            annotationCount = liveAnnotationCount(root),
            hasInk = root.has("neutralInk"),
        )
    }

    /** The neutral-ink section re-wrapped as a standalone document. */
    fun inkBytes(bytes: ByteArray): ByteArray =
        JSONObject(String(bytes, Charsets.UTF_8)).getJSONObject("neutralInk").toString().toByteArray(Charsets.UTF_8)
}
