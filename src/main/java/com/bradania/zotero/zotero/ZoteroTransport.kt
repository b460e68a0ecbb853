package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.DeviceNetwork
import java.io.IOException
import java.net.SocketTimeoutException
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Authenticated access to the Zotero Web API: header auth, the version header,
 * JSON decode, status mapping and offset pagination.
 *
 * Pure transport with no sync logic.
 *
 * @param pageLimit items per listing page.
 */
class ZoteroTransport(
    baseUrl: String,
    private val apiKey: () -> String,
    internal val userAgent: String = "Bradania-Android/0.1",
    private val pageLimit: Int = 100,
    private val pageCap: Int = 10_000, // ~1,000,000 items; stops a non-terminating listing
    private val sleeper: suspend (Double) -> Unit = { seconds -> delay((seconds * 1000).toLong()) },
    private val retry: ZoteroRetryPolicy = ZoteroRetryPolicy.STANDARD,
    // Whether the device has no network: a failure that never left the device is
    // not retried while offline.
    private val offline: () -> Boolean = { DeviceNetwork.isOffline() },
    // After a read timeout the rest of the call uses [patientTimeoutMillis].
    private val requestTimeoutMillis: Long = 60_000L,
    private val patientTimeoutMillis: Long = 120_000L,
) {

    private val base = baseUrl.trimEnd('/').toHttpUrl()

    internal val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
        .writeTimeout(requestTimeoutMillis, TimeUnit.MILLISECONDS)
        // No OkHttp auto-redirect: every hop is walked by the redirect interceptor
        // below, which strips credentials.
        .followRedirects(false)
        .followSslRedirects(false)
        // Follows up to MAX_REDIRECTS hops itself, dropping the credential whenever
        // a hop leaves zotero.org.
        .addInterceptor(RedirectStrippingInterceptor())
        // Marks the attempt as having left the device once OkHttp reaches the network.
        .addNetworkInterceptor { chain ->
            chain.request().tag(Departure::class.java)?.left = true
            chain.proceed(chain.request())
        }
        .build()

    // Short-timeout variant sharing the base client's pool; built on first use.
    internal val quickHttp: OkHttpClient by lazy {
        http.newBuilder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    // Attachment transfer may legitimately exceed the short metadata write cutoff.
    internal val storageHttp: OkHttpClient = http.newBuilder()
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    // ---- raw access -----------------------------------------------------

    class Reply(
        val code: Int,
        val headers: Headers,
        val body: String,
        /** True when a nearer cache answered rather than Zotero itself. */
        val answeredByNearer: Boolean = false,
    ) {
        val totalResults: Int? get() = headers["Total-Results"]?.trim()?.toIntOrNull()
        val libraryVersion: Int? get() = headers["Last-Modified-Version"]?.trim()?.toIntOrNull()
    }

    internal fun checked(relayed: Reply, path: String): Reply =
        if (relayed.code !in 200..299) throw failure(relayed.code, relayed.headers, path, relayed.body.take(200)) else relayed

    // ---- JSON access ----------------------------------------------------

    /** GET one object. */
    suspend fun getObject(path: String, query: List<Pair<String, String>> = emptyList()): JSONObject {
        val reply = request("GET", path, query)
        return decode(path) { JSONObject(reply.body) }
    }

    /**
     * GET one page. Returns the parsed objects together with the reply, whose
     * headers carry the `Last-Modified-Version` anchor and whose
     * [Reply.answeredByNearer] tells whether a nearer cache answered.
     */
    suspend fun getArray(path: String, query: List<Pair<String, String>> = emptyList()): Pair<List<JSONObject>, Reply> {
        val reply = request("GET", path, query)
        val objects = decode(path) { objects(JSONArray(reply.body)) }
        return objects to reply
    }

    class Pages(
        val items: List<JSONObject>,
        /** From the first page that carries the header — the version the download is anchored to. */
        val libraryVersion: Int?,
        /** True when ANY page was served by a nearer cache. */
        val answeredByNearer: Boolean = false,
    )

    /**
     * Walk every page. The end is re-read from each page's `Total-Results`
     * header, so an item added mid-walk extends the set rather than being skipped.
     */
    suspend fun getAllPages(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        onProgress: ((Int) -> Unit)? = null,
    ): Pages {
        val collected = mutableListOf<JSONObject>()
        var libraryVersion: Int? = null
        var answeredByNearer = false
        var start = 0
        var pages = 0
        // Paging parameters are supplied per page; any the caller passed are dropped.
        val bounded = query.filter { it.first != "start" && it.first != "limit" }
        while (true) {
            val (page, reply) = getArray(path, bounded + listOf("limit" to pageLimit.toString(), "start" to start.toString()))
            if (libraryVersion == null) libraryVersion = reply.libraryVersion
            answeredByNearer = answeredByNearer || reply.answeredByNearer
            collected.addAll(page)
            pages += 1
            start += page.size
            val total = reply.totalResults ?: collected.size
            onProgress?.invoke(collected.size)
            if (page.isEmpty() || start >= total) break
            if (pages >= pageCap) {
                throw ZoteroApiException(0, "GET $path: more than $pageCap pages, the listing does not end")
            }
        }
        return Pages(collected, libraryVersion, answeredByNearer)
    }

    companion object {
        private const val MAX_REDIRECTS = 5
        const val RATE_LIMIT_MAX_RETRIES = 4
        private val REDIRECT_CODES = setOf(301, 302, 303, 307, 308)

        /** [client] with every timeout raised to at least [patientMillis]. */
        internal fun patient(client: OkHttpClient, patientMillis: Long): OkHttpClient {
            if (client.connectTimeoutMillis >= patientMillis && client.writeTimeoutMillis >= patientMillis &&
                client.readTimeoutMillis >= patientMillis
            ) {
                return client
            }
            return client.newBuilder()
                .connectTimeout(max(client.connectTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                .writeTimeout(max(client.writeTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                .readTimeout(max(client.readTimeoutMillis.toLong(), patientMillis), TimeUnit.MILLISECONDS)
                .build()
        }

        internal fun isZoteroHost(host: String): Boolean {
            val lower = host.lowercase(Locale.ROOT)
            return lower == "zotero.org" || lower.endsWith(".zotero.org")
        }

        /** Exponential back-off capped at 16 seconds, overridden by `Retry-After`, never below half a second. */
        internal fun rateLimitDelay(headers: Headers, attempt: Int, nowMillis: Long = System.currentTimeMillis()): Double {
            var delay = min(2.0.pow(attempt), 16.0)
            headers["Retry-After"]?.let { retryAfterSeconds(it, nowMillis) }?.let { delay = it }
            return max(delay, 0.5)
        }

        /** `Retry-After` as seconds, either given directly or as an HTTP date. */
        internal fun retryAfterSeconds(header: String, nowMillis: Long = System.currentTimeMillis()): Double? {
            val trimmed = header.trim()
            trimmed.toDoubleOrNull()?.let { return it }
            val time = runCatching { ZonedDateTime.parse(trimmed, DateTimeFormatter.RFC_1123_DATE_TIME) }.getOrNull()
            return time?.let { (it.toInstant().toEpochMilli() - nowMillis) / 1000.0 }
        }

        internal fun failure(code: Int, headers: Headers, path: String, snippet: String): ZoteroApiException {
            val message = "HTTP $code $path: $snippet".trimEnd(':', ' ')
            return when (code) {
                401 -> ZoteroAuthException(401, message)
                429 -> ZoteroRateLimitedException(message, headers["Retry-After"]?.let { retryAfterSeconds(it) })
                503 -> ZoteroServiceUnavailableException(message, headers["Retry-After"]?.let { retryAfterSeconds(it) })
                403 -> ZoteroForbiddenException(message)
                404 -> ZoteroNotFoundException(message)
                412 -> ZoteroConflictException(message, headers["Last-Modified-Version"]?.trim()?.toIntOrNull())
                413 -> ZoteroQuotaException(message)
                else -> ZoteroApiException(code, message)
            }
        }
    }

    /**
     * One request, any method and content type. Returns the reply after the same
     * retry and status mapping as a read.
     */
    suspend fun request(
        method: String,
        path: String,
        query: List<Pair<String, String>> = emptyList(),
        body: RequestBody? = null,
        headers: Map<String, String> = emptyMap(),
    ): Reply = withContext(Dispatchers.IO) {
        // A read the nearer Zotero answers never reaches the server.
        ZoteroReadRelay.relayed(method, path, query)?.let { return@withContext checked(it, path) }
        val response = execute(http, authenticated(method, url(path, query), body, headers))
        val reply = response.use { Reply(it.code, it.headers, it.body?.string().orEmpty()) }
        checked(reply, path)
    }

    // One GET, streamed: the body is handed to [consume] while the connection is
    // open, so a file is written as it arrives instead of doubling up in memory.
    suspend fun <T> download(path: String, consume: (Response) -> T): T = withContext(Dispatchers.IO) {
        val request = authenticated("GET", url(path), null, mapOf("Accept" to "*/*"))
        val response = execute(http, request)
        // Closes the response when the download is cancelled, ending a read blocked in [consume].
        val watcher = launch {
            try {
                awaitCancellation()
            } finally {
                response.close()
            }
        }
        try {
            response.use(consume)
        } catch (error: IOException) {
            ensureActive() // a cancelled download surfaces as cancellation, not as a broken read
            throw error
        } finally {
            watcher.cancel()
        }
    }

    /** POST without the API key, with the same retries as every other request. */
    suspend fun postUnauthenticated(url: String, body: RequestBody): Reply = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(url).post(body).header("User-Agent", userAgent).build()
        execute(http, request).use { Reply(it.code, it.headers, it.body?.string().orEmpty()) }
    }

    internal fun url(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): HttpUrl = base.newBuilder().addPathSegments(path.trimStart('/')).apply {
        query.forEach { (name, value) ->
            addQueryParameter(name, value)
        }
    }.build()

    internal fun authenticated(
        method: String,
        url: HttpUrl,
        body: RequestBody?,
        headers: Map<String, String>,
    ): Request {
        val key = apiKey()
        val resolvedBody = body ?: ("POST".takeIf {
            it == method
        })?.let {
            ByteArray(0).toRequestBody(null)
        }
        return Request.Builder().url(url).method(method, resolvedBody)
            .header("Zotero-API-Version", "3")
            .header("Authorization", "Bearer $key")
            .header("User-Agent", userAgent)
            .apply {
                headers.forEach { (name, value) ->
                    header(name, value)
                }
            }.build()
    }

    // ---- transport ------------------------------------------------------

    internal suspend fun execute(client: OkHttpClient, request: Request): Response {
        var attempt = 0
        var rateAttempt = 0
        var patientClient = client
        while (true) {
            // Freshly built per attempt: a Call cannot be reused, and a retry must
            // never inherit the previous attempt's fate.
            val departure = Departure()
            val response = try {
                patientClient.newCall(request.newBuilder().tag(Departure::class.java, departure).build()).await()
            } catch (error: IOException) {
                coroutineContext.ensureActive() // teardown, not a dead link
                attempt += 1
                val delay = retry.pauseAfter(error, departure.left, request.method, attempt)
                if (delay == null || (!departure.left && offline())) throw error
                // Once one timeout has fired, the rest of THIS call runs on the
                // patient budget; the quick client gives up instead.
                if (error is SocketTimeoutException) {
                    if (client === quickHttp) throw error
                    patientClient = patient(patientClient, patientTimeoutMillis)
                }
                noteRetry(request, attempt, error::class.java.simpleName)
                sleeper(delay)
                continue
            }

            if (response.code == 429 && rateAttempt < RATE_LIMIT_MAX_RETRIES) {
                rateAttempt += 1
                val delay = rateLimitDelay(response.headers, rateAttempt)
                response.close()
                sleeper(delay)
                continue
            }
            if (response.code in 200..299) return response

            attempt += 1
            val delay = retry.pauseAfter(response.code, response.headers["Retry-After"]?.let { retryAfterSeconds(it) }, request.method, attempt)
            if (delay != null) {
                response.close()
                noteRetry(request, attempt, "HTTP ${response.code}")
                sleeper(delay)
                continue
            }

            val errorBody = runCatching { response.body!!.string() }.getOrDefault("").take(200)
            response.close()
            DiagnosticLog.recordFailure(
                "zotero",
                "HTTP ${response.code} ${request.url.encodedPath}",
                errorBody.replace('\n', ' '),
            )
            throw failure(response.code, response.headers, request.url.encodedPath, errorBody)
        }
    }

    private fun noteRetry(request: Request, retries: Int, reason: String) {
        DiagnosticLog.record("zotero", "${request.method} ${request.url.encodedPath}: $reason${retries + 1}")
    }

    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, error: IOException) { if (continuation.isActive) continuation.resumeWithException(error) }
            override fun onResponse(call: Call, response: Response) { continuation.resume(response) { response.close() } }
        })
        // Cancel the transfer, not merely our wait for it.
        continuation.invokeOnCancellation { cancel() }
    }

    /** Turns a JSON parse failure into a recorded [ZoteroDecodingException]. */
    private inline fun <T> decode(path: String, block: () -> T): T = try {
        block()
    } catch (exc: JSONException) {
        DiagnosticLog.recordFailure("zotero", "decode failed for $path", exc::class.java.simpleName)
        throw ZoteroDecodingException("$path: ${exc.message}")
    }

    private fun objects(array: JSONArray): List<JSONObject> {
        val result = mutableListOf<JSONObject>()
        for (index in 0 until array.length()) {
            array.optJSONObject(index)?.let(result::add)
        }
        return result
    }

    /** Set once an attempt has reached the network, i.e. left the device. */
    internal class Departure {
        @Volatile
        var left: Boolean = false
    }

    private class RedirectStrippingInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var request = chain.request()
            var response = chain.proceed(request)
            var redirects = 0
            while (response.code in REDIRECT_CODES && redirects < MAX_REDIRECTS) {
                val location = response.header("Location") ?: break
                val target = response.request.url.resolve(location) ?: break
                response.close()
                request = redirected(request, target, response.code)
                response = chain.proceed(request)
                redirects++
            }
            return response
        }

        private fun redirected(request: Request, target: HttpUrl, code: Int): Request {
            val builder = request.newBuilder().url(target)
            // 301-303 turn a body-carrying request into a plain GET.
            if (code in 301..303 && request.method != "GET" && request.method != "HEAD") {
                builder.method("GET", null).removeHeader("Content-Type").removeHeader("Content-Length")
            }
            if (!isZoteroHost(target.host)) {
                builder.removeHeader("Authorization").removeHeader("Zotero-API-Version")
            }
            return builder.build()
        }
    }
}
