// Stands in for the native core `bradania_jni`: the JSON and id helpers its parts share.
package bradania.jni

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** JSON, clock and id helpers shared by the core's parts. */
internal object Wire {
    private val random = SecureRandom()

    /** Crockford base-32, the ULID alphabet. */
    private const val CROCKFORD = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"

    /** The UTF-8 bytes as a JSON object. */
    fun obj(bytes: ByteArray): JSONObject = JSONObject(String(bytes, Charsets.UTF_8))

    /** The UTF-8 bytes as a JSON array. */
    fun array(bytes: ByteArray): JSONArray = JSONArray(String(bytes, Charsets.UTF_8))

    /** A JSON value as UTF-8 bytes. */
    fun bytes(value: Any): ByteArray = value.toString().toByteArray(Charsets.UTF_8)

    /** [block]'s answer, or null when it throws: the core's way of refusing its input. */
    inline fun <T> refusing(block: () -> T): T? = try {
        block()
    } catch (e: Exception) {
        null
    }

    /** The objects of [array] (none for null), skipping entries that are not objects. */
    fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    /** The strings of [array] (none for null). */
    fun strings(array: JSONArray?): List<String> =
        if (array == null) emptyList() else (0 until array.length()).map { array.optString(it) }

    /** A deep copy of [value] through its text. */
    fun copy(value: JSONObject): JSONObject = JSONObject(value.toString())

    /** The present instant as ISO-8601 text. */
    fun now(): String = Instant.now().toString()

    /** A key-order-free text of a JSON value, for comparing contents. */
    fun canonical(value: Any?): String = when (value) {
        is JSONObject -> value.keys().asSequence().sorted()
            .joinToString(",", "{", "}") { JSONObject.quote(it) + ":" + canonical(value.opt(it)) }
        is JSONArray -> (0 until value.length()).joinToString(",", "[", "]") { canonical(value.opt(it)) }
        is String -> JSONObject.quote(value)
        is Number -> value.toDouble().let { if (it == Math.rint(it) && Math.abs(it) < 1e15) it.toLong().toString() else it.toString() }
        else -> value.toString()
    }

    /** Lowercase hex SHA-1 of [text]. */
    fun sha1(text: String): String = hex(MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8)))

    /** Lowercase hex of [bytes]. */
    fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /** A fresh ULID: 48 bits of milliseconds then 80 random bits, in Crockford base-32. */
    fun ulid(millis: Long = System.currentTimeMillis()): String {
        val out = CharArray(26)
        var time = millis
        for (i in 9 downTo 0) {
            out[i] = CROCKFORD[(time and 31).toInt()]
            time = time ushr 5
        }
        for (i in 10 until 26) out[i] = CROCKFORD[random.nextInt(32)]
        return String(out)
    }
}
