/*
 * Wraps a JSON HTTP account API for email-code login: requestCode asks for a code, redeem trades
 * email and code for a Session, and signOut and deleteAccount act with a bearer token. All four
 * public calls go through send. It runs the blocking OkHttp call on the IO dispatcher, adds the
 * shared headers, and turns every non-2xx status or network error into a Failure subclass.
 */
package com.bradania.zotero.billing

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.zotero.ZoteroConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.TimeUnit

class BradaniaAccountServer(
    private val baseUrl: String = "${"https://api.example".trimEnd('/')}/api/account",
    private val http: OkHttpClient = OkHttpClient
        .Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
    private val enabled: Boolean = true,
) {
    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }

    class Session(
        val token: String,
        val userId: String,
    )

    /**
     * Each failure is an Exception so send can throw it; only RateLimited carries data, the
     * Retry-After delay.
     */
    sealed class Failure: Exception() {
        object Invalid: Failure()

        object CodeInvalid: Failure()

        object SessionInvalid: Failure()

        class RateLimited(val retryAfterSeconds: Long?): Failure()

        object MailUnavailable: Failure()

        object Unavailable: Failure()

        object Malformed: Failure()
    }

    /** Asks the server to send a login code (400/503 -> Invalid/MailUnavailable). */
    suspend fun requestCode(
        email: String,
        locale: String,
    ) {
        val json =
            JSONObject()
                .put("email", email)
                .put("locale", locale)
        send(Request.Builder().url("$baseUrl/code").post(json.toString().toRequestBody(JSON)))
    }

    /** Redeems code+email for a session (401/400 -> CodeInvalid/Invalid). */
    suspend fun redeem(
        email: String,
        code: String,
    ): Session {
        val json =
            JSONObject()
                .put("email", email)
                .put("code", code)
        val text =
            send(Request.Builder().url("$baseUrl/session").post(json.toString().toRequestBody(JSON)))
        // A body that is not a JSON object, or that lacks a non-empty token or userId, becomes
        // Malformed rather than a partial Session.
        val obj = runCatching { JSONObject(text) }.getOrNull() ?: throw Failure.Malformed
        val token = obj.optString("token").ifEmpty { throw Failure.Malformed }
        val userId = obj.optString("userId").ifEmpty { throw Failure.Malformed }
        return Session(token, userId)
    }

    /** Revokes the session token on the server. */
    suspend fun signOut(token: String) {
        send(Request.Builder().url("$baseUrl/session").delete(), token)
    }

    /** Deletes the account on the server. */
    suspend fun deleteAccount(token: String) {
        send(Request.Builder().url(baseUrl).delete(), token)
    }

    /**
     * Returns the raw body for any 2xx status; a disabled client and every other outcome throw a
     * Failure instead.
     */
    private suspend fun send(
        builder: Request.Builder,
        token: String? = null,
    ): String =
        withContext(Dispatchers.IO) {
            if (!enabled) throw Failure.Unavailable
            // The bearer header is set only when a token is passed, so requestCode and redeem are
            // sent without one.
            token?.let { builder.header("Authorization", "Bearer $it") }
            val request =
                builder
                    .header("Accept", "application/json")
                    .header("X-Bradania-Backend", BradaniaEdition.current.serverName)
                    .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
                    .header("User-Agent", ZoteroConfig.BRADANIA_USER_AGENT)
                    .build()
            val response =
                try {
                    http.newCall(request).execute()
                } catch (_: IOException) {
                    throw Failure.Unavailable
                }
            response.use {
                // The body is read before the status check so the error branches can inspect its
                // error code; use closes the response on every path.
                val body = it.body?.string().orEmpty()
                // The when takes the first matching branch, so 400, 401, 429 and 503 are handled
                // before the 500..599 range, and any other status, such as 3xx or 404, becomes
                // Malformed.
                when (it.code) {
                    in 200..299 -> body
                    400 -> throw Failure.Invalid
                    401 ->
                        throw if (body.errorCode() == "code_invalid") {
                            Failure.CodeInvalid
                        } else {
                            Failure.SessionInvalid
                        }
                    429 ->
                        throw Failure.RateLimited(
                            it.header("Retry-After")?.trim()?.toLongOrNull()?.takeIf { seconds -> seconds > 0L },
                        )
                    503 ->
                        throw if (body.errorCode() == "mail_unavailable" ||
                            body.errorCode() == "account_unavailable"
                        ) {
                            Failure.MailUnavailable
                        } else {
                            Failure.Unavailable
                        }
                    in 500..599 -> throw Failure.Unavailable
                    else -> throw Failure.Malformed
                }
            }
        }

    /**
     * Reads error.code from a JSON body, for example {"error":{"code":"code_invalid"}} gives
     * code_invalid; non-JSON text, a missing error object or an empty code give null.
     */
    private fun String.errorCode(): String? =
        runCatching {
            JSONObject(this).optJSONObject("error")?.optString("code")?.takeIf(String::isNotEmpty)
        }.getOrNull()
}
