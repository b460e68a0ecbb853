package com.bradania.zotero.reader

import com.bradania.zotero.util.percentEncode
import com.bradania.zotero.util.sha256Hex16
import java.io.File
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Structure cross-references: no-key fetches for the RCSB PDB (entry ids
 * deposited for a DOI, entry metadata) and PubChem (compound CIDs).
 *
 * Caches under `cacheDir/structures/<doi|pdb|pubchem>/` with a 30-day TTL,
 * so repeat opens serve from cache.
 *
 * Keys are always the *queried* text, never the fetched identifier, so a
 * nothing-deposited answer (`{"ids":[]}`) caches exactly like a successful
 * lookup and repeat opens stay request-free.
 */
class StructureLookup(
    private val cacheDir: File,
    private val fetch: suspend (StructureRequest) -> StructureResponse = okHttpStructureFetch,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * PDB ids deposited for [doi] (RCSB search), in the order the API
     * returns them; cached on the DOI.
     * @throws StructureLookupException on a non-2xx, non-204 HTTP status
     */
    suspend fun deposited(doi: String): List<String> {
        // Keyed on the DOI text exactly as passed, with no case or whitespace normalization.
        val file = File(File(cacheDir, DOI_DIR), sha16(doi) + ".json")
        // A record without an "ids" array falls through to a fresh fetch.
        cached(file)?.let { obj ->
            obj.optJSONArray("ids")?.let { arr ->
                return List(arr.length()) { arr.getString(it) }
            }
        }
        // searchBody asks for rows 0 to 24 only.
        val response = fetch(
            StructureRequest(
                url = RCSB_SEARCH_URL,
                method = "POST",
                body = searchBody(doi),
                headers = headers(CONTENT_TYPE_JSON),
            ),
        )
        val ids = when (response.status) {
            // A valid query with no matches answers 204 — a clean "nothing".
            204 -> emptyList()
            in 200..299 -> {
                // A malformed 2xx body throws JSONException before the write, so nothing is
                // cached.
                val result = JSONObject(String(response.body, Charsets.UTF_8))
                    .optJSONArray("result_set")
                if (result == null) {
                    emptyList()
                } else {
                    (0 until result.length()).mapNotNull {
                        result.optJSONObject(it)?.optString("identifier")
                            ?.takeIf(String::isNotEmpty)
                    }.map { it.uppercase(Locale.ROOT) }
                }
            }
            else -> throw StructureLookupException(response.status)
        }
        write(file, JSONObject().put("ids", ids).put("at", now()))
        return ids
    }

    /**
     * Metadata (title, experimental method) for one PDB [pdb] id (case
     * normalized to uppercase). A 404 — an id that does not exist — resolves
     * to null and is cached as "found nothing" so it is not retried; other
     * non-2xx statuses throw [StructureLookupException] and stay uncached so
     * a transient failure never poisons the entry for the TTL.
     * @throws StructureLookupException on a non-2xx, non-404 HTTP status
     */
    suspend fun entry(pdb: String): StructureEntry? {
        // "1abc" and "1ABC" share one cache file and one pdbId.
        val id = pdb.uppercase(Locale.ROOT)
        val file = entryFile(id)
        // A cached "found":false record returns null here with no fetch.
        cached(file)?.let { return entryOf(id, it) }
        val response = fetch(
            StructureRequest(
                url = RCSB_DATA_URL + id,
                headers = headers(),
            ),
        )
        val obj = when (response.status) {
            // Only a 404 is cached as "found nothing".
            404 -> JSONObject().put("found", false)
            in 200..299 -> {
                val root = JSONObject(String(response.body, Charsets.UTF_8))
                val title = root.optJSONObject("struct")
                    ?.optString("title")?.trim()?.takeIf(String::isNotEmpty)
                // Only the first experimental method is kept.
                val method = root.optJSONArray("exptl")
                    ?.optJSONObject(0)
                    ?.optString("method")?.trim()?.takeIf(String::isNotEmpty)
                // putOpt leaves out a null title or method, and entryOf reads the missing key back
                // as null.
                JSONObject().put("found", true)
                    .putOpt("title", title)
                    .putOpt("method", method)
            }
            // Every other status stays uncached: writing the "found nothing"
            // sentinel for these would hide a valid id behind a cached miss.
            else -> throw StructureLookupException(response.status)
        }
        // Reached only for 404 and 2xx; any other status has already thrown.
        write(file, obj.put("at", now()))
        return entryOf(id, obj)
    }

    /** Entry from cache only — never a network touch. */
    fun cachedEntry(pdb: String): StructureEntry? {
        val id = pdb.uppercase(Locale.ROOT)
        // Null means either no usable cached record or a cached 404.
        return cached(entryFile(id))?.let { entryOf(id, it) }
    }

    // PDB ids name their files directly; DOIs and compound names are hashed.
    private fun entryFile(id: String) = File(File(cacheDir, PDB_DIR), "$id.json")

    // A record lacking "found" reads as not found.
    private fun entryOf(id: String, obj: JSONObject): StructureEntry? =
        if (!obj.optBoolean("found", false)) {
            null
        } else {
            StructureEntry(
                id = id,
                title = obj.optString("title").takeIf(String::isNotEmpty),
                method = obj.optString("method").takeIf(String::isNotEmpty),
            )
        }

    /**
     * PubChem CID for the compound [name] (trimmed, lowercase-normalized for
     * the cache key), or null when PubChem has no such compound. Only a
     * found CID is cached.
     * @throws StructureLookupException on a non-2xx, non-404 HTTP status
     */
    @Throws(StructureLookupException::class, NoSuchAlgorithmException::class, JSONException::class)
    suspend fun compound(name: String): Long? {
        // Only the cache key is lowercased; the request keeps the trimmed name's own case.
        val key = name.trim().lowercase(Locale.ROOT)
        val file = File(File(cacheDir, PUBCHEM_DIR), sha16(key) + ".json")
        // Only found CIDs are ever written here, so every readable PubChem record holds "cid".
        cached(file)?.let { return it.getLong("cid") }
        val response = fetch(
            StructureRequest(
                // The name is percent-encoded as one path segment.
                url = pubchemUrl(name.trim()),
                headers = headers(),
            ),
        )
        val cid = when (response.status) {
            // 404 is PubChem's "unknown compound" — a valid answer.
            404 -> null
            in 200..299 -> JSONObject(String(response.body, Charsets.UTF_8))
                .optJSONObject("IdentifierList")?.optJSONArray("CID")
                ?.takeIf { it.length() > 0 }?.optLong(0)?.takeIf { it > 0 }
            else -> throw StructureLookupException(response.status)
        }
        // A 404 or an empty CID list returns null without a write, so an unknown name is fetched
        // again on every call.
        cid?.let { write(file, JSONObject().put("cid", it).put("at", now())) }
        return cid
    }

    /** Cached record, or null if absent, unreadable, or older than the TTL. */
    private fun cached(file: File): JSONObject? {
        if (!file.isFile) return null
        // A partly written or unreadable file parses to null here and is refetched.
        val obj = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return null
        val at = obj.optLong("at", -1)
        // A record without an "at" stamp reads as -1 and counts as a miss. TTL_MILLIS is
        // 2,592,000,000 ms, so a record stamped at t is served until now() passes t +
        // 2,592,000,000 and refetched after.
        if (at < 0 || now() - at > TTL_MILLIS) return null
        return obj
    }

    private fun write(file: File, obj: JSONObject) {
        // Best-effort: a write failure never breaks the read. Not atomic — a
        // corrupt record fails to parse on the next read and is refetched.
        runCatching {
            file.parentFile?.mkdirs()
            file.writeText(obj.toString())
        }
    }

    // Content-Type is sent only when given, which only the search POST does.
    private fun headers(contentType: String? = null): Map<String, String> =
        buildMap {
            put("User-Agent", USER_AGENT)
            put("Accept", "application/json")
            contentType?.let { put("Content-Type", it) }
        }

    companion object {
        const val RCSB_SEARCH_URL = "https://search.rcsb.org/rcsbsearch/v2/query"
        const val RCSB_DATA_URL = "https://data.rcsb.org/rest/v1/core/entry/"
        const val PUBCHEM_URL =
            "https://pubchem.ncbi.nlm.nih.gov/rest/pug/compound/name/"
        const val CONTENT_TYPE_JSON = "application/json"
        const val USER_AGENT = "Bradania (https://reader.example)"
        const val DOI_DIR = "structures/doi"
        const val PDB_DIR = "structures/pdb"
        const val PUBCHEM_DIR = "structures/pubchem"
        const val TTL_MILLIS = 30L * 24 * 60 * 60 * 1000 // 30 days
        const val TIMEOUT_SECONDS = 10L

        /**
         * Query-builder JSON for RCSB search: exact DOI match on the
         * deposition's citation field. JSON string escaping comes from
         * [JSONObject.quote] so a DOI can never break the body shape.
         */
        fun searchBody(doi: String): String =
            "{" +
                "\"query\":{" +
                "\"type\":\"terminal\"," +
                "\"service\":\"text\"," +
                "\"parameters\":{" +
                "\"attribute\":\"rcsb_primary_citation.pdbx_database_id_DOI\"," +
                "\"operator\":\"exact_match\"," +
                "\"value\":${JSONObject.quote(doi)}" +
                "}" +
                "}," +
                "\"return_type\":\"entry\"," +
                "\"request_options\":{\"paginate\":{\"start\":0,\"rows\":25}}" +
                "}"

        /**
         * PubChem PUG-REST by-name CID URL with the compound name
         * percent-encoded as one path segment (`-._~` left unescaped).
         */
        fun pubchemUrl(name: String): String =
            PUBCHEM_URL + percentEncode(name, "-._~") + "/cids/JSON"

        /** 16-hex-char cache filename for a key ([sha256Hex16]). */
        @Throws(NoSuchAlgorithmException::class)
        fun sha16(text: String): String = sha256Hex16(text)
    }
}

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
