package com.bradania.zotero.translation

import android.util.Base64
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.ZoteroReadRelay
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Semaphore
import org.json.JSONObject

/**
 * The library Zotero keeps on the computer, read through the translation host.
 *
 * It carries both things the reader needs: the answer to a read of the library, and the bytes of
 * a file the computer keeps. Every call is a request to the host's [SERVICE] service through the
 * [TranslationHostClient].
 */
class PcLibraryRelayProvider(private val client: TranslationHostClient) : ZoteroReadRelay.Provider {

    // At most CALLS_AT_ONCE calls to the host are in flight at once, handed out in order.
    private val gate = Semaphore(CALLS_AT_ONCE, true)

    /**
     * Usable only when the host is reachable and offers this service at exactly this version.
     */
    override fun available(): Boolean = client.isUsable() && client.offersService(SERVICE, VERSION)

    override fun get(path: String, query: List<Pair<String, String>>): ZoteroReadRelay.Answer {
        val req = JSONObject().put("op", "items").put("path", path)
        if (query.isNotEmpty()) {
            // A key repeated in query keeps only its last value, because put replaces it.
            val params = JSONObject(); for ((k, v) in query) params.put(k, v)
            req.put("query", params)
        }
        val answer = call(req)
        // Status and body are required; missing headers give an empty map.
        if (!answer.has("status") || !answer.has("body")) throw IOException("no answer")
        val headers = answer.optJSONObject("headers")?.let { h ->
            h.keys().asSequence().associateWith { h.optString(it) }
        } ?: emptyMap()
        return ZoteroReadRelay.Answer(answer.getInt("status"), headers, answer.getString("body"))
    }

    /**
     * One slice at a time, so this never holds more than a slice of the file.
     */
    override fun file(key: String, groupId: String?, destination: File) {
        destination.absoluteFile.parentFile?.mkdirs()
        // The bytes are written next to the destination and moved into place only when they are
        // complete; anything thrown here deletes the partial copy.
        val staged = AtomicFiles.tempFor(destination)
        // Throwable, not only IOException, so no failure leaves a partial copy behind.
        try {
        FileOutputStream(staged).use { out ->
            var offset = 0L
            var expected = -1L
            // Caps the loop: 2000 slices of 262,144 bytes reach at most 524,288,000 bytes.
            var chunks = 0
            do {
                val req = JSONObject()
                    .put("op", "file")
                    .put("key", key)
                    .put("offset", offset)
                    .put("length", CHUNK)
                if (groupId != null) req.put("group", groupId)
                val answer = call(req)
                val total = answer.optLong("total", -1L)
                val slice = answer.optString("data", null) ?: throw IOException("no slice")
                // A missing total reads as -1, so an answer without a size is refused.
                if (total < 0L) throw IOException("no size")
                // The size the first slice reports is the one the file must reach.
                if (expected < 0L) expected = total
                val bytes = Base64.decode(slice, /* DEFAULT */ 0)
                // An empty slice before the end would otherwise repeat the same offset until the
                // slice cap.
                if (bytes.isEmpty() && offset < total) throw IOException("an empty slice")
                out.write(bytes)
                offset += bytes.size
                chunks++
            } while (offset < expected && chunks < MAX_CHUNKS)
            // Catches a file cut short by the slice cap and one that ran past the first size. A
            // zero-byte file passes, ending at 0.
            if (offset != expected) throw IOException("a short file")
        }
        } catch (failure: Throwable) {
            staged.delete()
            throw failure
        }
        if (!AtomicFiles.commit(staged, destination, false)) throw IOException("the file was not put in place")
    }

    /**
     * One call. An I/O failure marks the host as unreachable; any other failure is reported as
     * an [IOException].
     */
    private fun call(request: JSONObject): JSONObject {
        // Waiting for a slot ignores interrupts; finally always gives the slot back.
        gate.acquireUninterruptibly()
        try {
            return client.callService(SERVICE, VERSION, request)
        } catch (e: IOException) {
            // Only I/O failures mark the host unreachable; other failures are wrapped without
            // that.
            client.noteUnreachable()
            throw e
        } catch (e: Exception) {
            throw IOException(e.message ?: e.javaClass.simpleName, e)
        } finally {
            gate.release()
        }
    }

    companion object {
        const val SERVICE = "library"
        const val VERSION = 1

        // Bytes asked for in each slice.
        const val CHUNK = 256 * 1024

        // At most this many slices are read for one file.
        const val MAX_CHUNKS = 2000

        const val CALLS_AT_ONCE = 3
    }
}
