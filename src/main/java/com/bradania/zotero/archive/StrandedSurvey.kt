package com.bradania.zotero.archive

/**
 * Number of pending annotation edits in documents without a known document id, and
 * the number of those documents.
 * */
class StrandedSurvey(
    val annotations: Int,
    val documents: Int,
)
