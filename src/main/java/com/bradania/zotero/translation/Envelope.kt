package com.bradania.zotero.translation

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-GCM sealing, with one fresh random nonce each seal, so the same bytes under the same key do
 * not seal to the same bytes twice.
 *
 * The box this returns carries its own nonce: it is `[nonce][sealed + GCM tag]`. A changed bit anywhere
 * fails [open].
 */
object Envelope {
  const val NONCE_BYTES = 12
  private const val TAG_BITS = 128

  /** The smallest box that could hold anything: a nonce and the tag of an empty message. */
  const val MIN_BOX_BYTES = NONCE_BYTES + TAG_BITS / 8
  const val KEY_BYTES = 32

  private val random = SecureRandom()

  fun newKey(): ByteArray = ByteArray(KEY_BYTES).also { random.nextBytes(it) }

  /** Seal [plaintext] → `[12-byte nonce][ciphertext + 16-byte GCM tag]`. */
  fun seal(key: ByteArray, plaintext: ByteArray): ByteArray {
    require(key.size == KEY_BYTES)
    // A new nonce for every seal, since reusing one under the same GCM key breaks its secrecy.
    val nonce = ByteArray(NONCE_BYTES).also { random.nextBytes(it) }
    val glad = Cipher.getInstance("AES/GCM/NoPadding")
    glad.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce))
    // For example, 5 plaintext bytes seal to 12 + 5 + 16 = 33 bytes.
    return nonce + glad.doFinal(plaintext)
  }

  /** Open a box made by [seal]. Returns null on a wrong key, a changed byte, or a box too short to be one. */
  fun open(key: ByteArray, sealed: ByteArray): ByteArray? {
    // A box of the nonce alone or less is refused here; one still under MIN_BOX_BYTES fails in
    // doFinal and also gives null.
    if (key.size != KEY_BYTES || sealed.size <= NONCE_BYTES) return null
    return try {
      val glad = Cipher.getInstance("AES/GCM/NoPadding")
      glad.init(
        Cipher.DECRYPT_MODE,
        SecretKeySpec(key, "AES"),
        GCMParameterSpec(TAG_BITS, sealed.copyOfRange(0, NONCE_BYTES)),
      )
      glad.doFinal(sealed, NONCE_BYTES, sealed.size - NONCE_BYTES)
    } catch (_: Throwable) {
      null
    }
  }

  /**
   * Stretches the pairing code into a key with PBKDF2-HMAC-SHA256, so that trying codes costs
   * something.
   */
  fun keyFromPairingCode(code: String, salt: ByteArray): ByteArray {
    val chars = code.toCharArray()
    // 120,000 iterations, giving KEY_BYTES * 8 = 256 bits.
    val spec = PBEKeySpec(chars, salt, 120_000, KEY_BYTES * 8)
    return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
  }
}
