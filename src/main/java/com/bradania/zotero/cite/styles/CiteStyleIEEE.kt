/*
 * Renders one CiteItem as an IEEE reference entry in StyledText. bibliography writes the optional
 * author block and its trailing comma into a single CiteBuilder, then passes that same builder to
 * the formatter chosen by item kind. Each formatter appends the title and a comma-joined tail that
 * it collects in a CiteGroup. The name, date, page and publisher helpers return null when their
 * input is missing, and those nulls go straight into the group. Every kind formatter except
 * webpage ends by calling access.
 */
package com.bradania.zotero.cite.styles

import java.util.Locale

/**
 * IEEE bibliography style: `author, "title," journal, vol. 1, no. 2,
 * pp. 3–4, Jan. 2024, doi: 10.x/y.`
 */
object CiteStyleIEEE {

    /**
     * Used only by author(). Editors listed inside conference and chapter entries use editorNames,
     * which sets no et-al values.
     */
    val names = CiteNameStyle(
        initialize = ". ",
        and = "and", etAlMin = 7, etAlUseFirst = 1,
    )
    val editorNames = CiteNameStyle(initialize = ". ", and = "and")

    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder()
        // When author() returns null, the entry starts directly with the title and has no leading
        // comma.
        author(item)?.let { b.add(it); b.add(", ") }

        when (item.type) {
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.ARTICLE -> preprint(item, b)
            CiteItem.Kind.PAPER_CONFERENCE -> conference(item, b)
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER -> chapter(item, b)
            CiteItem.Kind.THESIS -> thesis(item, b)
            CiteItem.Kind.REPORT -> report(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
        }
        return b.text
    }

    /**
     * When there are no authors, editors fill the author slot with a count-based label: one editor
     * gives ", Ed." and two give ", Eds.". With both lists empty, editorsAsAuthors returns null,
     * so this returns null too.
     */
    private fun author(item: CiteItem): StyledText? = when {
        item.authors.isNotEmpty() -> CiteNames.format(item.authors, names)
        else -> CiteStyleKit.editorsAsAuthors(item)?.let { eds ->
            CiteNames.format(eds, names) + StyledText(", " + CiteStyleKit.label(eds.size, "Ed.", "Eds."))
        }
    }

