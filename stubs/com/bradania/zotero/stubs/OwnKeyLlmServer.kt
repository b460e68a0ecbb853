// Stands in for the model server an own key points at (ai/OwnKeyClient): the OpenAI-compatible
// routes POST /v1/chat/completions and GET /v1/models, on 127.0.0.1, optionally behind a Bearer
// key. Its answer is computed from the request: the user message with every word written
// backwards, which a test can check and which no translation check takes for an echo. The app
// reaches it through its own settings (the Custom or local provider's typed URL,
// http://localhost:PORT/v1).
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

/** A small OpenAI-compatible chat server hosting [models], started on a free local port. */
class OwnKeyLlmServer(
    private val models: List<String> = listOf("stub-small", "stub-large"),
    private val key: String? = null,
) : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every chat request's JSON body, in arrival order. */
    val completions: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    /** The base URL as a user types it for a local server. */
    val baseUrl: String get() = "http://localhost:${server.address.port}/v1"

    init {
        server.createContext("/v1/") { exchange ->
            val (code, body) = try {
                handle(exchange)
            } catch (e: Exception) {
                500 to error(e.message.orEmpty())
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange): Pair<Int, JSONObject> {
        val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        if (key != null && exchange.requestHeaders.getFirst("Authorization") != "Bearer $key") {
            return 401 to error("Incorrect API key provided")
        }
        return when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /v1/models" -> 200 to JSONObject().put("object", "list")
                .put("data", JSONArray(models.map { JSONObject().put("id", it).put("object", "model") }))
            "POST /v1/chat/completions" -> complete(JSONObject(request))
            else -> 404 to error("no route ${exchange.requestURI.path}")
        }
    }

    private fun complete(request: JSONObject): Pair<Int, JSONObject> {
        completions += request
        val model = request.optString("model")
        if (model !in models) return 404 to error("The model `$model` does not exist")
        val messages = request.getJSONArray("messages")
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }
            .lastOrNull { it.optString("role") == "user" }?.optString("content").orEmpty()
        val answer = backwards(user)
        val choice = JSONObject().put("index", 0)
            .put("message", JSONObject().put("role", "assistant").put("content", answer))
            .put("finish_reason", "stop")
        return 200 to JSONObject().put("id", "chatcmpl-${completions.size}").put("object", "chat.completion")
            .put("model", model).put("choices", JSONArray().put(choice))
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))

    companion object {
        /** Every run of letters written backwards: "Careful reading." gives "luferaC gnidaer.". */
        fun backwards(text: String): String = Regex("\\p{L}+").replace(text) { it.value.reversed() }
    }
}
