package com.bradania.zotero.translation

import java.security.SecureRandom
import java.util.Base64

/**
 * Everything a Zotero host advertises so the plugin can find it and talk to
 * it: a random shared secret, a friendly name, and where the bridge lives.
 *
 * The secret authorizes the connection. MACs ride along only to power
 * wake-on-LAN.
 */
data class PairingOffer(
    /** 32 random bytes authorizing the connection. */
    val key: ByteArray,
    val serviceName: String,
    val port: Int,
    /** Host addresses to try. */
    val addresses: List<String> = emptyList(),
    /** MAC addresses for wake-on-LAN. */
    val macs: List<String> = emptyList(),
) {
    /** Pairing URL; the key is URL-safe base64 without padding. */
    fun encode(): String = buildString {
        // The version comes first, and decode rejects any offer whose version is not VERSION.
        append("$SCHEME?v=$VERSION")
        // Thirty-two key bytes become 43 URL-safe characters with no padding, so no '=' reaches
        // the query.
        append("&k=${base64Url(key)}")
        append("&n=${escape(serviceName)}")
        append("&p=$port")
        // Items are escaped before joining, so a comma inside an address stays part of that
        // address.
        if (addresses.isNotEmpty()) append("&a=${addresses.joinToString(",") { escape(it) }}")
        if (macs.isNotEmpty()) append("&m=${macs.joinToString(",") { escape(it) }}")
    }

    /**
     * A generated data-class equals would compare the key array by reference, so two offers with
     * the same secret would differ.
     */
    override fun equals(other: Any?): Boolean =
        other is PairingOffer &&
            key.contentEquals(other.key) &&
            serviceName == other.serviceName &&
            port == other.port &&
            addresses == other.addresses &&
            macs == other.macs

    /**
     * Only fields that equals also compares are used, so equal offers always hash equally.
     */
    override fun hashCode(): Int {
        var r = key.contentHashCode() * 31
        r += serviceName.hashCode() * 31
        r += port
        return r
    }

    companion object {
        const val SCHEME = "bradania://pair"
        const val VERSION = 1

        /** 256-bit shared secret. */
        const val KEY_BYTES = 32

        private val random = SecureRandom()

        fun newKey(): ByteArray = ByteArray(KEY_BYTES).also(random::nextBytes)

        /**
         * Parses a pairing URL made by [encode]; returns null for anything
         * that isn't a valid offer of this version.
         */
        fun decode(text: String): PairingOffer? {
            val trimmed = text.trim()
            if (!trimmed.startsWith("$SCHEME?")) return null
            val fields = trimmed.removePrefix("$SCHEME?")
                .split('&')
                .mapNotNull { pair ->
                    val i = pair.indexOf('=')
                    // Pieces with no '=' or an empty name are dropped. If a name repeats, toMap
                    // keeps the last value.
                    if (i <= 0) null else pair.substring(0, i) to pair.substring(i + 1)
                }.toMap()

            if (fields["v"]?.toIntOrNull() != VERSION) return null
            val key = fields["k"]?.let { code ->
                runCatching { Base64.getUrlDecoder().decode(code) }.getOrNull()
            } ?: return null
            // A wrong-size key is never going to authorize anything; reject it
            // here rather than carry around a secret that can only fail.
            if (key.size != KEY_BYTES) return null
            // Ports outside 1..65535 or that are not numbers reject the whole offer.
            val port = fields["p"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
            val name = fields["n"]?.let { unescape(it) }?.takeIf(String::isNotBlank) ?: return null
            return PairingOffer(
                key = key,
                serviceName = name,
                port = port,
                addresses = fields["a"]?.split(',')?.map { unescape(it) }?.filter(String::isNotBlank).orEmpty(),
                macs = fields["m"]?.split(',')?.map { unescape(it) }?.filter { WakeOnLan.parseMac(it) != null }.orEmpty(),
            )
        }

        private fun base64Url(bytes: ByteArray): String =
            Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

        /** Escape exactly the characters that would otherwise end a field. */
        internal fun escape(text: String): String = buildString {
            for (ch in text) {
                when (ch) {
                    '%' -> append("%25")
                    '&' -> append("%26")
                    '=' -> append("%3D")
                    ',' -> append("%2C")
                    ' ' -> append("%20")
                    else -> append(ch)
                }
            }
        }

        private fun unescape(text: String): String {
            // Text with no '%' is returned unchanged.
            if ('%' !in text) return text
            val out = StringBuilder(text.length)
            var i = 0
            while (i < text.length) {
                if (text[i] == '%' && i + 2 < text.length) {
                    val code = text.substring(i + 1, i + 3).toIntOrNull(16)
                    if (code != null) {
                        // Two hex digits give a value in 0..255, and it is appended as one char.
                        out.append(code.toChar())
                        i += 3
                        continue
                    }
                }
                out.append(text[i])
                i++
            }
            return out.toString()
        }
    }
}
