/*
 * Lists the supported citation styles. Each constant carries its own id, which fromId looks up.
 * From that constant come a display name, the CSL style id to request from Zotero, a sample cite,
 * whether the style cites by number, and its locale.
 */
package com.bradania.zotero.cite.styles

/**
 * The supported citation styles.
 */
enum class CitationStyle(val id: String) {
    /**
     * id is this app's own key and can differ from zoteroStyleId, as it does for VANCOUVER and
     * GBT7714.
     */
    APA("apa"),
    CHICAGO_AUTHOR_DATE("chicago-author-date"),
    HARVARD("harvard-cite-them-right"),
    MLA("modern-language-association"),
    IEEE("ieee"),
    VANCOUVER("vancouver"),
    NATURE("nature"),
    GBT7714("gb-t-7714-2015-author-date");

    val displayName: String get() = when (this) {
        APA -> "APA 7"
        CHICAGO_AUTHOR_DATE -> "Chicago (author-date)"
        HARVARD -> "Harvard (Cite Them Right)"
        MLA -> "MLA 9"
        IEEE -> "IEEE"
        VANCOUVER -> "Vancouver"
        NATURE -> "Nature"
        GBT7714 -> "GB/T 7714-2015"
    }

    /** Zotero's CSL style id for this style. */
    val zoteroStyleId: String get() = when (this) {
        APA -> "apa"
        CHICAGO_AUTHOR_DATE -> "chicago-author-date"
        HARVARD -> "harvard-cite-them-right"
        MLA -> "modern-language-association"
        IEEE -> "ieee"
        VANCOUVER -> "nlm-citation-sequence"
        NATURE -> "nature"
        GBT7714 -> "china-national-standard-gb-t-7714-2015-author-date"
    }

    /** What this style's cites look like, for the style screen. */
    val example: String get() = when (this) {
        APA -> "(Devlin et al., 2019, p. 5)"
        CHICAGO_AUTHOR_DATE -> "(Devlin et al. 2019, 5)"
        HARVARD -> "(Devlin et al., 2019, p. 5)"
        MLA -> "(Devlin et al. 5)"
        IEEE -> "[1, p. 5]"
        VANCOUVER -> "(1, p. 5)"
        NATURE -> "Devlin et al.\u00B9"
        GBT7714 -> "(Devlin\u7B49, 2019)\u2075"
    }

    /** Whether the style cites by number. */
    val isNumeric: Boolean get() = when (this) {
        // Numeric styles take a separate branch in CitationQuote, where the page label and the
        // full entry follow the quote.
        IEEE, VANCOUVER, NATURE -> true
        else -> false
    }

    /** CSL locale used for this style. */
    val locale: String get() = when (this) {
        NATURE -> "en-GB"
        GBT7714 -> "zh-CN"
        else -> "en-US"
    }

    companion object {
        val DEFAULT = APA

        /**
         * Matches id exactly, so a null or unrecognised value, including a Zotero style id such as
         * nlm-citation-sequence, gives null.
         */
        fun fromId(raw: String?): CitationStyle? = entries.find { it.id == raw }
    }
}
