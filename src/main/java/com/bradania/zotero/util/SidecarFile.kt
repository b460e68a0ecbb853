package com.bradania.zotero.util

import java.io.File

// One small app-owned document per concern, and this is the only path that
// may touch such a file. An absent file stands for the codec's empty bytes
// (or the caller's fallback); an undecodable file is copied aside before
// anything can overwrite it, so unreadable bytes are never silently lost.
class SidecarFile(
    val file: File,
    private val codec: Codec,
    private val failure: String,
) {
    class Codec(
        val decode: (ByteArray) -> ByteArray?,
        val empty: () -> ByteArray,
        val onUndecodable: (ByteArray) -> Unit = {},
    )

    class Change(val before: ByteArray, val after: ByteArray) {
        // Identity rather than content comparison is enough, because updateLocked passes `before`
        // as `after` whenever the bytes are equal.
        val changed: Boolean get() = after !== before
    }

    // The last raw bytes seen or written by this instance together with their
    // decoded form; when the file still holds those raw bytes, the decoded
    // form is returned without decoding again.
    private var known: Pair<ByteArray, ByteArray>? = null

    fun <T> locked(block: () -> T): T = AtomicFiles.locked(file, block)

    fun read(): ByteArray = locked { currentLocked() }

    // Atomic latest-wins update: the op runs under the same lock as the read,
    // so two in-process writers can never operate on the same snapshot and
    // clobber each other. `fallback` is what an absent file stands for without
    // being written. The file is written only when the op actually changed it.
    fun update(fallback: ByteArray? = null, op: (ByteArray) -> ByteArray): Change = locked {
        updateLocked(fallback, op)
    }

    /** Read-modify-write; MUST be called while holding [locked]. */
    internal fun updateLocked(fallback: ByteArray? = null, op: (ByteArray) -> ByteArray): Change {
        val before = currentLocked(fallback)
        val after = op(before)
        // Equal content counts as no change: the same instance is returned as both sides, so
        // `changed` is false and nothing is written.
        return if (after === before || after.contentEquals(before)) {
            Change(before, before)
        } else {
            putLocked(after)
            Change(before, after)
        }
    }

    // Unconditional write (presence-writes whose bytes don't depend on the
    // previous contents).
    fun replace(bytes: ByteArray) {
        locked { putLocked(bytes) }
    }

    /** Current bytes; MUST be called while holding [locked]. */
    internal fun currentLocked(fallback: ByteArray? = null): ByteArray {
        // An absent file is neither created nor cached here.
        if (!file.exists()) return fallback ?: codec.empty()
        val raw = file.readBytes()
        known?.let { (k, bytes) -> if (k.contentEquals(raw)) return bytes }
        val decoded = codec.decode(raw)
        if (decoded == null) {
            // Never overwrite bytes we cannot trust: keep a copy aside so it
            // survives once fresh bytes are written over the original.
            codec.onUndecodable(raw)
            // The copy is written before empty bytes are returned, so a later write over the
            // original cannot lose the raw bytes.
            AtomicFiles.corruptAsideOf(file).writeBytes(raw)
            return codec.empty()
        }
        known = raw to decoded
        return decoded
    }

    // Single point for every sidecar write.
    /** Wanted bytes; MUST be called while holding [locked]. */
    internal fun putLocked(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        if (!AtomicFiles.write(file, bytes)) {
            // A failed write throws before `known` is updated, so the cache never holds bytes that
            // were not stored.
            error(failure)
        }
        // Written bytes are cached as their own decoded form, so reading them back skips decode.
        known = bytes to bytes
    }
}
