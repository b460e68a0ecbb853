package com.bradania.zotero.pdf

import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The PDF's content hash: the lowercase-hex SHA-1 of the file's bytes.
 *
 * [sha1] runs on [Dispatchers.IO]. Results are memoized by (path, size, lastModified), so the same file
 * is hashed once, and a re-edited file gets a new key.
 */
object PdfContentHash {

    // 64 KiB read buffer, used both for the stream buffering and for the digest loop.
    private const val BUFFER = 65_536

    // (path | size | lastModified) → sha1. Only a real hash is cached, so a missing/unreadable file is
    // retried on the next call rather than stuck empty.
    private val memo = HashMap<String, String>()

    /**
     * The lowercase-hex SHA-1 of [file]'s bytes, or `""` when the file is absent or can't be read.
     */
    suspend fun sha1(file: File): String = withContext(Dispatchers.IO) {
        if (!file.isFile) return@withContext ""
        // Size and lastModified in the key make an edited file miss the memo and be hashed again.
        val key = file.path + "|" + file.length() + "|" + file.lastModified()
        // The lookup and the store lock separately, so two concurrent calls on one file may both
        // hash it, producing the same value.
        synchronized(memo) { memo[key] }?.let { return@withContext it }
        val hash = runCatching { file.inputStream().buffered(BUFFER).use { sha1(it) } }
            .getOrElse { return@withContext "" }
        synchronized(memo) { memo[key] = hash }
        hash
    }

    /** The lowercase-hex SHA-1 of everything readable from [input]. */
    fun sha1(input: InputStream): String {
        val digest = MessageDigest.getInstance("SHA-1")
        val buffer = ByteArray(BUFFER)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            digest.update(buffer, 0, read)
        }
        // Each byte becomes two hex digits, so SHA-1's 20 bytes give 40 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
