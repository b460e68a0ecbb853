/*
 * Formats a citation item as one bibliography entry: the authors and '. ', then a body chosen by
 * item type in bibliography. Every type helper appends to the same CiteBuilder and draws on shared
 * pieces. These are plainTitle or italicTitle for the title, year for the issue year, imprint for
 * a parenthesized publisher, place and year, and doi for a trailing DOI. Each helper closes the
 * entry itself, through a direct period, sentence or doi.
 */
package com.bradania.zotero.cite.styles

object CiteStyleNature {
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ". ",
        and = "&",
        delimiterPrecedesLast = CiteNameStyle.Precedes.NEVER,
        etAlMin = 6,
        etAlUseFirst = 1,
    )

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder(false)
        // Items without authors start straight at the title, since editors are not moved into the
        // author slot here.
        if (item.authors.isNotEmpty()) {
            b.add(CiteNames.format(item.authors, names))
            b.add(". ")
        }
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER, CiteItem.Kind.PAPER_CONFERENCE -> inBook(item, b)
            CiteItem.Kind.THESIS -> thesis(item, b)
            CiteItem.Kind.REPORT -> report(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
            CiteItem.Kind.ARTICLE -> preprint(item, b)
        }
        return b.text
    }

    private fun plainTitle(item: CiteItem, b: CiteBuilder) {
        // Uses the raw title, without the titleCased step that italicTitle applies.
        val title = item.title ?: return
        b.sentence(title)
    }

    private fun italicTitle(item: CiteItem, b: CiteBuilder) {
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        b.add(title, CiteStyleKit.italicIfLatin(title))
        b.add(".")
    }

    private fun year(item: CiteItem): String? {
        val d = item.issued ?: return null
        return d.year.toString()
    }

    private fun imprint(item: CiteItem): String? {
        // Returns null when publisher, place and year are all missing. Otherwise absent parts are
        // skipped; for example, publisher P and year 2010 give '(P, 2010)'.
        return listOfNotNull(
            item.publisher,
            item.publisherPlace,
            year(item),
        ).takeIf { it.isNotEmpty() }?.let { "(" + it.joinToString(", ") + ")" }
    }

    private fun doi(item: CiteItem, b: CiteBuilder) {
        // Only the bare DOI is printed, followed by its own closing period.
        val doi = item.doiBare ?: return
        b.add(" doi:$doi")
        b.add(".")
    }

    private fun journal(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        item.containerTitle?.let { b.add(" "); b.add(it, CiteStyleKit.italicIfLatin(it)) }
        item.volume?.let { b.add(" "); b.add(it, false, true) }
        // Pages follow the volume after ', ', or after a single space when there is no volume.
        item.page?.let { b.add((if (item.volume == null) " " else ", ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)) }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }

    private fun book(item: CiteItem, b: CiteBuilder) {
        italicTitle(item, b)
        // Supplement with volume, publisher, place published, and date published.
        val g = listOfNotNull(
            item.volume?.let { "vol. $it" },
            imprint(item),
        )
        // Volume and imprint share one sentence, separated by a space, for example 'vol. 2 (P,
        // 2010)'.
        if (g.isNotEmpty()) b.sentence(" ${g.joinToString(" ")}")
        doi(item, b)
    }

    private fun inBook(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        b.add(" in")
        item.containerTitle?.let { b.add(" "); b.add(it, CiteStyleKit.italicIfLatin(it)) }
        if (item.editors.isNotEmpty()) {
            // Editors go in parentheses after the container title. Their label comes from
            // CiteStyleKit.label with the count and the 'ed.'/'eds' forms.
            b.add(" (${CiteStyleKit.label(item.editors.size, "ed.", "eds")} ")
            b.add(CiteNames.format(item.editors, names))
            b.add(")")
        }
        item.volume?.let { b.add(" vol. $it") }
        item.page?.let { b.add(" ${CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)}") }
        imprint(item)?.let { b.add(" $it") }
        b.add(".")
        doi(item, b)
    }

    private fun thesis(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        imprint(item)?.let { b.sentence(" $it") }
        doi(item, b)
    }

    private fun report(item: CiteItem, b: CiteBuilder) {
        italicTitle(item, b)
        val url = item.url
        // The URL is shown only when there is no DOI.
        if (item.doi == null && url != null) b.add(" $url")
        year(item)?.let { b.add(" ($it)") }
        // doi() writes its own closing period, so the plain period is added only when the item has
        // no DOI.
        if (item.doi != null) doi(item, b) else b.add(".")
    }

    private fun webpage(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        item.containerTitle?.let { b.add(" "); b.add(it, CiteStyleKit.italicIfLatin(it)) }
        item.url?.let { b.add(" $it") }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }

    private fun preprint(item: CiteItem, b: CiteBuilder) {
        plainTitle(item, b)
        (item.doiURL ?: item.url)?.let { b.add(" Preprint at $it") }
        year(item)?.let { b.add(" ($it)") }
        b.add(".")
    }
}
