package com.bradania.zotero.reader

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * A small, bounded OkHttp client for the structure lookups: short timeouts so
 * a slow or blocked network cannot stall anything, and no retries.
 */
private val structureClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
}

/** The [StructureFetch] backed by [structureClient], run on the IO dispatcher. */
val okHttpStructureFetch: StructureFetch = { request ->
    withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(request.url)
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        // Any method other than "POST" goes out as a GET, and a POST without a body sends an empty
        // JSON body rather than none.
        if (request.method == "POST") {
            builder.post(
                (request.body ?: "").toRequestBody("application/json".toMediaType()),
            )
        }
        // The blocking execute is why this runs on the IO dispatcher. The use block closes the
        // response even if reading the body throws. Non-2xx codes are returned as a status, not
        // thrown.
        structureClient.newCall(builder.build()).execute().use { response ->
            StructureResponse(response.code, response.body?.bytes() ?: ByteArray(0))
        }
    }
}
