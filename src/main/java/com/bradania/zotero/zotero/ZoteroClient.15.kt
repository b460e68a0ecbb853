package com.bradania.zotero.zotero

import org.json.JSONObject

// This file shows part of the class ZoteroClient. This part holds its nested data holder types:
// a remote item response, a library listing, a listed annotation, and the PDF add metadata and
// resume state. The rest of the class is in other parts.
//
// Members used here, declared in other parts:
//   companion object {
//       fun normalizedMd5(md5: String?): String?
//       internal fun parentItemType(metadata: PdfAddMetadata): String
//   }
//   enum class PdfAddStage
//   class RemoteDocument
class ZoteroClient {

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
}
