package com.bradania.zotero.cite.styles

/**
 * GB/T 7714 (中华人民共和国国家标准《信息与文献 参考文献著录规则》), the Chinese
 * national standard for bibliographic references.
 *   - the bibliography entry starts with the authors and the year, e.g. "张三, 2024. ";
 *   - the citation is in-text Chinese author-year form: (张三, 2024).
 */
object CiteStyleGBT7714 {

    /** Anonymous author — 佚名. */
    const val ANONYMOUS = "佚名"

    /** Bibliography author formatting: four or more authors → the first three, then 等. */
    val names = CiteNameStyle(
        inverted = CiteNameStyle.Inversion.ALL,
        sortSeparator = " ",
        initialize = " ",
        etAlMin = 4,
        etAlUseFirst = 3,
        etAl = "等",
        delimiterPrecedesEtAl = CiteNameStyle.Precedes.ALWAYS,
    )

    /** In-text author formatting: two or more authors → the first one, then 等. */
    val shortNames = CiteNameStyle(
        short = true,
        etAlMin = 2,
        etAlUseFirst = 1,
        etAl = "等",
    )

    /** Full bibliography reference: authors, year, title with type code, type details, then access. */
    fun bibliography(item: CiteItem): StyledText {
        val b = CiteBuilder(false)
        // Editors stand in when there are no authors; with neither, the entry shows 佚名.
        val authors = item.authors.ifEmpty { item.editors }
        b.add(if (authors.isEmpty()) StyledText(ANONYMOUS) else CiteNames.format(authors, names))
        year(item)?.let { b.add(", $it") }
        b.add(". ")

        title(item, b)
        when (item.type) {
            CiteItem.Kind.BOOK -> book(item, b)
            CiteItem.Kind.CHAPTER -> chapter(item, b)
            CiteItem.Kind.ARTICLE_JOURNAL -> journal(item, b)
            CiteItem.Kind.PAPER_CONFERENCE -> conference(item, b)
            // Theses and reports carry only the place and publisher after the title.
            CiteItem.Kind.THESIS, CiteItem.Kind.REPORT -> publication(item, b)
            CiteItem.Kind.WEBPAGE -> webpage(item, b)
            // Plain articles show the publisher alone, without a place.
            CiteItem.Kind.ARTICLE ->
                item.publisher?.let { b.sentence(" $it") } // otherwise just the access part
        }
        access(item, b)
        return b.text
    }

    /** In-text citation, e.g. (张三, 2024). */
    fun citation(item: CiteItem): StyledText {
        val b = CiteBuilder(false)
        b.add("(")
        val authors = item.authors.ifEmpty { item.editors }
        b.add(if (authors.isEmpty()) StyledText(ANONYMOUS) else CiteNames.format(authors, shortNames))
        year(item)?.let { b.add(", $it") }
        b.add(")")
        return b.text
    }

    // ── shared building blocks ────────────────────────────────────────────────

    /** Publication year for the record; no date at all → its access year in square brackets. */
    private fun year(item: CiteItem): String? = when {
        item.issued != null -> "${item.issued.year}"
        // With no issue date the access year is shown in brackets, e.g. "[2024]". With neither
        // date no year is written, so the authors run straight into ". ".
        item.accessed != null -> "[${item.accessed.year}]"
        else -> null
    }

    /** The document type code in square brackets, with /OL for online records: [M] books / [J] journals / [C] conferences. */
    private fun code(item: CiteItem): String {
        val base = when (item.type) {
            CiteItem.Kind.BOOK, CiteItem.Kind.CHAPTER -> "M"
            CiteItem.Kind.ARTICLE_JOURNAL -> "J"
            CiteItem.Kind.PAPER_CONFERENCE -> "C"
            CiteItem.Kind.THESIS -> "D"
            CiteItem.Kind.REPORT -> "R"
            CiteItem.Kind.WEBPAGE -> "EB"
            CiteItem.Kind.ARTICLE -> "A"
        }
        // Any URL or DOI marks the record as online, e.g. "[J/OL]"; without either it stays "[J]".
        val available = if (item.doi != null || item.url != null) "/OL" else ""
        return "[$base$available]"
    }

    /** Title: report numbers join the main title with ": "; multi-volume books get a 卷 N suffix. */
    private fun title(item: CiteItem, b: CiteBuilder) {
        var t = item.title.orEmpty()
        // Only reports append their number, e.g. "Title: R-12". An empty title gets the bare
        // number with no leading ": ".
        item.number?.let { if (item.type == CiteItem.Kind.REPORT) t += (if (t.isEmpty()) "" else ": ") + it }
        if (item.type == CiteItem.Kind.BOOK) {
            // Multi-volume books become "Title: 卷 2", or just "卷 2" when the title is empty.
            item.volume?.let { t += (if (t.isEmpty()) "" else ": ") + "卷 $it" }
        }
        b.add(t)
        b.add(code(item))
        // Chapters and conference papers skip the period because their "//" container part follows
        // the type code directly.
        if (item.type != CiteItem.Kind.CHAPTER && item.type != CiteItem.Kind.PAPER_CONFERENCE) b.add(".")
    }

