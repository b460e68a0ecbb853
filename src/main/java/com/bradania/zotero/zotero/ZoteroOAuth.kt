/*
 * Signs a user in to Zotero in one of two ways, both ending in a ZoteroCredentials value. The
 * OAuth path calls requestToken first, has the user authorize that token elsewhere, then passes
 * the same RequestToken and the verifier to accessToken. Both OAuth calls go through proxyPost,
 * which sends a form POST, retries on 429 and parses the form-encoded reply with parseFormEncoded.
 * The key path cleans the key with normalizedKey and checks it through a lookup, normally keyInfo,
 * which reads /keys/current and turns the JSON into a KeyInfo through parseKeyInfo.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.observability.DiagnosticLog
import java.net.URLDecoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

// ═══════════════════════════════════════════════════════════════════════════
//  三斧头登录：OAuth 1.0 token 换永久密钥，请求经代理（ZoteroConfig 的 URL 与标头）。
//  另有直接用密钥登录的路径（signInWithKey）。
// ═══════════════════════════════════════════════════════════════════════════

/**
 * Zotero sign-in. The OAuth 1.0 token exchange (requestToken/accessToken) is
 * posted to the proxy URLs from ZoteroConfig; the key lookup (keyInfo) talks
 * to the Zotero Web API directly.
 */
object ZoteroOAuth {
    /**
     * A fixed page link on zotero.org with the key name and access options already filled in as
     * query parameters.
     */
    const val NEW_KEY_URL: String =
        "https://www.zotero.org/settings/keys/new?" +
            "name=Bradania" +
            "&library_access=1" +
            "&notes_access=1" +
            "&write_access=1" +
            "&all_groups=write"

    // org.json 的 key 是 Any?，这里转成 String；缺失/"null"/空 一律视为没有 userID。
    internal fun parseKeyInfo(json: JSONObject): KeyInfo {
        // opt plus toString also accepts a numeric userID, so 12345 becomes "12345"; a JSON null
        // that turns into the text "null" is rejected like a missing or empty value.
        val userId = json.opt("userID")?.toString()?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            ?: throw ZoteroDecodingException("/keys/current: no userID")
        // If "access" or its "user" object is absent, user is null and all three permission flags
        // below come out false.
        val user = json.optJSONObject("access")?.optJSONObject("user")
        // A blank or missing username falls back to the userId, so callers always get a non-empty
        // display name.
        val username = json.optString("username").takeIf { it.isNotBlank() } ?: userId
        return KeyInfo(
            userId = userId,
            username = username,
            canReadLibrary = user?.optBoolean("library", false) == true,
            canReadNotes = user?.optBoolean("notes", false) == true,
            canWrite = user?.optBoolean("write", false) == true,
        )
    }

    /**
     * GET https://api.zotero.org/keys/current：把一个密钥变成完整凭据（userID/username）和权限信息。
     */
    suspend fun keyInfo(apiKey: String): KeyInfo =
        keyInfo(
            apiKey,
            ZoteroTransport(baseUrl = ZoteroConfig.API_BASE, apiKey = { apiKey }),
        )

    /**
     * 同上，transport 由调用方传入。
     */
    internal suspend fun keyInfo(apiKey: String, transport: ZoteroTransport): KeyInfo {
        // An empty key fails here with IllegalArgumentException before any request is sent.
        require(apiKey.isNotEmpty())
        val json = try {
            transport.getObject("/keys/current")
        } catch (e: ZoteroApiException) {
            // 401/403/404 都算 unknown key，其余错误原样抛出。
            if (e.code == 401 || e.code == 403 || e.code == 404) {
                // Auth and not-found statuses become one exception type, so callers need only one
                // case for a rejected key.
                throw ZoteroUnknownKeyException("/keys/current: HTTP ${e.code}")
            }
            throw e
        }
        return parseKeyInfo(json)
    }

    // ── 三斧头 OAuth 1.0 ─────────────────────────────────────────────────

    data class RequestToken(val token: String, val secret: String)

