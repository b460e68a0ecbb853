package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnchorBackfill
import com.bradania.zotero.annotations.AnchorDocument
import com.bradania.zotero.annotations.AnchorSubject
import com.bradania.zotero.annotations.StructuralAnchor

/**
 * Plan the anchor backfill for the given subjects against the document structure.
 */
internal fun planBackfill(
    subjects: List<AnchorSubject>,
    structure: AnchorDocument,
    sha1: String,
): List<Pair<String, StructuralAnchor>> =
    AnchorBackfill.plan(subjects, structure, sha1)
