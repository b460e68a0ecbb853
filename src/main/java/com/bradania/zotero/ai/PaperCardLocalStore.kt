package com.bradania.zotero.ai

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.net.URLEncoder
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device store of paper cards, kept as one JSON file per card under [directory].
 */
class PaperCardLocalStore private constructor(private val directory: File) {

    /**
     * Bumped after every successful keep(), so readers can notice cards written after they last read.
     */
    var revision by singletonIntStateOf(0)
        private set

    fun card(key: String): PaperCardSidecar.SidecarCard? {
        val file = fileFor(key)
        if (!file.isFile) return null
        // A file that cannot be read or does not parse as a card returns null, the same as no
        // card.
        return runCatching { file.readBytes() }.getOrNull()?.let(PaperCardSidecar::readCard)
    }

    /** Whether a card is stored for [key]. */
    fun has(key: String): Boolean = fileFor(key).isFile

    /**
     * Only .json files count. A missing directory makes listFiles return null, which gives false.
     */
    fun hasAny(): Boolean =
        directory.listFiles { file -> file.name.endsWith(".json") }?.isNotEmpty() == true

    /**
     * Stores [cardJson] as the card for [key] unless a newer card is already stored. Returns false
     * when [cardJson] is not a card; throws when the atomic write fails.
     */
    suspend fun keep(key: String, cardJson: ByteArray): Boolean = withContext(Dispatchers.IO) {
        // Bytes that are not a card are rejected before locking or touching disk.
        val incoming = PaperCardSidecar.readCard(cardJson) ?: return@withContext false
        synchronized(this@PaperCardLocalStore) {
            val existing = card(key)
            // A newer stored card wins over an older one.
            if (existing != null && existing.madeAtEpochSeconds > incoming.madeAtEpochSeconds) {
                // An older incoming card counts as kept but writes nothing and leaves revision
                // unchanged. On equal timestamps the incoming card overwrites.
                return@withContext true
            }
            directory.mkdirs()
            // Written atomically so an interrupted write leaves no partial card.
            check(AtomicFiles.write(fileFor(key), cardJson)) { "paper card rename failed" }
        }
        revision += 1
        true
    }

    /**
     * URL-encoding keeps path separators out of the name, so "a/b" maps to a%2Fb.json.
     */
    private fun fileFor(key: String): File =
        File(directory, "${URLEncoder.encode(key, "UTF-8")}.json")

    companion object {
        // One instance per canonical directory path.
        private val stores = HashMap<String, PaperCardLocalStore>()

        fun at(directory: File): PaperCardLocalStore = synchronized(stores) {
            // Canonical paths make two File objects for the same directory share one instance, and
            // so one lock. The absolute path is used when canonicalization throws.
            val canonical = runCatching { directory.canonicalPath }.getOrDefault(directory.absolutePath)
            stores.getOrPut(canonical) { PaperCardLocalStore(directory) }
        }
    }
}