    /**
     * Step 1 of the 3-legged OAuth 1.0 flow, posted to the proxy request URL.
     */
    suspend fun requestToken(): RequestToken {
        /**
         * An empty map makes proxyPost send a zero-byte body with no content type.
         */
        val response = proxyPost(ZoteroConfig.OAUTH_REQUEST_URL, emptyMap<String, String>())
        val token = response["oauth_token"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Request token response missing oauth_token")
        val tokenSecret = response["oauth_token_secret"]
            ?: throw ZoteroDecodingException("Request token response missing oauth_token_secret")
        return RequestToken(token, tokenSecret)
    }

    /**
     * Step 3: swap the authorization verifier for a permanent API key
     * (userID + oauth_token). fields 是 oauth_token/oauth_token_secret/
     * oauth_verifier，经代理 POST。
     */
    suspend fun accessToken(request: RequestToken, verifier: String): ZoteroCredentials {
        // The request token and its secret must be the pair returned by requestToken and then
        // authorized, or the exchange cannot match them.
        val response = proxyPost(
            ZoteroConfig.OAUTH_ACCESS_URL,
            mapOf(
                "oauth_token" to request.token,
                "oauth_token_secret" to request.secret,
                "oauth_verifier" to verifier,
            ),
        )
        // The key is read from oauth_token, and if that is blank, from oauth_token_secret.
        val key = response["oauth_token"]?.takeIf { it.isNotBlank() }
            ?: response["oauth_token_secret"]?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing oauth_token")
        // The userID is trimmed here; a blank or missing one is an error because the credentials
        // cannot work without it.
        val userId = response["userID"]?.trim()?.takeIf { it.isNotBlank() }
            ?: throw ZoteroDecodingException("Access token response missing userID")
        val username = response["username"]?.takeIf { it.isNotBlank() } ?: userId
        return ZoteroCredentials(apiKey = key, userId = userId, username = username)
    }

    /**
     * 标准化密钥：去掉首尾空白后必须非空且全为 ASCII 字母或数字，否则返回空串。
     */
    fun normalizedKey(raw: String): String =
        raw.trim().takeIf { it.isNotEmpty() && it.all { c -> c.code < 128 && c.isLetterOrDigit() } }
            ?: ""

    /**
     * Permission flags as parsed by parseKeyInfo; each is false unless the response sets it to
     * true.
     */
    data class KeyInfo(
        val userId: String,
        val username: String,
        val canReadLibrary: Boolean,
        val canReadNotes: Boolean,
        val canWrite: Boolean,
    )

    // ── 用密钥直登 ─────────────────────────────────────────────────────────

    /** 直登：校验即登录。返回 (凭据, 权限信息)，调用方可在无写权限时提示用户。 */
    suspend fun signInWithKey(
        apiKey: String,
        lookUp: suspend (String) -> KeyInfo,
    ): Pair<ZoteroCredentials, KeyInfo> {
        /**
         * Trims the key, then requires only ASCII letters and digits; "  AbC123\n" becomes
         * "AbC123", while "ab-c" or a key with "é" becomes "".
         */
        val key = normalizedKey(apiKey)
        /**
         * A bad key is rejected before lookUp, so no network call is made for it.
         */
        if (key.isEmpty()) throw IllegalArgumentException("not a key")
        /**
         * The lookup gets the cleaned key, and that same key goes into the credentials below.
         */
        val info = lookUp(key)
        // 没有读库权限的密钥直接拒掉。
        if (!info.canReadLibrary) throw ZoteroKeyWithoutLibraryException("/keys/current: no library access")
        return ZoteroCredentials(apiKey = key, userId = info.userId, username = info.username) to info
    }

    // ── 经代理的表单 POST（只 OAuth 三腿用它）───────────────────────────────

    private suspend fun proxyPost(url: String, fields: Map<String, String>): Map<String, String> {
        // Callers fill the form fields; an empty map is handled below by an empty body instead of
        // this form.
        val form = FormBody.Builder().also { builder ->
            fields.forEach { (name, value) -> builder.add(name, value) }
        }.build()
        val request = Request.Builder()
            .url(url)
            .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
            .header("User-Agent", "Bradania-Android/0.1")
            .post(if (fields.isEmpty()) ByteArray(0).toRequestBody(null) else form)
            .build()
        // OkHttp's execute blocks, so the calls run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // 遇 429 最多重试 4 次，等待时长见 ZoteroTransport.rateLimitDelay。
            var raw = http.newCall(request).execute()
            // One first try plus at most four retries makes up to five requests; if the last one
            // is still 429, it falls through to the failure branch and throws
            // ZoteroApiException(429).
            var attempt = 0
            while (raw.code == 429 && attempt < 4) {
                attempt++
                val retryAfter = ZoteroTransport.rateLimitDelay(raw.headers, attempt)
                // Each 429 response is closed before the next call so its connection is freed.
                raw.close()
                // The value from rateLimitDelay is taken as seconds and turned into milliseconds.
                delay((retryAfter * 1000).toLong())
                raw = http.newCall(request).execute()
            }
            raw.use { response ->
                val body = response.body!!.string()
                if (!response.isSuccessful) {
                    // OAuth 代理腿不经过 ZoteroTransport——也得留印子，
                    // 否则它是观测盲区。只记状态码和路径，不记 body。
                    DiagnosticLog.recordFailure(
                        "auth",
                        "HTTP ${response.code} ${request.url.encodedPath}",
                    )
                    // The message holds at most 200 characters of the body; only the code and path
                    // go to the diagnostic log.
                    throw ZoteroApiException(
                        response.code,
                        "HTTP ${response.code} ${request.url.encodedPath}: ${body.take(200)}",
                    )
                }
                // A successful reply is always parsed as form-encoded text, whatever its content
                // type.
                parseFormEncoded(body)
            }
        }
    }

    /** a=1&b=2 form-encoded body → map. */
    internal fun parseFormEncoded(body: String): Map<String, String> =
        body.trim().split('&').mapNotNull {
            // Pairs with no '=' or with an empty name are dropped; "a=1&=x&b&c=%20" gives {a=1,
            // c=" "}, and an empty body gives an empty map.
            val eq = it.indexOf('=')
            // Only the first '=' splits the pair, so values may contain '='; with a repeated name,
            // toMap keeps the last value.
            if (eq <= 0) null else decode(it.substring(0, eq)) to decode(it.substring(eq + 1))
        }.toMap()

    // 解码失败时原样返回。
    private fun decode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    // OAuth 代理请求用的独立客户端。
    private val http: OkHttpClient by lazy {
        // Created lazily on the first proxyPost and then shared; every phase of a request has a
        // 60-second timeout.
        OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build()
    }
}
