// Stands in for the reference-library server's web API (https://api.zotero.org, version 3) and
// its file storage, plus a refusing stand-in for the OAuth sign-in relay. It serves, on
// 127.0.0.1, the endpoints ZoteroClient, ZoteroTransport, ZoteroFileTransfer and ZoteroOAuth call,
// with library versions, Last-Modified-Version, Total-Results, paging and
// If-Unmodified-Since-Version as they send them. Data lives in memory. Runs and tests point the app
// at it with the system property ZoteroConfig.API_BASE_PROPERTY (and RELAY_BASE_PROPERTY).
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** A small working replacement of the library server's web API, started on a free local port. */
class ZoteroApiServer : AutoCloseable {

    /** One API key: whose it is and whether it may write. */
    class Key(val userId: String, val username: String, val write: Boolean)

    /** One stored object (item or collection): its key, version and data. */
    private class Obj(val key: String, var version: Int, val data: JSONObject)

    /** One library (`/users/{id}` or `/groups/{id}`) with its own version counter. */
    private class Library(val path: String) {
        var version = 0
        val items = LinkedHashMap<String, Obj>()
        val collections = LinkedHashMap<String, Obj>()
        val deletedItems = HashMap<String, Int>()
        val deletedCollections = HashMap<String, Int>()
        val files = HashMap<String, ByteArray>()
        val settings = LinkedHashMap<String, Pair<Any?, Int>>()
    }

    /** An authorized upload: the item it is for, the md5 and name it was authorized with, and its bytes once posted. */
    private class Upload(val library: Library, val itemKey: String, val md5: String, val filename: String, val mtime: Long) {
        var bytes: ByteArray? = null
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val keys = HashMap<String, Key>()
    private val libraries = HashMap<String, Library>()
    private val groups = HashMap<String, Pair<String, Set<String>>>()
    private val uploads = HashMap<String, Upload>()

    /** Every request as "METHOD path", in arrival order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** Where the API answers, e.g. `http://127.0.0.1:41234`. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.path}"
            val reply = try {
                synchronized(this) { route(exchange) }
            } catch (e: Exception) {
                Reply(400, e.message.orEmpty())
            }
            send(exchange, reply)
        }
        server.start()
    }

    override fun close() = server.stop(0)

    // ---- set-up ---------------------------------------------------------------------------

    /** Makes [key] a valid API key of user [userId]. */
    @Synchronized
    fun addKey(key: String, userId: String, username: String, write: Boolean = true) {
        keys[key] = Key(userId, username, write)
    }

    /** Makes a group library [groupId] named [name] that [members] belong to. */
    @Synchronized
    fun addGroup(groupId: String, name: String, members: Set<String>) {
        groups[groupId] = name to members
    }

    /** Creates an item from [data] in [libraryPath] (e.g. `/users/1`) as a POST would; returns its key. */
    @Synchronized
    fun create(libraryPath: String, data: JSONObject): String {
        val reply = JSONObject(createObjects(library(libraryPath), JSONArray().put(data), items = true).body)
        return reply.getJSONObject("success").getString("0")
    }

    /** Stores [bytes] as the file of attachment [key], as a finished upload would. */
    @Synchronized
    fun storeFile(libraryPath: String, key: String, bytes: ByteArray) {
        val library = library(libraryPath)
        val item = library.items.getValue(key)
        library.files[key] = bytes
        item.data.put("md5", md5(bytes)).put("mtime", System.currentTimeMillis())
        touch(library, item)
    }

    /** The data of item [key] in [libraryPath], or null when there is none. */
    @Synchronized
    fun item(libraryPath: String, key: String): JSONObject? = library(libraryPath).items[key]?.data

    /** The items of [libraryPath] whose data matches [test]. */
    @Synchronized
    fun items(libraryPath: String, test: (JSONObject) -> Boolean): List<JSONObject> =
        library(libraryPath).items.values.map { it.data }.filter(test)

    /** The stored file bytes of attachment [key], or null. */
    @Synchronized
    fun file(libraryPath: String, key: String): ByteArray? = library(libraryPath).files[key]

    // ---- routing ----------------------------------------------------------------------------

