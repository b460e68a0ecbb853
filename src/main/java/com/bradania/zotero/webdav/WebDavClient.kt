package com.bradania.zotero.webdav

import com.bradania.zotero.observability.DiagnosticLog
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * WebDAV over OkHttp against one [ServerUrl].
 *
 * Every call is a `suspend` function that runs on `Dispatchers.IO` and is cancelled with its
 * coroutine. Redirects are followed only by this client's own interceptor, cleartext is refused
 * on every hop, and a request off the configured server is never built.
 */
class WebDavClient(
    val server: ServerUrl,
    credentials: WebDavCredentials,
    private val userAgent: String = DEFAULT_USER_AGENT,
    base: OkHttpClient = SHARED,
    // Client nonce source for the digest auth.
    cnonce: () -> String = { WebDavAuth.randomCnonce() },
) {
    private val auth = WebDavAuth(credentials, server.base, cnonce = cnonce)

    // Built from the shared base, so instances share its pool and dispatcher. OkHttp's own
    // redirects are off because Exchange follows them.
    private val http: OkHttpClient = base.newBuilder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .addInterceptor(Exchange())
        .build()

    // Longer timeouts for file transfers.
    private val transfers = http.newBuilder()
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .build()

    class Reply(
        val code: Int,
        val headers: Headers,
        /** At most 1 MiB; a body that grew past it is [WebDavError.TooLarge]. */
        val body: String,
    ) {
        // Only the code is printed, so headers and body stay out of logs.
        override fun toString() = "Reply($code)"
    }

    class Propfind(val code: Int, val multistatus: Multistatus?) {
        /**
         * Only the code is printed, so the listing stays out of logs.
         */
        override fun toString() = "Propfind($code)"
    }

    /** OPTIONS. 200, 204 and 404 are answers; any other status fails. */
    suspend fun options(url: HttpUrl): Reply = exchange(http, request("OPTIONS", url)) { response, code ->
        if (code !in OPTIONS_OK) throw failure(response, code)
        Reply(code, response.headers, "")
    }

    /**
     * PROPFIND. A 207 whose listing cannot be decoded throws; a 404 is returned as
     * [Propfind.multistatus] == null so callers can tell "absent" from "empty" and from "broken".
     */
    @Suppress("CyclomaticComplexMethod")
    suspend fun propfind(
        url: HttpUrl,
        depth: Int,
        props: List<String> = Multistatus.ZOTERO_PROPS,
    ): Propfind {
        require(depth == 0 || depth == 1) { "Depth 0 or 1" } // never infinity
        val body = Multistatus.propfindBody(props).toByteArray()
            .toRequestBody(XML_UTF8.toMediaType())
        val request = request("PROPFIND", url, body, mapOf("Depth" to depth.toString()))
        return exchange(http, request) { response, code ->
            when (code) {
                207 -> {
                    val xml = read(response.body!!, LISTING_LIMIT)
                    // The listing itself is never logged.
                    val multistatus = try {
                        // This is the URL after any redirects, so hrefs are read against the
                        // folder that actually answered.
                        Multistatus.parse(xml, response.request.url.encodedPath)
                    } catch (e: WebDavError.BadResponse) {
                        DiagnosticLog.recordFailure(
                            "webdav",
                            "HTTP 207 PROPFIND ${what(url)}",
                            "${server.kind.wire} · not a multistatus",
                        )
                        throw e
                    }
                    Propfind(207, multistatus)
                }
                404 -> Propfind(404, null)
                else -> throw failure(response, code)
            }
        }
    }

    /** GET the resource as text; at most 1 MiB. */
    suspend fun getText(
        url: HttpUrl,
        accept: Set<Int> = setOf(200),
        redirects: Boolean = true,
    ): Reply = exchange(http, request("GET", url, redirects = redirects)) { response, code ->
        if (code !in accept) throw failure(response, code)
        Reply(code, response.headers, read(response.body!!, SMALL_LIMIT))
    }

    /**
     * GET to [destination]: a temp file first, then an atomic move. A body above [maxBytes] is
     * refused before it is read, and refused again as it arrives, so a claim or a stream cannot
     * fill the device.
     */
    suspend fun getFile(
        url: HttpUrl,
        destination: File,
        maxBytes: Long,
        redirects: Boolean = true,
        onProgress: ((read: Long, total: Long) -> Unit)? = null,
    ): Int = exchange(transfers, request("GET", url, redirects = redirects)) { response, code ->
        when (code) {
            200 -> {
                write(response.body!!, destination, maxBytes, onProgress)
                200
            }
            // A redirect that was not followed, or a missing file, is returned as its code.
            404, 300 -> code
            else -> throw failure(response, code)
        }
    }

    /**
     * PUT of [file], streamed by [fileBody]. Until the auth has settled, the parent folder is
     * settled first.
     */
    suspend fun putFile(
        url: HttpUrl,
        file: File,
        contentType: String,
        redirects: Boolean = true,
        onProgress: ((sent: Long, total: Long) -> Unit)? = null,
    ) {
        // The parent of …/zotero/ABC.zip is …/zotero/. A challenge is met on a small PROPFIND
        // there, before the file is streamed.
        if (!auth.settled) settle(url.resolve("./")!!)
        val request = request("PUT", url, fileBody(file, contentType, onProgress), redirects = redirects)
        exchange(transfers, request) { response, code ->
            if (code !in PUT_OK) throw failure(response, code)
        }
    }

    /** PUT of a small body held in memory. */
    suspend fun putBytes(url: HttpUrl, bytes: ByteArray, contentType: String?, redirects: Boolean = true) {
        exchange(http, request("PUT", url, bytes.toRequestBody(contentType?.toMediaType()), redirects = redirects)) { response, code ->
            if (code !in PUT_OK) throw failure(response, code)
        }
    }

    /** DELETE. Returns the code; a 404 counts as done. */
    suspend fun delete(url: HttpUrl, redirects: Boolean = true): Int = exchange(http, request("DELETE", url, redirects = redirects)) { response, code ->
        if (code !in DELETE_OK) throw failure(response, code)
        code
    }

    /** MKCOL. 405 is accepted along with the success codes. */
    suspend fun mkcol(url: HttpUrl): Int = exchange(http, request("MKCOL", url)) { response, code ->
        if (code !in MKCOL_OK) throw failure(response, code)
        code
    }

    /**
     * A Depth 0 PROPFIND on [folder] so the auth is settled there before a file body is sent.
     * Only a 401, a 429 or a 503 with Retry-After fails it.
     */
    private suspend fun settle(folder: HttpUrl) {
        val body = Multistatus.propfindBody().toByteArray().toRequestBody(XML_UTF8.toMediaType())
        exchange(http, request("PROPFIND", folder, body, mapOf("Depth" to "0"))) { response, code ->
            if (code == 401 || code == 429 || (code == 503 && response.header("Retry-After") != null)) {
                throw failure(response, code)
            }
        }
    }

    private fun request(
        method: String,
        url: HttpUrl,
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
        redirects: Boolean = true,
    ): Request {
        // Only the first URL is checked here. Redirect hops are checked for cleartext in Exchange.
        require(auth.sameOrigin(url)) { "a request off the configured server" }
        val builder = Request.Builder().url(url).method(method, body).header("User-Agent", userAgent)
        headers.forEach { (name, value) -> builder.header(name, value) }
        // GETs ask every cache to revalidate.
        if (method == "GET") builder.header("Cache-Control", "no-cache")
        if (!redirects) builder.tag(NoRedirects::class.java, NoRedirects)
        return builder.build()
    }

    /**
     * The request lifecycle around OkHttp. [block] reads the body while the response is open;
     * a local file failure surfaces as its own [IOException], a network one is classified here.
     */
    private suspend fun <T> exchange(
        client: OkHttpClient,
        request: Request,
        block: (Response, code: Int) -> T,
    ): T = withContext(Dispatchers.IO) {
        val response = try {
            client.newCall(request).await()
        } catch (refused: Refused) {
            throw refused.error
        } catch (e: IOException) {
            throw transportFailure(request, e)
        }
        // Closes the response if the caller is cancelled mid-read, so a blocked read ends.
        val watcher = launch {
            try {
                awaitCancellation()
            } finally {
                response.close()
            }
        }
        try {
            response.use { block(it, codeOf(it)) }
        } catch (local: Local) {
            throw local.io
        } catch (e: IOException) {
            // A cancelled read fails with an IOException from the closed response. This rethrows
            // the cancellation instead of logging it as a transport failure.
            ensureActive()
            throw transportFailure(request, e)
        } finally {
            watcher.cancel()
        }
    }

    /** Enqueues the call and suspends until OkHttp answers; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
        enqueue(
            object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // After cancellation the continuation is no longer active, and
                    // invokeOnCancellation has already cancelled the call.
                    if (!cont.isActive) return
                    cont.resumeWithException(e)
                }
                override fun onResponse(call: Call, response: Response) {
                    // If the caller is cancelled between resume and delivery, the response is
                    // closed rather than leaked.
                    if (cont.isActive) cont.resume(response) { response.close() }
                    else response.close() // a late answer is closed
                }
            },
        )
        cont.invokeOnCancellation { cancel() }
    }

    private class Refused(val error: WebDavError) : IOException(error.wire)

    // Not an IOException, so a local file failure skips the transport catch in exchange and is
    // rethrown unchanged.
    private class Local(val io: IOException) : Exception()

    private object NoRedirects

    private inner class Exchange : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val follow = chain.request().tag(NoRedirects::class.java) == null
            var request = chain.request()
            var hops = 0
            while (true) {
                // Cleartext is refused on every hop, redirects included.
                if (!ServerUrl.cleartextAllowed(request.url)) throw Refused(WebDavError.Tls(WebDavError.Tls.Kind.CLEARTEXT))

                var sent = auth.authorize(request)
                var response = chain.proceed(sent)
                var challenges = 0
                // At most MAX_CHALLENGES (2) answers to 401. A null from respond gives up and
                // returns the 401 as it is.
                while (response.code == 401 && challenges < MAX_CHALLENGES) {
                    val retried = auth.respond(sent, response) ?: break
                    // OkHttp allows another chain.proceed only after the previous response is
                    // closed.
                    response.close()
                    response = chain.proceed(retried)
                    challenges++
                    sent = retried
                }
                // Settled by any answer other than 401 from the configured origin.
                if (response.code != 401 && auth.sameOrigin(sent.url)) auth.markSettled()

                val code = response.code
                // With MAX_REDIRECTS = 5, five hops are followed and a sixth redirect is returned
                // unfollowed, which codeOf reports as 300.
                if (!follow || code !in REDIRECTS || hops >= MAX_REDIRECTS) return response

                val location = response.header("Location") ?: return response
                val next = response.request.url.resolve(location) ?: return response
                // Redirects are followed here, authorized again per hop; a 303 becomes a GET.
                response.close()
                // The method and body are kept for 301, 302, 307 and 308, so a PUT body is sent
                // again on the new hop.
                val rebuilt = sent.newBuilder().url(next)
                if (code == 303 && sent.method != "HEAD") rebuilt.method("GET", null)
                request = rebuilt.build()
                hops++
            }
        }
    }

    companion object {
        const val DEFAULT_USER_AGENT = "Bradania"
        private const val XML_UTF8 = "text/xml; charset=utf-8"
        private const val MAX_CHALLENGES = 2
        private const val MAX_REDIRECTS = 5
        private const val CHUNK = 64 * 1024
        private const val SMALL_LIMIT = 1024L * 1024
        private const val LISTING_LIMIT = 16L * 1024 * 1024

        private val REDIRECTS = setOf(301, 302, 303, 307, 308)
        private val OPTIONS_OK = setOf(200, 204, 404)
        private val PUT_OK = setOf(200, 201, 204)
        private val DELETE_OK = setOf(200, 204, 404)
        private val MKCOL_OK = setOf(200, 201, 204, 405)

        // Shared base client, so every instance shares its connection pool and dispatcher.
        private val SHARED = OkHttpClient()

        /** Every redirect status is reported as 300. */
        private fun codeOf(response: Response): Int = if (response.code in REDIRECTS) 300 else response.code

        /** Names a URL's kind for the log: folder, zip, prop or file, never the path. */
        private fun what(url: HttpUrl): String {
            val last = url.pathSegments.lastOrNull().orEmpty()
            return when {
                // A trailing slash leaves an empty last segment, e.g. /dav/zotero/ → ["dav",
                // "zotero", ""].
                last.isEmpty() -> "folder"
                last.endsWith(".zip") -> "zip"
                last.endsWith(".prop") -> "prop"
                else -> "file"
            }
        }

        /** At most [limit] bytes; more is [WebDavError.TooLarge], never a truncated document. */
        private fun read(body: ResponseBody, limit: Long): String {
            val source = body.source()
            val sink = Buffer()
            // Reads 8 KiB at a time and stops once past the limit. With a 1 MiB limit, at most 1
            // MiB + 8 KiB is held before TooLarge, and a body of exactly 1 MiB is accepted.
            while (sink.size <= limit && source.read(sink, 8L * 1024) != -1L) Unit
            if (sink.size > limit) throw WebDavError.TooLarge()
            return sink.readUtf8()
        }

        /**
         * Streams to a temp file, then moves it into place — never writes [destination] in
         * place, so a cancelled attachment cannot leave a half file that looks finished.
         *
         * The temp file is always removed.
         */
        @Suppress("CyclomaticComplexMethod")
        private fun write(body: ResponseBody, destination: File, maxBytes: Long, onProgress: ((Long, Long) -> Unit)?) {
            // This is -1 when the length is unknown. Then only the running count below enforces
            // maxBytes, and onProgress receives -1 as total.
            val total = body.contentLength()
            if (total > maxBytes) throw WebDavError.TooLarge()
            // The mkdirs result is not checked. If it fails, opening the part file throws and is
            // reported as Local.
            val folder = destination.absoluteFile.parentFile?.also(File::mkdirs)
            // The part file sits in the destination's folder, so the ATOMIC_MOVE stays on one file
            // system.
            val part = File(folder, ".${destination.name}.${UUID.randomUUID().toString().take(8)}.part")
            try {
                val output = try {
                    part.outputStream()
                } catch (e: IOException) {
                    throw Local(e)
                }
                output.use { out ->
                    val input = body.byteStream()
                    val buffer = ByteArray(CHUNK)
                    var received = 0L
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        received += n
                        if (received > maxBytes) throw WebDavError.TooLarge()
                        try {
                            out.write(buffer, 0, n)
                        } catch (e: IOException) {
                            throw Local(e)
                        }
                        onProgress?.invoke(received, total)
                    }
                }
                try {
                    Files.move(
                        part.toPath(),
                        destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                } catch (e: IOException) {
                    throw Local(e)
                }
            } finally {
                // After a successful move the part file no longer exists, so this delete only
                // matters on failure.
                part.delete()
            }
        }

        private fun fileBody(file: File, contentType: String, onProgress: ((Long, Long) -> Unit)?): RequestBody =
            object : RequestBody() {
                override fun contentType() = contentType.toMediaType()

                override fun contentLength() = file.length()

                // This reopens the file on every call, so the body can be resent after a 401
                // answer or a redirect. Progress then restarts from 0.
                override fun writeTo(sink: BufferedSink) {
                    val total = contentLength()
                    file.source().use { source ->
                        val buffer = Buffer()
                        var sent = 0L
                        while (true) {
                            val n = source.read(buffer, CHUNK.toLong())
                            if (n == -1L) break
                            sink.write(buffer, n)
                            sent += n
                            onProgress?.invoke(sent, total)
                        }
                    }
                }
            }

        /**
         * Wraps a local file's [IOException] in [Local], so it is rethrown as it is instead of
         * being classified as a transport failure.
         */
        private inline fun <T> local(block: () -> T): T = try {
            block()
        } catch (e: IOException) {
            throw Local(e)
        }
    }

    override fun toString() = "WebDavClient($server)"

    /**
     * Classifies and logs a transport failure. The log names what the call touched, never its
     * URL.
     */
    private fun transportFailure(request: Request, cause: IOException): WebDavError {
        val error = WebDavError.forTransport(cause)
        DiagnosticLog.recordFailure(
            "webdav",
            "${request.method} ${what(request.url)} failed",
            "${server.kind.wire} · ${error.message}",
        )
        return error
    }

    /** Classifies and logs a non-2xx answer and returns it. */
    private fun failure(response: Response, code: Int): WebDavError {
        val request = response.request
        val what = when {
            // A 401 from off the configured origin.
            code == 401 && !auth.sameOrigin(request.url) -> WebDavError.BadResponse(401)
            // On a PUT, a 404 or 409 means the parent folder is missing.
            request.method == "PUT" && (code == 404 || code == 409) -> WebDavError.DirMissing(false)
            else -> WebDavError.forStatus(
                code,
                response.headers,
                appToken = WebDavAuth.asksForAppToken(response.challenges()),
            )
        }
        DiagnosticLog.recordFailure(
            "webdav",
            "HTTP $code ${request.method} ${what(request.url)}",
            "${server.kind.wire} · ${what.wire}",
        )
        return what
    }
}
