/*
 * Builds author-date bibliography entries and parenthetical in-text citations for a CiteItem as
 * StyledText, appending pieces to a fresh CiteBuilder on each call. bibliography puts together the
 * author element (authors, editors, or a webpage's site), the year, the title, a source part
 * chosen by item type, and a DOI or URL. citation picks short names, the site, or the title, and
 * adds the year. source sends chapter-like items to chapterSource and journal-style items to
 * periodicalSource, and several of its branches end with publisher. The object holds only style
 * constants and keeps no state between calls.
 */
package com.bradania.zotero.cite.styles

object CiteStyleChicago {

    /**
     * Bibliography names: the first name inverted, "and" always preceded by the
     * delimiter, and "et al." from seven names on, after the first three.
     */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.FIRST,
        and = "and",
        delimiterPrecedesLast = CiteNameStyle.Precedes.ALWAYS,
        etAlMin = 7,
        etAlUseFirst = 3
    )

    /** Editor names in source elements, joined with a spelled-out "and". */
    val editorNames = CiteNameStyle(and = "and")

    /** Short in-text names: "et al." from three names on, after the first. */
    val shortNames = CiteNameStyle(
        short = true,
        and = "and",
        etAlMin = 3,
        etAlUseFirst = 1
    )

    /** Item types whose titles are set in quotation marks rather than italics. */
    private val quotedTypes = setOf(
        CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.CHAPTER, CiteItem.Kind.PAPER_CONFERENCE,
        CiteItem.Kind.THESIS, CiteItem.Kind.WEBPAGE, CiteItem.Kind.ARTICLE
    )

    /**
     * With an author element, the year comes right after it and the title follows. Without one,
     * the title leads and the year trails it, giving "Title. 2010." because title has already
     * added its period. Both orders then append the source part and the link.
     */
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        val y = year(item)
        val au = author(item)
        if (au != null) {
            b.add(au).add(".").add(" $y").add(".").add(" ")
            title(item, b)
        } else {
            title(item, b)
            b.add(" $y").add(".")
        }
        source(item, b)
        (item.doiURL ?: item.url)?.let { b.add(" ").add(it).add(".") }
        return b.text
    }

    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder().add("(")
        // Editors standing in for authors are tried before the authors, and an empty author list
        // counts as no names.
        val who = CiteStyleKit.editorsAsAuthors(item)
            ?: item.authors.takeIf { it.isNotEmpty() }
        val site = siteAsAuthor(item)
        val t = CiteStyleKit.titleCased(item.title, item)
        // Names win over the site and the site wins over the title. When all three are absent, the
        // parentheses hold only the year part.
        when {
            who != null -> b.add(CiteNames.format(who, shortNames))
            site != null -> b.add(site)
            t != null -> {
                if (item.type in quotedTypes) b.addQuoted(t)
                else b.add(t, CiteStyleKit.italicIfLatin(t))
            }
        }
        // An issued date gives "(Smith 2010)". Without one the result is "(Smith, n.d.)".
        b.add(item.issued?.let { " ${it.year}" } ?: ", n.d.")
        b.add(")")
        return b.text
    }

    /** A conference paper with editors is cited like a chapter. */
    private fun isChapterLike(item: CiteItem) =
        item.type == CiteItem.Kind.CHAPTER ||
            (item.type == CiteItem.Kind.PAPER_CONFERENCE && item.editors.isNotEmpty())

    /** A webpage without authors or editors is credited to its site. */
    private fun siteAsAuthor(item: CiteItem): String? =
        if (item.type == CiteItem.Kind.WEBPAGE &&
            item.authors.isEmpty() && item.editors.isEmpty()) item.containerTitle else null

    /** Entry year: the issued year, or "n.d.". */
    private fun year(item: CiteItem): String = item.issued?.let { "${it.year}" } ?: "n.d."

    /**
     * Returns null when there are no authors, no editors standing in, and no site, so bibliography
     * starts with the title. For editors, label picks ", ed." or ", eds." from the count.
     */
    private fun author(item: CiteItem): StyledText? {
        if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
        val editors = CiteStyleKit.editorsAsAuthors(item)
        if (editors != null) {
            return CiteNames.format(editors, names)
                .plus(StyledText(", " + CiteStyleKit.label(editors.size, "ed.", "eds.")))
        }
        // A webpage's site stands in as the entry's author element.
        return siteAsAuthor(item)?.let { StyledText(it) }
    }

    /**
     * A null title-cased title appends nothing, including the closing period.
     */
    private fun title(item: CiteItem, b: CiteBuilder) {
        val t = CiteStyleKit.titleCased(item.title, item) ?: return
        if (item.type in quotedTypes) b.addQuoted(t) else b.add(t, CiteStyleKit.italicIfLatin(t))
        b.add(".")
    }

    private fun monthName(date: CiteDate?): String? =
        date?.month?.let { CiteDates.name(it, CiteDates.monthsLong) }

    /**
     * Gives "May 26", or just "May" when there is no day. It is null whenever the month is
     * missing.
     */
    private fun monthDay(date: CiteDate?): String? =
        monthName(date)?.let { it + (date?.day?.let { d -> " $d" } ?: "") }

    /** Long-form entry date: "May 26, 2010", used for webpage access notes. */
    private fun longDate(date: CiteDate): String {
        // Without a month name, only the year is given.
        val m = monthName(date) ?: return "${date.year}"
        val d = date.day
        return if (d != null) "$m $d, ${date.year}" else "$m ${date.year}"
    }

    private fun source(item: CiteItem, b: CiteBuilder) {
        // Chapter-like items are handled before the when is reached, so only conference papers
        // without editors fall through to periodicalSource. Types with no branch add no source
        // part.
        if (isChapterLike(item)) { chapterSource(item, b); return }
        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL, CiteItem.Kind.PAPER_CONFERENCE, CiteItem.Kind.CHAPTER -> {
                periodicalSource(item, b)
                return
            }
            CiteItem.Kind.BOOK -> {
                CiteStyleKit.editorsBesideAuthors(item)?.let {
                    b.add(" Edited by ").add(CiteNames.format(it, editorNames)).add(".")
                }
                CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
                item.volume?.let { b.sentence(" Vol. $it") }
                CiteStyleKit.titleCased(item.collectionTitle, item)?.let { b.sentence(" $it") }
                publisher(item, b)
            }
            CiteItem.Kind.THESIS -> {
                // The thesis sentence is left out entirely when the group is empty.
                CiteGroup().add(item.genre).add(item.publisher)
                    .takeIf { !it.isEmpty }?.let { b.add(" ").add(it.joined(", ")).add(".") }
            }
            CiteItem.Kind.REPORT -> {
                val genre = item.genre
                val number = item.number
                when {
                    // With both values the genre is title-cased, as in "Technical Report No. 12".
                    // A genre alone only gets its first letter capitalized, and a number alone is
                    // used bare.
                    genre != null && number != null ->
                        b.sentence(" ${CiteText.titleCase(genre)} No. $number")
                    genre != null -> b.sentence(" ${CiteText.capitalizeFirst(genre)}")
                    number != null -> b.sentence(" $number")
                }
                publisher(item, b)
            }
            CiteItem.Kind.WEBPAGE -> {
                val group = CiteGroup()
                // When the site already stands as the author, it is not repeated here.
                if (siteAsAuthor(item) == null) group.add(item.containerTitle)
                group.add(monthDay(item.issued))
                if (!group.isEmpty) b.add(" ").add(group.joined(", ")).add(".")
                // The access date is given only when the page carries no date of its own.
                item.accessed?.let {
                    if (item.issued == null) b.sentence(" Accessed ${longDate(it)}")
                }
            }
            CiteItem.Kind.ARTICLE -> {
                item.number?.let { b.sentence(" $it") }
                val group = CiteGroup()
                // "Preprint" is always in the group, so the group is never empty and needs no
                // check.
                group.add("Preprint")
                group.add(item.publisher)
                group.add(monthDay(item.issued))
                b.add(" ").add(group.joined(", ")).add(".")
            }
        }
    }

    private fun periodicalSource(item: CiteItem, b: CiteBuilder) {
        CiteStyleKit.titleCased(item.containerTitle, item)?.let {
            b.add(" ").add(it, CiteStyleKit.italicIfLatin(it))
        }
        // Place of the meeting for conference papers: "Design Conference (Atlanta, GA)".
        item.publisherPlace?.let { if (item.type == CiteItem.Kind.PAPER_CONFERENCE) b.add(" ($it)") }
        val month = monthName(item.issued)
        val volume = item.volume
        val issue = item.issue
        // A volume gives " 12 (3)", or " 12 (May)" when there is no issue. An issue alone gives ",
        // no. 3 (May)". A month is shown only when no issue number takes its place.
        when {
            volume != null -> {
                b.add(" $volume")
                if (issue != null) b.add(" ($issue)")
                else if (month != null) b.add(" ($month)")
            }
            issue != null -> {
                b.add(", no. $issue")
                if (month != null) b.add(" ($month)")
            }
        }
        item.page?.let {
            // Pages follow a colon after a volume or issue, as in " 12 (3): 45–67.". Otherwise
            // they follow a comma after the container title.
            val sep = if (item.volume != null || item.issue != null) ": " else ", "
            b.add("$sep${CiteText.pageRange(it, CiteText.PageRangeFormat.CHICAGO16)}")
        }
        b.add(".")
    }

    private fun chapterSource(item: CiteItem, b: CiteBuilder) {
        // Produces " In Book Title, <edition>, edited by A and B, vol. 2." and then the publisher
        // sentence. " In " is written even when the container title is missing.
        b.add(" In ")
        CiteStyleKit.titleCased(item.containerTitle, item)?.let { b.add(it, CiteStyleKit.italicIfLatin(it)) }
        CiteStyleKit.edition(item.edition)?.let { b.add(", $it") }
        if (item.editors.isNotEmpty()) {
            b.add(", edited by ").add(CiteNames.format(item.editors, editorNames))
        }
        item.volume?.let { b.add(", vol. $it") }
        b.add(".")
        publisher(item, b)
    }

    /** Appends the publisher as a sentence when the item has one. */
    private fun publisher(item: CiteItem, b: CiteBuilder) {
        // Nothing is appended when the publisher is null.
        val pub = item.publisher ?: return
        b.sentence(" $pub")
    }
}
