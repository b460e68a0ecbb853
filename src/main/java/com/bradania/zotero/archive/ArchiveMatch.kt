/*
 * Kinds of match for an import entry; NONE marks it unmatched.
 */
package com.bradania.zotero.archive

enum class ArchiveMatch {
    DOCUMENT_ID,
    FILE_ID,
    CONTENT_SHA1,
    NONE,
}
