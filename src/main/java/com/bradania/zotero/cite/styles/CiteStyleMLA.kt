/*
 * Formats a citation item two ways: as a full bibliography entry and as a short parenthetical
 * citation. bibliography writes the author, title and container parts into one CiteBuilder in that
 * order, so each helper appends after whatever the previous one left. container gathers most
 * per-type fields into a CiteGroup, which is joined with commas and closed with a period. A few
 * parts (thesis date, report genre, book series, access date) are written straight into the
 * builder, before or after that group. isQuoted decides quoted versus italic titles for both entry
 * points.
 */
package com.bradania.zotero.cite.styles

object CiteStyleMLA {
    /**
     * Used as etAlMin by all three name styles, so they stay in step when it changes.
     */
    private const val nameLimit = 3

    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.FIRST,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = nameLimit,
        etAlUseFirst = 1,
        delimiterPrecedesEtAl = CiteNameStyle.Precedes.ALWAYS,
    )
    val editorNames = CiteNameStyle(
        and = "and",
        etAlMin = nameLimit,
        etAlUseFirst = 1,
    )
    val shortNames = CiteNameStyle(
        short = true,
        and = "and",
        etAlMin = nameLimit,
        etAlUseFirst = 1,
    )

    // Item types whose titles are set in quotes rather than italics.
    private val quotedTypes = setOf(
        CiteItem.Kind.ARTICLE_JOURNAL,
        CiteItem.Kind.CHAPTER,
        CiteItem.Kind.PAPER_CONFERENCE,
        CiteItem.Kind.WEBPAGE,
        CiteItem.Kind.ARTICLE,
    )

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // The '. ' is added only when an author or editor string exists, so an item with neither
        // starts directly with its title.
        author(item)?.let { b.add(it); b.add(". ") }
        title(item, b)
        container(item, b)
        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        b.add("(")
        // Unlike the bibliography, which checks authors first, this tries editorsAsAuthors first
        // and then a non-empty author list. Without creators the title stands in, and with neither
        // the result is just '()'.
        val creators = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.takeIf { it.isNotEmpty() }
        val title = CiteStyleKit.titleCased(item.title, item)
        if (creators != null) {
            b.add(CiteNames.format(creators, shortNames))
        } else if (title != null) {
            if (isQuoted(item)) b.addQuoted(title) else b.add(title, CiteStyleKit.italicIfLatin(title))
        }
        b.add(")")
        return b.text
    }

    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        // With no authors, editors take the author slot when editorsAsAuthors yields any. A label
        // is appended, built from the editor count and the 'editor'/'editors' forms.
        val editors = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(editors, names) +
            StyledText(", " + CiteStyleKit.label(editors.size, "editor", "editors"))
    }

    /**
     * A webpage is quoted only when it sits inside a named container; a webpage with no
     * containerTitle is set like a book title.
     */
    private fun isQuoted(item: CiteItem): Boolean =
        (item.type in quotedTypes) && (item.type != CiteItem.Kind.WEBPAGE || item.containerTitle != null)

    private fun title(item: CiteItem, b: CiteBuilder) {
        val title = CiteStyleKit.titleCased(item.title, item) ?: return
        if (isQuoted(item)) {
            b.addQuoted(title)
        } else {
            b.add(title, CiteStyleKit.italicIfLatin(title))
        }
        b.add(".")
    }

    private fun date(item: CiteItem): String? {
        val d = item.issued ?: return null
        // Books, chapters, theses and conference papers show only the year. Other types add the
        // short month name, and the day as well unless the item is a journal article. For example,
        // issued day 5, month 3, year 2020 gives '5 <month> 2020' for a webpage but '<month> 2020'
        // for a journal article.
        return when (item.type) {
            CiteItem.Kind.BOOK,
            CiteItem.Kind.CHAPTER,
            CiteItem.Kind.THESIS,
            CiteItem.Kind.PAPER_CONFERENCE ->
                d.year.toString()
            else -> {
                // Without a month, any day is ignored and only the year is shown.
                val month = d.month?.let { CiteDates.name(it, CiteDates.monthsShort) }
                if (month != null) {
                    val day = d.day
                    if (item.type != CiteItem.Kind.ARTICLE_JOURNAL && day != null) {
                        "$day $month ${d.year}"
                    } else {
                        "$month ${d.year}"
                    }
                } else {
                    d.year.toString()
                }
            }
        }
    }

    // Shorthand for 'p.'/'pp.' and page(s) number.
    private fun pages(page: String?): String? {
        if (page == null) return null
        // CiteText.isPlural chooses between the 'pp. ' and 'p. ' prefixes, and the range is
        // rewritten in the MINIMAL_TWO format.
        val shorthand = if (CiteText.isPlural(page)) "pp. " else "p. "
        return shorthand + CiteText.pageRange(page, CiteText.PageRangeFormat.MINIMAL_TWO)
    }

    private fun container(item: CiteItem, b: CiteBuilder) {
        val g = CiteGroup()
        // Read here but added to the group last, so the DOI URL or URL ends the comma-separated
        // part. The DOI URL wins when both exist.
        val source = item.doiURL ?: item.url

        // A conference paper with editors is part of an edited volume and is formatted like a
        // chapter. Otherwise, it's formatted like a paper in a journal.
        val ty = if (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty())
            // Only the layout is remapped. date() still sees the item's real type, and for
            // conference papers that already yields the year alone.
            CiteItem.Kind.CHAPTER else item.type
        when (ty) {
            CiteItem.Kind.BOOK -> {
                // 'Edited by' is capitalized because in the book layout it is the group's first
                // entry, right after the title's period.
                CiteStyleKit.editorsBesideAuthors(item)
                    ?.let { g.add((StyledText("Edited by ") + CiteNames.format(it, editorNames))) }
                g.add(CiteStyleKit.edition(item.edition))
                g.add(item.volume?.let { "vol. $it" })
                g.add(item.publisher)
                g.add(date(item))
            }
            CiteItem.Kind.CHAPTER -> {
                CiteStyleKit.titleCased(item.containerTitle, item)?.let {
                    g.add(StyledText(it, CiteStyleKit.italicIfLatin(it)))
                }
                if (item.editors.isNotEmpty()) {
                    g.add((StyledText("edited by ") + CiteNames.format(item.editors, editorNames)))
                }
                g.add(CiteStyleKit.edition(item.edition))
                g.add(item.volume?.let { "vol. $it" })
                g.add(item.publisher)
                g.add(date(item))
                g.add(pages(item.page))
            }
            CiteItem.Kind.THESIS -> {
                // The thesis date is written straight into the builder as its own sentence, so it
                // comes before the comma group rather than inside it.
                date(item)?.let { b.add(" $it"); b.add(".") }
                g.add(item.publisher)
                g.add(item.genre)
            }
            CiteItem.Kind.REPORT -> {
                val genre = item.genre; val number = item.number
                // Genre and number together form one group entry, '<Genre> no. <number>'. A genre
                // alone becomes a separate sentence ahead of the group. Otherwise only the number
                // is offered to the group.
                if (genre != null && number != null) {
                    g.add("${CiteText.capitalizeFirst(genre)} no. $number")
                } else if (genre != null) {
                    b.sentence(" ${CiteText.capitalizeFirst(genre)}")
                } else {
                    g.add(item.number)
                }
                g.add(item.publisher)
                g.add(date(item))
            }
            CiteItem.Kind.PAPER_CONFERENCE, CiteItem.Kind.ARTICLE_JOURNAL -> {
                CiteStyleKit.titleCased(item.containerTitle, item)?.let { container ->
                    val s = StyledText(container, CiteStyleKit.italicIfLatin(container))
                    val place = item.publisherPlace
                    // The bracketed place is added only for conference papers. This branch sees
                    // them only when they have no editors, because edited ones were moved to the
                    // chapter layout.
                    g.add(if (item.type == CiteItem.Kind.PAPER_CONFERENCE && place != null) {
                        s + " [$place]"
                    } else {
                        s
                    })
                }
                g.add(item.volume?.let { "vol. $it" })
                g.add(item.issue?.let { "no. $it" })
                g.add(date(item))
                g.add(pages(item.page))
            }
            CiteItem.Kind.WEBPAGE -> {
                // Unlike the chapter and journal layouts, the site name is used as stored, without
                // titleCased.
                item.containerTitle?.let { g.add(StyledText(it, CiteStyleKit.italicIfLatin(it))) }
                g.add(date(item))
            }
            CiteItem.Kind.ARTICLE -> {
                g.add(item.number)
                g.add(item.publisher)
                g.add(date(item))
            }
        }

        // Append source when we have original source (DOI URL or URL).
        g.add(source)
        // An empty group adds nothing, so no stray space or period follows the title.
        if (!g.isEmpty) {
            b.add(" ")
            b.add(g.joined(", "))
            b.add(".")
        }

        // Add series for books.
        if (item.type == CiteItem.Kind.BOOK) {
            // The series comes after the group's closing period, as a sentence of its own.
            CiteStyleKit.titleCased(item.collectionTitle, item)?.let { b.sentence(" $it") }
        }

        // Webpages without an issue date get the date they were accessed.
        item.accessed?.let { a ->
            if (item.type == CiteItem.Kind.WEBPAGE && item.issued == null) {
                // The access date is used only for webpages that have no issue date.
                b.sentence(" Accessed ${dayMonthYear(a)}")
            }
        }
    }

    private fun dayMonthYear(date: CiteDate): String {
        // Without a month, only the year is returned. A present day leads with a space after it:
        // day 9 gives '9 <month> 2021', and no day gives '<month> 2021'.
        val month = date.month?.let { CiteDates.name(it, CiteDates.monthsShort) } ?: return "${date.year}"
        return "${date.day?.let{ "$it " } ?: ""}$month ${date.year}"
    }
}
