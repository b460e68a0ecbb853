package com.bradania.zotero.reader

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.reading.ReadingItem

// NoteSource factories for PDF selections and pages, annotations and reading-mode passages and blocks.

fun NoteSource.Companion.pdfSelection(paper: CitedPaper, filehash: String?, page: Int, range: IntRange): NoteSource =
    of(paper, filehash, page, mode = NoteSource.Mode.PDF, textRange = range)

/**
 * Whole-page PDF source with no text range, block or annotation id, so the note anchors to the
 * page alone.
 */
fun NoteSource.Companion.pdfPage(paper: CitedPaper, filehash: String?, page: Int): NoteSource =
    of(paper, filehash, page, mode = NoteSource.Mode.PDF)

// Notes attached to a stored highlight; the first of the given pages wins over the highlight's own page.
fun NoteSource.Companion.annotation(
    paper: CitedPaper, filehash: String?, row: StoredHighlight, pages: List<Int>, mode: NoteSource.Mode
): NoteSource =
    of(paper, filehash, pages.firstOrNull() ?: row.pageIndex, mode, annotationId = row.id, blockId = row.anchorBlockId,
        // only reading mode carries the highlighted range
        textRange = if (mode == NoteSource.Mode.READING) row.anchorRange else null,
        remoteAnnotationId = row.remoteKey)

// Reading-mode source for a selected passage within a block
fun NoteSource.Companion.readingSelection(
    paper: CitedPaper, filehash: String?, blockId: String, range: IntRange, page: Int
): NoteSource =
    of(paper, filehash, page, NoteSource.Mode.READING, blockId = blockId, textRange = range)

// Reading-mode source anchored to a whole block; the page defaults to the item's 1-based source page made 0-based
fun NoteSource.Companion.block(
    paper: CitedPaper, filehash: String?, item: ReadingItem, page: Int = item.sourcePage!! - 1
): NoteSource =
    of(paper, filehash, page, NoteSource.Mode.READING, blockId = item.sourceBlockId)

/**
 * Shared builder. The page is clamped to 0, so a block with source page 0 (giving -1) is stored on
 * page 0. Empty file, hash, group and id strings become null. A non-empty remote annotation id is
 * kept under the "mann" anchor key; otherwise the anchor keys are empty.
 */
private fun NoteSource.Companion.of(
    paper: CitedPaper, filehash: String?, page: Int, mode: NoteSource.Mode,
    annotationId: String? = null, blockId: String? = null, textRange: IntRange? = null,
    remoteAnnotationId: String? = null
): NoteSource =
    NoteSource(
        documentId = paper.documentId,
        page = page.coerceAtLeast(0),
        fileId = paper.fileId.ifEmpty { null },
        filehash = filehash?.takeIf { it.isNotEmpty() },
        groupId = paper.groupId?.takeIf { it.isNotEmpty() },
        mode = mode,
        // store only real ids; empty ones become null
        annotationId = annotationId?.takeIf { it.isNotEmpty() },
        blockId = blockId?.takeIf { it.isNotEmpty() },
        range = textRange,
        extra = remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let { mapOf("mann" to it) } ?: emptyMap())
