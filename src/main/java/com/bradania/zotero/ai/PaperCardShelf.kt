package com.bradania.zotero.ai

import java.io.File

/**
 * The two places a card can live, behind one lookup: the local store, or beside
 * the PDF for papers that travel.
 */
class PaperCardShelf(
    private val local: PaperCardLocalStore?,
    private val sidecarHasCard: (File) -> Boolean = PaperCardSidecar::hasCardBeside,
    private val sidecarCard: (File) -> PaperCardSidecar.SidecarCard? = PaperCardSidecar::readBeside,
    private val anyInFolder: (File) -> Boolean = PaperCardSidecar::anyCardIn,
) {
    /**
     * For travelling papers the card's presence is checked beside the PDF;
     * otherwise the local store decides.
     */
    fun has(paper: PaperCardSidecar.Paper): Boolean = when {
        // Checked first: a paper that keeps no card never reports one, even if a sidecar exists.
        !paper.keepsCard -> false
        // A travelling paper without a PDF has nowhere to hold a card; the local store is not
        // consulted.
        paper.travels -> paper.pdf?.let(sidecarHasCard) ?: false
        else -> local?.has(paper.cardKey) == true
    }

    fun card(paper: PaperCardSidecar.Paper): PaperCardSidecar.SidecarCard? = when {
        !paper.keepsCard -> null
        paper.travels -> paper.pdf?.let(sidecarCard)
        else -> local?.card(paper.cardKey)
    }

    /** True if the local store or the given folder holds any card. */
    fun hasAny(pdfFolder: File?): Boolean =
        local?.hasAny() == true || (pdfFolder != null && anyInFolder(pdfFolder))
}
