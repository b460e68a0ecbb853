// Stands in for a user's WebDAV server (the file storage webdav/WebDavClient and ServerCheck talk
// to): OPTIONS, PROPFIND (depth 0 and 1), GET, PUT, DELETE, MKCOL and MOVE behind Basic auth, on
// 127.0.0.1, with the files in memory. The app reaches it through its own WebDAV settings
// (WebDavAccounts.save with http://127.0.0.1:PORT/dav/, which the app allows for private hosts).
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64

/** A small working WebDAV server for one user, started on a free local port. */
class WebDavServer(private val username: String, private val password: String) : AutoCloseable {

    private class Stored(val bytes: ByteArray, val modified: Instant)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val files = HashMap<String, Stored>()
    private val folders = sortedSetOf("/", "/dav/")

    /** Every request as "METHOD path", in arrival order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The account's base folder, e.g. `http://127.0.0.1:41234/dav/`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/dav/"

    init {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            val (code, headers, body) = try {
                synchronized(this) { handle(exchange) }
            } catch (e: Exception) {
                Triple(500, emptyMap(), e.message.orEmpty().toByteArray())
            }
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
            if (body.isNotEmpty()) exchange.responseBody.use { it.write(body) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    /** The bytes stored at [path] (e.g. `/dav/zotero/ABCD1234.zip`), or null. */
    @Synchronized
    fun file(path: String): ByteArray? = files[path]?.bytes

    private fun handle(exchange: HttpExchange): Triple<Int, Map<String, String>, ByteArray> {
        val body = exchange.requestBody.readBytes()
        val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
        if (exchange.requestHeaders.getFirst("Authorization") != expected) {
            return Triple(401, mapOf("WWW-Authenticate" to "Basic realm=\"webdav\""), ByteArray(0))
        }
        val path = exchange.requestURI.path
        val parent = path.trimEnd('/').substringBeforeLast('/') + "/"
        fun done(code: Int) = Triple(code, emptyMap<String, String>(), ByteArray(0))
        return when (exchange.requestMethod) {
            "OPTIONS" -> Triple(200, mapOf("DAV" to "1, 2", "Allow" to METHODS), ByteArray(0))
            "PROPFIND" -> propfind(path, exchange.requestHeaders.getFirst("Depth") ?: "1")
            "GET" -> files[path]?.let { Triple(200, emptyMap(), it.bytes) } ?: done(404)
            "PUT" -> when {
                parent !in folders -> done(409)
                else -> done(if (files.put(path, Stored(body, Instant.now())) == null) 201 else 204)
            }
            "DELETE" -> when {
                files.remove(path) != null -> done(204)
                folderOf(path) in folders -> {
                    val folder = folderOf(path)
                    folders.removeIf { it.startsWith(folder) }
                    files.keys.removeIf { it.startsWith(folder) }
                    done(204)
                }
                else -> done(404)
            }
            "MKCOL" -> when {
                folderOf(path) in folders || path in files -> done(405)
                parent !in folders -> done(409)
                else -> done(201).also { folders += folderOf(path) }
            }
            "MOVE" -> {
                // The Overwrite header is ignored and only files can be moved, so moving a folder
                // gives 404; RFC 4918 moves whole collections and lets Overwrite: F refuse an
                // existing target with 412.
                val target = URI(exchange.requestHeaders.getFirst("Destination") ?: return done(400)).path
                val moved = files.remove(path) ?: return done(404)
                if (target.trimEnd('/').substringBeforeLast('/') + "/" !in folders) return done(409)
                done(if (files.put(target, moved) == null) 201 else 204)
            }
            else -> done(405)
        }
    }

    /** A 207 listing of [path] and, at depth 1, its direct members; 404 when it doesn't exist. */
    private fun propfind(path: String, depth: String): Triple<Int, Map<String, String>, ByteArray> {
        val folder = folderOf(path)
        // A Depth other than 0, including infinity, lists only direct members, and a missing Depth
        // counts as 1, though RFC 4918 treats a missing Depth as infinity; the request body is
        // ignored, so the same three properties come back whatever was asked.
        val entries = when {
            path in files -> listOf(path)
            folder in folders -> listOf(folder) + if (depth == "0") emptyList() else {
                (folders.filter { it != folder && it.startsWith(folder) && '/' !in it.removePrefix(folder).trimEnd('/') } +
                    files.keys.filter { it.startsWith(folder) && '/' !in it.removePrefix(folder) })
            }
            else -> return Triple(404, emptyMap(), ByteArray(0))
        }
        val xml = buildString {
            append("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">")
            for (entry in entries) {
                val stored = files[entry]
                append("<D:response><D:href>").append(entry).append("</D:href><D:propstat><D:prop>")
                if (stored == null) {
                    append("<D:resourcetype><D:collection/></D:resourcetype>")
                } else {
                    append("<D:resourcetype/><D:getcontentlength>").append(stored.bytes.size).append("</D:getcontentlength>")
                    append("<D:getlastmodified>").append(HTTP_DATE.format(stored.modified)).append("</D:getlastmodified>")
                }
                append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>")
            }
            append("</D:multistatus>")
        }
        return Triple(207, mapOf("Content-Type" to "application/xml; charset=utf-8"), xml.toByteArray())
    }

    private fun folderOf(path: String) = path.trimEnd('/') + "/"

    private companion object {
        /**
         * The OPTIONS reply sends DAV: 1, 2, which under RFC 4918 claims locking support, yet LOCK
         * and UNLOCK get 405 here.
         */
        const val METHODS = "OPTIONS, PROPFIND, GET, PUT, DELETE, MKCOL, MOVE"
        val HTTP_DATE: DateTimeFormatter = DateTimeFormatter.RFC_1123_DATE_TIME.withZone(ZoneOffset.UTC)
    }
}
