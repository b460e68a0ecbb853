/*
 * Turns a protected compound file into the plain package bytes. decrypt pulls both protection
 * streams out through CompoundFile, reads the little-endian version words at the start of
 * EncryptionInfo and hands off to agile or standard; isCompoundFile is a separate signature test
 * that opens no streams. Both paths validate every cipher parameter before they look at the
 * password, so a malformed file raises UnreadableDocumentException even when no password is given.
 * Each path then checks the password against stored verifiers, derives the key, and trims the
 * output to the 64-bit length stored in the first eight bytes of EncryptedPackage.
 */
package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.w3c.dom.Element

/**
 * Decrypts password-protected OOXML files. A protected file is a compound file with an
 * `EncryptionInfo` stream that describes the protection and an `EncryptedPackage` stream that
 * holds the ciphertext.
 *
 * Agile protection (version 4.4) is described in XML: the file key is unlocked via the password,
 * and the ciphertext is split into segments of 4096 bytes — each of them gets its own
 * initialization vector by hashing a four-byte index. Standard protection (versions 2.2 to 4.2)
 * uses a binary header and AES-ECB. Other cipher settings are rejected as unreadable. A missing
 * password throws PasswordRequiredException(false), a password that fails the verification hash
 * throws PasswordRequiredException(true).
 */
internal object OoxmlEncryption {

    fun isCompoundFile(bytes: ByteArray): Boolean {
        // Inputs under 8 bytes are rejected before any byte is indexed.
        if (bytes.size < 8) return false
        // Compares each signature byte with the same position in bytes, and returns false at the
        // first mismatch.
        CompoundFile.SIGNATURE.indices.all { bytes[it] == CompoundFile.SIGNATURE[it] }
            .let { if (!it) return false }
        return true
    }

    fun decrypt(container: ByteArray, password: String?): ByteArray {
        val file = CompoundFile(container)
        val info = file.stream("EncryptionInfo")
            ?: throw UnreadableDocumentException("a compound file without EncryptionInfo")
        val encrypted = file.stream("EncryptedPackage")
            ?: throw UnreadableDocumentException("no EncryptedPackage")
        // Both streams must hold at least 8 bytes: the version words and flags of EncryptionInfo
        // are read from offsets 0 to 7, and both paths read a 64-bit length at offset 0 of
        // EncryptedPackage.
        if (info.size < 8 || encrypted.size < 8) {
            throw UnreadableDocumentException("protection streams cut short")
        }
        val header = ByteBuffer.wrap(info).order(ByteOrder.LITTLE_ENDIAN)
        val major = header.getShort(0).toInt()
        val minor = header.getShort(2).toInt()
        return when {
            major == 4 && minor == 4 -> agile(info, encrypted, password)
            // Minor version 2 with major 2, 3 or 4 takes the binary path. Flag bit 0x10 is
            // rejected there before the header is parsed.
            minor == 2 && major in 2..4 -> {
                val flags = header.getInt(4)
                if (flags and 0x10 != 0) {
                    throw UnreadableDocumentException("extensible encryption")
                }
                standard(header, info, encrypted, password)
            }
            else -> throw UnreadableDocumentException("protection version $major.$minor")
        }
    }

    /** Cipher parameters for the key data and the encryption of the key itself. */
    private class Encryptor(
        val hash: String,
        val hashSize: Int,
        val keyBits: Int,
        val blockSize: Int,
        val salt: ByteArray
    )

    /**
     * Builds the cipher parameters from one XML element. Each unsupported or missing attribute
     * raises UnreadableDocumentException naming the value that was found. The cipher name is
     * compared case-insensitively, but the chaining name must match exactly.
     */
    private fun encryptor(el: Element): Encryptor {
        if (!XmlParts.attr(el, "cipherAlgorithm").equals("AES", true)) {
            throw UnreadableDocumentException("cipher ${XmlParts.attr(el, "cipherAlgorithm")}")
        }
        if (XmlParts.attr(el, "cipherChaining") != "ChainingModeCBC") {
            throw UnreadableDocumentException("chaining ${XmlParts.attr(el, "cipherChaining")}")
        }
        val hash = DocumentProtection.digestName(XmlParts.attr(el, "hashAlgorithm"))
            ?: throw UnreadableDocumentException("hash ${XmlParts.attr(el, "hashAlgorithm")}")
        /**
         * Only 128, 192 or 256 pass this check, so keyBits / 8 later yields 16, 24 or 32 bytes.
         */
        val keyBits = XmlParts.attr(el, "keyBits")?.toIntOrNull()
            ?.takeIf { it == 128 || it == 192 || it == 256 }
            ?: throw UnreadableDocumentException("key size")
        val blockSize = XmlParts.attr(el, "blockSize")?.toIntOrNull()
            ?.takeIf { it == 16 }
            ?: throw UnreadableDocumentException("block size")
        val hashSize = XmlParts.attr(el, "hashSize")?.toIntOrNull()
            ?.takeIf { it in 1..64 }
            ?: throw UnreadableDocumentException("hash size")
        return Encryptor(hash, hashSize, keyBits, blockSize, base64(el, "saltValue"))
    }