    private class Reply(val code: Int, val body: String = "", val headers: Map<String, String> = emptyMap(), val bytes: ByteArray? = null)

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val query = parseQuery(exchange.requestURI.rawQuery)
        val body = exchange.requestBody.readBytes()
        RELAY.matchEntire(path)?.let { return Reply(503, "the sign-in relay is not available here") }
        UPLOAD.matchEntire(path)?.let { return upload(it.groupValues[1], exchange, body) }
        DOWNLOAD.matchEntire(path)?.let { match ->
            val upload = libraries[match.groupValues[1]]?.files?.get(match.groupValues[2]) ?: return Reply(404, "Not found")
            // Every stored file is served as application/pdf, whatever contentType the attachment
            // has, while the real download carries the file's own type.
            return Reply(200, headers = mapOf("Content-Type" to "application/pdf"), bytes = upload)
        }
        val key = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: exchange.requestHeaders.getFirst("Zotero-API-Key") ?: query["key"]
        val account = keys[key] ?: return Reply(403, "Invalid key")
        if (path == "/keys/current" && method == "GET") return json(200, keyJson(key!!, account))
        GROUPS.matchEntire(path)?.let {
            if (it.groupValues[1] != account.userId) return Reply(403, "Forbidden")
            // Each group is listed with type Private and version 0, whatever the group is, while
            // the real API reports each group's actual type and version.
            return json(200, JSONArray(groups.filter { (_, g) -> account.userId in g.second }.map { (id, g) ->
                JSONObject().put("id", id.toLong()).put("version", 0)
                    .put("data", JSONObject().put("id", id.toLong()).put("name", g.first).put("type", "Private"))
            }))
        }
        val match = LIBRARY.matchEntire(path) ?: return Reply(404, "Not found")
        val libraryPath = "/${match.groupValues[1]}/${match.groupValues[2]}"
        val allowed = if (match.groupValues[1] == "users") match.groupValues[2] == account.userId
        else groups[match.groupValues[2]]?.second?.contains(account.userId) == true
        if (!allowed) return Reply(403, "Forbidden")
        if (method != "GET" && !account.write) return Reply(403, "Write access denied")
        val library = library(libraryPath)
        val rest = match.groupValues[3]
        val unmodifiedSince = exchange.requestHeaders.getFirst("If-Unmodified-Since-Version")?.toIntOrNull()
        val reply = when {
            // The If-Unmodified-Since-Version header is not checked on multi-object writes and the
            // 50-object limit is not enforced. The real API answers 412 when the library has
            // changed since that version and 413 for more than 50 objects.
            rest == "/items" && method == "POST" -> createObjects(library, JSONArray(String(body)), items = true)
            rest == "/collections" && method == "POST" -> createObjects(library, JSONArray(String(body)), items = false)
            rest == "/items" || rest == "/items/top" || rest == "/items/trash" -> listing(library, library.items.values, rest, query)
            rest == "/collections" -> listing(library, library.collections.values, rest, query)
            rest == "/deleted" -> deleted(library, query["since"]?.toIntOrNull() ?: 0)
            rest.startsWith("/settings") -> settings(library, rest.removePrefix("/settings").removePrefix("/"), method, body, unmodifiedSince)
            else -> objectRoute(library, rest, method, query, body, unmodifiedSince, exchange)
        }
        return Reply(reply.code, reply.body, reply.headers + ("Last-Modified-Version" to library.version.toString()), reply.bytes)
    }

