/*
 * Builds a click callback that opens a row by its kind, id and fromDoi, passing null last.
 */
package com.bradania.zotero.reader

internal fun StructureOpenAction(
    opener: StructureOpener,
    row: StructureRow,
): () -> Unit = { opener.open(row.kind, row.id, row.fromDoi, null) }
