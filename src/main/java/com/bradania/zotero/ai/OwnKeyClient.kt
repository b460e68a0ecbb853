package com.bradania.zotero.ai

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Speaks to the user's own model endpoint: OpenAI-compatible chat completions, or Anthropic's
 * messages API, chosen by the endpoint's [OwnKeyProvider.Dialect]. Every failure is a [Failure]
 * whose [Failure.Kind] the callers map to what they show.
 */
class OwnKeyClient(private val http: OkHttpClient = shared) {

    /** A failed call, by category; [detail] is the provider's own words when it gave any. */
    class Failure(val kind: Kind, val detail: String? = null, cause: Throwable? = null) :
        Exception(kind.name, cause) {
        enum class Kind { UNAUTHORIZED, RATE_LIMITED, REFUSED, REJECTED, UNAVAILABLE, EMPTY, NETWORK }
    }

    /** Sends [system] and [user] to the endpoint's model and returns its text. */
    suspend fun complete(endpoint: OwnKeyEndpoint, system: String, user: String, maxTokens: Int): String {
        val anthropic = endpoint.dialect == OwnKeyProvider.Dialect.ANTHROPIC
        val body = JSONObject()
            .put("model", endpoint.model)
            .put("max_tokens", maxTokens)
        if (anthropic) {
            body.put("system", system)
            body.put("messages", JSONArray().put(message("user", user)))
        } else {
            body.put("messages", JSONArray().put(message("system", system)).put(message("user", user)))
        }
        val path = if (anthropic) "/messages" else "/chat/completions"
        val request = request(endpoint, path)
            .post(body.toString().toRequestBody(JSON))
            .build()
        val answer = call(request)
        val text = if (anthropic) anthropicText(answer) else openAiText(answer)
        if (text.isBlank()) throw Failure(Failure.Kind.EMPTY)
        return text.trim()
    }

    /** The model ids the endpoint lists under /models (both dialects answer `data[].id`). */
    suspend fun models(endpoint: OwnKeyEndpoint): List<String> {
        val answer = call(request(endpoint, "/models").get().build())
        val data = answer.optJSONArray("data") ?: answer.optJSONArray("models") ?: return emptyList()
        return (0 until data.length()).mapNotNull { i ->
            // Ollama's own listing names entries by "name"; OpenAI-style lists use "id".
            val entry = data.optJSONObject(i) ?: return@mapNotNull data.optString(i).takeIf { it.isNotBlank() }
            entry.optString("id").ifBlank { entry.optString("name") }.takeIf { it.isNotBlank() }
        }.distinct()
    }

    private fun message(role: String, content: String) = JSONObject().put("role", role).put("content", content)

    /** The request to [path] under the endpoint's base, with the dialect's credentials when a key is set. */
    private fun request(endpoint: OwnKeyEndpoint, path: String): Request.Builder {
        val builder = Request.Builder().url(endpoint.baseUrl.trimEnd('/') + path)
        if (endpoint.dialect == OwnKeyProvider.Dialect.ANTHROPIC) {
            builder.header("anthropic-version", ANTHROPIC_VERSION)
            endpoint.key?.let { builder.header("x-api-key", it) }
        } else {
            // Local servers have no key, and get no Authorization header.
            endpoint.key?.let { builder.header("Authorization", "Bearer $it") }
        }
        return builder
    }

    /** Runs the request and returns its JSON body, mapping HTTP failures to [Failure]. */
    private suspend fun call(request: Request): JSONObject {
        val response = try {
            http.newCall(request).await()
        } catch (e: IOException) {
            throw Failure(Failure.Kind.NETWORK, cause = e)
        }
        val text = response.use { it.body?.string().orEmpty() }
        val json = runCatching { JSONObject(text) }.getOrNull()
        when (response.code) {
            in 200..299 -> return json ?: throw Failure(Failure.Kind.EMPTY)
            401, 403 -> throw Failure(Failure.Kind.UNAUTHORIZED, errorDetail(json))
            429 -> throw Failure(Failure.Kind.RATE_LIMITED, errorDetail(json))
            408, in 500..599 -> throw Failure(Failure.Kind.UNAVAILABLE, errorDetail(json))
            else -> throw Failure(Failure.Kind.REJECTED, errorDetail(json) ?: "HTTP ${response.code}")
        }
    }

    /** The provider's error message: `{"error": {"message": ...}}` or `{"error": "..."}`. */
    private fun errorDetail(json: JSONObject?): String? {
        val error = json?.opt("error") ?: return null
        return ((error as? JSONObject)?.optString("message") ?: error as? String)?.takeIf { it.isNotBlank() }
    }

    private fun openAiText(answer: JSONObject): String {
        val choice = answer.optJSONArray("choices")?.optJSONObject(0) ?: throw Failure(Failure.Kind.EMPTY)
        val message = choice.optJSONObject("message")
        // A refusal field or a content filter stop means the provider declined.
        val refusal = message?.optString("refusal")?.takeIf { it.isNotBlank() && it != "null" }
        if (refusal != null || choice.optString("finish_reason") == "content_filter") {
            throw Failure(Failure.Kind.REFUSED, refusal)
        }
        return message?.optString("content")?.takeIf { it != "null" } ?: choice.optString("text")
    }

    private fun anthropicText(answer: JSONObject): String {
        if (answer.optString("stop_reason") == "refusal") throw Failure(Failure.Kind.REFUSED)
        val content = answer.optJSONArray("content") ?: return ""
        return (0 until content.length())
            .mapNotNull { content.optJSONObject(it)?.takeIf { block -> block.optString("type") == "text" } }
            .joinToString("") { it.optString("text") }
    }

    /** Enqueues the call and resumes with its response; cancelling the coroutine cancels the call. */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) = continuation.resume(response)
            override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
        })
    }

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
        private const val ANTHROPIC_VERSION = "2023-06-01"

        // One connection pool for every client; models can take minutes on long inputs.
        private val shared: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .build()
        }
    }
}
