/*
 * Builds APA-style text for a CiteItem: a full bibliography entry and a parenthetical in-text
 * citation, each returned as the StyledText of a fresh CiteBuilder. The bibliography entry is
 * assembled in a fixed sequence: author or title, date, title details, source, then URL. The
 * private helpers each append to the builder they are given, so the order of their calls sets the
 * order of the output. Three CiteNameStyle values control how names are rendered for authors,
 * editors and short citations.
 */
package com.bradania.zotero.cite.styles

/** APA formatter in plain styled text. */
object CiteStyleAPA {
    /**
     * Reference-list authors: inverted with initials and "&" before the last name, with the comma
     * before it always kept. Abbreviation only starts at 21 names and then keeps the first 19 plus
     * the last.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ". ",
        and = "&",
        delimiterPrecedesLast = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = 21,
        etAlUseFirst = 19,
        etAlUseLast = true,
    )
    val editorNames = CiteNameStyle(initialize = ". ", and = "&")
    /**
     * In-text names: from 3 names on, only the first is kept.
     */
    val shortNames = CiteNameStyle(short = true, and = "&", etAlMin = 3, etAlUseFirst = 1)
    /**
     * Titles of these types are written unitalicized in the bibliography and quoted in citations.
     */
    private val partTypes = setOf(CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.CHAPTER, CiteItem.Kind.PAPER_CONFERENCE)

