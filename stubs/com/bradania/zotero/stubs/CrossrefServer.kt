// Stands in for the Crossref REST API the rename lookup asks (rename/CrossrefLookup): GET
// /works/<doi> and GET /works?query.bibliographic=<title>&rows=1, on 127.0.0.1, answered from the
// works it was given, in Crossref's JSON shape. The app reaches it through
// CrossrefLookup.BASE_PROPERTY.
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/** A small Crossref holding [works], started on a free local port. */
class CrossrefServer(private val works: List<Work>) : AutoCloseable {
    /** One registered work. */
    data class Work(val doi: String, val title: String, val families: List<String>, val year: Int, val journal: String)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Every request path and query, in arrival order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The base URL to put in CrossrefLookup.BASE_PROPERTY. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/works") { exchange ->
            val uri = exchange.requestURI
            requests += uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: "")
            val doi = uri.path.removePrefix("/works").removePrefix("/")
            val found: JSONObject? = if (doi.isNotEmpty()) {
                works.firstOrNull { it.doi.equals(doi, ignoreCase = true) }?.let { json(it) }
            } else {
                val query = params(uri.rawQuery)["query.bibliographic"].orEmpty()
                JSONObject().put("items", JSONArray(listOfNotNull(bestMatch(query)?.let { json(it) })))
            }
            val (code, body) = if (found == null) 404 to "Resource not found." else
                200 to JSONObject().put("status", "ok").put("message", found).toString()
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The work sharing the most words with [query]; null when none shares any. */
    private fun bestMatch(query: String): Work? {
        val words = words(query)
        return works.maxByOrNull { (words intersect words(it.title)).size }
            ?.takeIf { (words intersect words(it.title)).isNotEmpty() }
    }

    private fun words(text: String) = text.lowercase().split(Regex("\\W+")).filter { it.isNotEmpty() }.toSet()

    private fun params(query: String?): Map<String, String> = query.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun json(work: Work) = JSONObject()
        .put("DOI", work.doi)
        .put("title", JSONArray().put(work.title))
        .put("author", JSONArray(work.families.map { JSONObject().put("family", it) }))
        .put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(work.year))))
        .put("container-title", JSONArray().put(work.journal))
}
