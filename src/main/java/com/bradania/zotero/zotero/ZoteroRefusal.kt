package com.bradania.zotero.zotero

/**
 * The account-side refusals a Zotero failure can stand for, which
 * [ZoteroErrorText] turns into a sentence.
 */
enum class ZoteroRefusal {
    /** The key was rejected (401). */
    AUTH,

    /** The key is not allowed to reach the library (403). */
    FORBIDDEN,

    /** The library's Zotero storage is full (413). */
    QUOTA,
}
