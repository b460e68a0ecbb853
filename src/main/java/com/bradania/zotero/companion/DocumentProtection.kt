package com.bradania.zotero.companion

import java.security.MessageDigest

/**
 * The hashing steps the Office and ODF password formats share ([MS-OFFCRYPTO] key derivation,
 * ODF start keys and checksums).
 */
internal object DocumentProtection {

    /** The [algorithm] digest of [parts], one after another. */
    fun digest(algorithm: String, vararg parts: ByteArray): ByteArray {
        val md = MessageDigest.getInstance(algorithm)
        parts.forEach(md::update)
        return md.digest()
    }

    /** The Java digest name for an Office `hashAlgorithm` value, or null for one this reader lacks. */
    fun digestName(name: String?): String? = when (name?.uppercase()) {
        "SHA1", "SHA-1" -> "SHA-1"
        "SHA256", "SHA-256" -> "SHA-256"
        "SHA384", "SHA-384" -> "SHA-384"
        "SHA512", "SHA-512" -> "SHA-512"
        "MD5" -> "MD5"
        else -> null
    }

    /**
     * The iterated password hash: H0 = H(salt + password as UTF-16LE), then [spins] times
     * H = H(iteration as little-endian int + H).
     */
    fun spunHash(hash: String, salt: ByteArray, password: String, spins: Int): ByteArray {
        val md = MessageDigest.getInstance(hash)
        md.update(salt)
        var h = md.digest(password.toByteArray(Charsets.UTF_16LE))
        for (i in 0 until spins) {
            md.update(le32(i))
            h = md.digest(h)
        }
        return h
    }

    /** [bytes] cut to [size], or filled up to it with [pad]. */
    fun fit(bytes: ByteArray, size: Int, pad: Int): ByteArray =
        ByteArray(size) { if (it < bytes.size) bytes[it] else pad.toByte() }

    /** [value] as four little-endian bytes. */
    fun le32(value: Int): ByteArray = ByteArray(4) { (value ushr (8 * it)).toByte() }

    /** Whether [a] and [b] are equal, in time that does not tell where they differ. */
    fun same(a: ByteArray, b: ByteArray): Boolean = MessageDigest.isEqual(a, b)
}