    private fun objectRoute(
        library: Library,
        rest: String,
        method: String,
        query: Map<String, String>,
        body: ByteArray,
        unmodifiedSince: Int?,
        exchange: HttpExchange,
    ): Reply {
        // Any method on a single collection returns its JSON with 200, so a DELETE, PUT or PATCH
        // there changes nothing; the real API deletes or updates the collection.
        COLLECTION.matchEntire(rest)?.let {
            val collection = library.collections[it.groupValues[1]] ?: return Reply(404, "Not found")
            return json(200, objectJson(library, collection, items = false))
        }
        val match = ITEM.matchEntire(rest) ?: return Reply(404, "Not found")
        val item = library.items[match.groupValues[1]] ?: return Reply(404, "Not found")
        return when (match.groupValues[2]) {
            "/children" -> listing(library, library.items.values.filter { it.data.optString("parentItem") == item.key }, rest, query)
            "/file" -> if (method == "POST") fileWrite(library, item, parseQuery(String(body)), exchange) else {
                if (item.key !in library.files) Reply(404, "Not found")
                else Reply(302, headers = mapOf("Location" to "$baseUrl/storage/download${library.path}/${item.key}"))
            }
            else -> when (method) {
                "GET" -> json(200, objectJson(library, item, items = true))
                "PATCH", "PUT", "DELETE" -> {
                    // Only the header counts as the expected version. The real API also accepts a
                    // version property in the JSON body, but here that property is dropped as
                    // PROTECTED, so such a write gets 428.
                    if (unmodifiedSince == null) return Reply(428, "If-Unmodified-Since-Version not provided")
                    if (item.version > unmodifiedSince) return Reply(412, "Item has been modified since specified version")
                    if (method == "DELETE") {
                        val gone = library.items.values.filter { it.key == item.key || it.data.optString("parentItem") == item.key }
                        library.version++
                        gone.forEach { library.items.remove(it.key); library.files.remove(it.key); library.deletedItems[it.key] = library.version }
                    } else {
                        val patch = JSONObject(String(body))
                        if (method == "PUT") item.data.keys().asSequence().toList().forEach { if (it !in PROTECTED) item.data.remove(it) }
                        patch.keys().forEach { if (it !in PROTECTED) item.data.put(it, patch.get(it)) }
                        touch(library, item)
                    }
                    Reply(204)
                }
                else -> Reply(405, "Method not allowed")
            }
        }
    }

    // ---- reads ------------------------------------------------------------------------------

    /** A listing: filtered, sorted, counted in Total-Results, then paged; or `format=versions`. */
    private fun listing(library: Library, all: Collection<Obj>, rest: String, query: Map<String, String>): Reply {
        val items = !rest.startsWith("/collections")
        var chosen = all.filter { obj ->
            val data = obj.data
            val trashed = data.optInt("deleted") != 0 || data.optBoolean("deleted")
            val type = data.optString("itemType")
            when {
                rest.endsWith("/trash") && !trashed -> false
                !rest.endsWith("/trash") && trashed && query["includeTrashed"] != "1" -> false
                rest.endsWith("/top") && data.optString("parentItem").isNotEmpty() -> false
                query["since"]?.toIntOrNull()?.let { obj.version <= it } == true -> false
                query["itemKey"]?.split(',')?.contains(obj.key) == false -> false
                // Tag and itemType filters each match one exact value, with a leading minus
                // understood only for itemType. The real API's `||` alternatives and tag negation
                // are not handled, and a q search parameter is ignored.
                query["tag"]?.let { tag -> (0 until (data.optJSONArray("tags")?.length() ?: 0)).none { data.getJSONArray("tags").getJSONObject(it).optString("tag") == tag } } == true -> false
                else -> query["itemType"]?.let { wanted -> if (wanted.startsWith("-")) type != wanted.drop(1) else type == wanted } ?: true
            }
        }
        val field = query["sort"] ?: "dateModified"
        chosen = chosen.sortedBy { it.data.optString(field) }
        if ((query["direction"] ?: if (query["sort"] == null) "desc" else "asc") == "desc") chosen = chosen.reversed()
        if (query["format"] == "versions") return json(200, JSONObject(chosen.associate { it.key to it.version }))
        val start = query["start"]?.toIntOrNull() ?: 0
        val limit = (query["limit"]?.toIntOrNull() ?: 25).coerceIn(1, 100)
        val page = chosen.drop(start).take(limit)
        // No Link header with next or last page URLs is sent, so paging rests on start, limit and
        // Total-Results alone; the real API adds Link for paged listings.
        return Reply(
            200,
            JSONArray(page.map { objectJson(library, it, items) }).toString(),
            mapOf("Total-Results" to chosen.size.toString(), "Content-Type" to "application/json"),
        )
    }

    private fun objectJson(library: Library, obj: Obj, items: Boolean): JSONObject {
        val links = JSONObject().put("self", JSONObject().put("href", "$baseUrl${library.path}/${if (items) "items" else "collections"}/${obj.key}"))
        if (items && obj.key in library.files) {
            links.put("enclosure", JSONObject().put("href", "$baseUrl${library.path}/items/${obj.key}/file").put("type", "application/pdf"))
        }
        val meta = JSONObject()
        if (items) meta.put("numChildren", library.items.values.count { it.data.optString("parentItem") == obj.key })
        val (type, id) = library.path.trim('/').split('/')
        return JSONObject().put("key", obj.key).put("version", obj.version)
            .put("library", JSONObject().put("type", type.removeSuffix("s")).put("id", id.toLong()))
            .put("links", links).put("meta", meta).put("data", obj.data)
    }

