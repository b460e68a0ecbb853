/*
 * Uploads and downloads files through a ZoteroTransport. An upload hashes the payload, then POSTs
 * an authorize form to `path`, and stops there if the server reports the file already exists.
 * Otherwise it streams the head, payload and tail through concatBody to the storage URL, then
 * registers the upload key on `path` with the same conditional header. Payload hides whether bytes
 * sit in memory or on disk; its size and MD5 are read before any streaming. Downloads share
 * copyStream; the file download fills a hidden `.part` sibling and moves it over the destination
 * only after it validates.
 */
package com.bradania.zotero.zotero

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody

import okio.BufferedSink

import org.json.JSONException
import org.json.JSONObject

/**
 * File upload and download, built on the shared transport engine.
 */
object ZoteroFileTransfer {

    /**
     * Upload `data` to `path`. Follows the authorization → storage upload →
     * register flow; returns the file's MD5.
     */
    suspend fun upload(
        transport: ZoteroTransport,
        path: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        oldMd5: String?,
        onStage: ((String) -> Unit)? = null,
    ): String = upload(
        transport, path, filename, contentType, Payload.Bytes(data), oldMd5, onStage
    )

    /**
     * Streaming variant: `payload` is written piecewise into the upload body.
     */
    suspend fun upload(
        transport: ZoteroTransport,
        path: String,
        filename: String,
        contentType: String,
        payload: Payload,
        oldMd5: String?,
        onStage: ((String) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): String {
        // Hashing runs on the IO dispatcher because a Staged payload reads its whole file here.
        val md5 = withContext(Dispatchers.IO) { payload.md5() }
        // These are standard HTTP conditional headers. With a known old MD5 the request needs the
        // stored file to match it; with null, If-None-Match "*" needs no file to exist yet.
        val gate = if (oldMd5 != null) mapOf("If-Match" to oldMd5) else mapOf("If-None-Match" to "*")

        // Authorize.
        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_AUTHORIZE.wire)
        // mtime is the current wall-clock time in milliseconds, not the file's modification time;
        // filesize comes from payload.size, so it must equal the bytes streamed later.
        val authForm = FormBody.Builder()
            .add("md5", md5)
            .add("filename", filename)
            .add("filesize", payload.size.toString())
            .add("mtime", System.currentTimeMillis().toString())
            .add("params", "1")
            .build()
        val authResponse = transport.request("POST", path, body = authForm, headers = gate)
        // Only JSON parse errors become ZoteroDecodingException, prefixed with the path; transport
        // errors propagate unchanged.
        val parsed = try {
            parseAuthorizeResponse(JSONObject(authResponse.body))
        } catch (e: JSONException) {
            throw ZoteroDecodingException("$path: ${e.message}")
        }
        // Returning here also skips the register step; the 1/1 progress call lets a progress
        // display finish.
        if (parsed.exists) {
            // The server already holds a file with this MD5; skip the upload.
            onProgress?.invoke(1L, 1L)
            return md5
        }
        // url and uploadKey are required only once an upload is actually needed.
        val url = parsed.url ?: throw ZoteroDecodingException("Upload authorization missing url")
        val uploadKey = parsed.uploadKey ?: throw ZoteroDecodingException("Upload authorization missing uploadKey")

        // Upload to storage (unauthenticated): multipart when the authorize
        // response asks for form fields, raw body with prefix/suffix otherwise.
        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_STORAGE.wire)
        val uploadBody: RequestBody = if (parsed.params.isNotEmpty()) {
            // Removing the hyphens leaves 32 hex characters after the fixed prefix, so the
            // boundary cannot contain a dash sequence of its own.
            val boundary = "BradaniaBoundary" + UUID.randomUUID().toString().replace("-", "")
            val multipartContentType = "multipart/form-data; boundary=$boundary"
            concatBody(
                multipartContentType,
                multipartHead(boundary, parsed.params, contentType).toByteArray(Charsets.UTF_8),
                payload,
                multipartTail(boundary).toByteArray(Charsets.UTF_8),
                onProgress,
            )
        } else {
            // A contentType from the authorize response overrides the caller's; a missing prefix
            // or suffix becomes an empty array.
            concatBody(
                parsed.contentType ?: contentType,
                (parsed.prefix ?: "").toByteArray(Charsets.UTF_8),
                payload,
                (parsed.suffix ?: "").toByteArray(Charsets.UTF_8),
                onProgress,
            )
        }
        // The storage URL gets no credentials, so it carries whatever the authorize response
        // supplied in its params or URL.
        transport.postUnauthenticated(url, uploadBody)

