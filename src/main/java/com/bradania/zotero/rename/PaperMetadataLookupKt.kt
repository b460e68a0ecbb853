/*
 * Sends lookup HTTP requests through one shared OkHttp client on the IO dispatcher, and builds URL
 * path and query strings for them.
 */
package com.bradania.zotero.rename

import com.bradania.zotero.util.percentEncode
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Built once on first use, so every fetch shares its connection pool and timeouts.
 */
private val lookupClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()
}

internal val okHttpPaperLookupFetch: suspend (PaperLookupRequest) -> PaperLookupResponse = { request ->
    withContext(Dispatchers.IO) {
        val httpRequest = Request.Builder()
            .url(request.url)
            .apply {
                // header() replaces any earlier value, so a repeated name sends only its last
                // value.
                request.headers.forEach { (name, value) -> header(name, value) }
            }
            .build()
        // use closes the response after the body is read; HTTP error codes come back in the
        // response rather than being thrown, while network failures propagate.
        lookupClient.newCall(httpRequest).execute().use { response ->
            PaperLookupResponse(response.code, response.body.bytes())
        }
    }
}

private fun encodeQuery(value: String): String = URLEncoder.encode(value, "UTF-8")

internal fun percentEncodePath(value: String): String =
    percentEncode(value, "-._~/:@!$&'()*+,;=")

/**
 * Names go in raw and values go through URLEncoder, so [("q", "a b")] gives "?q=a+b", and an empty
 * list gives no "?".
 */
internal fun query(items: List<Pair<String, String>>): String =
    if (items.isEmpty()) "" else items.joinToString("&", prefix = "?") { (name, value) ->
        "$name=${encodeQuery(value)}"
    }
