package com.bradania.zotero.translation

/** A remote translator this app can borrow: this phone's own key or a paired one. */
interface TranslationOffloadProvider {
    /** A terminal refusal from the provider. */
    class Declined(message: String) : Exception(message)

    /** A server verdict that declined this source. */
    class ServerRefusal(message: String) : Exception(message)

    /** Whether the provider can be asked now. */
    fun isUsable(): Boolean

    /** Glossary terms for the overview text. */
    @Throws(Exception::class)
    fun makeGlossary(overview: String, targetLanguage: String): String

    /** Translate one unit with its glossary. */
    @Throws(Exception::class)
    fun translate(text: String, targetLanguage: String, glossary: String?): String

    /** Records that the provider could not be reached. */
    fun noteUnreachable()
}
