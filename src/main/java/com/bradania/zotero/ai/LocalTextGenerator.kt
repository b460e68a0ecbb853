/*
 * Generates text with the shared on-device model. It takes one hold on the model at its first
 * completion and gives that hold up on close.
 */
package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.translation.TranslationModelStore

/** The offline text generator, running on the shared on-device [LocalModel]. */
class LocalTextGenerator(context: Context) : TextGenerator, AutoCloseable {
    private val appContext = context.applicationContext

    override val modelID: String = TranslationModelStore.activeModel().displayName

    private var holding = false

    override suspend fun complete(system: String, user: String): String {
        // The flag keeps repeated completions from acquiring more than once, so a single close
        // balances them.
        synchronized(this) {
            if (!holding) {
                LocalModel.acquire()
                holding = true
            }
        }
        return LocalModel.complete(appContext, system, user)
    }

    override fun close() {
        val was = synchronized(this) {
            val h = holding
            holding = false
            h
        }
        // A second close finds the flag false and does not release again.
        if (was) LocalModel.release()
    }
}
