package com.bradania.zotero.keys

/**
 * The front the keyboard dispatcher routes within; see
 * [KeyRouting.scopesFor].
 */
enum class KeyFront {
    /**
     * OTHER is the initial value of the dispatcher's front.
     */
    OTHER, LIBRARY, READER_PDF, READER_READING,
}
