package com.bradania.zotero.ink

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConflictException
import com.bradania.zotero.zotero.ZoteroDecodingException
import com.bradania.zotero.zotero.ZoteroForbiddenException
import com.bradania.zotero.zotero.ZoteroNotFoundException

import java.security.MessageDigest

import org.json.JSONArray
import org.json.JSONObject

/**
 * Zotero attachment sidecar for editable handwriting.
 *
 * One logical sidecar maps to one or two Zotero file slots (generations).
 * A fetch merges every readable generation into one document; a push writes
 * an empty slot, a free generation filename, or overwrites the oldest slot.
 */
class ZoteroInkTransport(
    private val client: ZoteroClient,
    private val attachmentKey: String,
    private val parentItemKey: String?,
    private val groupId: String?,
    private val fetchCache: FetchCache = FetchCache.shared,
    private val state: InkSyncStateStore? = null,
) : InkTransport {

    /**
     * This is a bounded LRU of folded documents, keyed by attachment and tagged with the union
     * version they were folded from. All access goes through lock.
     */
    class FetchCache(private val limit: Int = 4) {
        private val lock = Any()

        // Access-ordered, so the least recently used entry is evicted first.
        private val entries = LinkedHashMap<String, Pair<String, InkGenerations.Folded>>(8, 0.75f, true)

        fun get(attachmentKey: String, version: String): InkGenerations.Folded? =
            synchronized(lock) {
                // A version mismatch returns null but keeps the entry until it is overwritten or
                // invalidated.
                entries[attachmentKey]?.takeIf { it.first == version }?.second
            }

        fun store(
            attachmentKey: String,
            version: String,
            folded: InkGenerations.Folded,
        ) {
            synchronized(lock) {
                entries[attachmentKey] = version to folded
                while (entries.size > limit) {
                    // In access order the first key is the least recently used, so eviction drops
                    // the oldest touched entries until at most limit remain.
                    entries.remove(entries.keys.first())
                }
            }
        }

        fun invalidate(attachmentKey: String) {
            synchronized(lock) {
                entries.remove(attachmentKey)
            }
        }

        companion object {
            val shared = FetchCache()
        }
    }

    override suspend fun fetch(): InkTransport.Remote {
        // Items with no usable md5 (no uploaded file) take no part in reading or in the version.
        val items = findItems().filter { ZoteroClient.normalizedMd5(it.md5) != null }
        if (items.isEmpty()) {
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, null, emptyList())
        }
        // The union version changes when ANY slot changes, so a cache keyed
        // by it can never serve a result containing a stale slot.
        val slots = items.map(::remoteFile)
        val version = combinedVersion(items.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        fetchCache.get(attachmentKey, version)?.let { cached ->
            DiagnosticLog.record("ink-sidecar", "fetch: unchanged, cached")
            return remote(cached, version, slots)
        }

        // A slot that returns 404 is skipped. Any other download failure propagates out of fetch.
        val generations = items.mapNotNull { item -> generationBytes(item) }
        if (generations.isEmpty()) {
            fetchCache.invalidate(attachmentKey)
            return InkTransport.Remote(null, null, emptyList())
        }
        // Fold all readable generations; fall back to the newest bytes when
        // the fold yields no document.
        val folded = InkGenerations.fold(generations)
        // Items are sorted oldest version first and mapNotNull keeps that order, so
        // generations.last() holds the bytes of the newest readable slot.
        val normalized = InkGenerations.Folded(folded.doc ?: generations.last(), folded.unreadable)
            .also { normalized ->
                // Never cache a possibly incomplete fold: the missing slot can
                // yield different bytes for the SAME union version.
                if (generations.size == items.size) {
                    fetchCache.store(attachmentKey, version, normalized)
                }
            }

        val diagSuffix = if (normalized.unreadable > 0)
            " (${normalized.unreadable} this build cannot read)" else ""
        DiagnosticLog.record(
            "ink-sidecar",
            "fetch: merged ${generations.size} sidecar generations$diagSuffix",
        )
        return remote(normalized, version, slots)
    }

    private fun remote(
        folded: InkGenerations.Folded,
        version: String,
        slots: List<InkTransport.RemoteFile>,
    ) = InkTransport.Remote(
        folded.doc,
        version,
        slots,
        folded.unreadable,
    )

    override suspend fun push(doc: ByteArray, existing: InkTransport.Remote): String {
        // Re-list to detect slots that changed since `existing` was fetched.
        val listed = findItems()
        val items = listed.filter { ZoteroClient.normalizedMd5(it.md5) != null }
        val version = combinedVersion(items.mapNotNull { ZoteroClient.normalizedMd5(it.md5) })
        val slot: Slot
        // With no file-bearing slot there is nothing to conflict with, so the push proceeds even
        // though existing.version may be null. Otherwise the listed union must equal the one the
        // caller fetched.
        val target = if (items.isEmpty() || existing.version == version) {
            // This passes every listed item, including file-less ones, so an item without a file
            // is reused before a new one is created.
            slot = chooseSlot(
                listed.map { Candidate(it.key, it.filename, it.md5, it.version) },
                attachmentKey,
            )
            slot.key?.also {
                if (slot.oldMd5 != null) {
                    DiagnosticLog.record(
                        "ink-sidecar",
                        "push: overwriting oldest generation $it",
                    )
                }
            } ?: mapWriteErrors { createItem(slot.filename) }.also {
                DiagnosticLog.record(
                    "ink-sidecar",
                    "push: created item $it (${if (parentItemKey == null) "standalone" else "child"})",
                )
            }
        } else {
            // Some slot changed since `existing`; report the current state as
            // a conflict instead of writing.
            throw InkTransportConflict(fetchQuietly())
        }

        // This is null for a created or file-less slot. For an overwritten slot it is the md5 that
        // slot is expected to still hold, and a conflict raised by the upload becomes
        // InkTransportConflict.
        val expected = slot.oldMd5
        val upload = mapWriteErrors {
            client.uploadSidecarFile(
                target,
                slot.filename,
                CONTENT_TYPE,
                doc,
                expected,
                groupId,
            )
        }
        val md5 = upload.md5
        state?.rememberSidecarSource(attachmentKey, target, upload.source)
        // One slot now holds new bytes, so any cached fold for this attachment no longer describes
        // the remote state.
        fetchCache.invalidate(attachmentKey)

        DiagnosticLog.record(
            "ink-sidecar",
            "push: uploaded ${doc.size} bytes to $target (${upload.source.wire})",
        )

        // The other slots are untouched; the union version reflects the new
        // one.
        return combinedVersion(
            items.filter { it.key != target }.mapNotNull { ZoteroClient.normalizedMd5(it.md5) } + md5,
        )
    }

    internal suspend fun generationBytes(item: ZoteroClient.ItemResponse): ByteArray? {
        val source = try {
            client.downloadSidecarBytes(
                item.key,
                item.filename,
                ZoteroClient.normalizedMd5(item.md5),
                groupId,
                state?.sidecarSource(attachmentKey, item.key),
            )
        } catch (_: ZoteroNotFoundException) {
            // Listed but gone.
            return null
        }
        state?.rememberSidecarSource(attachmentKey, item.key, source.source)
        return source.data
    }

    internal suspend fun findItems(): List<ZoteroClient.ItemResponse> {
        val children = if (parentItemKey != null) {
            client.childItems(parentItemKey, "attachment", groupId)
        } else {
            client.searchAttachments(tag(attachmentKey), groupId)
        }
        // Matched by sidecar tag or managed filename, oldest version first.
        return children.filter { isSidecar(it, attachmentKey) }.sortedBy { it.version }
    }

    private fun remoteFile(item: ZoteroClient.ItemResponse) =
        InkTransport.RemoteFile(item.key, item.filename, ZoteroClient.normalizedMd5(item.md5), item.version)

    private suspend fun createItem(filename: String): String {
        val skeleton = JSONObject()
            .put("itemType", "attachment")
            .put("title", TITLE)
            .put("linkMode", "imported_file")
            .put("contentType", CONTENT_TYPE)
            .put("filename", filename)
            .put("tags", JSONArray().put(JSONObject().put("tag", tag(attachmentKey))))
        // Without a parent the item is standalone and is found later only by its tag.
        parentItemKey?.let { skeleton.put("parentItem", it) }
        val result = client.createItems(listOf(skeleton), groupId)
        return result.firstOrNull()
            ?: throw ZoteroDecodingException(
                "Zotero returned no key for the sidecar item",
            )
    }

    /** Map a write's conflict and forbidden failures to the transport's own
     *  exceptions. */
    private suspend fun <T> mapWriteErrors(body: suspend () -> T): T {
        try {
            return body()
        } catch (_: ZoteroConflictException) {
            // The conflict carries the current remote state, or null if re-fetching it also fails.
            throw InkTransportConflict(fetchQuietly())
        } catch (_: ZoteroForbiddenException) {
            throw InkTransportReadOnly()
        }
    }

    /**
     * Any failure yields null so that the conflict or read-only error being raised is not
     * replaced.
     */
    private suspend fun fetchQuietly(): InkTransport.Remote? = try {
        fetch()
    } catch (_: Throwable) {
        null
    }

    /** A listed sidecar item considered as a push target. */
    data class Candidate(
        val key: String,
        val filename: String?,
        val md5: String?,
        val version: Int,
    )

    /**
     * A null key means a new item must be created. A null oldMd5 means no prior content is
     * expected.
     */
    data class Slot(val key: String?, val filename: String, val oldMd5: String?)

    companion object {
        const val TITLE = "Bradania handwriting (do not delete)"
        const val CONTENT_TYPE = "application/json"
        const val FILENAME_SUFFIX = ".bradania-ink.json"
        const val REMOTE_HISTORY_DEPTH = 2

        /** Prefix of the item tag that links a sidecar to its attachment. */
        const val TAG_PREFIX = "bradania-ink:"

        fun tag(attachmentKey: String) = TAG_PREFIX + attachmentKey

        /** Stable filename prefix shared by every sidecar slot for one file. */
        fun filenamePrefix(attachmentKey: String) = "$TITLE $attachmentKey"

        /** Legacy single-slot filename. */
        fun legacyFilename(attachmentKey: String) =
            "${filenamePrefix(attachmentKey)}$FILENAME_SUFFIX"

        val GENERATIONS = listOf("g1", "g2")

        fun generationFilenames(attachmentKey: String) =
            GENERATIONS.map { "${filenamePrefix(attachmentKey)}.$it$FILENAME_SUFFIX" }

        /** True for an attachment carrying the sidecar tag or a managed
         *  sidecar filename. */
        fun isSidecar(
            itemType: String,
            tags: List<String>,
            filename: String?,
            attachmentKey: String,
        ): Boolean = itemType == "attachment" && (
            tag(attachmentKey) in tags ||
                (
                    filename != null && (
                        filename == legacyFilename(attachmentKey) ||
                            filename in generationFilenames(attachmentKey)
                        )
                    )
            )

        fun isSidecar(item: ZoteroClient.ItemResponse, attachmentKey: String) =
            isSidecar(item.itemType, item.tagNames, item.filename, attachmentKey)

        /** Attachment key a sidecar item belongs to, taken from its tag or
         *  else from its filename, or null. */
        fun sidecarAttachmentKey(itemType: String, tags: List<String>, filename: String?): String? {
            if (itemType != "attachment") return null
            tags.firstOrNull { it.startsWith(TAG_PREFIX) }
                ?.removePrefix(TAG_PREFIX)
                ?.takeIf { it.isNotEmpty() }
                ?.let { return it }
            // The prefix here is TITLE followed by a space. Example: "<TITLE>
            // K1.g2.bradania-ink.json" yields "K1.g2", and stripping ".g2" gives "K1".
            val prefix = filenamePrefix("")
            val name = filename ?: return null
            // This requires room for both the prefix and the suffix, so the substring below never
            // gets an end before its start.
            if (name.length < prefix.length + ".bradania-ink.json".length) return null
            if (!name.startsWith(prefix) || !name.endsWith(".bradania-ink.json")) return null
            var key = name.substring(prefix.length, name.length - ".bradania-ink.json".length)
            // This strips a trailing generation marker. Legacy names carry none and pass through
            // unchanged.
            for (generation in GENERATIONS) {
                val suffix = ".$generation"
                if (key.endsWith(suffix)) key = key.dropLast(suffix.length)
            }
            return key.takeIf { it.isNotEmpty() }
        }

        fun sidecarAttachmentKey(item: ZoteroClient.ItemResponse): String? =
            sidecarAttachmentKey(item.itemType, item.tagNames, item.filename)

        // MARK: - Version arithmetic

        /** A single md5 passes through untouched; several combine
         *  order-independently (sorted, joined, SHA-1). */
        fun combinedVersion(md5s: List<String>): String {
            // A single slot's version is its own md5, so a one-slot sidecar reports the file's md5
            // directly.
            if (md5s.size == 1) return md5s[0]
            // Sorting makes the result independent of listing order. Example: md5s [b, a] and [a,
            // b] both hash "a|b".
            val joined = md5s.sorted().joinToString("|")
            return sha1Hex(joined.toByteArray(Charsets.UTF_8))
        }

        fun sha1Hex(data: ByteArray): String {
            val digest = MessageDigest.getInstance("SHA-1").digest(data)
            // Each byte becomes two lowercase hex digits, giving 40 characters.
            return digest.joinToString("") { byte -> "%02x".format(byte) }
        }

        /**
         * Which slot a push writes, and with what.
         *
         * - An item without a file (no md5) is written first, keeping its
         *   filename.
         * - With fewer than two items, a new item takes the first unused
         *   generation filename, or the legacy filename.
         * - Otherwise the oldest slot is overwritten, expected to still hold
         *   its md5.
         */
        fun chooseSlot(items: List<Candidate>, attachmentKey: String): Slot {
            // A file-less item is filled first, keeping its filename when it has one.
            val target = items.firstOrNull { ZoteroClient.normalizedMd5(it.md5) == null }
            if (target != null) {
                return Slot(target.key, target.filename ?: legacyFilename(attachmentKey), oldMd5 = null)
            }
            // Example: one item named with g1 leads to a new item named with g2. No items leads to
            // g1.
            if (items.size < 2) {
                val used = items.mapNotNull { it.filename }.toSet()
                val filename = generationFilenames(attachmentKey).firstOrNull { it !in used }
                    ?: legacyFilename(attachmentKey)
                return Slot(key = null, filename = filename, oldMd5 = null)
            }
            // This is reached only with two or more candidates, all holding a file. The lowest
            // version is overwritten even when there are more than two.
            val oldest = items.minBy { it.version }
            return Slot(
                key = oldest.key,
                filename = oldest.filename ?: legacyFilename(attachmentKey),
                oldMd5 = ZoteroClient.normalizedMd5(oldest.md5),
            )
        }
    }
}
