package com.bradania.zotero.translation

import com.bradania.zotero.ui.singletonStateOf

/**
 * The tier of the document on screen, as one value every place that has to
 * agree about it can read.
 */
object TranslationTiers {

    /**
     * current and reason are separate states written one at a time. A reader between two writes
     * can see a new tier with an old reason.
     */
    private val currentState = singletonStateOf(TranslationTier.UNMEASURED)
    var current: TranslationTier
        get() = currentState.value
        set(value) {
            currentState.value = value
        }

    /** Why [current] has that value — observable. */
    enum class Reason {
        MEASURED,
        NOT_MEASURED,
        NO_MODEL,
        MEMORY,
        ENGINE_STOPPED,
        TOO_SLOW,
        GARBLED,
    }

    private val reasonState = singletonStateOf(Reason.NOT_MEASURED)
    var reason: Reason
        get() = reasonState.value
        set(value) {
            reasonState.value = value
        }

    /** Whether the translation engine has stopped; replaceable. */
    @Volatile
    var engineStopped: () -> Boolean = { false }
}
