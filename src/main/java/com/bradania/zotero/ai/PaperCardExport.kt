/*
 * Renders a carded paper's sections as Markdown (a per-paper card and a global table), as CSV rows
 * and bytes, and as HTML for a Zotero note. Each sentence-level output goes through pages to
 * collect the distinct page numbers of the passages a sentence cites. Each page is rendered with
 * labels.pageText and wrapped in a link when zoteroPageLink returns a URL. cell serves the
 * Markdown and CSV outputs, while html repeats the same logic with escaping. Sections and columns
 * follow PaperCardField.entries declaration order, and the object keeps no state beyond its
 * constants.
 */
package com.bradania.zotero.ai

import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.export.Csv
import com.bradania.zotero.export.Markdown

/**
 * Función pura de exportación de fichas de papers a Markdown/HTML. El flag `markdown` decide si
 * cada referencia de página se emite como enlace (vía [CardedPaper.zoteroPageLink]) o como texto
 * plano (resuelto por [PaperCardLabels]).
 */
object PaperCardExport {
    /** Texto-celda y refs de página en el orden de primer uso, deduplicadas. */
    fun cell(
        sentences: List<PaperCardSentence>,
        paper: CardedPaper,
        labels: PaperCardLabels,
        markdown: Boolean,
    ): String =
        sentences.joinToString(" ") { sentence ->
            val refs = pages(sentence, paper.card).map { page ->
                val plain = labels.pageText(page)
                // A link is produced only in markdown mode and only when zoteroPageLink returns
                // non-null, so a page with URL u becomes "[label](u)" and any other page stays as
                // the plain label.
                when (val url = if (markdown) paper.zoteroPageLink(page) else null) {
                    null -> plain
                    else -> "[$plain]($url)"
                }
            }
            when {
                // Sentences without a resolvable page get no parentheses; two refs A and B give
                // "text (A, B)".
                refs.isEmpty() -> sentence.text
                else -> "${sentence.text} (${refs.joinToString(", ")})"
            }
        }

    /**
     * Passage ids that card.passage cannot resolve are dropped, and distinct keeps first-use
     * order, so pages 4, 2, 4 yield [4, 2].
     */
    fun pages(sentence: PaperCardSentence, card: PaperCard): List<Int> =
        sentence.passages.mapNotNull { card.passage(it)?.page }.distinct()

    /** Ficha individual: título, autores/año, 5 secciones H2 y citas. */
    fun cardMarkdown(paper: CardedPaper, labels: PaperCardLabels): String {
        val markdown = buildString {
            append(Markdown.heading(level = 1, text = paper.title))
            val meta = buildList {
                if (paper.authors.isNotEmpty()) add(paper.authors.joinToString(", "))
                paper.year?.let { add(it.toString()) }
            }
            // The metadata line is left out entirely when there are no authors and no year;
            // otherwise authors and year are joined with " · ".
            if (meta.isNotEmpty()) append(meta.joinToString(" · ")).append("\n\n")
            PaperCardField.entries.forEach { field ->
                append(Markdown.heading(level = 2, text = labels.name(field)))
                // An empty section renders as an em dash, because cell returns an empty string for
                // an empty sentence list.
                append(cell(paper.card.sentences(field), paper, labels, markdown = true).ifEmpty { "—" })
                    .append("\n\n")
            }
            val passages = paper.card.quotedPassages
            if (passages.isNotEmpty()) {
                append(Markdown.heading(level = 2, text = labels.passages))
                passages.forEach { quote ->
                    val label = labels.pageText(quote.page)
                    val ref = paper.zoteroPageLink(quote.page)
                        ?.let { url -> "[$label]($url)" } ?: label
                    append("> [P${quote.number}] $ref — ${quote.text}\n\n")
                }
            }
            // The provenance line is always emitted as the last line of the card.
            append("*${labels.provenanceText(paper.card.modelID)}*\n")
        }
        return markdown
    }