        // Register.
        onStage?.invoke(ZoteroClient.PdfAddStage.UPLOAD_REGISTER.wire)
        // Register sends only the upload key, reusing the authorize step's gate header.
        val registerForm = FormBody.Builder().add("upload", uploadKey).build()
        transport.request("POST", path, body = registerForm, headers = gate)

        return md5
    }

    /** Wraps head ‖ staged-or-buffered payload ‖ tail into one streamed body. */
    private fun concatBody(
        mediaType: String,
        head: ByteArray,
        payload: Payload,
        tail: ByteArray,
        onProgress: ((Long, Long) -> Unit)?,
    ): RequestBody {
        // contentLength must equal the bytes writeTo emits, e.g. head 300 + payload 1000 + tail 50
        // = 1350.
        val total = head.size.toLong() + payload.size + tail.size
        return object : RequestBody() {
            override fun contentType() = mediaType.toMediaType()
            override fun contentLength() = total
            override fun writeTo(sink: BufferedSink) {
                // sent is local to writeTo, so if the body is written again the count restarts
                // from zero.
                var sent = 0L
                sink.write(head)
                sent += head.size
                onProgress?.invoke(sent, total)
                payload.writeTo(sink) { n ->
                    sent += n
                    onProgress?.invoke(sent, total)
                }
                sink.write(tail)
                // The tail is never added to sent; this final call reports completion explicitly.
                onProgress?.invoke(total, total)
            }
        }
    }

    /** The bytes to upload, either held in memory or staged on disk. */
    sealed class Payload {
        /**
         * size is read once for the form and again for the body length, so a staged file must not
         * change between those reads and writeTo.
         */
        abstract val size: Long
        abstract fun md5(): String
        abstract fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit)

        class Bytes(private val data: ByteArray) : Payload() {
            override val size: Long get() = data.size.toLong()
            override fun md5(): String = ZoteroClient.md5Hex(data)
            // Writes in CHUNK slices so progress fires per slice, e.g. 150000 bytes go as 65536,
            // 65536 and 18928.
            override fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit) {
                var off = 0
                while (off < data.size) {
                    val n = minOf(CHUNK, data.size - off)
                    sink.write(data, off, n)
                    off += n
                    onChunk(n.toLong())
                }
            }
        }

        class Staged(private val file: File) : Payload() {
            override val size: Long get() = file.length()
            override fun md5(): String = ZoteroClient.md5Hex(file)
            /**
             * Each call reopens the file, so the body can be written more than once.
             */
            override fun writeTo(sink: BufferedSink, onChunk: (Long) -> Unit) {
                file.inputStream().use { input ->
                    val buf = ByteArray(CHUNK)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        // A read may return fewer than CHUNK bytes; only the n bytes read are
                        // written and counted.
                        sink.write(buf, 0, n)
                        onChunk(n.toLong())
                    }
                }
            }
        }
    }

    /**
     * Parsed authorize reply; every optional field is null when absent or empty, and params is
     * empty when the reply has none.
     */
    data class AuthorizeUpload(
        val exists: Boolean,
        val url: String?,
        val contentType: String?,
        val prefix: String?,
        val suffix: String?,
        val uploadKey: String?,
        val params: Map<String, String>,
    )

    /** Parses the authorize response of a file upload. */
    fun parseAuthorizeResponse(json: JSONObject): AuthorizeUpload {
        /**
         * Each params value is stored via toString; a missing value becomes "".
         */
        val paramsObj = json.optJSONObject("params")
        val params = if (paramsObj == null) {
            emptyMap()
        } else {
            buildMap {
                for (key in paramsObj.keys()) put(key, paramsObj.opt(key)?.toString() ?: "")
            }
        }
        /**
         * exists accepts a boolean, a nonzero number, or the strings "1" or "true", so "0" or
         * "yes" give false. Backslashes are removed from url, and empty strings become null.
         */
        return AuthorizeUpload(
            exists = json.opt("exists").let { value ->
                when {
                    value is Boolean -> value
                    value is Number -> value.toInt() != 0
                    value is String -> value.trim().let { it == "1" || it.equals("true", ignoreCase = true) }
                    else -> false
                }
            },
            url = json.optString("url").replace("\\", "").ifEmpty { null },
            contentType = json.optString("contentType").ifEmpty { null },
            prefix = json.optString("prefix").ifEmpty { null },
            suffix = json.optString("suffix").ifEmpty { null },
            uploadKey = json.optString("uploadKey").ifEmpty { null },
            params = params,
        )
    }

    /** Multipart body parts preceding the file contents, fields in sorted key order. */
    fun multipartHead(boundary: String, params: Map<String, String>, mimeType: String): String {
        // Fields are sorted by key, so {b, a} always emits a first, giving the same head for the
        // same params.
        val sb = StringBuilder()
        for ((key, value) in params.toSortedMap()) {
            sb.append("--").append(boundary).append("\r\n")
            sb.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n\r\n")
            sb.append(value).append("\r\n")
        }
        sb.append("--").append(boundary).append("\r\n")
        // The file part carries no filename attribute, only its name and content type.
        sb.append("Content-Disposition: form-data; name=\"file\"\r\n")
        sb.append("Content-Type: ").append(mimeType).append("\r\n\r\n")
        return sb.toString()
    }

    /**
     * The leading CRLF ends the file content before the closing boundary.
     */
    fun multipartTail(boundary: String): String = "\r\n--$boundary--\r\n"

    /**
     * Streams `path` from the transport and writes it to [destination] via a
     * sibling `.part` file, renaming over the destination only once the body is
     * complete and valid. A `.pdf` destination whose body lacks a PDF header
     * throws [ZoteroDecodingException]; the `.part` file is deleted on every
     * failure.
     */
    suspend fun download(
        transport: ZoteroTransport,
        path: String,
        destination: File,
        onProgress: ((Long, Long) -> Unit)? = null,
    ) {
        // mkdirs' result is ignored; a missing directory surfaces later when the temp file is
        // opened.
        destination.absoluteFile.parentFile?.mkdirs()
        // Hidden temp file beside the destination.
        val tmp = File(
            destination.absoluteFile.parentFile,
            ".${destination.name}.${UUID.randomUUID().toString().take(8)}.part",
        )
        // The catch also runs on coroutine cancellation, so an interrupted download leaves no
        // `.part` file behind.
        try {
            transport.download(path) { response ->
                val total = response.body!!.contentLength()
                tmp.outputStream().use { output ->
                    copyStream(response.body!!.byteStream(), output, total, onProgress)
                }
            }
            // Only `.pdf` destinations are checked for a PDF header.
            if (destination.name.endsWith(".pdf", ignoreCase = true) && !isPdfFile(tmp)) {
                // The temp file is checked before the move, so an existing destination keeps its
                // contents when this throws.
                throw ZoteroDecodingException("$path: not a PDF (${tmp.length()} bytes)")
            }
            // Placing the temp file beside the destination keeps it on the same file system.
            // ATOMIC_MOVE throws where the file system cannot do it, and the catch then removes
            // the temp file.
            Files.move(
                tmp.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
        // After a successful move the temp path is gone, so this delete finds nothing to remove.
        tmp.delete()
    }

    /** Downloads `path` fully into memory. */
    suspend fun downloadBytes(transport: ZoteroTransport, path: String): ByteArray =
        transport.download(path) { response ->
            val out = ByteArrayOutputStream()
            // The whole body is held in memory and no progress is reported.
            copyStream(response.body!!.byteStream(), out, response.body!!.contentLength(), null)
            out.toByteArray()
        }

    private fun copyStream(
        input: InputStream,
        output: OutputStream,
        total: Long,
        onProgress: ((Long, Long) -> Unit)?,
    ) {
        val buf = ByteArray(CHUNK)
        var downloaded = 0L
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            output.write(buf, 0, n)
            downloaded += n
            onProgress?.invoke(downloaded, total)
        }
        // Flushing happens before `use` closes the stream in download.
        output.flush()
    }

    /** True when the body starts with `%PDF-`. */
    fun isPdf(bytes: ByteArray): Boolean =
        bytes.size >= 5 &&
            bytes[0] == '%'.code.toByte() && bytes[1] == 'P'.code.toByte() &&
            bytes[2] == 'D'.code.toByte() && bytes[3] == 'F'.code.toByte() &&
            bytes[4] == '-'.code.toByte()

    /** Same check reading only the first five bytes from disk. */
    fun isPdfFile(file: File): Boolean {
        // Files shorter than five bytes are rejected without being opened.
        if (file.length() < 5) return false
        val head = ByteArray(5)
        file.inputStream().use { input ->
            var read = 0
            // read may return fewer bytes than asked, so it loops until five bytes arrive or the
            // stream ends.
            while (read < 5) {
                val n = input.read(head, read, 5 - read)
                if (n < 0) break
                read += n
            }
        }
        return isPdf(head)
    }

    /**
     * The 64 KiB chunk size is shared by payload writes and stream copies.
     */
    private const val CHUNK = 65536
}
