package com.bradania.zotero.cite.styles

import com.bradania.zotero.cite.styles.CiteItem.Kind.ARTICLE
import com.bradania.zotero.cite.styles.CiteItem.Kind.ARTICLE_JOURNAL
import com.bradania.zotero.cite.styles.CiteItem.Kind.BOOK
import com.bradania.zotero.cite.styles.CiteItem.Kind.CHAPTER
import com.bradania.zotero.cite.styles.CiteItem.Kind.PAPER_CONFERENCE
import com.bradania.zotero.cite.styles.CiteItem.Kind.REPORT
import com.bradania.zotero.cite.styles.CiteItem.Kind.THESIS
import com.bradania.zotero.cite.styles.CiteItem.Kind.WEBPAGE

/**
 * The ICMJE "Vancouver" style (NLM/PubMed conventions).
 *
 * Authors: "Surname AB" — initials with no periods or spaces — up to six names, then "et al.".
 * Journal article:
 * ```
 * Smith JA, Lee B. Title of the article. J Bio Chem. 2019 Jan 15;294(2):95-104. doi:...
 * ```
 * Books cite author/editors (the title is never italicized in Vancouver), edition, volume,
 * publication place, publisher and year:
 * ```
 * Smith JA. Title of the book [Internet]. New York (NY): Publisher; 2019. Available from: ...
 * ```
 */
object CiteStyleVancouver {

  // ICMJE Vancouver: all names inverted, initials adjacent with no spaces or periods ("Smith JA"),
  // six names listed before "et al." once there are seven or more.
  val names = CiteNameStyle(
    inverted = CiteNameStyle.Inversion.ALL,
    initialize = "",
    hyphenInitials = false,
    sortSeparator = " ",
    etAlMin = 7,
    etAlUseFirst = 6,
  )

  fun bibliography(item: CiteItem): StyledText {
    val b = CiteBuilder(false)
    author(item)?.let { b.add(it); b.add(". ") }
    when (item.type) {
      ARTICLE -> preprint(item, b)
      ARTICLE_JOURNAL -> journal(item, b)
      BOOK -> book(item, b)
      CHAPTER -> chapter(item, b)
      PAPER_CONFERENCE -> conference(item, b)
      THESIS -> thesis(item, b)
      REPORT -> report(item, b)
      WEBPAGE -> webpage(item, b)
    }
    return b.text
  }

  // The authors, or else the editors standing in for them ("Smith JA, editor").
  private fun author(item: CiteItem): StyledText? {
    if (item.authors.isNotEmpty()) return CiteNames.format(item.authors, names)
    // A null result means neither authors nor editors, so bibliography() writes no leading name
    // block and no ". ".
    val editors = CiteStyleKit.editorsAsAuthors(item) ?: return null
    return CiteNames.format(editors, names) +
      StyledText(", ${CiteStyleKit.label(editors.size, "editor", "editors")}")
  }

  /** Vancouver dates: "2019 Jan 15" → "2019 Jan" → "2019". */
  private fun date(date: CiteDate?, withDay: Boolean = true): String? {
    if (date == null) return null
    val month = date.month?.let { CiteDates.name(it, CiteDates.monthsNLM) }
    return when {
      // Without a month the day is dropped too, so the date shrinks to the year alone.
      month == null -> date.year.toString()
      withDay && date.day != null -> "${date.year} $month ${date.day}"
      else -> "${date.year} $month"
    }
  }

  private fun pages(page: String?) = page?.let { CiteText.pageRange(it, CiteText.PageRangeFormat.MINIMAL) }

  /** "City: Publisher", with the place optionally in square brackets. */
  private fun placePublisher(item: CiteItem, bracketPlace: Boolean = false): String? {
    val place = item.publisherPlace?.let { if (bracketPlace) "[$it]" else it }
    val publisher = item.publisher
    val pub = when {
      place != null && publisher != null -> "$place: $publisher"
      publisher != null -> publisher
      place != null -> place
      else -> null
    }
    return pub
  }

  /**
   * The " [Internet]" tag needs a URL and no DOI, so any DOI suppresses it even when a URL is
   * present.
   */
  private fun isOnline(item: CiteItem) = item.doi == null && item.url != null

  /** Appends the DOI, or failing that " Available from: <url>". */
  private fun access(item: CiteItem, b: CiteBuilder) {
    // Only one locator is written: the DOI wins and the URL is dropped.
    val doi = item.doiBare
    val url = item.url
    when {
      doi != null -> b.add(" doi:$doi")
      url != null -> b.add(" Available from: $url")
    }
  }

  /** Works have no italics in Vancouver; an optional "[genre]" and " [Internet]" tag follow. */
  private fun title(item: CiteItem, b: CiteBuilder, online: Boolean = false, genre: String? = null) {
    // With no title, nothing is written, not even the genre, the "[Internet]" tag or the period.
    val title = item.title ?: return
    b.add(title)
    if (genre != null) b.add(" [$genre]")
    if (online) b.add(" [Internet]")
    b.add(".")
  }

