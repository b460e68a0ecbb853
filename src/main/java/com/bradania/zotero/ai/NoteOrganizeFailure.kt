package com.bradania.zotero.ai

/** Why a generation failed. */
enum class NoteOrganizeFailure {
    UNAVAILABLE,

    REFUSED,

    FAILED;

    companion object {
        /**
         * The as? cast yields null for other throwables, so this mapping never throws.
         */
        fun of(error: Throwable): NoteOrganizeFailure =
            when ((error as? TextGenerationException)?.reason) {
                TextGenerationException.Reason.UNAVAILABLE -> UNAVAILABLE
                TextGenerationException.Reason.REFUSED -> REFUSED

                // Any other reason, and any other kind of error, counts as a plain failure.
                else -> FAILED
            }
    }
}
