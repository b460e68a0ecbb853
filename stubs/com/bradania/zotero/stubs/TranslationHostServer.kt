// Stands in for the PC translation host (translation/TranslationHostClient): the /bradania/v1
// routes GET capabilities, POST pair and POST call, on 127.0.0.1, with the requests and replies
// sealed in AES-256-GCM boxes ([12-byte nonce][ciphertext + tag]) under the pairing offer's key
// and then the device's own key. Its "translate" service v1 answers with the source text's words
// written backwards. The app reaches it by pairing with the QR text [offer] gives.
package com.bradania.zotero.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** A small translation host, with its pairing window open, started on a free local port. */
class TranslationHostServer(private val serviceName: String = "Desk PC") : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val random = SecureRandom()
    private val offerKey = ByteArray(32).also(random::nextBytes)

    /** Paired devices' keys by device id. */
    val devices: MutableMap<String, ByteArray> = java.util.Collections.synchronizedMap(HashMap())

    /** Each "translate" request the host opened, in arrival order. */
    val translated: MutableList<JSONObject> = java.util.Collections.synchronizedList(ArrayList())

    /** The QR text the host shows: `bradania://pair?v=1&k=…&n=…&p=…&a=127.0.0.1`. */
    val offer: String
        get() = "bradania://pair?v=1&k=" + Base64.getUrlEncoder().withoutPadding().encodeToString(offerKey) +
            "&n=" + serviceName.replace(" ", "%20") + "&p=${server.address.port}&a=127.0.0.1"

    init {
        server.createContext("/bradania/v1/") { exchange ->
            val request = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, body) = try {
                when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
                    "GET /bradania/v1/capabilities" -> 200 to JSONObject().put(
                        "services",
                        JSONArray().put(JSONObject().put("name", "translate").put("version", 1)),
                    )
                    "POST /bradania/v1/pair" -> pair(JSONObject(request))
                    "POST /bradania/v1/call" -> call(JSONObject(request))
                    else -> 404 to JSONObject().put("error", "no route")
                }
            } catch (e: Exception) {
                500 to JSONObject().put("error", e.message.orEmpty())
            }
            val bytes = body.toString().toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            exchange.close()
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun pair(body: JSONObject): Pair<Int, JSONObject> {
        val inner = open(offerKey, body.getString("sealed")) ?: return 403 to JSONObject().put("error", "not sealed with the offer")
        val id = inner.getString("id")
        val key = Base64.getMimeDecoder().decode(inner.getString("key"))
        devices[id] = key
        return 200 to JSONObject().put("sealed", seal(key, JSONObject().put("paired", id)))
    }

    private fun call(body: JSONObject): Pair<Int, JSONObject> {
        val key = devices[body.getString("device")] ?: return 403 to JSONObject().put("error", "unknown device")
        val inner = open(key, body.getString("sealed")) ?: return 403 to JSONObject().put("error", "not sealed with the device key")
        val request = inner.getJSONObject("request")
        val reply = if (inner.getString("service") == "translate" && inner.getInt("version") == 1) {
            translated += request
            JSONObject().put("text", OwnKeyLlmServer.backwards(request.getString("sourceText")))
        } else {
            JSONObject().put("error", "no service ${inner.getString("service")}.v${inner.getInt("version")}")
        }
        return 200 to JSONObject().put("sealed", seal(key, reply))
    }

    private fun seal(key: ByteArray, message: JSONObject): String {
        val nonce = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(message.toString().toByteArray()))
    }

    private fun open(key: ByteArray, sealed: String): JSONObject? = runCatching {
        val box = Base64.getMimeDecoder().decode(sealed)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, box.copyOfRange(0, 12)))
        JSONObject(cipher.doFinal(box, 12, box.size - 12).toString(Charsets.UTF_8))
    }.getOrNull()
}
