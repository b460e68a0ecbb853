package com.bradania.zotero.filesync

import com.bradania.zotero.linked.DirectoryLister
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * A linked base folder over a [DocumentTree]: lists directories by their base-relative path,
 * stats and opens files under it. Listings are kept until [forget].
 */
class SafFolder(private val tree: DocumentTree) : DirectoryLister {

    /** Children by base-relative directory path; null where the directory can't be listed. */
    private val listings = HashMap<String, List<SafDocument>?>()

    /** Throws [SecurityException] when the folder's read grant is gone. */
    fun requireGrant() {
        if (!tree.granted()) throw SecurityException("the linked folder can no longer be read")
    }

    override fun list(relativeDir: String): List<DirectoryLister.Child>? =
        children(relativeDir)?.map { DirectoryLister.Child(it.name, it.isDirectory) }

    /** Size and modification time of the file at [path]; null when there is no such file. */
    fun stat(path: String): LinkedFileStat? =
        find(path)?.takeUnless { it.isDirectory }?.let { LinkedFileStat(it.size, it.lastModified) }

    /** The bytes of the file at [path]. */
    @Throws(FileNotFoundException::class)
    fun open(path: String): InputStream {
        val document = find(path)?.takeUnless { it.isDirectory } ?: throw FileNotFoundException("not in the linked folder")
        return tree.open(document.documentId)
    }

    /** Drops the kept listings, so the next call reads the folder again. */
    fun forget() = synchronized(listings) { listings.clear() }

    /** The document at the `/`-joined [path], found by walking the listings from the root. */
    private fun find(path: String): SafDocument? {
        val names = path.split('/').filter(String::isNotEmpty)
        if (names.isEmpty()) return null
        val parent = names.dropLast(1).joinToString("/")
        return children(parent)?.firstOrNull { it.name == names.last() }
    }

    private fun children(relativeDir: String): List<SafDocument>? = synchronized(listings) {
        listings.getOrPut(relativeDir) {
            val id = if (relativeDir.isEmpty()) {
                tree.rootId
            } else {
                find(relativeDir)?.takeIf { it.isDirectory }?.documentId
            }
            id?.let { runCatching { tree.children(it, LIMIT) }.getOrNull() }
        }
    }

    private companion object {
        /** The most children read from one directory. */
        const val LIMIT = 10_000
    }
}
