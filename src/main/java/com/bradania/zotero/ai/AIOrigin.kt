package com.bradania.zotero.ai

/**
 * Tells from a model ID alone whether it came from an own key: own-key IDs contain the `" · "`
 * separator.
 */
object AIOrigin {
    /**
     * Matches only a middle dot with a space on each side.
     */
    fun isOwnKey(modelID: String): Boolean = modelID.contains(" \u00b7 ")
}
