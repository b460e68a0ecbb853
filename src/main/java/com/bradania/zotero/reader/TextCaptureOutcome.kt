package com.bradania.zotero.reader

/**
 * What happened to a text-under-stroke capture: [CREATED] on success, [RECOGNIZING]
 * while the ink is still being read, and the rest name why nothing was created.
 */
internal enum class TextCaptureOutcome { CREATED, NO_SELECTION, NOT_ENTITLED, FAILED, RECOGNIZING }
