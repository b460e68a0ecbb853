package com.bradania.zotero.reading

import com.bradania.zotero.core.CoreEmbeddedStructure

/**
 * A document destination paired with its depth in the outline.
 */
data class SectionAnchor(
    val destination: CoreEmbeddedStructure.Destination,
    val depth: Int,
)
