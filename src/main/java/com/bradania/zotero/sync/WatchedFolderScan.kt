package com.bradania.zotero.sync

import java.io.InputStream
import java.security.MessageDigest
import kotlin.comparisons.compareBy

// The "watch a folder" scan logic. Raw directory listings and the persisted
// state go in, decisions come out, with no Android types in the signatures
// (the caller's file handle is reached only through the sha1/looksLikePdf
// closures, so every rule here can run as a plain unit test).
//
// Deliberately pure: no importing, no state mutation. The caller applies the
// Outcome and records it in WatchedFolderStore afterwards.
object WatchedFolderScan {

    /** A file row as the directory listing reports it. Entries that are not
     * PDFs are skipped by [scan]. */
    class Entry(
        val name: String,
        val size: Long,
        val lastModified: Long,
        val isPdf: Boolean,
        /** Opaque handle the caller reads bytes through. */
        val handle: Any? = null,
    )

    /** A PDF [scan] decided to import. [fingerprint] is the `size|sha1`
     * content identity, so the caller can record it without re-hashing. */
    class Found(val entry: Entry, val fingerprint: String) {
        val name: String get() = entry.name
    }

    /** The side-table state [scan] consults, snapshotted by the caller. */
    class State(
        /** Content fingerprints (size|sha1) of processed PDFs — the rename-proof identity. */
        val content: Set<String>,
        /** Legacy name:size keys — only to find a file already imported under that name. */
        val legacy: Set<String>,
        /** metadata key -> last seen fingerprint; lets an unchanged file skip the
         * re-hash. The metadata key includes size and lastModified, so a
         * re-saved file no longer matches its old entry. */
        val statCache: Map<String, String>,
    ) {
        companion object {
            val EMPTY = State(emptySet(), emptySet(), emptyMap())
        }
    }

    /** What one scan found to do. */
    class Outcome(
        /** PDFs to import, sorted by name, case-insensitively. */
        val fresh: List<Found>,
        /** metadata key -> fingerprint, newly derived this scan. */
        val statCacheAdditions: Map<String, String>,
        /** Fingerprints of files whose only record was a legacy name key; they
         * move into the content set. */
        val migratedContentFingerprints: List<String>,
        /** Legacy name keys replaced by the migrated fingerprints. */
        val retiredLegacyKeys: List<String>,
        /** PDFs skipped as already processed. */
        val skipped: Int,
    )

    /** Cheap per-file identity: name, size and modification time. */
    fun statKey(entry: Entry): String = "${entry.name}|${entry.size}|${entry.lastModified}"

    /** The legacy per-file identity: same name + same size. Kept only so files
     * already imported under the old scheme still match and get migrated. */
    fun legacyKey(entry: Entry): String = "${entry.name}:${entry.size}"

    /**
     * Decide which PDFs are new, with no side effects. A PDF whose metadata
     * key maps to an already processed fingerprint is unchanged, so it is
     * not re-hashed; only a new or modified file pays for its fingerprint.
     *
     * [sha1] resolves the full-file hash; it may return null, in which case
     * nothing is recorded for that file. [looksLikePdf] rejects files whose
     * bytes do not start like a PDF.
     */
    fun scan(
        entries: List<Entry>,
        state: State,
        sha1: (Entry) -> String?,
        looksLikePdf: (Entry) -> Boolean,
    ): Outcome {
        // A stat-cache hit is trusted only if its fingerprint is still in the processed set, so a
        // file hashed earlier but never recorded as processed is hashed again.
        val fresh = mutableListOf<Found>()
        val additions = mutableMapOf<String, String>()
        val migrated = mutableListOf<String>()
        val retireLegacy = mutableListOf<String>()
        var skipped = 0
        for (entry in entries) {
            if (!entry.isPdf) continue
            val metadataKey = statKey(entry)
            val known = state.statCache[metadataKey]
            // For "a.pdf", size 2048, lastModified 5000, the metadata key is "a.pdf|2048|5000".
            // Any rename, resize or re-save misses the cache.
            if (known != null && known in state.content) {
                skipped++ // unchanged file — no re-hash
                continue
            }
            val legacy = legacyKey(entry)
            val knownUnderLegacy = legacy in state.legacy
            // A null hash records nothing, so the file is hashed again on the next scan.
            val hash = sha1(entry) ?: continue
            // Size and hash together, e.g. "2048|" followed by the 40-hex-digit SHA-1.
            val fingerprint = "${entry.size}|$hash"
            // Recorded whatever we decide about the file.
            additions[metadataKey] = fingerprint
            // Legacy name key: migration only — the file was already imported
            // under the old scheme.
            if (knownUnderLegacy) {
                // Migration is checked before the content set, so a legacy-known file never
                // becomes an import and is not counted in skipped.
                migrated += fingerprint
                retireLegacy += legacy
                continue
            }
            // Same content always skips, whatever the file is called now.
            if (fingerprint in state.content || fresh.any { it.fingerprint == fingerprint }) {
                // Same content under another name is skipped here rather than imported twice.
                skipped++
                continue
            }
            // Magic-byte check before the file becomes an import.
            if (!looksLikePdf(entry)) continue
            fresh += Found(entry, fingerprint)
        }
        // For example, "b.pdf" sorts before "C.pdf".
        fresh.sortWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.name })
        return Outcome(fresh, additions, migrated, retireLegacy, skipped)
    }

    // ---- hashing + content sniffing --------------------------------------------------------
    //
    // The caller supplies these to scan() as closures; they live here so the file
    // fingerprint has one implementation.

    /** SHA-1 hex of a stream: the full-file half of the content fingerprint
     * (size|sha1). Reads with a 1 MiB buffer. */
    fun sha1(stream: InputStream): String {
        val md = MessageDigest.getInstance("SHA-1")
        // 1 shl 20 = 1,048,576 bytes.
        val buffer = ByteArray(1 shl 20)
        while (true) {
            val read = stream.read(buffer)
            // read returns -1 only at end of stream. A zero-length read loops again.
            if (read < 0) break
            md.update(buffer, 0, read)
        }
        // Each byte becomes two lowercase hex digits (negative bytes included), so the 20-byte
        // digest gives 40 characters.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    /** Does [stream] open with the PDF magic (`%PDF-`)? A stream shorter than
     * the magic counts as not-a-PDF. */
    fun looksLikePdf(stream: InputStream): Boolean {
        val magic = ByteArray(5)
        var read = 0
        // read may return fewer bytes than asked, so keep filling until five bytes arrive or the
        // stream ends.
        while (read < magic.size) {
            val n = stream.read(magic, read, magic.size - read)
            if (n < 0) break
            read += n
        }
        return read == magic.size && String(magic, Charsets.US_ASCII) == "%PDF-"
    }
}
