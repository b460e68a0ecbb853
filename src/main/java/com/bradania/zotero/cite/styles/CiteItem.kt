package com.bradania.zotero.cite.styles

/**
 * One item in the CSL-shaped model the bundled styles render: what [CiteItemRecord] and
 * [CiteItemZotero] build and every `CiteStyle*` reads.
 */
class CiteItem internal constructor(
    /** The caller's key for the item; a cached item takes the request's key. */
    var id: String = "",
    val type: Kind = Kind.ARTICLE_JOURNAL,
    val title: String? = null,
    val authors: List<Name> = emptyList(),
    val editors: List<Name> = emptyList(),
    val containerTitle: String? = null,
    /** The series the item belongs to. */
    val collectionTitle: String? = null,
    val volume: String? = null,
    val issue: String? = null,
    val page: String? = null,
    val publisher: String? = null,
    val publisherPlace: String? = null,
    val edition: String? = null,
    /** Thesis, report or web page type ("PhD thesis", "Technical report"). */
    val genre: String? = null,
    /** Report number or archive id ("arXiv:…"). */
    val number: String? = null,
    val doi: String? = null,
    val url: String? = null,
    val isbn: String? = null,
    internal val issued: CiteDate? = null,
    internal val accessed: CiteDate? = null,
    val language: String? = null,
) {
    /** The DOI without any resolver or `doi:` prefix, or null when there is none. */
    val doiBare: String?
        get() = doi?.trim()?.replace(DOI_PREFIX, "")?.takeIf { it.isNotEmpty() }

    /** The DOI as a resolver link. */
    val doiURL: String?
        get() = doiBare?.let { "https://doi.org/$it" }

    /** Whether the item is in English; an item with no language counts as English. */
    val isEnglish: Boolean
        get() = language.isNullOrBlank() || language.trim().lowercase().startsWith("en")

    /** The item types the styles tell apart. */
    enum class Kind {
        ARTICLE, ARTICLE_JOURNAL, BOOK, CHAPTER, PAPER_CONFERENCE, REPORT, THESIS, WEBPAGE;

        companion object {
            /** The kind for a CSL type token; anything the styles have no rule for is a journal article. */
            fun fromCsl(type: String): Kind = when (type) {
                "article" -> ARTICLE
                "book" -> BOOK
                "chapter", "entry-encyclopedia", "entry-dictionary" -> CHAPTER
                "paper-conference" -> PAPER_CONFERENCE
                "report" -> REPORT
                "thesis" -> THESIS
                "webpage", "post-weblog", "post" -> WEBPAGE
                else -> ARTICLE_JOURNAL
            }
        }
    }

    /** A contributor: a family/given split, or a [literal] name printed as it stands. */
    class Name(
        val family: String?,
        val given: String? = null,
        val literal: String? = null,
    ) {
        /** Family-then-given with no space: a name written wholly outside Latin-like scripts (Chinese, Japanese, Korean). */
        val isCJKOrder: Boolean
            get() = !family.isNullOrEmpty() && !CiteText.hasRomanesque(family + given.orEmpty())

        companion object {
            /** A name that is never split, inverted or initialized (an institution, a lone name). */
            fun literal(s: String): Name = Name(family = null, literal = s)
        }
    }

    private companion object {
        val DOI_PREFIX = Regex("^(?i)(https?://(dx\\.)?doi\\.org/|doi:\\s*)")
    }
}
