package com.bradania.zotero.companion

import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.HashMap
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.experimental.xor
import org.w3c.dom.Element

/**
 * The two encryptions of an ODF file: one protects single parts inside the
 * package, as the manifest lists them; the other hides the whole package
 * behind a password.
 */
object OdfEncryption {

    /** The manifest path of a package that is encrypted as a whole. */
    const val WHOLESOME_PART = "encrypted-package"

    /** Where an ODF package records how its parts are held. */
    const val MANIFEST = "META-INF/manifest.xml"

    // AES-GCM nonce and authentication tag lengths, in bytes.
    private const val GCM_IV = 12
    private const val GCM_TAG = 16

    // The costly step of either key. Bounded, because the file names its own.
    private const val MAX_ITERATIONS = 20_000_000
    private const val MAX_ARGON2_KIB = 1 shl 20 // 1 GiB
    private const val MAX_PART_BYTES = 256L shl 20

    /** How one encrypted part of the package is protected. */
    class Part(
        val size: Long,
        private val checksumType: String,
        private val checksum: ByteArray,
        private val cipher: String,
        private val iv: ByteArray,
        private val startKeyHash: String,
        private val keySize: Int,
        private val iterations: Int,
        private val salt: ByteArray,
    ) {

        private fun cipherOf(transformation: String, algorithm: String, key: ByteArray): Cipher =
            Cipher.getInstance(transformation).apply {
                // Inside apply a bare `iv` would be the cipher's own (still null) IV.
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key, algorithm), IvParameterSpec(this@Part.iv))
            }

        /** The part's plain bytes, or throws rather than handing on nonsense. */
        fun decrypt(encrypted: ByteArray, password: String?): ByteArray {
            // false means no password was given; a given password that fails throws with true.
            if (password == null) throw PasswordRequiredException(false)
            val key = partKey(startKeyHash, password, salt, iterations, keySize)
            // part() only ever produces "AES" or "Blowfish", so anything else here is Blowfish.
            val part = if (cipher == "AES") {
                // CBC needs whole 16-byte blocks and a 16-byte IV. Checking first turns malformed
                // input into an unreadable-document error instead of a cipher exception.
                if (encrypted.isEmpty() || encrypted.size % 16 != 0 || iv.size != 16) {
                    throw UnreadableDocumentException("an encrypted part of ${encrypted.size} bytes")
                }
                val padded = cipherOf("AES/CBC/NoPadding", "AES", key).doFinal(encrypted)
                // A wrong password decrypts to padding that does not close.
                val pad = padded.last().toInt() and 0xff
                // Only the last byte is checked. A wrong password still passes this about one time
                // in 16, which the checksum below catches.
                if (pad !in 1..16) throw PasswordRequiredException(true)
                padded.copyOf(padded.size - pad)
            } else {
                // Blowfish is CFB with an 8-byte initialisation vector and no padding.
                if (iv.size != 8) {
                    throw UnreadableDocumentException("an initialisation vector of ${iv.size} bytes")
                }
                cipherOf("Blowfish/CFB/NoPadding", "Blowfish", key).doFinal(encrypted)
            }
            // The digest of the first kilobyte is what says the key was the right one.
            val prefix = part.copyOf(minOf(1024, part.size))
            // The checksum is over the compressed bytes and is compared before inflating, so a
            // wrong key is reported as a password error rather than as bad data.
            if (!DocumentProtection.same(DocumentProtection.digest(checksumType, prefix), checksum)) {
                throw PasswordRequiredException(true)
            }
            return inflate(part, size)
        }
    }

    /**
     * The encrypted parts a manifest lists, or none when it mentions no
     * encryption data at all.
     */
    fun partsOf(bytes: ByteArray): Map<String, Part> {
        val text = String(bytes, Charsets.UTF_8)
        // Without this marker nothing in the manifest is encrypted, so parsing is skipped.
        if (!text.contains("encryption-data")) return emptyMap()
        // A plain DOCTYPE declaration is dropped before the manifest is parsed.
        val stripped = text.replaceFirst(Regex("<!DOCTYPE[^>\\[]*>"), "")
        return parts(
            try {
                XmlParts.dom(stripped.toByteArray())
            } catch (error: Exception) {
                throw UnreadableDocumentException("the manifest does not parse", error)
            },
        )
    }

    /** The encrypted parts an ODF manifest lists, by their full path. */
    fun parts(manifest: Element): Map<String, Part> {
        val parts = HashMap<String, Part>()
        for (entry in XmlParts.children(manifest)) {
            if (with(XmlParts) { entry.local } != "file-entry") continue
            val path = XmlParts.attr(entry, "full-path") ?: continue
            val data = XmlParts.child(entry, "encryption-data") ?: continue
            // If a path appears twice, the later entry replaces the earlier.
            parts[path] = part(entry, data)
        }
        return parts
    }

    private fun part(entry: Element, data: Element): Part {
        // A missing algorithm becomes "", which falls through to the unknown-cipher error below.
        val cipher = XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "algorithm-name") } ?: ""
        val derivation = XmlParts.child(data, "key-derivation")
            ?: throw UnreadableDocumentException("no key derivation")
        val algorithm = XmlParts.attr(derivation, "key-derivation-name") ?: ""
        if (!algorithm.equals("PBKDF2", ignoreCase = true)) {
            throw UnreadableDocumentException("key derivation ${algorithm.substringAfterLast(':')}")
        }
        // OpenOffice's spelling of the same Blowfish is treated as Blowfish.
        val blowfish = cipher.equals("Blowfish CFB", ignoreCase = true) ||
            cipher.endsWith("#blowfish")
        val algorithmName = when {
            cipher.endsWith("#aes256-cbc") -> "AES"
            blowfish -> "Blowfish"
            else -> throw UnreadableDocumentException("cipher ${cipher.substringAfterLast('#')}")
        }
        val startKey = XmlParts.child(data, "start-key-generation")
            ?.let { XmlParts.attr(it, "start-key-generation-name") }
        val checksumType = XmlParts.attr(data, "checksum-type") ?: ""
        return Part(
            size = XmlParts.attr(entry, "size")?.toLongOrNull()
                ?.takeIf { it in 0..MAX_PART_BYTES }
                ?: throw UnreadableDocumentException("no size for an encrypted part"),
            checksumType = when {
                checksumType.endsWith("#sha256-1k") -> "SHA-256"
                checksumType.equals("SHA1/1K", ignoreCase = true) ||
                    checksumType.endsWith("#sha1-1k") -> "SHA-1"
                else -> throw UnreadableDocumentException("checksum $checksumType")
            },
            checksum = base64(XmlParts.attr(data, "checksum")),
            cipher = algorithmName,
            iv = base64(XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "initialisation-vector") }),
            startKeyHash = when {
                // A manifest without start-key generation is taken to use SHA-1.
                startKey == null || startKey.equals("SHA1", ignoreCase = true) ||
                    startKey.endsWith("#sha1") -> "SHA-1"
                startKey.endsWith("#sha256") -> "SHA-256"
                else -> throw UnreadableDocumentException("start key $startKey")
            },
            keySize = XmlParts.attr(derivation, "key-size")?.toIntOrNull()?.takeIf { it in 8..64 }
                ?: if (algorithmName == "AES") 32 else 16,
            iterations = XmlParts.attr(derivation, "iteration-count")?.toIntOrNull()
                ?.takeIf { it in 1..MAX_ITERATIONS }
                ?: throw UnreadableDocumentException("iteration count"),
            salt = base64(XmlParts.attr(derivation, "salt")),
        )
    }

    /**
     * Decrypts and inflates the `encrypted-package` entry that the manifest
     * describes.
     */
    fun decryptPackage(manifestBytes: ByteArray?, encrypted: ByteArray, password: String?): ByteArray {
        val manifest = manifestBytes ?: throw UnreadableDocumentException("no manifest")
        val parsed = try {
            XmlParts.dom(manifest)
        } catch (error: Exception) {
            throw UnreadableDocumentException("the manifest does not parse", error)
        }
        // Only the first entry for the package is read.
        val entry = XmlParts.children(parsed).firstOrNull { element ->
            with(XmlParts) { element.local } == "file-entry" &&
                XmlParts.attr(element, "full-path") == WHOLESOME_PART
        } ?: throw UnreadableDocumentException("the package is not in the manifest")
        val data = XmlParts.child(entry, "encryption-data")
            ?: throw UnreadableDocumentException("no encryption data for the package")
        val cipher = XmlParts.child(data, "algorithm")?.let { XmlParts.attr(it, "algorithm-name") } ?: ""
        val derivation = XmlParts.child(data, "key-derivation")
            ?: throw UnreadableDocumentException("no key derivation")
        val startKey = XmlParts.child(data, "start-key-generation")
            ?.let { XmlParts.attr(it, "start-key-generation-name") } ?: ""
        // Only AES-256-GCM over an Argon2id key from a SHA-256 start key is read.
        if (!cipher.endsWith("#aes256-gcm")) {
            throw UnreadableDocumentException("cipher ${cipher.substringAfterLast('#')}")
        }
        val algorithm = XmlParts.attr(derivation, "key-derivation-name") ?: ""
        if (!algorithm.endsWith(":argon2id")) {
            throw UnreadableDocumentException("key derivation ${XmlParts.attr(derivation, "key-derivation-name")}")
        }
        if (!startKey.endsWith("#sha256")) {
            throw UnreadableDocumentException("start key $startKey")
        }

        // Bounded costs: refuse anything else rather than sit still computing.
        val passes = XmlParts.attr(derivation, "argon2-iterations")?.toIntOrNull()?.takeIf { it in 1..64 }
            ?: throw UnreadableDocumentException("Argon2 passes")
        val memoryKib = XmlParts.attr(derivation, "argon2-memory")?.toIntOrNull()
            ?.takeIf { it in 8..MAX_ARGON2_KIB }
            ?: throw UnreadableDocumentException("Argon2 memory")
        val lanes = XmlParts.attr(derivation, "argon2-lanes")?.toIntOrNull()
            ?.takeIf { it in 1..64 && memoryKib >= it * 8 }
            ?: throw UnreadableDocumentException("Argon2 lanes")
        val salt = base64(XmlParts.attr(derivation, "salt"))
        val size = XmlParts.attr(entry, "size")?.toLongOrNull()
            ?.takeIf { it in 0..MAX_PART_BYTES }
            ?: throw UnreadableDocumentException("no size for the package")
        // A package of at least 28 bytes can hold the nonce and the tag.
        if (encrypted.size < GCM_IV + GCM_TAG) {
            throw UnreadableDocumentException("the package is cut short")
        }
        // The password is asked for only after the manifest is found readable.
        if (password == null) throw PasswordRequiredException(false)

        // Argon2id runs over the SHA-256 of the UTF-8 password, not over the password itself.
        val record = DocumentProtection.digest(
            "SHA-256",
            password.toByteArray(Charsets.UTF_8),
        )
        val key = Argon2id.hash(record, salt, passes, memoryKib, lanes, 32)
        val decryptor = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(
                javax.crypto.Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(GCM_TAG * 8, encrypted, 0, GCM_IV),
            )
        }
        val zipped = try {
            // The ciphertext and its 16-byte tag follow the nonce. GCM decryption returns nothing
            // until the tag verifies.
            decryptor.doFinal(encrypted, GCM_IV, encrypted.size - GCM_IV)
        } catch (_: AEADBadTagException) {
            // A failing tag is taken for a wrong password.
            throw PasswordRequiredException(true)
        }
        return inflate(zipped, size)
    }

    private fun base64(value: String?): ByteArray {
        // A missing value fails at !! and is reported as the same not-base64 error. Surrounding
        // whitespace is ignored.
        return runCatching { Base64.getDecoder().decode(value!!.trim()) }.getOrElse {
            throw UnreadableDocumentException("a protection value is not base64")
        }
    }

    /** The key standing behind a password is the start key PBKDF2 is run over. */
    fun partKey(
        startKeyHash: String,
        password: String,
        salt: ByteArray,
        iterations: Int,
        keySize: Int,
    ): ByteArray {
        val digest = DocumentProtection.digest(
            startKeyHash,
            password.toByteArray(Charsets.UTF_8),
        )
        return pbkdf2HmacSha1(digest, salt, iterations, keySize)
    }

    /** The RFC 8018 PBKDF2 derivation with HMAC-SHA1, written out. */
    fun pbkdf2HmacSha1(password: ByteArray, salt: ByteArray, iterations: Int, keySize: Int): ByteArray {
        // The start-key digest, not the password text, is the HMAC key.
        val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(password, "HmacSHA1")) }
        val key = ByteArray(keySize)
        var block = 1
        var offset = 0
        while (offset < keySize) {
            mac.update(salt)
            // PBKDF2 follows the salt with the block index as a four-byte big-endian integer,
            // counting from 1.
            mac.update(DocumentProtection.le32(block).reversedArray())
            var hash = mac.doFinal()
            val derived = hash.copyOf()
            // The first HMAC is already U1, so an iteration count of 1 runs this loop zero times.
            repeat(iterations - 1) {
                hash = mac.doFinal(hash)
                for (index in derived.indices) derived[index] = (derived[index] xor hash[index])
            }
            // HMAC-SHA1 yields 20 bytes per block, so a 32-byte key takes all 20 of block 1 and 12
            // of block 2.
            val taken = minOf(derived.size, keySize - offset)
            derived.copyInto(key, offset, 0, taken)
            offset += taken
            block++
        }
        return key
    }

    /** The manifest's size for each part is what says where inflating stops. */
    private fun inflate(compressed: ByteArray, size: Long): ByteArray {
        // Parts are raw deflate streams with no zlib header or trailer.
        val inflater = Inflater(true)
        try {
            inflater.setInput(compressed)
            // The declared size is capped at MAX_PART_BYTES, so toInt cannot overflow. The initial
            // buffer is limited to 1 MiB so a large claim does not preallocate.
            val out = ByteArrayOutputStream(size.toInt().coerceAtMost(1 shl 20))
            val buffer = ByteArray(64 * 1024)
            // Looping while the output is at most the declared size lets an overlong stream run
            // one buffer past it, so the size check below rejects it instead of quietly cutting it
            // short.
            while (!inflater.finished() && out.size().toLong() <= size) {
                val n = inflater.inflate(buffer)
                // No output while input or a preset dictionary is wanted means the stream is cut
                // short; the size check below then reports it.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break
                out.write(buffer, 0, n)
            }
            if (out.size().toLong() != size) {
                throw UnreadableDocumentException(
                    "a decrypted part is ${out.size()} bytes, not $size",
                )
            }
            return out.toByteArray()
        } catch (error: DataFormatException) {
            throw UnreadableDocumentException("a decrypted part does not inflate", error)
        } finally {
            inflater.end()
        }
    }
}
