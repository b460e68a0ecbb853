package com.bradania.zotero.cite.styles

/**
 * Maps a [CiteRecord] onto [CiteItem] (the CSL-shaped model the renderer needs).
 *
 * The type-specific placement lives here rather than in the [CiteRecord] fields:
 *  * which container the record's `source` feeds
 *  * the arXiv-preprint reshaping (an "arXiv:" number, "arXiv" as publisher and the
 *   abstract page as URL when there is no DOI or URL)
 *  * the per-type publisher / institution / issue placement
 *
 * This mapping is purely structural — it never touches names or titles, it only picks
 * fields.
 */
internal object CiteItemRecord {

    /** Build the [CiteItem] for a [record]. [id] is the caller's external key (e.g. "Kim2020"). */
    fun item(record: CiteRecord, id: String = ""): CiteItem {
        // Recorded type first; a missing or unknown type is inferred from the fields, so an
        // untyped record with an arXiv id and no source comes out as ARTICLE.
        val kind = kind(record.type, record)

        // Resolve the venue into the right container for the item type.
        var container = record.source
        var publisher = record.publisher
        var number: String? = null
        var url = record.url

        if (kind == CiteItem.Kind.ARTICLE) {
            // A free-standing paper has no container; its venue, if any, is the publisher.
            if (publisher == null) {
                // Must run before container is cleared below: a free-standing paper's only venue
                // survives as its publisher.
                publisher = container
            }
            val arxiv = record.arxiv
            if (arxiv != null) {
                number = "arXiv:" + arxiv
                // "arXiv" is used only when neither publisher nor source was set, because the line
                // above already copied the source.
                publisher = publisher ?: "arXiv"
                if (record.doi == null && url == null) {
                    // An explicit DOI or URL wins over the abstract page; the page is built only
                    // when both are absent.
                    url = "https://arxiv.org/abs/" + arxiv
                }
            }
            // A free-standing paper never renders a container title, even when source was set.
            container = null
        }
        // A thesis or report falls back to its institution as publisher.
        if ((kind == CiteItem.Kind.THESIS || kind == CiteItem.Kind.REPORT) && publisher == null) {
            publisher = record.institution
        }
        // A report's issue is its report number.
        if (kind == CiteItem.Kind.REPORT && number == null) {
            // Number is always null here, since only ARTICLE sets it above. The issue is moved
            // rather than copied: a report's issue is nulled in the item below, so it prints once.
            number = record.issue
        }

        return CiteItem(
            id = id,
            type = kind,
            title = record.title,
            authors = record.authors.map { name(it) },
            editors = record.editors.map { name(it) },
            containerTitle = if (kind != CiteItem.Kind.BOOK && kind != CiteItem.Kind.THESIS &&
                kind != CiteItem.Kind.REPORT) container else null,
            collectionTitle = record.series,
            volume = record.volume,
            issue = if (kind == CiteItem.Kind.REPORT) null else record.issue,
            page = record.pages,
            publisher = publisher,
            publisherPlace = record.city,
            edition = record.edition,
            number = number,
            doi = record.doi,
            url = url,
            isbn = record.isbn,
            issued = record.year?.let { CiteDate(it, record.month) },
        )
    }

    private fun name(author: CiteRecord.Author): CiteItem.Name {
        val given = author.given
        return if (!given.isNullOrBlank()) {
            CiteItem.Name(author.family, given = given)
        } else {
            // A null or blank given name makes the family string a literal name, so a style never
            // initializes or inverts it.
            CiteItem.Name.literal(author.family)
        }
    }

    /**
     * The [CiteItem.Kind] for a [CiteRecord] type token.
     *
     * A record of unknown or missing type infers a sensible default from the fields it has, so
     * a hand-built reference renders as the kind of item its fields describe: an arXiv eprint
     * is an article, a publisher without a venue is a book, anything else an article in a
     * journal.
     */
    fun kind(recordType: String?, record: CiteRecord): CiteItem.Kind = when (recordType) {
        "journal", "magazine_article", "newspaper_article" -> CiteItem.Kind.ARTICLE_JOURNAL
        "conference_proceedings" -> CiteItem.Kind.PAPER_CONFERENCE
        "book" -> CiteItem.Kind.BOOK
        "book_section", "encyclopedia_article" -> CiteItem.Kind.CHAPTER
        "thesis" -> CiteItem.Kind.THESIS
        "report" -> CiteItem.Kind.REPORT
        "working_paper" -> CiteItem.Kind.ARTICLE
        "web_page" -> CiteItem.Kind.WEBPAGE
        else -> when {
            // arXiv is checked before publisher, so a sourceless record with both an arXiv id and
            // a publisher is an ARTICLE, not a BOOK.
            record.source == null && record.arxiv != null -> CiteItem.Kind.ARTICLE
            record.source == null && record.publisher != null -> CiteItem.Kind.BOOK
            else -> CiteItem.Kind.ARTICLE_JOURNAL
        }
    }
}
