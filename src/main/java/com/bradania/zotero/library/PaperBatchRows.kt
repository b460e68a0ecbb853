/*
 * Turns a finished card batch into table rows, pairing each produced card with its paper's file.
 */
package com.bradania.zotero.library

import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.ai.PaperCardTableRow
import com.bradania.zotero.export.PaperBatch

/**
 * Done entries with a null result are dropped, so they get no row.
 */
internal suspend fun paperBatchRows(made: PaperBatch.Outcome<CardedPaper>): List<PaperCardTableRow> =
    PaperCardTable.rows(made.done.mapNotNull { row -> row.result?.let { it to row.paper.file } })
