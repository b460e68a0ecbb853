package com.bradania.zotero.zotero

/** Client for the Zotero Web API. */
class ZoteroClient {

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
            fun of(wire: String): PdfAddStage? = entries.firstOrNull { it.wire == wire }
        }
    }

}
