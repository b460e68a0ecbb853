package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.StructuralAnchor
import com.bradania.zotero.annotations.StructuralAnchorResolver

/**
 * Resolve a new annotation's positions against the block index and build its structural anchor.
 */
internal fun anchorForNew(
    kind: String,
    positions: List<AnnotationPosition>,
    index: StructuralAnchorResolver.BlockOwnerIndex,
    sha1: String,
    quotedText: String?,
): StructuralAnchor? =
    StructuralAnchorResolver.makeAnchor(
        kind,
        positions,
        index,
        sha1,
        quotedText,
    )
