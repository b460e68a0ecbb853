// Stands in for the support server that takes diagnostics reports (diagnostics/DiagnosticUpload):
// POST /api/diagnostics with the JSON fields and the base64 zip, answered with a receipt
// R-XXXXXX made from the report's own bytes. A body that is not JSON or whose zip does not decode
// gets a 400. The app reaches it through the system property DiagnosticUpload.BASE_PROPERTY.
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Base64
import java.util.zip.ZipInputStream
import org.json.JSONObject

/** A small diagnostics upload server on a free local port. */
class DiagnosticsServer : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** Each accepted report's fields (without the zip) and the names of the files its zip held. */
    val reports: MutableList<Pair<JSONObject, List<String>>> = java.util.Collections.synchronizedList(ArrayList())

    /** The base URL the app is pointed at. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/diagnostics") { exchange ->
            val body = exchange.requestBody.readBytes()
            val answer = runCatching { accept(body) }.getOrNull()
            val bytes = (answer?.let { JSONObject().put("receipt", it) } ?: JSONObject().put("error", "bad report"))
                .toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(if (answer != null && exchange.requestMethod == "POST") 200 else 400, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** Reads the report, keeps it, and returns its receipt. */
    private fun accept(body: ByteArray): String {
        val fields = JSONObject(String(body, Charsets.UTF_8))
        val zip = Base64.getDecoder().decode(fields.remove("zip") as String)
        val names = ZipInputStream(ByteArrayInputStream(zip)).use { input ->
            generateSequence { input.nextEntry }.map { it.name }.toList()
        }
        require(names.isNotEmpty())
        reports += fields to names
        // The receipt's six characters come from the report's digest, in the receipt alphabet.
        val digest = MessageDigest.getInstance("SHA-256").digest(body)
        return "R-" + (0 until 6).map { RECEIPT_LETTERS[(digest[it].toInt() and 0xff) % RECEIPT_LETTERS.length] }
            .joinToString("")
    }

    private companion object {
        const val RECEIPT_LETTERS = "23456789ABCDEFGHJKMNPQRSTVWXYZ"
    }
}
