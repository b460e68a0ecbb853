package com.bradania.zotero.webdav

import java.io.File
import java.util.UUID

import kotlin.math.pow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl

/**
 * Zotero attachment storage on a plain WebDAV server.
 *
 * `<itemKey>.zip` holds the zipped attachment, and `<itemKey>.prop` holds the
 * file's mtime and MD5.
 *
 * Upload writes the zip first and the prop last. Download fetches the zip first
 * and only reads the prop when the zip is missing or its hash needs confirming.
 */
class ZoteroWebDavFiles(
    internal val client: WebDavClient,
    private val workDir: File,
    private val sleeper: suspend (Long) -> Unit = { delay(it) },
    private val maxTotalWaitMs: Long = DEFAULT_MAX_TOTAL_WAIT_MS,
) {
    /** Outcome of [upload]. */
    sealed class Upload {
        class Stored(
            val md5: String,
            val mtimeMs: Long,
            // False when the server already held this file and nothing was sent.
            val sent: Boolean,
        ) : Upload() {
            /**
             * Leaves the hash out of the string form.
             */
            override fun toString() = "Stored(sent=$sent)"
        }

        class Conflict(
            val remoteMd5: String?,
            val remoteMtimeMs: Long,
        ) : Upload() {
            override fun toString() = "Conflict"
        }
    }

    /** Outcome of [download]. */
    sealed class Download {
        // The prop is there, the zip is not.
        data object ZipMissing : Download()

        // Neither the zip nor a readable prop is on the server.
        data object NotOnServer : Download()

        // `matched` names the check that confirmed the file.
        class Stored(
            val md5: String,
            val mtimeMs: Long?,
            val size: Long,
            val matched: Match,
            val rule: ZoteroZip.Rule,
        ) : Download() {
            override fun toString() = "Stored(${matched.wire}, ${rule.wire}, $size bytes)"
        }
    }

    /** `item`: matched the expected MD5. `prop`: matched the MD5 in the prop. `unchecked`: no MD5 was expected. */
    enum class Match(val wire: String) {
        ITEM("item"),
        PROP("prop"),
        UNCHECKED("unchecked");
    }

    /**
     * Upload stages, reported through `onStage` by their [wire] names.
     * `webdav_zip`: the zip is being uploaded.
     * `webdav_prop`: the prop is being written.
     */
    enum class Stage(val wire: String) {
        ZIP("webdav_zip"),
        PROP("webdav_prop"),
    }

    /**
     * The MD5 this side last synced for the item.
     *
     * A remote prop carrying this hash may be replaced by the new file.
     */
    class Replacing(val lastSyncedMd5: String?)

    /** Capped retries, with a cap on the total wait time */
    private inner class Backoff {
        private var waits = 0
        private var waited = 0L

        /** Runs a request again when the server asks us to slow down
         *
         * @throws WebDavError.RateLimited once the wait limit is spent.
         */
        suspend fun <T> attempt(block: suspend () -> T): T = try {
            block()
        } catch (limited: WebDavError.RateLimited) {
            // Uses the server's Retry-After when given, else 2 s, 4 s, 8 s for waits 0, 1, 2
            // (capped at 16 s), never under MIN_WAIT_MS.
            val wait = maxOf(
                limited.retryAfterMs ?: (1_000L * 2.0.pow(waits + 1).coerceAtMost(16.0)).toLong(),
                MIN_WAIT_MS,
            )
            // Gives up after MAX_BACKOFFS retries, or when the next wait would push the total past
            // maxTotalWaitMs. One Backoff is shared by every request of an operation, so the limit
            // covers the whole operation.
            if (waits >= MAX_BACKOFFS || waited + wait > maxTotalWaitMs) throw limited
            waits++
            waited += wait
            sleeper(wait)
            // The recursion is at most MAX_BACKOFFS deep.
            attempt(block)
        }
    }

    // =====================================================================
    //  Download
    // =====================================================================

    /** Downloads the zip of [itemKey], unpacks [filename] from it and moves the file to [destination].
     *
     * @param expectedMd5 expected MD5 of the unpacked file; null or blank skips the check.
     * @param onProgress  called with the progress of the zip body.
     */
    suspend fun download(
        itemKey: String,
        filename: String,
        expectedMd5: String?,
        destination: File,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Download {
        val backoff = Backoff()
        val wantedHash = expectedMd5?.trim()?.lowercase()?.ifEmpty { null }
        var retriedHash = false
        while (true) {
            // Each pass stages a fresh zip, so a retried hash check downloads the zip again.
            val zipFile = stagingFile(itemKey)
            try {
                val serve = backoff.attempt {
                    // A 401 while the Zotero root is still readable counts as 404, so the zip is
                    // treated as missing rather than failing the download.
                    missingOn401(404) { client.getFile(zipUrl(itemKey), zipFile, MAX_ZIP_BYTES, redirects = false, onProgress = onProgress) }
                }
                // The prop tells a lost zip (ZipMissing) apart from an item never uploaded
                // (NotOnServer).
                if (serve != 200) {
                    val prop = readProp(itemKey, backoff)
                    return if (prop is ZoteroProp.Read.Present) Download.ZipMissing else Download.NotOnServer
                }

                destination.absoluteFile.parentFile!!.mkdirs()
                // The file is unpacked next to the destination under a hidden, randomly suffixed
                // name, so the destination only ever receives a fully checked file.
                val temp = File(
                    destination.absoluteFile.parentFile,
                    ".${destination.name}.${UUID.randomUUID().toString().take(8)}.part",
                )
                try {
                    val unzipped = withContext(Dispatchers.IO) { ZoteroZip.extract(zipFile, filename, temp) }

                    // Which check vouches for the file, with the prop's mtime when it was the prop.
                    val verdict: Pair<Match, Long?>? = when {
                        wantedHash == null -> Match.UNCHECKED to null
                        unzipped.md5 == wantedHash -> Match.ITEM to null
                        else -> readProp(itemKey, backoff).let { prop ->
                            // Fall back to the hash stored in the prop.
                            if (prop is ZoteroProp.Read.Present && prop.hash == unzipped.md5) Match.PROP to prop.mtimeMs else null
                        }
                    }

                    if (verdict == null) {
                        // Retry from the zip once more, then give up.
                        if (retriedHash) throw WebDavError.HashMismatch()
                        retriedHash = true
                        // The finally blocks still run on continue, deleting this pass's temp and
                        // zip before the next pass.
                        continue
                    }

                    withContext(Dispatchers.IO) { moveIntoPlace(temp, destination) }
                    return Download.Stored(
                        md5 = unzipped.md5,
                        mtimeMs = verdict.second,
                        size = unzipped.size,
                        matched = verdict.first,
                        rule = unzipped.rule,
                    )
                } finally {
                    // Deleting the temp also runs after the move on success.
                    temp.delete()
                }
            } finally {
                zipFile.delete()
            }
        }
    }

    // =====================================================================
    //  Upload
    // =====================================================================

    /**
     * Sends the zipped [file], then the matching prop.
     *
     * `resumeFrom = Stage.PROP` skips the zip and only writes the prop.
     */
    suspend fun upload(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        replacing: Replacing? = null,
        resumeFrom: Stage = Stage.ZIP,
        onStage: ((String) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): Upload {
        val backoff = Backoff()
        val prop = propUrl(itemKey)
        var fileMd5: String? = null

        if (resumeFrom == Stage.ZIP) {
            onStage?.invoke(Stage.ZIP.wire)

            // Without replacing, the remote prop is not checked and any existing file is
            // overwritten.
            if (replacing != null) {
                val localMd5 = withContext(Dispatchers.IO) { ZoteroZip.md5(file) }
                when (val remote = readProp(itemKey, backoff)) {
                    // Already the same file. Nothing to send.
                    is ZoteroProp.Read.Present -> when {
                        remote.hash == localMd5 -> return Upload.Stored(localMd5, remote.mtimeMs, sent = false)
                        // The remote file is the one we last synced, so it may be replaced.
                        remote.hash == replacing.lastSyncedMd5?.trim()?.lowercase() &&
                            remote.hash != null ->
                                backoff.attempt { client.delete(prop, redirects = false) }
                        // Someone else's file: report the conflict.
                        else -> return Upload.Conflict(remote.hash, remote.mtimeMs)
                    }
                    // An unreadable prop is overwritten.
                    ZoteroProp.Read.Invalid -> Unit
                    // No prop yet.
                    ZoteroProp.Read.Absent -> Unit
                }
            }

            // stage the zip and compute its md5
            val zipFile = stagingFile(itemKey)
            try {
                // fileMd5 is set only here, so the prop stage reuses it when the zip was sent in
                // the same call.
                fileMd5 = withContext(Dispatchers.IO) { ZoteroZip.zip(file, filename, zipFile) }
                // move to the server
                backoff.attempt { client.putFile(zipUrl(itemKey), zipFile, ZIP_CONTENT_TYPE, redirects = false, onProgress = onProgress) }
            } finally {
                zipFile.delete()
            }
        }

        onStage?.invoke(Stage.PROP.wire)
        // On resume from PROP the file's MD5 is computed again.
        val propMd5 = fileMd5 ?: withContext(Dispatchers.IO) { ZoteroZip.md5(file) }
        // Written last, so a prop on the server means its zip was uploaded first.
        backoff.attempt { client.putBytes(prop, ZoteroProp.write(mtimeMs, propMd5), "text/xml", redirects = false) }
        return Upload.Stored(propMd5, mtimeMs, sent = true)
    }

    // =====================================================================
    //  Remove
    // =====================================================================

    /** Removes the prop, then the zip of an attachment from the server. */
    suspend fun remove(itemKey: String) {
        val backoff = Backoff()
        // Prop first: an interrupted removal leaves a zip without a prop, never a prop beside a
        // deleted zip that downloads would report as ZipMissing.
        backoff.attempt { client.delete(propUrl(itemKey), redirects = false) }
        backoff.attempt { client.delete(zipUrl(itemKey), redirects = false) }
    }

    // =====================================================================
    //  The prop probe
    // =====================================================================

    /** Reads the `.prop` file of [itemKey]. */
    suspend fun readProp(itemKey: String): ZoteroProp.Read = readProp(itemKey, Backoff())

    private suspend fun readProp(itemKey: String, budget: Backoff): ZoteroProp.Read {
        val reply = budget.attempt {
            // A null reply comes only from the 401-with-readable-root case, and counts as no prop.
            missingOn401<WebDavClient.Reply?>(null) { client.getText(propUrl(itemKey), PROP_ANSWERS, redirects = false) }
        } ?: return ZoteroProp.Read.Absent
        return ZoteroProp.read(reply.code, reply.body)
    }

    /**
     * Runs [block], answering [missing] when it fails with [WebDavError.Auth]
     * but a depth-0 PROPFIND on the Zotero root still succeeds.
     * If that PROPFIND fails as well, its error is thrown.
     */
    private suspend fun <T> missingOn401(missing: T, block: suspend () -> T): T = try {
        block()
    } catch (auth: WebDavError.Auth) {
        // Throws if the root is also refused, so real credential failures still surface.
        client.propfind(client.server.zoteroRoot, 0)
        missing
    }

    // =====================================================================
    //  Addressing and the staging files
    // =====================================================================

    /** URLs of an item's prop and zip files. */
    internal fun propUrl(itemKey: String): HttpUrl = client.server.zoteroFile("$itemKey.prop")
    internal fun zipUrl(itemKey: String): HttpUrl = client.server.zoteroFile("$itemKey.zip")

    /**
     * A staging file in [workDir] for a zip on its way up or down.
     *
     * Uses a unique suffix for parallel transfers of one item.
     * Callers must delete the returned file.
     */
    private fun stagingFile(itemKey: String): File {
        workDir.mkdirs()
        // The random suffix keeps two transfers of one item from sharing a staging file.
        return File(workDir, "$itemKey.${UUID.randomUUID().toString().take(8)}.zip")
    }

    override fun toString() = "ZoteroWebDavFiles(${client.server})"

    companion object {
        private const val ZIP_CONTENT_TYPE = "application/zip"

        internal val PROP_ANSWERS = intArrayOf(200, 300, 404).toSet()

        private const val MAX_ZIP_BYTES = 2_148_532_224L
        // Floor for a single wait.
        private const val MIN_WAIT_MS = 500L
        const val MAX_BACKOFFS = 3
        const val DEFAULT_MAX_TOTAL_WAIT_MS = 60_000L

        /** Whether [file] begins with the `%PDF-` magic bytes. */
        internal fun startsWithPdf(file: File): Boolean = file.length() >= 5L && file.inputStream().use { stream ->
            val head = ByteArray(5)
            var read = 0
            // read may return fewer bytes than asked, so it loops until five bytes arrive or the
            // stream ends.
            while (read < head.size) {
                val step = stream.read(head, read, head.size - read)
                if (step < 0) break
                read += step
            }
            // ISO-8859-1 maps each byte to one char, so the comparison is byte for byte.
            String(head, Charsets.ISO_8859_1) == "%PDF-"
        }
    }
}