    /**
     * CiteText.isPlural picks "pp. " for a range-like value and "p. " otherwise, and the page text
     * itself goes out in EXPANDED range format.
     */
    private fun pages(p: String?): String? =
        p?.let { (if (CiteText.isPlural(it)) "pp. " else "p. ") + CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED) }

    private fun monthYear(d: CiteDate?): String? {
        d ?: return null
        val m = d.month
        // A missing month, or one that CiteDates.name cannot name, falls back to the bare year.
        return m?.let { CiteDates.name(it, CiteDates.monthsIEEE)?.let { name -> "$name ${d.year}" } } ?: d.year.toString()
    }

    private fun fullDate(d: CiteDate?): String? {
        d ?: return null
        val m = d.month
        return m?.let { month ->
            CiteDates.name(month, CiteDates.monthsIEEE)?.let { name ->
                d.day?.let { "$name ${"%02d".format(Locale.ROOT, it)}, ${d.year}" } ?: "$name ${d.year}"
            }
        } ?: d.year.toString()
    }

    private fun container(item: CiteItem): StyledText? =
        item.containerTitle?.let { StyledText(it, italic = CiteStyleKit.italicIfLatin(it)) }

    private fun placePublisher(item: CiteItem): String? = when {
        // Both present gives "place: publisher". Otherwise whichever one exists is used, or null.
        item.publisherPlace != null && item.publisher != null -> "${item.publisherPlace}: ${item.publisher}"
        item.publisher != null -> item.publisher
        item.publisherPlace != null -> item.publisherPlace
        else -> null
    }

    /** DOI if present, else url, else just the closing period. */
    private fun access(item: CiteItem, sep: String, b: CiteBuilder) {
        when {
            // sep is written verbatim before "doi:", and this branch is the only one that adds the
            // closing period.
            item.doiBare != null -> { b.add(sep + "doi: ${item.doiBare}"); b.add(".") }
            // Only a sep of exactly ", " keeps the URL in the comma list. Any other sep starts a
            // new sentence, and no period follows the URL.
            item.url != null -> { b.add(if (sep == ", ") ", [Online]. Available: " else ". [Online]. Available: "); b.add(item.url) }
            else -> b.add(".")
        }
    }

    private fun journal(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val tail = CiteGroup()
        tail.add(container(item))
        tail.add(item.volume?.let { "vol. $it" })
        tail.add(item.issue?.let { "no. $it" })
        tail.add(pages(item.page))
        // Month-year comes after pages here, and the ", " sep lets the DOI continue the same comma
        // list.
        tail.add(monthYear(item.issued))
        b.add(" ")
        b.add(tail.joined(", "))
        access(item, ", ", b)
    }

    private fun preprint(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val tail = CiteGroup()
        tail.add(fullDate(item.issued))
        item.publisher?.let {
            val text = StyledText(it, italic = CiteStyleKit.italicIfLatin(it))
            // The number is appended to the styled publisher text after ": ", so the combined text
            // keeps the publisher's italics decision.
            tail.add(item.number?.let { n -> text + ": $n" } ?: text)
        }
        b.add(" ")
        b.add(tail.joined(", "))
        access(item, ". ", b)
    }

    private fun conference(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val tail = CiteGroup()
        container(item)?.let { tail.add(StyledText("in ") + it) }
        if (item.editors.isNotEmpty()) tail.add(CiteNames.format(item.editors, editorNames) + StyledText(", " + CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")))
        tail.add(placePublisher(item))
        tail.add(monthYear(item.issued))
        // Unlike journal, pages come after the date.
        tail.add(pages(item.page))
        b.add(" ")
        b.add(tail.joined(", "))
        access(item, ". ", b)
    }

    private fun book(item: CiteItem, b: CiteBuilder) {
        // Book titles are set in italics rather than quoted, with edition and volume attached by
        // commas before the period.
        item.title?.let { b.add(it, italic = CiteStyleKit.italicIfLatin(it)) }
        CiteStyleKit.edition(item.edition)?.let { b.add(", $it") }
        item.volume?.let { b.add(", vol. $it") }
        b.add(".")
        item.collectionTitle?.let { b.sentence(" in $it") }
        val tail = CiteGroup()
        tail.add(placePublisher(item))
        tail.add(item.issued?.let { it.year.toString() })
        // The guard avoids a stray space when there is neither a publisher nor a year.
        if (!tail.isEmpty) { b.add(" "); b.add(tail.joined(", ")) }
        access(item, ". ", b)
    }

    private fun chapter(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        // " in " is written even when the whole tail is empty.
        b.add(" in ")
        val tail = CiteGroup()
        tail.add(container(item))
        tail.add(CiteStyleKit.edition(item.edition))
        tail.add(item.volume?.let { "vol. $it" })
        if (item.editors.isNotEmpty()) tail.add(CiteNames.format(item.editors, editorNames) + StyledText(", " + CiteStyleKit.label(item.editors.size, "Ed.", "Eds.")))
        tail.add(placePublisher(item))
        tail.add(item.issued?.let { it.year.toString() })
        tail.add(pages(item.page))
        b.add(tail.joined(", "))
        access(item, ". ", b)
    }

    private fun thesis(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val tail = CiteGroup()
        tail.add(item.genre)
        // Publisher precedes place here, the reverse of placePublisher's order.
        tail.add(item.publisher)
        tail.add(item.publisherPlace)
        tail.add(item.issued?.let { it.year.toString() })
        b.add(" ")
        b.add(tail.joined(", "))
        access(item, ". ", b)
    }

    private fun report(item: CiteItem, b: CiteBuilder) {
        b.addQuoted(item.title)
        b.add(",")
        val tail = CiteGroup()
        tail.add(item.publisher)
        tail.add(item.publisherPlace)
        // Genre and number share one slot: "Tech. Rep." and "12" become "Tech. Rep. 12".
        tail.add(CiteText.clean(listOfNotNull(item.genre, item.number).joinToString(" ")))
        tail.add(monthYear(item.issued))
        b.add(" ")
        b.add(tail.joined(", "))
        access(item, ". ", b)
    }

    private fun webpage(item: CiteItem, b: CiteBuilder) {
        // webpage never calls access, so a DOI is not printed, and an accessed date that fullDate
        // cannot render leaves just "Accessed: ".
        b.addQuoted(item.title)
        item.containerTitle?.let { b.add(", $it") }
        b.add(".")
        item.accessed?.let { b.sentence(" Accessed: ${fullDate(it) ?: ""}") }
        item.url?.let { b.add(" [Online]. Available: "); b.add(it) }
    }
}
