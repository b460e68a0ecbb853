/*
 * Pairs an anchor block with an optional text range and a confidence.
 */
package com.bradania.zotero.annotations

data class ResolvedAnchor(
    val block: AnchorBlock,
    val range: AnchorTextRange?,
    val confidence: AnchorConfidence,
)
