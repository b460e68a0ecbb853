/*
 * Talks to an entitlement HTTP service through OkHttp and turns its JSON replies into Snapshot
 * values or typed Failure exceptions. Each public call builds a Request.Builder and hands it to
 * send or sendText, which add the auth and client headers, run the call on the IO dispatcher and
 * map the status code. send also parses a 200 body with the companion decode, while the checkout
 * calls read only a checkoutUrl field. Calls share no state beyond the constructor's base URL,
 * client and enabled flag.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.ZoteroConfig
import java.io.IOException
import java.time.Instant
import java.time.format.DateTimeParseException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The defaults give 15 s connect and 20 s read timeouts. With enabled = false, every request fails
 * with Failure.Unavailable before any network use.
 */
class EntitlementServer(
    private val baseUrl: String = DEFAULT_BASE_URL,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build(),
    private val enabled: Boolean = ENABLED
) {

    /**
     * The media type for every JSON request body built here.
     */
    private val JSON: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * An optional purchase record carried inside a snapshot; purchasedAtMillis and store are null
     * when absent or unparseable.
     */
    data class StudentPurchase(
        val productId: String,
        val purchasedAtMillis: Long?,
        val store: String?,
        val revoked: Boolean,
    ) {
        companion object {
            /**
             * A missing object or an absent or empty productId returns null, so a partial record
             * is dropped rather than raised as Malformed; revoked defaults to false.
             */
            fun decode(o: JSONObject?): StudentPurchase? {
                o ?: return null
                val productId = o.optString("productId").ifEmpty { return null }
                val purchasedAt = parseDate(o.optString("purchasedAt"))
                val store = o.optString("store").ifEmpty { null }
                val revoked = o.optBoolean("revoked", false)
                return StudentPurchase(productId, purchasedAt, store, revoked)
            }
        }
    }

    /**
     * Times are epoch milliseconds, while the cache durations stay in seconds as received.
     */
    data class Snapshot(
        val userId: String,
        val serverTimeMillis: Long,
        val proOwned: Boolean,
        val proSource: String?,
        val trialStartedAtMillis: Long?,
        val cacheTtlSeconds: Long,
        val offlineGraceSeconds: Long,
        val studentPurchase: StudentPurchase? = null,
    )

    /**
     * Thrown as exceptions so callers can catch one type and branch on the subclass; sendText
     * picks among them by HTTP status.
     */
    sealed class Failure : Exception() {
        object Unavailable : Failure()          // disabled, transport error or non-4xx error status
        object Unauthorized : Failure()         // 401
        data class Rejected(val code: String, val status: Int, val reason: String? = null) : Failure() // other 4xx
        /**
         * A 401 whose error code names the share target's token, letting share callers tell the
         * other account's key from their own.
         */
        object ShareTargetUnauthorized : Failure()
        /**
         * A 200 body that is not JSON or lacks a required field.
         */
        object Malformed : Failure()
    }

    /** GET on the base URL */
    suspend fun query(apiKey: String, userId: String): Snapshot =
        send(Request.Builder().url(baseUrl).get(), apiKey, userId)

    /** POST {base}/claim for a Google purchase. */
    suspend fun claimPro(
        packageName: String,
        productId: String,
        purchaseToken: String,
        apiKey: String,
        userId: String
    ): Snapshot {
        // The purchase identifiers travel in the JSON body; the caller's key and user id are added
        // later as headers by sendText.
        val body = JSONObject()
            .put("platform", "google")
            .put("kind", "")
            .put("packageName", packageName)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
        val req = Request.Builder().url("$baseUrl/claim")
            .post(body.toString().toRequestBody(JSON))
        return send(req, apiKey, userId)
    }

    suspend fun claimTrial(apiKey: String, userId: String, startedAtMillis: Long? = null): Snapshot {
        val body = JSONObject()
            .put("platform", "google")
            .put("kind", "trial")
        // startedAt is sent only when known, in Instant.toString's ISO-8601 UTC form.
        if (startedAtMillis != null) {
            body.put("startedAt", Instant.ofEpochMilli(startedAtMillis).toString())
        }
        val req = Request.Builder().url("$baseUrl/claim")
            .post(body.toString().toRequestBody(JSON))
        return send(req, apiKey, userId)
    }

    /** POST {base}/checkout */
    suspend fun checkoutUrl(apiKey: String, userId: String): String {
        val body = JSONObject().put("product", "")
        val req = Request.Builder().url("$baseUrl/checkout")
            .post(body.toString().toRequestBody(JSON))
        val text = sendText(req, apiKey, userId)
        // The reply is not a snapshot: a non-JSON body or a missing or empty checkoutUrl raises
        // Malformed.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        return obj.optString("checkoutUrl").ifEmpty { throw Failure.Malformed }
    }

    /** POST to the upgrade-checkout endpoint next to the entitlement base. */
    suspend fun upgradeCheckoutUrl(apiKey: String, userId: String): String {
        val body = JSONObject().put("product", "")
        // Differs from checkoutUrl only in the endpoint, which sits beside the entitlement path
        // rather than under it.
        val req = Request.Builder().url(upgradeCheckoutEndpoint)
            .post(body.toString().toRequestBody(JSON))
        val text = sendText(req, apiKey, userId)
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        return obj.optString("checkoutUrl").ifEmpty { throw Failure.Malformed }
    }

    /**
     * Trims trailing whitespace and a final /entitlement segment, so a base ending in
     * /api/entitlement yields /api/upgrade-checkout; a base without that suffix simply gets
     * /upgrade-checkout appended.
     */
    private val upgradeCheckoutEndpoint: String
        get() = baseUrl.trimEnd().removeSuffix("/entitlement") + "/upgrade-checkout"

    /** POST {base}/share */
    suspend fun share(
        apiKey: String,
        userId: String,
        targetApiKey: String,
        targetUserId: String
    ): Snapshot {
        // The target account's key and user id go in their own headers, apart from the caller's
        // Authorization and user headers.
        val req = Request.Builder().url("$baseUrl/share")
            .post("{}".toRequestBody(JSON))
            .header("X-Bradania-Share-Target", "Bearer $targetApiKey")
            .header("X-Bradania-Share-Target-User", targetUserId)
        return send(req, apiKey, userId)
    }

    /**
     * Used by every snapshot-returning call: HTTP errors come from sendText, and decode throws
     * Malformed on a bad 200 body.
     */
    private suspend fun send(
        builder: Request.Builder,
        apiKey: String,
        userId: String
    ): Snapshot = decode(sendText(builder, apiKey, userId))

    private suspend fun sendText(
        builder: Request.Builder,
        apiKey: String,
        userId: String
    ): String = withContext(Dispatchers.IO) {
        // Checked inside the IO context, so a disabled client never builds or executes a request.
        if (!enabled) throw Failure.Unavailable
        // header replaces any same-named header already on the builder, so these values win over
        // anything the caller set.
        val req = builder
            .header("Authorization", "Bearer $apiKey")
            .header("Accept", "application/json")
            .header("X-Bradania-Client", clientHeader)
            .header("X-Bradania-Backend", BradaniaEdition.current.serverName)
            .header("X-Bradania-User", userId)
            .header("User-Agent", ZoteroConfig.BRADANIA_USER_AGENT)
            .build()
        // Only an IOException from execute maps to Unavailable; other exceptions propagate
        // unchanged.
        val resp = try { http.newCall(req).execute() } catch (_: IOException) { throw Failure.Unavailable }
        // use closes the response even when a Failure is thrown. The body is read first so the
        // error parsers can inspect it, and a null body becomes an empty string.
        resp.use { r ->
            val text = r.body?.string().orEmpty()
            // Only 200 counts as success. A 204 or 500 becomes Unavailable, and a 404 without
            // error JSON becomes Rejected(code = "http_404", status = 404, reason = null).
            when (r.code) {
                200 -> text
                401 -> throw if (errorCode(text) == "share_target_token_invalid") {
                    Failure.ShareTargetUnauthorized
                } else {
                    Failure.Unauthorized
                }
                in 400..499 -> throw Failure.Rejected(
                    code = errorCode(text) ?: "http_${r.code}",
                    status = r.code,
                    reason = errorReason(text)
                )
                else -> throw Failure.Unavailable
            }
        }
    }

    /**
     * Returns null for non-JSON text, a missing error object or an empty code; runCatching absorbs
     * the parse exception.
     */
    private fun errorCode(text: String): String? = runCatching {
        JSONObject(text).optJSONObject("error")?.optString("code")?.ifEmpty { null }
    }.getOrNull()

    /**
     * The same lookup for the reason field, which feeds Rejected.reason.
     */
    private fun errorReason(text: String): String? = runCatching {
        JSONObject(text).optJSONObject("error")?.optString("reason")?.ifEmpty { null }
    }.getOrNull()

    companion object {
        const val ENABLED = true

        val DEFAULT_BASE_URL = "${"https://entitlement-host.example".trimEnd()}/api/entitlement"

        // Read on each access, so requests carry whatever ZoteroConfig holds at send time.
        val clientHeader: String get() = ZoteroConfig.CLIENT_HEADER

        // One day; this is the default TTL, and times 30 it gives the default offline grace of
        // 2,592,000 seconds.
        private const val DAY_SECONDS = 86_400L

        // Accepts only the ISO-8601 instant form Instant.parse takes. Null, empty or unparseable
        // text yields null instead of an exception.
        private fun parseDate(s: String?): Long? {
            s ?: return null
            if (s.isEmpty()) return null
            return try { Instant.parse(s).toEpochMilli() } catch (_: DateTimeParseException) { null }
        }

        // userId and serverTime are required and raise Malformed when missing. Every other section
        // is optional and falls back: proOwned to false, the TTL to one day and the grace to
        // thirty days.
        fun decode(body: String): Snapshot {
            val obj = runCatching { JSONObject(body) }.getOrNull() ?: throw Failure.Malformed
            val userId = obj.optString("userId").ifEmpty { throw Failure.Malformed }
            val serverTime = parseDate(obj.optString("serverTime")) ?: throw Failure.Malformed
            val ent = obj.optJSONObject("")
            val trial = obj.optJSONObject("trial")
            val cache = obj.optJSONObject("cache")
            return Snapshot(
                userId = userId,
                serverTimeMillis = serverTime,
                proOwned = ent?.optBoolean("owned", false) ?: false,
                proSource = ent?.optString("source")?.ifEmpty { null },
                trialStartedAtMillis = trial?.let { parseDate(it.optString("startedAt")) },
                cacheTtlSeconds = cache?.optLong("ttlSeconds", DAY_SECONDS) ?: DAY_SECONDS,
                offlineGraceSeconds = cache?.optLong("offlineGraceSeconds", 30 * DAY_SECONDS) ?: (30 * DAY_SECONDS),
                studentPurchase = StudentPurchase.decode(obj.optJSONObject("studentPurchase"))
            )
        }
    }
}
