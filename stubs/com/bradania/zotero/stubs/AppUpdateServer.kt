// Stands in for the update server (update/AppUpdateChecker, update/ApkUpdateDownload): GET
// /api/app-update answers the manifest built from the releases published on it, and GET
// /android/<apk> (with Range) and /android/<apk>.sha256 serve each release's APK and its SHA-256,
// on 127.0.0.1. The app reaches it through AppUpdateChecker.BASE_PROPERTY.
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.json.JSONObject

/** A small update server, started on a free local port. */
class AppUpdateServer : AutoCloseable {
    /** One published release of a platform; [required] raises the platform's minimum to it. */
    class Release(val platform: String, val version: String, val build: Int, val apkName: String, val apk: ByteArray, val required: Boolean)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val releases = java.util.Collections.synchronizedList(ArrayList<Release>())

    /** The Range header of every APK request, in arrival order ("" when there was none). */
    val ranges: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** The base URL to put in AppUpdateChecker.BASE_PROPERTY. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Publishes [release]; the manifest names the newest release of each platform. */
    fun publish(release: Release) {
        releases += release
    }

    init {
        server.createContext("/api/app-update") { exchange ->
            val platforms = JSONObject()
            for ((platform, list) in releases.toList().groupBy { it.platform }) {
                val latest = list.last()
                val entry = JSONObject().put("latestVersion", latest.version).put("latestBuild", latest.build)
                list.lastOrNull { it.required }?.let { entry.put("minimumVersion", it.version).put("minimumBuild", it.build) }
                platforms.put(platform, entry)
            }
            reply(exchange, 200, JSONObject().put("platforms", platforms).toString().toByteArray())
        }
        server.createContext("/android/") { exchange ->
            val name = exchange.requestURI.path.removePrefix("/android/")
            val release = releases.toList().lastOrNull { it.apkName == name.removeSuffix(".sha256") }
            when {
                release == null -> reply(exchange, 404, ByteArray(0))
                name.endsWith(".sha256") -> reply(exchange, 200, "${sha256(release.apk)}  ${release.apkName}\n".toByteArray())
                else -> {
                    val range = exchange.requestHeaders.getFirst("Range").orEmpty()
                    ranges += range
                    val from = range.removePrefix("bytes=").substringBefore('-').toIntOrNull()
                    if (from == null) {
                        reply(exchange, 200, release.apk)
                    } else if (from >= release.apk.size) {
                        // A range that starts past the last byte is not satisfiable.
                        reply(exchange, 416, ByteArray(0))
                    } else {
                        exchange.responseHeaders.add("Content-Range", "bytes $from-${release.apk.size - 1}/${release.apk.size}")
                        reply(exchange, 206, release.apk.copyOfRange(from, release.apk.size))
                    }
                }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun reply(exchange: com.sun.net.httpserver.HttpExchange, code: Int, body: ByteArray) {
        exchange.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
