/*
 * Formats a CiteItem as a Harvard author–date bibliography entry or as a short in-text citation,
 * both returned as StyledText. bibliography writes a lead and the year into one CiteBuilder, then
 * hands that builder to body. body appends type-specific details and an optional link. When no
 * people are listed, the lead can be a journal title or a webpage title instead. Flags passed to
 * body stop that lead from being printed a second time. The name styles are shared fields that
 * every call reads.
 */
package com.bradania.zotero.cite.styles

/**
 * Author–date / Harvard.
 */
object CiteStyleHarvard {

    /**
     * Used only for the bibliography lead in author(). Editor lists later in the entry use
     * editorNames, which gives no inversion or et-al settings here.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        initialize = ".",
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.NEVER,
        etAlMin = 4,
        etAlUseFirst = 1,
    )

    val editorNames = CiteNameStyle(
        initialize = ".",
        and = "and",
    )

    /**
     * headless is true only when both authors and editors are empty. For example, a journal
     * article with no people and container "Nature" starts "Nature (2020) ", and body then leaves
     * out its container.
     */
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        val headless = item.authors.isEmpty() && item.editors.isEmpty()
        val periodicalLead = headless && isPeriodical(item) && item.containerTitle != null
        val webLead = headless && item.type == CiteItem.Kind.WEBPAGE && item.title != null

        // Lead: the author, or the container or title standing in for one, then (2020) or (no date).
        author(item)?.let { author ->
            b.add(author)
            b.add(" ")
        } ?: run {
            if (periodicalLead) {
                val container = item.containerTitle
                // The local copy lets the null check narrow the type. periodicalLead has already
                // made sure the container is present.
                if (container != null) {
                    b.add(container, CiteStyleKit.italicIfLatin(container))
                    b.add(" ")
                }
            } else if (webLead) {
                val title = item.title
                if (title != null) {
                    b.add(title, CiteStyleKit.italicIfLatin(title))
                    b.add(" ")
                }
            }
        }
        // Only the year is printed. A missing issued date or a missing year gives "(no date)".
        b.add("(${item.issued?.year?.toString() ?: "no date"})")
        b.add(" ")