    /** Page range in expanded form, joined with "-". */
    private fun pages(page: String?): String? =
        page?.let { CiteText.pageRange(it, CiteText.PageRangeFormat.EXPANDED, "-") }

    /** Edition normalized to the Chinese convention: digits get 版 ("3" → "3 版"). */
    private fun edition(edition: String?): String? = when {
        edition == null -> null
        // Only a string that parses as a whole number gets 版. Anything else, such as "修订", passes
        // through unchanged.
        edition.toLongOrNull() != null -> "$edition 版"
        else -> edition
    }

    private fun placePublisher(item: CiteItem): String? = when {
        item.publisherPlace != null && item.publisher != null ->
            "${item.publisherPlace}: ${item.publisher}"
        item.publisher != null -> item.publisher
        item.publisherPlace != null -> item.publisherPlace
        else -> null
    }

    /** Accessed date in ISO square brackets, only for records with a URL. */
    private fun accessedStamp(item: CiteItem): String? =
        if (item.url != null && item.accessed != null) "[${CiteDates.iso(item.accessed)}]" else null

    // ── per-type rules ────────────────────────────────────────────────────────

    /** 期刊: container, 卷(期): 页[引用日期]. */
    private fun journal(item: CiteItem, b: CiteBuilder) {
        var rest = ""
        rest += item.containerTitle.orEmpty()
        item.volume?.let { rest += (if (rest.isEmpty()) "" else ", ") + it }
        // The issue is attached in parentheses with no separator, e.g. "Journal, 12(3): 45-67".
        item.issue?.let { rest += "($it)" }
        pages(item.page)?.let { rest += ": $it" }
        // The access stamp follows the pages with no space and appears only when a URL exists.
        accessedStamp(item)?.let { rest += it }
        if (rest.isNotEmpty()) b.sentence(" $rest")
    }

    /** 专著: edition, then place: publisher. */
    private fun book(item: CiteItem, b: CiteBuilder) {
        edition(item.edition)?.let { b.sentence(" $it") }
        publication(item, b)
    }

    /** Shared 出版地: 出版者 tail, optional 页码. */
    private fun publication(item: CiteItem, b: CiteBuilder, page: String? = null) {
        var rest = placePublisher(item).orEmpty()
        // Pages are joined to place and publisher with ": ", or stand alone when both are missing.
        page?.let { rest += (if (rest.isEmpty()) "" else ": ") + it }
        if (rest.isNotEmpty()) b.sentence(" $rest")
    }

    /** 析出文献 (收录于…): //主编. 书名: 卷. 版. 地点: 出版者: 页码. */
    private fun chapter(item: CiteItem, b: CiteBuilder) {
        b.add("//")
        if (item.editors.isNotEmpty()) {
            b.add(CiteNames.format(item.editors, names))
            b.add(". ")
        }
        var holder = item.containerTitle.orEmpty()
        item.volume?.let { holder += (if (holder.isEmpty()) "" else ": ") + "卷 $it" }
        // There is no leading space here, since this follows "//" or the editors' ". " directly.
        if (holder.isNotEmpty()) b.sentence(holder)
        edition(item.edition)?.let { b.sentence(" $it") }
        publication(item, b, pages(item.page))
    }

    /** 会议论文: //汇编者. 汇编名: 卷. 出版地: 出版者: 页码. */
    private fun conference(item: CiteItem, b: CiteBuilder) {
        b.add("//")
        if (item.editors.isNotEmpty()) {
            b.add(CiteNames.format(item.editors, names))
            b.add(". ")
        }
        var holder = item.containerTitle.orEmpty()
        item.volume?.let { holder += (if (holder.isEmpty()) "" else ": ") + "卷 $it" }
        if (holder.isNotEmpty()) b.sentence(holder)
        val place = placePublisher(item)
        val pageRange = pages(item.page)
        when {
            // Unlike publication(), an edition is never shown here. Pages follow the place with ":
            // ", or stand alone.
            place != null -> b.sentence(" $place" + pageRange?.let { ": $it" }.orEmpty())
            pageRange != null -> b.sentence(" $pageRange")
        }
    }

    /** 电子资源: (发布日期)[引用日期]. */
    private fun webpage(item: CiteItem, b: CiteBuilder) {
        var rest = item.issued?.let { "(${CiteDates.iso(it)})" }.orEmpty()
        item.accessed?.let { rest += "[${CiteDates.iso(it)}]" }
        if (rest.isNotEmpty()) b.sentence(" $rest")
    }

    /** Shared 获取和访问路径 tail: optional URL, then DOI. */
    private fun access(item: CiteItem, b: CiteBuilder) {
        // The URL always comes before the DOI, and both come after every type-specific part.
        item.url?.let { b.sentence(" $it") }
        item.doiBare?.let { b.sentence(" DOI:$it") }
    }
}
