package com.bradania.zotero.filesync

import java.io.FileNotFoundException
import java.io.InputStream

/**
 * A readable document tree, addressed by document id and rooted at [rootId].
 */
interface DocumentTree {
    /**
     * Ids are opaque strings. Listing the top level is children(rootId, limit), capped at limit
     * entries like any other listing.
     */
    val rootId: String

    /** Children of [documentId], at most [limit] of them. */
    fun children(documentId: String, limit: Int): List<SafDocument>

    /** Whether the tree and its read permission are still live. */
    fun granted(): Boolean

    /** Reads a document's bytes. Throws [FileNotFoundException] on a missing document. */
    @Throws(FileNotFoundException::class)
    fun open(documentId: String): java.io.InputStream

    /** Metadata of one document. */
    fun document(documentId: String): SafDocument?
}