  private fun journal(item: CiteItem, b: CiteBuilder) {
    title(item, b)
    // "J Bio Chem."
    item.containerTitle?.let { b.add(" $it"); if (isOnline(item)) b.add(" [Internet]"); b.add(".") }
    // "2019 Jan 15;294(2):95-104." — the issue number goes in parentheses after the volume.
    val date = date(item.issued) ?: ""
    // Volume first, then the issue in parentheses; the ";" goes in only when a date comes before
    // it. Example: 2019 Jan 15, vol 294, issue 2 gives "2019 Jan 15;294(2)". With no volume, issue
    // 3 and year 2019 it gives "2019;(3)".
    val vi = buildString {
      item.volume?.let { v ->
        if (date.isNotEmpty()) append(";") else append("")
        append(v)
        item.issue?.let { append("(").append(it).append(")") }
      } ?: item.issue?.let { i ->
        if (date.isNotEmpty()) append(";") else append("")
        append("($i)")
      }
    }
    val sp = pages(item.page)
    val tail = date + vi + (if (sp != null) ":$sp" else "")
    if (tail.isNotEmpty()) { b.add(" $tail"); b.add(".") }
    access(item, b)
  }

  private fun book(item: CiteItem, b: CiteBuilder) {
    title(item, b, isOnline(item))
    // "Surname AB, editor." — a named editor beside named authors.
    CiteStyleKit.editorsBesideAuthors(item)?.let { editors ->
      b.add(" "); b.add(CiteNames.format(editors, names))
      b.sentence(", ${CiteStyleKit.label(editors.size, "editor", "editors")}")
    }
    CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
    // Rendered as "Vol. 2".
    item.volume?.let { b.sentence(" Vol. $it") }
    publication(item, b)
    item.collectionTitle?.let { b.sentence(" ($it)") }
    access(item, b)
  }

  private fun publication(item: CiteItem, b: CiteBuilder, bracketPlace: Boolean = false, withMonth: Boolean = false) {
    // Books, chapters and theses show only the year; with withMonth, reports show year and month
    // but never the day.
    val date = if (withMonth) date(item.issued, withDay = false) else item.issued?.let { it.year.toString() }
    val pub = placePublisher(item, bracketPlace)
    when {
      pub != null && date != null -> b.sentence(" $pub; $date")
      pub != null -> b.sentence(" $pub")
      date != null -> b.sentence(" $date")
    }
  }

  private fun chapter(item: CiteItem, b: CiteBuilder) {
    title(item, b)
    // "In: Surname AB, editor. Collection. edition. City: Publisher; year. p. pages"
    b.add(" In:")
    if (item.editors.isNotEmpty()) {
      b.add(" "); b.add(CiteNames.format(item.editors, names))
      b.sentence(", ${CiteStyleKit.label(item.editors.size, "editor", "editors")}")
    }
    item.containerTitle?.let { b.sentence(" $it") }
    CiteStyleKit.edition(item.edition)?.let { b.sentence(" $it") }
    publication(item, b)
    pages(item.page)?.let { b.sentence(" p. $it") }
    access(item, b)
  }

  private fun conference(item: CiteItem, b: CiteBuilder) {
    // An edited proceedings paper is rendered exactly as a book chapter, "In:" plus the editors;
    // only unedited papers take the path below.
    if (item.editors.isNotEmpty()) { chapter(item, b); return }
    // Unedited: "Title. In: Conference. City: Publisher; year. p. pages"
    title(item, b)
    item.containerTitle?.let { b.sentence(" In: $it") }
    publication(item, b)
    pages(item.page)?.let { b.sentence(" p. $it") }
    access(item, b)
  }

  private fun thesis(item: CiteItem, b: CiteBuilder) {
    title(item, b, isOnline(item), item.genre)
    // Theses put the place in brackets, e.g. "[Boston]: Publisher; 2019".
    publication(item, b, bracketPlace = true, withMonth = false)
    access(item, b)
  }

  private fun report(item: CiteItem, b: CiteBuilder) {
    title(item, b, isOnline(item), item.genre)
    publication(item, b, withMonth = true)
    // The genre doubles as the number label, e.g. "Technical report no.: 12"; without a genre it
    // is "Report 12".
    item.number?.let { b.sentence(if (item.genre != null) " ${item.genre} no.: $it" else " Report $it") }
    access(item, b)
  }

  private fun webpage(item: CiteItem, b: CiteBuilder) {
    // "Website [Internet]. Year [cited date]. Title. Available from: URL"
    val website = item.containerTitle ?: item.title
    if (website != null) { b.add("$website [Internet]"); b.add(".") }
    val date = item.issued?.year?.toString() ?: ""
    // The access date keeps its day and sits in brackets. The space comes only after a year.
    // Example: year 2019, accessed 2020 Mar 3 gives "2019 [cited 2020 Mar 3]".
    val accessed = item.accessed?.let { (if (date.isEmpty()) "" else " ") + "[cited ${date(it).orEmpty()}]" }.orEmpty()
    val dt = date + accessed
    if (dt.isNotEmpty()) b.sentence(" $dt")
    val page = item.title
    if (item.containerTitle != null && page != null) { b.add(" $page"); b.add(".") }
    item.url?.let { b.add(" Available from: $it") }
  }

  private fun preprint(item: CiteItem, b: CiteBuilder) {
    title(item, b, online = item.url != null)
    val pp = item.publisher
    val year = item.issued?.year?.toString()
    when {
      pp != null && year != null -> b.sentence(" $pp; $year")
      pp != null -> b.sentence(" $pp")
      year != null -> b.sentence(" $year")
    }
    // Unlike access(), a preprint gets both the URL and the DOI, in that order.
    item.url?.let { b.add(" Available from: $it") }
    item.doiBare?.let { b.add(" doi:$it") }
  }
}
