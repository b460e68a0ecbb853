package com.bradania.zotero.diagnostics

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.ui.SupportLinks
import com.bradania.zotero.zotero.ZoteroConfig
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends a diagnostics archive to the support server and reports the receipt
 * it answers with.
 */
object DiagnosticUpload {

    const val MAX_ZIP_BYTES = 8L * 1_024 * 1_024

    /**
     * Counted in code points after trimming.
     */
    const val MAX_NOTE_CHARACTERS = 2_000

    const val MAX_CONTACT_CHARACTERS = 200

    /** The body is a base64 archive of up to 8 MB. */
    const val TIMEOUT_SECONDS = 90L

    private const val ANSWER_BYTES = 64L * 1_024

    /** The system property that points uploads at another server, e.g. a replacement on this machine. */
    const val BASE_PROPERTY = "bradania.diagnostics.base"

    /**
     * trimEnd keeps exactly one slash before the path.
     */
    val ENDPOINT: String
        get() = (System.getProperty(BASE_PROPERTY) ?: "https://upload.example").trimEnd('/') + "/api/diagnostics"

    /** A receipt has this exact shape; anything else is a broken answer. */
    private val RECEIPT = Regex("R-[2-9A-HJKMNP-TV-Z]{6}")

    private val JSON = "application/json".toMediaType()

    internal val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .callTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    /** Failure carries no server body. */
    sealed interface Failure {

        /** The archive is bigger than any accepted upload. */
        data object TooLarge : Failure

        /** No network, a timeout, an empty archive, or any other sending error. */
        data object Unreachable : Failure

        /** The server answered, but without a valid receipt. */
        data class Refused(val status: Int) : Failure
    }

    /** What the finished screen can claim: a receipt exists, or it does not. */
    sealed interface Outcome {
        data class Sent(val receipt: String) : Outcome
        data class Failed(val failure: Failure) : Outcome
    }

    /** What the person wrote: a note and a contact, both optional. */
    data class Message(val note: String = "", val contact: String = "")

    /** Describes the sending app and device. */
    data class Sender(
        val platform: String,
        val os: String,
        val locale: String,
        val appVersion: String = "1.0.5",
        val build: String = "6",
    )

    /** Server name of the current edition. */
    val EDITION: String get() = BradaniaEdition.current.serverName

    /**
     * The support page code for the locale, or else its language tag
     * clipped to 24 characters.
     */
    fun localeCode(locale: Locale): String = SupportLinks.pageCode(locale) ?: locale.toLanguageTag().take(24)

    /** The JSON fields, with the archive appended as a base64 string. */
    fun body(zip: ByteArray, message: Message, sender: Sender): ByteArray {
        // JSONObject.toString always ends with a closing brace; it is dropped so the zip field can
        // be written as raw bytes rather than escaped inside a JSON string.
        val fields = JSONObject()
            .put("edition", EDITION)
            .put("platform", sender.platform)
            .put("appVersion", sender.appVersion)
            .put("build", sender.build)
            .put("os", sender.os)
            .put("locale", sender.locale)
            .put("note", clipped(message.note, MAX_NOTE_CHARACTERS))
            .put("contact", clipped(message.contact, MAX_CONTACT_CHARACTERS))
            .toString()
            // Drops the closing brace so the zip field can be appended.
            .dropLast(1)
        val base64 = Base64.getEncoder().encode(zip)
        // The two literals add 10 bytes, within the 16 spare, so the buffer never grows. An 8 MiB
        // archive gives 11,184,812 base64 bytes.
        val out = ByteArrayOutputStream(fields.toByteArray().size + base64.size + 16)
        out.write(fields.toByteArray())
        out.write(",\"zip\":\"".toByteArray())
        // The standard Base64 alphabet has no quote or backslash, so the bytes need no JSON
        // escaping.
        out.write(base64)
        out.write("\"}".toByteArray())
        return out.toByteArray()
    }

    /**
     * Trims first, so surrounding whitespace never counts toward the limit.
     */
    fun clipped(text: String, limit: Int): String = limited(text.trim(), limit)

    fun limited(text: String, limit: Int): String = if (text.codePointCount(0, text.length) <= limit) {
        text
    } else {
        // Offsets count code points, so a surrogate pair is never split. With limit 2, "a😀b"
        // becomes "a😀", which is 3 chars.
        text.substring(0, text.offsetByCodePoints(0, limit))
    }

    fun request(body: ByteArray, endpoint: String = ENDPOINT): Request = Request.Builder()
        .url(endpoint)
        .header("X-Bradania-Client", ZoteroConfig.CLIENT_HEADER)
        .post(body.toRequestBody(JSON))
        .build()

    /** The receipt in a server answer, or null if it is missing or malformed. */
    fun receipt(body: String): String? =
        (runCatching { JSONObject(body).opt("receipt") }.getOrNull() as? String)?.takeIf { it.matches(RECEIPT) }

    /** Sent only for a 200 that carries a valid receipt. */
    fun outcome(status: Int, body: String): Outcome = receipt(body)
        .takeIf { status == 200 }
        ?.let<String, Outcome> { Outcome.Sent(it) }
        ?: Outcome.Failed(Failure.Refused(status))

    /** Posts a request; [send] takes a replacement. */
    fun interface Transport {
        // A replacement may throw IOException; send turns it into Unreachable.
        @Throws(IOException::class)
        fun post(request: Request): Answer
    }

    data class Answer(val status: Int, val body: String)

    private val okHttp = Transport { request ->
        http.newCall(request).execute().use { response ->
            Answer(response.code, response.peekBody(ANSWER_BYTES).string())
        }
    }

    /**
     * Runs on the IO dispatcher.
     */
    suspend fun send(
        zip: File,
        message: Message,
        sender: Sender,
        endpoint: String = ENDPOINT,
        transport: Transport = okHttp,
    ): Outcome = withContext(Dispatchers.IO) {
        val size = zip.length()
        when {
            // An empty archive is reported as Unreachable, not as a separate failure.
            size == 0L -> Outcome.Failed(Failure.Unreachable)
            // Checked before readBytes, so an oversized file is never loaded. An archive of
            // exactly 8,388,608 bytes is still sent.
            size > MAX_ZIP_BYTES -> Outcome.Failed(Failure.TooLarge)
            else -> try {
                // Reading the file is inside the try, so a read error also becomes Unreachable.
                val answer = transport.post(request(body(zip.readBytes(), message, sender), endpoint))
                outcome(answer.status, answer.body)
            } catch (cancelled: CancellationException) {
                // Cancellation must propagate rather than become a failure.
                throw cancelled
            } catch (e: Exception) {
                // UnknownHostException, SocketTimeoutException, TLS failure and
                // anything else thrown by the stack below.
                Outcome.Failed(Failure.Unreachable)
            }
        }
    }

    /** Short log text for a failure; no server body is included. */
    fun logDetail(failure: Failure, bytes: Long): String = when (failure) {
        Failure.Unreachable -> "unreachable"
        Failure.TooLarge -> "too large ($bytes bytes)"
        is Failure.Refused -> "status ${failure.status}"
    }
}
