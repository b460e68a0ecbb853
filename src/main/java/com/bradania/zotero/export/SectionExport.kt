package com.bradania.zotero.export

import java.io.File

/**
 * Writing what [SectionExtractor] read out, to disk or to a page.
 */
object SectionExport {

    /**
     * One paper as a Markdown document: the title, then the sections in the
     * order the paper itself gives them. Headings from the document are kept as
     * they are, with line breaks turned into spaces.
     */
    fun paperMarkdown(paper: BatchPaper, sections: SectionExtractor.PaperSections): String {
        val out = StringBuilder()
        // A blank stored title falls back to the extracted one, then to an empty heading.
        out.append(Markdown.heading(1, paper.title.ifBlank { sections.title ?: "" }))
        metaLine(paper)?.let { out.append(it).append("\n\n") }

        for (s in sections.sections) section(out, s, depth = 2)
        // Without any sections, fall back to the front matter rather than
        // returning a title and nothing else.
        if (sections.sections.isEmpty()) {
            for (s in sections.front) section(out, s, depth = 2)
        }
        return out.toString()
    }

    private fun section(out: StringBuilder, s: SectionExtractor.Section, depth: Int) {
        if (s.heading.isNotBlank()) {
            // Markdown has only six heading levels, so deeper children all print at level 6.
            // Starting at depth 2, a section nested five levels down would be 7 and becomes 6.
            out.append("#".repeat(depth.coerceAtMost(6))).append(' ')
               .append(s.heading.replace("\n", " ")).append("\n\n")
        }
        for (e in s.entries) when (e) {
            is SectionExtractor.Entry.Paragraph -> out.append(e.text).append("\n\n")
            is SectionExtractor.Entry.Caption   -> out.append('*')
                .append(e.text.replace("*", "\\*")).append("*\n\n")
        }
        for (child in s.children) section(out, child, depth + 1)
    }

    fun metaLine(p: BatchPaper): String? {
        val parts = listOfNotNull(
            p.authors.takeIf { it.isNotEmpty() }?.joinToString(", "),
            p.year?.toString(),
            p.source?.takeIf { it.isNotBlank() },
        )
        // Null rather than an empty string, so no blank meta line is written.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    // --- comparison table ----------------------------------------------------

    /** Name of the folder for the section files. */
    const val SECTIONS_DIR = "sections"

    /** File name of the comparison table. */
    const val COMPARISON_FILE = "comparison.md"

    /**
     * The same comparison as a spreadsheet: one row per paper, one column per
     * section.
     */
    const val COMPARISON_CSV = "comparison.csv"

    /**
     * The longest a section may be in the spreadsheet, in characters. Longer
     * text is cut and ends in an ellipsis.
     */
    const val CSV_CELL_CHARS = 30_000

    /**
     * The columns that appear at all: the always-present ones, and the others
     * only when some paper has them.
     */
    fun columns(papers: List<Paper>): List<SectionExtractor.Canon> =
        SectionExtractor.Canon.entries.filter { canon ->
            canon.inTable && (canon.always || papers.any { it.sections.text(canon) != null })
        }

    /**
     * One paper's file, resolved and measured. A [PaperBatch.Row] whose result
     * is null is not one of these — it is a failure, and failures get their own
     * section ([PaperBatch.failedMarkdown]), never a row of blanks.
     */
    class Paper(val paper: BatchPaper, val sections: SectionExtractor.PaperSections, val file: File, val pages: Int)

    /** [rows] with the papers that could not be read set aside beneath the table. */
    fun comparisonMarkdown(
        rows: List<PaperBatch.Row<Paper>>,
        dir: File,
        labels: SectionLabels = SectionLabels(),
    ): String {
        /**
         * Failed rows drop out of the table but are still passed whole to failedMarkdown below.
         * The "#" numbering counts only the papers that were read.
         */
        val papers = rows.mapNotNull { it.result }
        val columns = columns(papers)

        val header = listOf("#", labels.paper, labels.year, labels.pages) +
            columns.map { labels.column(it) } + labels.text
        val body = papers.mapIndexed { i, p ->
            listOf((i + 1).toString(), p.paper.title, p.paper.year?.toString() ?: "", p.pages.toString()) +
                columns.map { p.sections.excerpt(it) ?: "" } +
                // Linked relative to [dir].
                listOf(Markdown.linkTo(p.file.nameWithoutExtension, relativePath(p.file, dir)))
        }

        return Markdown.heading(1, labels.indexTitle) +
            Markdown.table(header, body) +
            PaperBatch.failedMarkdown(rows, labels.failed)
    }

    /**
     * Separators become '/' so links work on every platform. relativeTo throws when the file has
     * no relative path from root.
     */
    private fun relativePath(file: File, root: File): String =
        file.relativeTo(root).path.replace(File.separatorChar, '/')

    /**
     * The comparison as rows: the first is headings, the rest are papers.
     */
    fun comparisonRows(papers: List<Paper>, dir: File, labels: SectionLabels = SectionLabels()): List<List<String>> {
        // Unlike the Markdown table, this keeps every table column, even ones no paper has. Every
        // spreadsheet then has the same columns, with empty cells where a section is missing.
        val columns = SectionExtractor.Canon.entries.filter(SectionExtractor.Canon::inTable)

        val header = listOf(listOf(labels.paper, labels.authors, labels.year, labels.source, labels.pages) +
            columns.map { labels.column(it) } + labels.text)

        val rows = papers.map { p ->
            listOf(
                p.paper.title,
                p.paper.authors.joinToString(", "),
                p.paper.year?.toString() ?: "",
                p.paper.source ?: "",
                p.pages.toString(),
            ) + columns.map { canon ->
                // Capped at [CSV_CELL_CHARS], marked with an ellipsis when cut.
                val text = p.sections.text(canon) ?: ""
                // A cut cell holds CSV_CELL_CHARS characters plus the ellipsis, so 30,001 in all.
                if (text.length > CSV_CELL_CHARS) text.take(CSV_CELL_CHARS) + "…" else text
            } + relativePath(p.file, dir)
        }

        // The header is a list holding one row, so + prepends it as the first row.
        return header + rows
    }

}