    private fun deleted(library: Library, since: Int) = json(200, JSONObject()
        .put("items", JSONArray(library.deletedItems.filterValues { it > since }.keys))
        .put("collections", JSONArray(library.deletedCollections.filterValues { it > since }.keys))
        .put("searches", JSONArray()).put("tags", JSONArray()).put("settings", JSONArray()))

    /**
     * The access block is fixed apart from write: files and notes are always granted and all
     * groups are covered, whereas the real key endpoint reports the key's actual permissions.
     */
    private fun keyJson(key: String, account: Key) = JSONObject()
        .put("key", key).put("userID", account.userId.toLong()).put("username", account.username)
        .put("access", JSONObject()
            .put("user", JSONObject().put("library", true).put("files", true).put("notes", true).put("write", account.write))
            .put("groups", JSONObject().put("all", JSONObject().put("library", true).put("write", account.write))))

    // ---- writes -----------------------------------------------------------------------------

    /** A multi-object write: each entry created (or, with a known key, updated) in one new version. */
    private fun createObjects(library: Library, writes: JSONArray, items: Boolean): Reply {
        val store = if (items) library.items else library.collections
        val successful = JSONObject()
        val success = JSONObject()
        val failed = JSONObject()
        val version = library.version + 1
        for (i in 0 until writes.length()) {
            val write = writes.getJSONObject(i)
            val problem = when {
                items && write.optString("itemType").isEmpty() -> "'itemType' property not provided"
                !items && write.optString("name").isEmpty() -> "Collection name cannot be empty"
                items && write.optString("parentItem").let { it.isNotEmpty() && it !in library.items } -> "Parent item not found"
                else -> null
            }
            if (problem != null) {
                failed.put("$i", JSONObject().put("key", write.optString("key")).put("code", 400).put("message", problem))
                continue
            }
            val key = write.optString("key").ifEmpty { newKey() }
            val now = Instant.now().toString()
            val obj = store.getOrPut(key) { Obj(key, version, JSONObject().put("dateAdded", now)) }
            write.keys().forEach { if (it !in PROTECTED) obj.data.put(it, write.get(it)) }
            if (!items && !write.has("parentCollection")) obj.data.put("parentCollection", false)
            obj.data.put("key", key).put("version", version)
            if (items) obj.data.put("dateModified", now)
            obj.version = version
            // Every accepted object lands in success with the new version, even when nothing in it
            // changed, whereas the real API lists such objects under unchanged.
            success.put("$i", key)
            successful.put("$i", objectJson(library, obj, items))
        }
        if (success.length() > 0) library.version = version
        return json(200, JSONObject().put("successful", successful).put("success", success)
            .put("unchanged", JSONObject()).put("failed", failed))
    }

    /** A setting read or a conditional write. */
    private fun settings(library: Library, name: String, method: String, body: ByteArray, unmodifiedSince: Int?): Reply {
        fun entry(value: Pair<Any?, Int>) = JSONObject().put("value", value.first ?: JSONObject.NULL).put("version", value.second)
        if (method == "GET") {
            if (name.isEmpty()) return json(200, JSONObject(library.settings.mapValues { entry(it.value) }))
            return library.settings[name]?.let { json(200, entry(it)) } ?: Reply(404, "Setting not found")
        }
        val current = library.settings[name]?.second ?: 0
        if (unmodifiedSince != null && unmodifiedSince != current) return Reply(412, "Setting has been modified since specified version")
        library.version++
        library.settings[name] = JSONObject(String(body)).opt("value") to library.version
        return Reply(204)
    }

