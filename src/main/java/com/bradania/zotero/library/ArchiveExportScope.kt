package com.bradania.zotero.library

/**
 * Which portion of the library an archive export should include.
 */
enum class ArchiveExportScope { ALL, SELECTION, COLLECTION }