        // The same builder carries on after the year. The flags tell body which field already
        // appeared in the lead.
        body(item, containerAsAuthor = periodicalLead, titleAsAuthor = webLead, b = b)
        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // Editors standing in for authors take priority. Authors are used only when the list is
        // non-empty, so people is null when neither applies.
        val people = CiteStyleKit.editorsAsAuthors(item) ?: item.authors.takeIf { it.isNotEmpty() }
        b.add("(")
        val cont = item.containerTitle
        val tit = item.title
        // The fallback order is people, then the journal container (only for journal articles),
        // then the title.
        when {
            people != null -> b.add(CiteNames.format(people, shortNames))
            isPeriodical(item) && cont != null -> b.add(cont, CiteStyleKit.italicIfLatin(cont))
            tit != null -> b.add(tit, CiteStyleKit.italicIfLatin(tit))
            else -> Unit
        }
        b.add(", ${item.issued?.year?.toString() ?: "no date"})")
        return b.text
    }

    /**
     * Only citation() uses this style. It gives short names joined with "and".
     */
    val shortNames = CiteNameStyle(
        short = true,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.NEVER,
        etAlMin = 4,
        etAlUseFirst = 1,
    )

    private fun isPeriodical(item: CiteItem) = item.type == CiteItem.Kind.ARTICLE_JOURNAL

    /**
     * Authors always win. Otherwise editors stand in, with a suffix chosen by count: one editor
     * gives "(ed.)" and two give "(eds.)". It returns null when editorsAsAuthors yields nothing.
     */
    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        val ed = CiteStyleKit.editorsAsAuthors(item) ?: return null
        return CiteNames.format(ed, names) + StyledText(
            " (${CiteStyleKit.label(ed.size, "ed.", "eds.")})",
        )
    }

    /**
     * Adds "pp. " for a plural value and "p. " otherwise, then reformats the range in EXPANDED
     * form. A null value stays null.
     */
    private fun pages(p: String?): String? =
        p?.let { (if (CiteText.isPlural(it)) "pp. " else "p. ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED) }

    /**
     * Both present gives "Place: Publisher". A publisher alone or a place alone is returned as is,
     * and null when neither exists.
     */
    private fun placePublisher(item: CiteItem): String? {
        val place = item.publisherPlace
        val pub = item.publisher
        return when {
            place != null && pub != null -> "$place: $pub"
            pub != null -> pub
            else -> place
        }
    }

    private fun body(
        item: CiteItem,
        containerAsAuthor: Boolean,
        titleAsAuthor: Boolean,
        b: CiteBuilder,
    ) {
        val title = item.title
        // A conference paper that has editors is laid out with the CHAPTER branch, so its editors
        // print after "in".
        val type = if (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty()) {
            CiteItem.Kind.CHAPTER
        } else {
            item.type
        }
        when (type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> {
                b.addQuoted(title)
                val container = item.containerTitle
                if (!containerAsAuthor && container != null) {
                    b.add(", "); b.add(container, CiteStyleKit.italicIfLatin(container))
                }
                // Volume and issue combine, so volume 12 with issue 3 gives "12(3)". An issue
                // without a volume gives "(3)".
                val g = CiteGroup()
                g.add(
                    item.volume?.let { "$it${item.issue?.let { "($it)" } ?: ""}" }
                        ?: item.issue?.let { "($it)" },
                )
                g.add(pages(item.page))
                // The leading separator and the group are written only when volume/issue or pages
                // exist, so an empty group adds nothing before the final period.
                if (!g.isEmpty) { b.add(", "); b.add(g.joined(", ")) }
                b.add(".")
            }
            CiteItem.Kind.PAPER_CONFERENCE -> {
                b.addQuoted(title)
                val container = item.containerTitle
                if (container != null) {
                    b.add(", "); b.add(container, CiteStyleKit.italicIfLatin(container))
                }
                // Place and publisher start a new sentence after the container, and pages follow
                // them after a comma.
                placePublisher(item)?.let { b.add(". "); b.add(it) }
                pages(item.page)?.let { b.add(", $it") }
                b.add(".")
            }
            CiteItem.Kind.CHAPTER -> {
                // The quoted title is always followed by ", ", even when there are no editors or
                // container.
                b.addQuoted(title); b.add(","); b.add(" ")
                if (item.editors.isNotEmpty()) {
                    b.add("in "); b.add(CiteNames.format(item.editors, editorNames))
                    b.add(" (${CiteStyleKit.label(item.editors.size, "ed.", "eds.")}) ")
                }
                item.containerTitle?.let { b.add(it, CiteStyleKit.italicIfLatin(it)) }
                b.add(".")
                // Edition text is printed only when CiteStyleKit.edition returns a value for it.
                CiteStyleKit.edition(item.edition)?.let { b.add(" $it"); b.add(".") }
                val g = CiteGroup()
                g.add(placePublisher(item)); g.add(pages(item.page))
                // Place/publisher and pages share one sentence. It is written only when at least
                // one of them exists.
                if (!g.isEmpty) { b.add(" "); b.add(g.joined(", ")); b.add(".") }
            }
            CiteItem.Kind.BOOK, CiteItem.Kind.THESIS, CiteItem.Kind.REPORT -> {
                if (title != null) b.add(title, CiteStyleKit.italicIfLatin(title))
                b.add(".")
                // Only books list editors next to authors and show an edition. Theses and reports
                // skip both.
                if (item.type == CiteItem.Kind.BOOK) {
                    CiteStyleKit.editorsBesideAuthors(item)?.let {
                        b.add(" Edited by "); b.add(CiteNames.format(it, editorNames)); b.add(".")
                    }
                    CiteStyleKit.edition(item.edition)?.let { b.add(" $it"); b.add(".") }
                }
                when (item.type) {
                    CiteItem.Kind.THESIS -> {
                        item.genre?.let { b.sentence(" $it") }
                        item.publisher?.let { b.add(" $it"); b.add(".") }
                    }
                    else -> {
                        if (item.type == CiteItem.Kind.REPORT) {
                            // Genre and number are joined with a space, for example "Working paper
                            // 12". The result is written only when clean returns non-null.
                            CiteText.clean(listOfNotNull(item.genre, item.number).joinToString(" "))
                                ?.let { b.add(" $it"); b.add(".") }
                        }
                        placePublisher(item)?.let { p ->
                            b.add(" $p")
                            // The series appears only inside the publisher block. A book with a
                            // series but no place or publisher shows no series.
                            if (item.type == CiteItem.Kind.BOOK) {
                                val series = item.collectionTitle
                                if (series != null) b.add(" ($series)")
                            }
                            b.add(".")
                        }
                    }
                }
            }
            CiteItem.Kind.WEBPAGE -> {
                val g = CiteGroup()
                // When the title already served as the lead, only the website container is listed
                // here.
                if (!titleAsAuthor && title != null) g.add(title, CiteStyleKit.italicIfLatin(title))
                item.containerTitle?.let { g.add(it, CiteStyleKit.italicIfLatin(it)) }
                b.add(g.joined(", ")); b.add(".")
            }
            CiteItem.Kind.ARTICLE -> {
                b.addQuoted(title); b.add(".")
                item.publisher?.let { b.add(" $it"); b.add(".") }
            }
        }
        (item.doiURL ?: item.url)?.let { home ->
            b.add(" Available at: $home")
            item.accessed?.let { d ->
                if (item.doi == null) b.add(" (Accessed: ${longDate(d)})")
            }
            b.add(".")
        }
    }

    /**
     * Without a month only the year is returned. Month 5, day 3 in 2020 gives "<long month name>
     * 3, 2020", and without a day it gives "<long month name> 2020".
     */
    private fun longDate(d: CiteDate): String {
        val monthName = d.month?.let { CiteDates.name(it, CiteDates.monthsLong) }
            ?: return d.year.toString()
        return d.day?.let { "$monthName $it, ${d.year}" } ?: "$monthName ${d.year}"
    }
}
