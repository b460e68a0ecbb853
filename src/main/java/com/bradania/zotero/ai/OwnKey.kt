package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationOffload

/**
 * The user's runtime own-key settings for the current session.
 */
object OwnKey {
    /**
     * Volatile so that settings installed on one thread are seen by readers on other threads.
     */
    @Volatile
    var live: OwnKeySettings? = null
        private set

    /** Created once; reads the live settings on each use. */
    val translation: OwnKeyTranslation by lazy { OwnKeyTranslation({ live }) }

    /** Install the live key settings for the current session. */
    fun install(settings: OwnKeySettings) {
        // Set before the offload is given the translation, so its first read sees these settings.
        live = settings
        // Hands the own-key translation to the translation offload.
        TranslationOffload.ownKey = translation
    }
}