    /** Tabla global: una fila por paper, enlace a su ficha. */
    fun tableMarkdown(
        papers: List<CardedPaper>,
        failedTitles: List<String> = emptyList(),
        labels: PaperCardLabels,
    ): String {
        // Every row must match this header width: 3 leading columns, one per field, then the card
        // link.
        val header = listOf("#", labels.paper, labels.year) +
            PaperCardField.entries.map(labels::name) + labels.card
        // Numbering is 1-based and follows the given list order; pass the list through sorted
        // first to number papers by year.
        val rows = papers.mapIndexed { index, paper ->
            listOf((index + 1).toString(), paper.title, paper.year?.toString().orEmpty()) +
                PaperCardField.entries.map { cell(paper.card.sentences(it), paper, labels, markdown = true) } +
                Markdown.linkTo(labels.card, paper.file)
        }
        val markdown = buildString {
            append(Markdown.heading(level = 1, text = labels.indexTitle))
            append(Markdown.table(header, rows))
            // Provenance is taken from the first paper's modelID only, and an empty list adds no
            // provenance line.
            papers.firstOrNull()?.card?.modelID?.let { append("\n*${labels.provenanceText(it)}*\n") }
            // The failed-titles section appears only when at least one title is given.
            if (failedTitles.isNotEmpty()) {
                append("\n")
                    .append(Markdown.heading(level = 2, text = labels.failed))
                    .append(Markdown.list(failedTitles))
            }
        }
        return markdown
    }

    /** Filas de la tabla global sin enlaces (para CSV); la última columna es el archivo de la ficha. */
    fun tableRows(papers: List<CardedPaper>, labels: PaperCardLabels): List<List<String>> {
        // Unlike tableMarkdown, this header has an authors column and no "#" column.
        val header = listOf(labels.paper, labels.authors, labels.year) +
            PaperCardField.entries.map(labels::name) + labels.card
        val rows = papers.map { paper ->
            listOf(paper.title, paper.authors.joinToString(", "), paper.year?.toString().orEmpty()) +
                PaperCardField.entries.map { cell(paper.card.sentences(it), paper, labels, markdown = false) } +
                paper.file
        }
        return listOf(header) + rows
    }

    /**
     * The header and rows are serialized in a single Csv.bytes call, so the header is the first
     * row.
     */
    fun tableCsv(papers: List<CardedPaper>, labels: PaperCardLabels): ByteArray =
        Csv.bytes(tableRows(papers, labels))

    /** Papers fichados ordenados por (año desc, título asc); sin año van al final. */
    fun sorted(papers: List<CardedPaper>): List<CardedPaper> =
        papers.sortedWith(
            compareByDescending<CardedPaper> { it.year ?: Int.MIN_VALUE }
                .thenBy { it.title.lowercase() },
        )

    private fun htmlEsc(s: String): String = MarginStampNotes.escapeHtml(s)

    /**
     * Both the label and the URL are escaped, because either can end up inside markup.
     */
    private fun htmlRef(labels: PaperCardLabels, paper: CardedPaper, page: Int): String {
        val label = htmlEsc(labels.pageText(page))
        return when (val url = paper.zoteroPageLink(page)) {
            null -> label
            else -> "<a href=\"${htmlEsc(url)}\">$label</a>"
        }
    }

    /**
     * Ficha como HTML para una nota de Zotero, envuelta en `<div data-schema-version="9">`. Las
     * oraciones de cada sección se unen en un solo `<p>`.
     */
    fun html(paper: CardedPaper, title: String, labels: PaperCardLabels): String {
        val html = buildString {
            // The heading uses the title argument, not paper.title.
            append("<div data-schema-version=\"9\"><h1>${htmlEsc(title)}</h1>\n")
            PaperCardField.entries.forEach { field ->
                append("<h2>${htmlEsc(labels.name(field))}</h2>\n")
                val sentences = paper.card.sentences(field)
                // This mirrors the em dash placeholder that cardMarkdown uses for empty sections.
                if (sentences.isEmpty()) {
                    append("<p>—</p>\n")
                } else {
                    val body = sentences.joinToString(" ") { sentence ->
                        val refs = pages(sentence, paper.card)
                            .joinToString(", ") { htmlRef(labels, paper, it) }
                        // This matches cell's format, but each piece is escaped separately and
                        // every ref is linked whenever a URL exists.
                        if (refs.isEmpty()) htmlEsc(sentence.text)
                        else "${htmlEsc(sentence.text)} ($refs)"
                    }
                    append("<p>$body</p>\n")
                }
            }
            val passages = paper.card.quotedPassages
            if (passages.isNotEmpty()) {
                append("<h2>${htmlEsc(labels.passages)}</h2>\n")
                passages.forEach { quote ->
                    append(
                        "<blockquote><p>[P${quote.number}] ${htmlRef(labels, paper, quote.page)} — " +
                            "${htmlEsc(quote.text)}</p></blockquote>\n",
                    )
                }
            }
            append("<p><em>${htmlEsc(labels.provenanceText(paper.card.modelID))}</em></p>\n")
            append("</div>")
        }
        return html
    }

    const val FOLDER_PREFIX: String = "BradaniaCards"
    const val TABLE_FILE: String = "review-table.md"
    const val TABLE_CSV: String = "review-table.csv"
    const val CARDS_DIRECTORY: String = "cards"
}
