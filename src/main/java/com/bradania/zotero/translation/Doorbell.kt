package com.bradania.zotero.translation

import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * The doorbell: the Reader asks the app to translate a document by posting a
 * small sealed payload to the doorbell endpoint, and the app answers with a
 * sealed receipt in the same room.
 *
 * The room name is derived from the paired device key, so the server only sees
 * that name and ciphertext.
 */
object Doorbell {
    /**
     * 900,000 ms is 15 minutes. The 10-minute heartbeat interval below is shorter than this
     * window.
     */
    const val AWAKE_WINDOW_MS = 900_000L
    const val HEARTBEAT_INTERVAL_MS = 600_000L

    /** HMAC label the room name is derived with. */
    const val LABEL = "bradania.doorbell.v1"

    /** The room name: hex HMAC-SHA256 of [LABEL] under the pairing key. */
    fun room(pairingKey: ByteArray): String {
        // A new Mac is created per call because Mac instances hold state and are not thread-safe.
        val mac = javax.crypto.Mac.getInstance("HmacSHA256").apply {
            init(javax.crypto.spec.SecretKeySpec(pairingKey, "HmacSHA256"))
        }
        // Each byte becomes two hex digits, so the 32-byte MAC gives a 64-character name.
        return mac.doFinal(LABEL.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * trimEnd keeps a trailing slash on the base from producing "//api".
     */
    val ENDPOINT = "${"https://doorbell.example".trimEnd('/')}/api/doorbell"

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /**
     * The client is built lazily on the first network call and shared by all posts and reads.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /** The paired key; absent before pairing. */
    var pairedKey: () -> ByteArray? = { null }

    /**
     * Whether ringing is allowed right now. Starts closed, so a call before it
     * is wired rings nothing.
     */
    var mayRing: () -> Boolean = { false }

    /** Rings only with a 32-byte paired key and while [mayRing] allows it. */
    fun ringIfAllowed(ring: Ring, endpoint: String = ENDPOINT): Boolean {
        val key = pairedKey() ?: return false
        // The key size is checked before mayRing, so mayRing is not consulted when the key is not
        // 32 bytes.
        if (key.size == 32 && mayRing()) return ring(key, ring, endpoint)
        return false
    }

    /**
     * The ring goes under field "up" and the receipt under "down", both in the same room.
     */
    private const val TEXT = "up"
    private const val OP = "translate"

    /** A translate request: which document, into which language. */
    data class Ring(
        val documentId: String,
        val language: String,
        val wants: Int = 0,
        /** Unix milliseconds; 0 when the ring carries none. */
        val at: Long = 0,
    )

    /** What the app reports back. */
    data class Receipt(
        val done: Int,
        val error: String? = null,
        /** Unix milliseconds; 0 if the sender didn't stamp it. */
        val at: Long = 0,
        /** Just a heartbeat, not a negative receipt. */
        val beat: Boolean = false,
        /** Work still underway, not a finished answer. */
        val working: Boolean = false,
    )

    /** Seal one into the bytes the server stores. */
    fun sealRing(key: ByteArray, ring: Ring, now: Long = System.currentTimeMillis()): String =
        base64(
            Envelope.seal(
                key,
                JSONObject()
                    .put("op", OP)
                    .put("documentId", ring.documentId)
                    .put("language", ring.language)
                    .put("wants", ring.wants)
                    .put("at", now)
                    .toString()
                    .toByteArray(),
            ),
        )

    fun openRing(key: ByteArray, sealed: String): Ring? {
        val json = open(key, sealed) ?: return null
        val documentId = json.optString("documentId")
        val language = json.optString("language")
        /**
         * A payload that opens under the key but lacks op "translate", such as a sealed receipt,
         * is not taken as a ring. A missing documentId or language reads as "" and is rejected as
         * blank.
         */
        if (json.optString("op") != OP || documentId.isBlank() || language.isBlank()) return null
        return Ring(documentId, language, wants = json.optInt("wants", 0), at = json.optLong("at", 0))
    }

    fun sealReceipt(key: ByteArray, receipt: Receipt, now: Long = System.currentTimeMillis()): String {
        // The stamp is the sealing time; receipt.at is not sent. Flags that are false or null are
        // left out, so a plain receipt carries only done and at.
        val json = JSONObject().put("done", receipt.done).put("at", now)
        receipt.error?.let { json.put("error", it) }
        if (receipt.beat) json.put("beat", true)
        if (receipt.working) json.put("working", true)
        return base64(Envelope.seal(key, json.toString().toByteArray()))
    }

    fun openReceipt(key: ByteArray, sealed: String): Receipt? {
        val json = open(key, sealed) ?: return null
        // Without a count this is no receipt.
        if (!json.has("done")) return null
        return Receipt(
            done = json.optInt("done"),
            error = json.optString("error").takeIf { it.isNotBlank() },
            at = json.optLong("at", 0),
            beat = json.optBoolean("beat", false),
            working = json.optBoolean("working", false),
        )
    }

    /**
     * Lets a ring be matched to its receipt: the first 16 hex characters of the
     * SHA-256 of the sealed ring.
     */
    fun ringId(sealed: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(sealed.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(16)

    /** Posts a sealed ring into the room; `false` when the post fails. */
    fun ring(key: ByteArray, ring: Ring, endpoint: String = ENDPOINT): Boolean =
        post(
            JSONObject()
                .put("room", room(key))
                .put(TEXT, sealRing(key, ring)),
            endpoint,
        )

    /** Posts a sealed receipt into the room; `false` when the post fails. */
    fun report(key: ByteArray, receipt: Receipt, endpoint: String = ENDPOINT): Boolean =
        post(
            JSONObject()
                .put("room", room(key))
                .put(DOWN, sealReceipt(key, receipt)),
            endpoint,
        )

    private const val DOWN = "down"

    data class State(
        val ring: Ring?,
        val receipt: Receipt?,
        /** Matches a ring to its receipt. */
        val ringId: String? = null,
        /** The server's `upAt` stamp. */
        val ringAt: String? = null,
        val receiptAt: String? = null,
    )

    /** One room read, without the key: the ring's id, its stamp, and whether it was answered. */
    fun peek(room: String, endpoint: String = ENDPOINT): Peek? {
        val json = fetchRoom(room, endpoint) ?: return null
        /**
         * The sealed text is hashed without being opened, so the key is not needed.
         */
        val up = textOrNull(json, TEXT)
        return Peek(
            ringId = up?.let(::ringId),
            ringAt = textOrNull(json, "upAt"),
            answered = textOrNull(json, DOWN) != null,
        )
    }

    /** Read the room back and open what it holds. */
    fun read(key: ByteArray, endpoint: String = ENDPOINT): State? {
        val json = fetchRoom(room(key), endpoint) ?: return null
        // A value that will not open reads as no ring / no receipt.
        val ring = textOrNull(json, TEXT)?.let { openRing(key, it) }
        // The receipt opens independently of the ring, so a room can yield a receipt with no
        // readable ring, or the reverse.
        val receipt = textOrNull(json, DOWN)?.let { openReceipt(key, it) }
        // The ring id hashes the sealed text exactly as read back, so it equals the ringId that
        // peek gives for the same room.
        return State(
            ring = ring,
            receipt = receipt,
            ringId = if (ring != null) textOrNull(json, TEXT)?.let(::ringId) else null,
            ringAt = if (ring != null) textOrNull(json, "upAt") else null,
            receiptAt = if (receipt != null) textOrNull(json, "downAt") else null,
        )
    }

    /** A room read: the ring's id, and whether it has been answered. */
    data class Peek(val ringId: String?, val ringAt: String?, val answered: Boolean)

    /** The GET shared by [read] and [peek]; `null` on any failure. */
    private fun fetchRoom(room: String, endpoint: String): JSONObject? {
        /**
         * Names from room() are lowercase hex, so they need no escaping in the query string.
         */
        val request =
            Request.Builder().url("$endpoint?room=$room").get().build()
        return runCatching {
            client.newCall(request).execute().use {
                // A non-2xx status gives null. An empty or non-JSON body makes JSONObject throw,
                // and runCatching turns that into null.
                if (it.isSuccessful) JSONObject(it.body?.string().orEmpty()) else null
            }
        }.getOrNull()
    }

    /**
     * A field that is present but `null` reads as absent, never as the word
     * "null" that a plain [JSONObject.optString] hands back; blank reads as absent too.
     */
    private fun textOrNull(json: JSONObject, name: String): String? =
        if (json.isNull(name)) null else json.optString(name).takeIf { it.isNotBlank() }

    private fun post(body: JSONObject, endpoint: String): Boolean {
        val request = Request.Builder()
            .url(endpoint)
            .post(body.toString().toRequestBody(JSON))
            .build()
        // Network errors and timeouts are caught and report as false, the same as a non-2xx reply.
        return runCatching { client.newCall(request).execute().use { it.isSuccessful } }
            .getOrDefault(false)
    }

    private fun open(key: ByteArray, sealed: String): JSONObject? {
        // Invalid Base64 throws IllegalArgumentException, which becomes null here.
        val bytes = runCatching { Base64.getDecoder().decode(sealed) }.getOrNull() ?: return null
        val plain = Envelope.open(key, bytes) ?: return null
        // Kotlin's String(ByteArray) decodes UTF-8, matching the toByteArray() used when sealing.
        return runCatching { JSONObject(String(plain)) }.getOrNull()
    }

    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
