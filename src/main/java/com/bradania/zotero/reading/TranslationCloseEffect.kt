/*
 * Tears down a reading translation session when its Compose effect is disposed. When translation
 * is on, it first hands the paper's closing state to the share sync.
 */
package com.bradania.zotero.reading

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.ReadingTranslationState
import com.bradania.zotero.translation.TranslationModelStore
import com.bradania.zotero.translation.TranslationShareSync
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * On dispose, reports the closed paper through [TranslationShareSync.paperClosed]
 * on its own IO scope when translation is enabled, then closes the session.
 */
internal class TranslationCloseEffect(
    private val translation: ReadingTranslationState,
    private val context: Context,
    private val fileId: String,
    private val translationSession: ReadingTranslationSession,
) : DisposableEffectResult {
    override fun dispose() {
        if (translation.enabled) {
            // No share report is made when no identity is found for the file.
            TranslationShareSync.identity(context, fileId)?.let {
                // The active model id is read at dispose time. Each call creates a new scope on
                // the IO dispatcher, so the report does not depend on the screen's own scope.
                TranslationShareSync.paperClosed(
                    context,
                    it,
                    translation,
                    translationSession,
                    TranslationModelStore.activeModel().id,
                    CoroutineScope(Dispatchers.IO),
                )
            }
        }
        // The session is closed whether or not translation is enabled, and only after paperClosed
        // has been called with it.
        translationSession.close()
    }
}