    /** The file endpoint's two posts: an upload authorization, or the register of a finished upload. */
    private fun fileWrite(library: Library, item: Obj, form: Map<String, String>, exchange: HttpExchange): Reply {
        val ifMatch = exchange.requestHeaders.getFirst("If-Match")
        val ifNoneMatch = exchange.requestHeaders.getFirst("If-None-Match")
        val current = item.data.optString("md5").takeIf { item.key in library.files && it.isNotEmpty() }
        if (ifNoneMatch == "*" && current != null) return Reply(412, "If-None-Match: * set but file exists")
        if (ifMatch != null && ifMatch != current) return Reply(412, "ETag does not match current version of file")
        if (ifMatch == null && ifNoneMatch == null) return Reply(428, "If-Match/If-None-Match header not provided")
        form["upload"]?.let { uploadKey ->
            val upload = uploads.remove(uploadKey)?.takeIf { it.itemKey == item.key } ?: return Reply(400, "Upload key not found")
            val bytes = upload.bytes ?: return Reply(400, "File not uploaded")
            library.files[item.key] = bytes
            item.data.put("md5", upload.md5).put("filename", upload.filename).put("mtime", upload.mtime)
            touch(library, item)
            return Reply(204)
        }
        // Only md5 is required here, with filename and mtime optional and filesize never read, and
        // the params form holds just the key. The real authorization request carries md5,
        // filename, filesize and mtime, and the real reply lists the full storage form fields.
        val md5 = form["md5"] ?: return Reply(400, "md5 not provided")
        if (current == md5) return json(200, JSONObject().put("exists", 1))
        val uploadKey = UUID.randomUUID().toString().replace("-", "")
        uploads[uploadKey] = Upload(library, item.key, md5, form["filename"].orEmpty(), form["mtime"]?.toLongOrNull() ?: 0L)
        val url = "$baseUrl/storage/upload/$uploadKey"
        return json(200, if (form["params"] == "1") {
            JSONObject().put("url", url).put("uploadKey", uploadKey).put("params", JSONObject().put("key", uploadKey))
        } else {
            JSONObject().put("url", url).put("uploadKey", uploadKey).put("contentType", item.data.optString("contentType"))
                .put("prefix", "").put("suffix", "")
        })
    }

    /** The storage upload: a multipart form with its file part last, or the bare file; checked against the authorized md5. */
    private fun upload(uploadKey: String, exchange: HttpExchange, body: ByteArray): Reply {
        val upload = uploads[uploadKey] ?: return Reply(403, "Unknown upload")
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() }
        val bytes = if (boundary == null) body else {
            val text = String(body, Charsets.ISO_8859_1)
            val partStart = text.indexOf("\r\n\r\n", text.indexOf("name=\"file\"")) + 4
            text.substring(partStart, text.lastIndexOf("\r\n--$boundary--")).toByteArray(Charsets.ISO_8859_1)
        }
        if (md5(bytes) != upload.md5) return Reply(400, "The content does not match the authorized md5")
        upload.bytes = bytes
        return Reply(201)
    }

    // ---- helpers ----------------------------------------------------------------------------

    private fun library(path: String): Library = libraries.getOrPut(path) { Library(path) }

    private fun touch(library: Library, obj: Obj) {
        library.version++
        obj.version = library.version
        obj.data.put("version", obj.version).put("dateModified", Instant.now().toString())
    }

    private fun json(code: Int, value: Any) = Reply(code, value.toString(), mapOf("Content-Type" to "application/json"))

    private fun send(exchange: HttpExchange, reply: Reply) {
        reply.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
        val bytes = reply.bytes ?: reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private companion object {
        val RELAY = Regex("/api/zotero/(request-token|access-token)")
        val UPLOAD = Regex("/storage/upload/(\\w+)")
        val DOWNLOAD = Regex("/storage/download(/(?:users|groups)/\\w+)/(\\w+)")
        val GROUPS = Regex("/users/(\\w+)/groups")
        val LIBRARY = Regex("/(users|groups)/(\\w+)(/.*)")
        val COLLECTION = Regex("/collections/(\\w+)")
        val ITEM = Regex("/items/(\\w+)(/children|/file)?")

        /** Fields the server keeps for itself. */
        val PROTECTED = setOf("key", "version", "dateAdded", "dateModified")

        const val KEY_CHARS = "23456789ABCDEFGHIJKLMNPQRSTUVWXYZ"

        fun newKey(): String = String(CharArray(8) { KEY_CHARS.random() })

        fun md5(bytes: ByteArray): String =
            MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

        fun parseQuery(raw: String?): Map<String, String> =
            raw.orEmpty().split('&').filter { '=' in it }.associate {
                URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
            }
    }
}
