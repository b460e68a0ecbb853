package com.bradania.zotero.translation

/**
 * The phone's own translator for a language pair (ML Kit's packs, through [SystemTranslator]),
 * as [SystemTranslation] hands it to the translation paths.
 */
interface SystemTranslationProvider {
    /** Whether the pair can be translated here, and whether its packs are on the device. */
    fun availability(source: String, target: String): TranslationTarget.SystemAvailability

    /** Translates each text from [source] into [target], in order. */
    suspend fun translate(texts: List<String>, source: String, target: String): List<String>

    /** Holds the pair's translator open until the matching [release]. */
    fun acquire(source: String, target: String)

    /** Lets go of a translator held by [acquire]. */
    fun release(source: String, target: String)
}
