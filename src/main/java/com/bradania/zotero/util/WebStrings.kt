package com.bradania.zotero.util

import java.security.MessageDigest

// Text → ASCII helpers for the places that build URLs and HTTP headers by
// hand, and for short fingerprints of values that must never be logged whole.
private const val HEX = "0123456789ABCDEF"

// Unreserved marks per RFC 3986 §2.3.
const val UNRESERVED_MARKS = "-._~"

// Percent-encodes the UTF-8 bytes of `value`, leaving ASCII letters, digits
// and the characters in `keep` as they are.
fun percentEncode(value: String, keep: String): String {
    val out = StringBuilder()
    for (byte in value.toByteArray(Charsets.UTF_8)) {
        // Byte is signed, so the mask is needed: 0xC3 would otherwise be -61, and a negative index
        // into HEX fails.
        val c = (byte.toInt() and 0xFF).toChar()
        // Each byte is tested on its own. Every byte of a multibyte character is 0x80 or above, so
        // it fails the ASCII ranges.
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in keep) {
            out.append(c)
        } else {
            val code = c.code
            // Uppercase hex for each byte: 'é' (UTF-8 C3 A9) becomes "%C3%A9", and a space becomes
            // "%20".
            out.append('%').append(HEX[code shr 4]).append(HEX[code and 0xF])
        }
    }
    return out.toString()
}

// SHA-256 of the UTF-8 of `text`, first 8 bytes as 16 lowercase-hex chars.
fun sha256Hex16(text: String): String =
    MessageDigest.getInstance("SHA-256")
        .digest(text.toByteArray(Charsets.UTF_8))
        .take(8)
        .joinToString("") { "%02x".format(it) }

// The single User-Agent for every open-scholarly lookup, shared instead of a
// literal copy per client so they cannot drift apart.
const val LOOKUP_USER_AGENT =
    "Bradania (https://lookup.example)"