    /**
     * When there are neither authors nor substitute editors, the title moves into the author slot
     * and the date follows it instead.
     */
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        val author = author(item)
        if (author != null) {
            b.add(author)
            b.add(".")
            b.add(" (${date(item)}).")
            b.add(" ")
            title(item, b)
        } else {
            title(item, b)
            b.add(" (${date(item)}).")
        }
        source(item, b)
        (item.doiURL ?: item.url)?.let { url ->
            b.add(" ")
            val accessed = item.accessed
            // Retrieval date is only given for undated sources without a DOI
            if (item.doi == null && item.issued == null && accessed != null) {
                b.add("Retrieved ${longDate(accessed)}, from ")
            }
            b.add(url)
        }
        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        b.add("(")
        // An empty author list becomes null, so an item with neither names nor editors falls back
        // to its short title.
        val list = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.takeIf { it.isNotEmpty() }
        if (list != null) b.add(CiteNames.format(list, shortNames)) else shortTitle(item, b)
        b.add(", ")
        b.add(item.issued?.year?.toString() ?: "n.d.")
        b.add(")")
        return b.text
    }

    /**
     * Returns null only when there are no authors and CiteStyleKit supplies no editors. Editors
     * get " (Ed.)" or " (Eds.)" appended according to their count.
     */
    private fun author(item: CiteItem): StyledText? = when {
        item.authors.isNotEmpty() -> CiteNames.format(item.authors, names)
        else -> CiteStyleKit.editorsAsAuthors(item)?.let { editors ->
            CiteNames.format(editors, names).plus(StyledText(" (${CiteStyleKit.label(editors.size, "Ed.", "Eds.")})"))
        }
    }

    /**
     * Only webpages carry the month, and the day when present: year 2021, month 3, day 5 gives
     * "2021, " followed by the long month name and " 5". All other types get just the year.
     */
    private fun date(item: CiteItem): String {
        val issued = item.issued ?: return "n.d."
        val month = issued.month?.let { CiteDates.name(it, CiteDates.monthsLong) }
        return if (item.type == CiteItem.Kind.WEBPAGE && month != null) "${issued.year}, $month${issued.day?.let { " $it" }.orEmpty()}" else "${issued.year}"
    }

    /**
     * A conference paper counts as a chapter only when it has editors; otherwise source treats it
     * like a journal article.
     */
    private fun isChapterLike(item: CiteItem): Boolean = item.type == CiteItem.Kind.CHAPTER || (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty())

    /**
     * Produces "Month day, year", "Month year", or the bare year when no month is set.
     */
    private fun longDate(date: CiteDate): String {
        val month = date.month?.let { CiteDates.name(it, CiteDates.monthsLong) } ?: return date.year.toString()
        return date.day?.let { "$month $it, ${date.year}" } ?: "$month ${date.year}"
    }

    /**
     * A missing title writes nothing, not even the closing period.
     */
    private fun title(item: CiteItem, b: CiteBuilder) {
        val title = item.title ?: return
        if (item.type in partTypes) {
            b.add(title)
            b.add(".")
            return
        }
        b.add(title, true)
        when (item.type) {
            CiteItem.Kind.BOOK -> {
                val extra = CiteGroup()
                CiteStyleKit.editorsBesideAuthors(item)?.let { editors -> extra.add(CiteNames.format(editors, editorNames).plus(StyledText(", ${CiteStyleKit.label(editors.size, "Ed.", "Eds.")}"))) }
                val details = CiteGroup()
                details.add(CiteStyleKit.edition(item.edition))
                details.add(item.volume?.let { "Vol. $it" })
                // Edition and volume are joined with ", " inside the group, and that group with
                // the editors using "; ".
                if (!details.isEmpty) extra.add(details.joined(", "))
                if (!extra.isEmpty) {
                    b.add(" (")
                    b.add(extra.joined("; "))
                    b.add(")")
                }
            }
            CiteItem.Kind.THESIS -> item.genre?.let { b.add(" [$it]") }
            CiteItem.Kind.REPORT -> {
                val genre = item.genre
                val number = item.number
                when {
                    // Genre plus number gives "(Genre No. 5)" in title case. Genre alone is
                    // bracketed. A number alone becomes "Report No. 12" if numeric, otherwise it
                    // is shown as is.
                    genre != null && number != null -> b.add(" (${CiteText.titleCase(genre)} No. $number)")
                    genre != null -> b.add(" [$genre]")
                    number != null -> b.add(" (${if (CiteText.isNumeric(number)) "Report No. $number" else number})")
                }
            }
            CiteItem.Kind.ARTICLE -> item.number?.let { b.add(" ($it)") }
            else -> Unit
        }
        b.add(".")
    }

    private fun shortTitle(item: CiteItem, b: CiteBuilder) {
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        if (item.type in partTypes) b.addQuoted(title) else b.add(title, true)
    }

    private fun source(item: CiteItem, b: CiteBuilder) {
        // Chapter-like items are handled entirely by chapterSource, which also appends the
        // publisher.
        if (isChapterLike(item)) return chapterSource(item, b)
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.PAPER_CONFERENCE -> {
                // Without a container title the item falls back to publisher only.
                val journal = CiteStyleKit.titleCased(item.containerTitle, item) ?: return publisher(item, b)
                b.add(" ")
                b.add(journal, true)
                val volume = item.volume
                val issue = item.issue
                // The volume is italic and the issue follows directly in parentheses, so volume
                // 12, issue 3 gives ", 12(3)". An issue without a volume gives ", (3)".
                if (volume != null) {
                    b.add(", ")
                    b.add(volume, true)
                    if (issue != null) b.add("($issue)")
                } else if (issue != null) {
                    b.add(", ($issue)")
                }
                item.page?.let {
                    b.add(", ")
                    b.add(CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED))
                }
                b.add(".")
            }
            CiteItem.Kind.WEBPAGE -> item.containerTitle?.let {
                b.add(" ")
                b.add(it)
                b.add(".")
            }
            else -> publisher(item, b)
        }
    }

    /**
     * Writes " In Editors (Eds.), Container (edition, Vol. 2, pp. range)." and then the publisher.
     */
    private fun chapterSource(item: CiteItem, b: CiteBuilder) {
        b.add(" In ")
        if (item.editors.isNotEmpty()) {
            b.add(CiteNames.format(item.editors, editorNames))
            b.add(" (${CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")}), ")
        }
        item.containerTitle?.let { b.add(it, true) }
        val pages = CiteGroup()
        pages.add(CiteStyleKit.edition(item.edition))
        pages.add(item.volume?.let { "Vol. $it" })
        // Uses "pp." when CiteText judges the page value plural, otherwise "p.".
        item.page?.let { pages.add((if (CiteText.isPlural(it)) "pp. " else "p. ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED)) }
        if (!pages.isEmpty) {
            b.add(" (")
            b.add(pages.joined(", "))
            b.add(")")
        }
        b.add(".")
        publisher(item, b)
    }

    /**
     * Writes nothing when there is no publisher.
     */
    private fun publisher(item: CiteItem, b: CiteBuilder) {
        item.publisher?.let {
            b.add(" ")
            b.add(it)
            b.add(".")
        }
    }
}
