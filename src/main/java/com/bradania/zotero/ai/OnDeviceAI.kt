package com.bradania.zotero.ai

/**
 * On-device AI availability: whether the model is offered, installed, or replaced
 * by the user's own key.
 */
object OnDeviceAI {
    enum class Status { UNAVAILABLE, NEEDS_MODEL, READY }

    /** Prompt token budget. */
    const val PROMPT_TOKENS = 1700

    fun status(offered: Boolean, installed: Boolean, ownKey: Boolean = false): Status =
        when {
            // An own key counts as ready whatever the model state. Offered is checked before
            // installed, so a model that is not offered reports UNAVAILABLE.
            ownKey -> Status.READY
            !offered -> Status.UNAVAILABLE
            !installed -> Status.NEEDS_MODEL
            else -> Status.READY
        }
}
