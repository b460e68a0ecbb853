package com.bradania.zotero.annotations

import org.json.JSONObject

/**
 * The rows published for an updated doc: the parsed visible highlights/notes, the history, and
 * the number of rows that still owe a push (0 when the doc can't be parsed).
 */
internal fun AnnotationDocModel.buildRows(updated: ByteArray): AnnotationDocModel.Rows = AnnotationDocModel.Rows(
    parseVisibleHighlights(updated),
    parseHistory(updated),
    runCatching { pendingPushCount(JSONObject(String(updated, Charsets.UTF_8))) }
        .getOrDefault(0),
)
