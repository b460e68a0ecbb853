package com.bradania.zotero.companion

import java.nio.ByteBuffer
import java.nio.ByteOrder
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

/**
 * Word document encryption with RC4 (CryptoAPI header).
 *
 * The password becomes a salted SHA-1 hash once, and every 512-byte block
 * derives its own RC4 key from that hash and the block's number, truncated to
 * `keySize / 8` bytes. Every block is enciphered independently.
 *
 * 40-bit RC4 (Office 97) and XOR obfuscation (Word 95 and 97) are refused.
 */
internal class DocEncryption private constructor(private val hash: ByteArray, private val keyBytes: Int) {

    /**
     * The stream with everything after the cleartext prefix deciphered; the
     * first [clear] bytes are kept as they are.
     */
    fun decrypt(stream: ByteArray, clear: Int): ByteArray {
        val result = ByteArray(stream.size)
        var offset = 0
        var block = 0
        // Blocks are numbered from byte 0 of the stream, cleartext prefix included, so block 1
        // always starts at byte 512.
        while (offset < stream.size) {
            // The last block may be shorter than 512 bytes.
            val chunk = minOf(BLOCK, stream.size - offset)
            // Every block has its own key, so a fresh cipher per block.
            rc4(block).update(stream, offset, chunk, result, offset)
            offset += chunk
            block++
        }
        // The cleartext prefix was never enciphered, so it is copied back unchanged.
        System.arraycopy(stream, 0, result, 0, minOf(clear, stream.size))
        return result
    }

    private fun rc4(block: Int): Cipher {
        val cipher = Cipher.getInstance("RC4")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(blockKey(hash, block, keyBytes), "RC4"))
        return cipher
    }

    companion object {
        /** Every block is keyed from the start; nothing crosses a block boundary. */
        private const val BLOCK = 512

        /** The leading bytes of the FIB, which are stored in the clear. */
        const val CLEAR_FIB_BYTES = 32 + 28 + 8

        /** SHA-1 of the salt followed by the password as UTF-16LE. */
        fun passwordHash(salt: ByteArray, password: String): ByteArray =
            DocumentProtection.digest("SHA-1", salt, password.toByteArray(Charsets.UTF_16LE))

        /**
         * `SHA-1(hash || blockIndex)`, the digest's first `keyBytes` bytes; a
         * 40-bit key is padded with zeros to 16 bytes.
         */
        fun blockKey(passwordHash: ByteArray, block: Int, keyBytes: Int) =
            DocumentProtection.digest("SHA-1", passwordHash, DocumentProtection.le32(block))
                .copyOf(keyBytes)
                .let { if (keyBytes == 5) it.copyOf(16) else it }

        /**
         * Reads the encryption header at the start of [table] and returns a
         * decryptor, or throws [PasswordRequiredException] when the password is
         * missing or wrong.
         */
        fun open(table: ByteArray, headerSize: Int, obfuscated: Boolean, password: String?): DocEncryption {
            if (obfuscated) {
                throw UnreadableDocumentException("XOR obfuscation (Word 95/97)")
            }
            // The version, flags and header length take the first 12 bytes.
            if (headerSize < 12 || headerSize > table.size) {
                throw UnreadableDocumentException("the encryption header is cut short")
            }
            val b = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
            val major = b.getShort(0).toInt()
            val minor = b.getShort(2).toInt()
            // Version 1.1 is the older RC4 header, refused before the CryptoAPI checks.
            if (major == 1 && minor == 1) {
                throw UnreadableDocumentException("40-bit RC4 (Office 97)")
            }
            if (minor != 2 || major !in 2..4) {
                throw UnreadableDocumentException("encryption version $major.$minor")
            }
            // The EncryptionHeader follows these 12 bytes, and the verifier follows the header.
            val length = b.getInt(8)
            val body = 12L + length
            // The header must be at least 32 bytes, and the verifier must fit behind it.
            if (length < 32 || length + 72L > table.size) {
                throw UnreadableDocumentException("the encryption header is cut short")
            }
            val flags = b.getInt(12)
            val algId = b.getInt(20)
            // A key size of 0 stands for 40 bits.
            val keySizeBits = b.getInt(28).let { if (it == 0) 40 else it }
            // CryptoAPI must be set and AES clear, so keyBytes always ends up between 5 and 16.
            if (flags and FLAG_CRYPTOAPI == 0 || flags and FLAG_AES != 0 ||
                algId != CALG_RC4 ||
                keySizeBits !in 40..128 || keySizeBits % 8 != 0
            ) {
                throw UnreadableDocumentException("encryption with cipher 0x${algId.toString(16)}")
            }

            // EncryptionVerifier: a SaltSize of 16, a 16-byte salt, the 16-byte
            // verifier, a VerifierHashSize of 20 and the 20-byte verifier hash.
            val verifier = body.toInt()
            val saltSize = b.getInt(verifier)
            val verifierHashSize = b.getInt(verifier + 4 + 16 + 16)
            if (saltSize != 16 || verifierHashSize != 20) {
                throw UnreadableDocumentException("verifier sizes")
            }
            // No password given: ask for one.
            if (password == null) {
                // False marks a missing password; a wrong one is reported with true below.
                throw PasswordRequiredException(false)
            }
            val salt = table.copyOfRange(verifier + 4, verifier + 4 + 16)
            val encryption = DocEncryption(passwordHash(salt, password), keySizeBits / 8)
            // The verifier and its hash are deciphered in sequence with one block 0 cipher.
            val cipher = encryption.rc4(0)
            // The verifier takes keystream bytes 0 to 15 and the hash 16 to 35; a new cipher for
            // the hash would restart at byte 0.
            val encryptedVerifier = cipher.update(table, verifier + 4 + 16, 16)
            val encryptedHash = cipher.update(table, verifier + 4 + 16 + 16 + 4, 20)
            // The password is right only when SHA-1 of the deciphered verifier equals the
            // deciphered hash.
            val verifierHash = DocumentProtection.digest("SHA-1", encryptedVerifier)
            if (!DocumentProtection.same(verifierHash, encryptedHash)) {
                throw PasswordRequiredException(true)
            }
            return encryption
        }

        private const val FLAG_CRYPTOAPI = 0x4
        private const val FLAG_AES = 0x20
        private const val CALG_RC4 = 0x6801
    }
}
