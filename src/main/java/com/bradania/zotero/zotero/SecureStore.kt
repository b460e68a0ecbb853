package com.bradania.zotero.zotero

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals short secrets (API keys, passwords, sessions) with AES-GCM under a key the app keeps in
 * its own no-backup folder, so a copied preferences file alone does not give them away.
 */
object SecureStore {

    private const val KEY_FILE = "secure_store.key"
    private const val IV_BYTES = 12
    private const val TAG_BITS = 128

    @Volatile
    private var key: SecretKey? = null

    /** Loads the app's key, making it on first use. Repeat calls are no-ops. */
    @Synchronized
    fun init(context: Context) {
        if (key != null) return
        val file = File(context.applicationContext.noBackupFilesDir, KEY_FILE)
        key = if (file.length() == 32L) {
            SecretKeySpec(file.readBytes(), "AES")
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { file.writeBytes(it.encoded) }
        }
    }

    /** [plain] sealed as Base64 text: a random IV followed by the ciphertext. */
    fun encrypt(plain: String): String {
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, checkNotNull(key) { "SecureStore.init was not called" }, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /** The text [sealed] holds; empty when it can't be opened (another key, or not sealed here). */
    fun decrypt(sealed: String): String = runCatching {
        val bytes = Base64.decode(sealed, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }.getOrDefault("")
}