    /**
     * A missing attribute (through the !! operator) and malformed Base64 both end up as the same
     * "no name" error.
     */
    private fun base64(el: Element, name: String): ByteArray =
        runCatching { Base64.getDecoder().decode(XmlParts.attr(el, name)!!.trim()) }
            .getOrElse { throw UnreadableDocumentException("no $name") }

    /**
     * Decrypts with no padding, so the length must be a whole number of 16-byte blocks. The offset
     * and length parameters let agile decrypt a segment straight out of the package array without
     * copying it first.
     */
    private fun aesCbc(
        key: ByteArray, iv: ByteArray, data: ByteArray, offset: Int = 0, length: Int = data.size
    ): ByteArray {
        if (length % 16 != 0) {
            throw UnreadableDocumentException("encrypted data of $length bytes")
        }
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)
        )
        return cipher.doFinal(data, offset, length)
    }

    private fun agile(info: ByteArray, encrypted: ByteArray, password: String?): ByteArray {
        val root = try {
            // Skips the first 8 bytes, which hold the version words and flags, and parses the rest
            // as the XML descriptor.
            XmlParts.dom(info.copyOfRange(8, info.size))
        } catch (e: Exception) {
            throw UnreadableDocumentException("the protection descriptor does not parse", e)
        }
        val data = XmlParts.child(root, "keyData")?.let(::encryptor)
            ?: throw UnreadableDocumentException("no keyData")
        val encryptedKey = run {
            // Uses the first keyEncryptor element that has an encryptedKey child; any later ones
            // are ignored.
            val slots = XmlParts.child(root, "keyEncryptors")?.let(XmlParts::children).orEmpty()
            slots.filter { with(XmlParts) { it.local } == "keyEncryptor" }
                .mapNotNull { XmlParts.child(it, "encryptedKey") }
                .firstOrNull()
                ?: throw UnreadableDocumentException("no password key encryptor")
        }
        val secret = encryptor(encryptedKey)
        // The spin count is capped at MAX_SPINS, which bounds the hashing work before any password
        // is tried.
        val spins = XmlParts.attr(encryptedKey, "spinCount")?.toIntOrNull()
            ?.takeIf { it in 0..MAX_SPINS }
            ?: throw UnreadableDocumentException("spin count")
        if (password == null) throw PasswordRequiredException(false)
        val spun = DocumentProtection.spunHash(secret.hash, secret.salt, password, spins)
        val iv = DocumentProtection.fit(secret.salt, secret.blockSize, 0x36)

        fun derived(block: ByteArray): ByteArray =
            agileKey(secret.hash, spun, block, secret.keyBits)

        // The password is checked against a pair of verifiers: the random input and a hash of it.
        val input = aesCbc(
            derived(BLOCK_VERIFIER_INPUT), iv,
            base64(encryptedKey, "encryptedVerifierHashInput")
        ).copyOf(secret.salt.size)
        val check = aesCbc(
            derived(BLOCK_VERIFIER_VALUE), iv,
            base64(encryptedKey, "encryptedVerifierHashValue")
        )
        // The size test comes first because copyOf zero-pads a short array, and without it a
        // truncated result would be compared as padded bytes.
        if (check.size < secret.hashSize
            || !DocumentProtection.same(
                DocumentProtection.digest(secret.hash, input), check.copyOf(secret.hashSize)
            )
        ) {
            throw PasswordRequiredException(true)
        }
        // Unwraps the file key with the third derived key and cuts it to the keyData size; for
        // example, 256 bits gives 32 bytes.
        val fileKey = aesCbc(derived(BLOCK_KEY_VALUE), iv, base64(encryptedKey, "encryptedKeyValue"))
            .copyOf(data.keyBits / 8)

        // Derives an IV by hashing the keyData salt followed by the given block, then fitting the
        // result to the block size.
        fun ivOf(block: ByteArray) = DocumentProtection.fit(
            DocumentProtection.digest(data.hash, data.salt, block), data.blockSize, 0x36
        )

        // The integrity check runs only when a dataIntegrity element exists; without one,
        // decryption goes ahead unchecked.
        XmlParts.child(root, "dataIntegrity")?.let { integrity ->
            val hmacKey = aesCbc(
                fileKey, ivOf(BLOCK_HMAC_KEY), base64(integrity, "encryptedHmacKey")
            ).copyOf(data.hashSize)
            val hmacValue = aesCbc(
                fileKey, ivOf(BLOCK_HMAC_VALUE), base64(integrity, "encryptedHmacValue")
            ).copyOf(data.hashSize)
            // Builds the MAC name from the hash name with its dashes removed; for example,
            // "SHA-512" becomes "HmacSHA512".
            val mac = Mac.getInstance("Hmac" + data.hash.replace("-", ""))
            mac.init(SecretKeySpec(hmacKey, mac.algorithm))
            // The HMAC covers the whole EncryptedPackage stream, including its 8-byte length
            // prefix.
            if (!DocumentProtection.same(mac.doFinal(encrypted), hmacValue)) {
                throw UnreadableDocumentException("the protected package fails its integrity check")
            }
        }

        val total = ByteBuffer.wrap(encrypted).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        // Because total cannot exceed the ciphertext size, the toInt below cannot overflow.
        if (total < 0 || total > encrypted.size - 8) {
            throw UnreadableDocumentException("the protected package is cut short")
        }
        val out = ByteArray(total.toInt())
        var offset = 8
        var written = 0
        var segment = 0
        // Example: a total of 10000 bytes decrypts segments 0 and 1 at 4096 bytes each, then
        // segment 2, of which only 1808 bytes are kept. The loop stops as soon as written reaches
        // total.
        while (written < out.size) {
            // The last segment may be shorter than SEGMENT, but it must still be a multiple of 16.
            // It must also exist, or the package is treated as cut short.
            val length = minOf(SEGMENT, encrypted.size - offset)
            if (length <= 0 || length % 16 != 0) {
                throw UnreadableDocumentException("the protected package is cut short")
            }
            // Each segment's IV is the keyData salt hashed together with the segment index as four
            // little-endian bytes, fitted to the block size.
            val segmentIv = DocumentProtection.fit(
                DocumentProtection.digest(data.hash, data.salt, DocumentProtection.le32(segment++)),
                data.blockSize, 0x36
            )
            val plain = aesCbc(fileKey, segmentIv, encrypted, offset, length)
            val take = minOf(plain.size, out.size - written)
            plain.copyInto(out, written, 0, take)
            written += take
            offset += length
        }
        return out
    }

    /** A key derived from the spun password hash and a block key. */
    fun agileKey(hash: String, spun: ByteArray, block: ByteArray, keyBits: Int): ByteArray =
        DocumentProtection.fit(DocumentProtection.digest(hash, spun, block), keyBits / 8, 0x36)

    /** The key of a standard-protected document — SHA-1, 50,000 rounds, used with AES-ECB. */
    fun standardKey(salt: ByteArray, password: String, keyBits: Int): ByteArray {
        // base is SHA-1 of the spun hash followed by a zero counter, which gives 20 bytes.
        val base = DocumentProtection.digest(
            "SHA-1",
            DocumentProtection.spunHash("SHA-1", salt, password, STANDARD_SPINS),
            DocumentProtection.le32(0)
        )
        // Zero-extends base to 64 bytes, XORs each byte with pad, and hashes the result.
        fun block(pad: Int): ByteArray {
            val input = ByteArray(64) { i ->
                ((if (i < base.size) base[i].toInt() else 0) xor pad).toByte()
            }
            return DocumentProtection.digest("SHA-1", input)
        }
        // The two 20-byte blocks give 40 bytes, which are cut to 16, 24 or 32 for the three key
        // sizes.
        return (block(0x36) + block(0x5c)).copyOf(keyBits / 8)
    }

    private fun standard(
        header: ByteBuffer, info: ByteArray, encrypted: ByteArray, password: String?
    ): ByteArray {
        // The header size is read at offset 8, and the header itself starts at offset 12. Example:
        // with a size of 32, the salt size is read at 44, the salt is bytes 48 to 63, the verifier
        // is 64 to 79, the hash size is at 80, and the hash is 84 to 115, so info needs at least
        // 116 bytes.
        val size = header.getInt(8)
        if (size < 32 || size + 84L > info.size) {
            throw UnreadableDocumentException("the protection header is cut short")
        }
        val algorithm = header.getInt(20)
        val hash = header.getInt(24)
        val keyBits = header.getInt(28)
        // A hash id of 0 is accepted in the same way as the SHA-1 id.
        if (algorithm !in setOf(ALG_AES_128, ALG_AES_192, ALG_AES_256)
            || hash != ALG_SHA1 && hash != 0
            || keyBits !in setOf(128, 192, 256)
        ) {
            throw UnreadableDocumentException(
                "standard protection with cipher 0x${algorithm.toString(16)}"
            )
        }
        // The key info follows the header and contains the salt and both verifiers.
        val at = size
        if (header.getInt(at + 12) != 16) {
            throw UnreadableDocumentException("salt size")
        }
        val salt = info.copyOfRange(at + 16, at + 32)
        val verifier = info.copyOfRange(at + 32, at + 48)
        val verifierHashSize = header.getInt(at + 48)
        val verifierHash = info.copyOfRange(at + 52, at + 84)
        if (verifierHashSize != 20) {
            throw UnreadableDocumentException("verifier hash size")
        }
        if (password == null) throw PasswordRequiredException(false)
        val key = standardKey(salt, password, keyBits)
        // ECB needs no IV, and each doFinal resets the cipher, so this one instance decrypts the
        // verifier, the verifier hash and the package in turn.
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        val check = cipher.doFinal(verifier)
        val checks = cipher.doFinal(verifierHash)
        // The decrypted verifier hash is 32 bytes; only its first 20 are compared with SHA-1 of
        // the decrypted verifier.
        if (!DocumentProtection.same(DocumentProtection.digest("SHA-1", check), checks.copyOf(20))) {
            // A verifier that does not match its hash means the password is wrong.
            throw PasswordRequiredException(true)
        }
        val total = ByteBuffer.wrap(encrypted).order(ByteOrder.LITTLE_ENDIAN).getLong(0)
        // Rounds the ciphertext down to whole 16-byte blocks. For example, 1000 bytes after the
        // prefix gives 992, and total must not exceed that.
        val available = (encrypted.size - 8) and 0xf.inv()
        if (total < 0 || total > available) {
            throw UnreadableDocumentException("the protected package is cut short")
        }
        val plain = cipher.doFinal(encrypted, 8, available)
        return plain.copyOf(total.toInt())
    }

    // --- Cryptographic constants of the format. -----------------------

    private val BLOCK_VERIFIER_INPUT = bytes(0xfe, 0xa7, 0xd2, 0x76, 0x3b, 0x4b, 0x9e, 0x79)
    /**
     * These 8-byte block keys are passed to agileKey or ivOf, one block for each derived key or
     * IV.
     */
    private val BLOCK_VERIFIER_VALUE = bytes(0xd7, 0xaa, 0x0f, 0x6d, 0x30, 0x61, 0x34, 0x4e)
    private val BLOCK_KEY_VALUE = bytes(0x14, 0x6e, 0x0b, 0xe7, 0xab, 0xac, 0xd0, 0xd6)
    private val BLOCK_HMAC_KEY = bytes(0x5f, 0xb2, 0xad, 0x01, 0x0c, 0xb9, 0xe1, 0xf6)
    private val BLOCK_HMAC_VALUE = bytes(0xa0, 0x67, 0x7f, 0x02, 0xb2, 0x2c, 0x84, 0x33)

    /**
     * Values above 0x7f become negative bytes through toByte, which keeps the same bit pattern.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private const val SEGMENT = 4096
    private const val STANDARD_SPINS = 50000
    private const val MAX_SPINS = 10_000_000
    /**
     * These ids are compared with the algorithm field at offset 20 of the binary header.
     */
    private const val ALG_AES_128 = 0x660e
    private const val ALG_AES_192 = 0x660f
    private const val ALG_AES_256 = 0x6610
    private const val ALG_SHA1 = 0x8004
}
