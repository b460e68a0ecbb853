package com.bradania.zotero.rename

/**
 * Identifiers found in a paper, searched for in PDF annotation links → document attributes
 * (Subject/Keywords) → common page text → the file name → typography.
 */
data class PaperIdentifiers(
    /** Normalised `10.x/suffix`, or null. */
    val doi: String? = null,
    /** Bare arXiv identifier (`2603.28608`), no `arXiv:` prefix, no version suffix, or null. */
    val arxiv: String? = null,
    /** A plausible title, or null. */
    val titleGuess: String? = null,
    /** Which source produced the first useful identifier/title. */
    val source: Source? = null,
) {
    /** True when a DOI or an arXiv id was found. */
    val hasIdentifier: Boolean get() = doi != null || arxiv != null

    /**
     * A title alone makes this non-empty; source is ignored.
     */
    val isEmpty: Boolean get() = doi == null && arxiv == null && titleGuess == null

    enum class Source(val rawValue: String) {
        /**
         * rawValue is a fixed camelCase string independent of the constant's name, so renaming a
         * constant leaves it unchanged.
         */
        LINK_ANNOTATION("linkAnnotation"),
        DOCUMENT_ATTRIBUTES("documentAttributes"),
        BODY_TEXT("bodyText"),
        FILENAME("filename"),
        TITLE_HEURISTIC("titleHeuristic"),
    }
}
