package com.bradania.zotero.reader

import com.bradania.zotero.cite.CitationKeyForm
import com.bradania.zotero.cite.CitationKeys
import com.bradania.zotero.cite.CitedPaper

/**
 * What gets appended to the note: the passage as a quotation with its
 * locator, a line break, then your own words.
 *
 * In Markdown, starting a line with `>` makes a blockquote rather than
 * literal text; otherwise the passage is set in typographic quotes.
 *
 * Pure on purpose, so nothing here needs an Android device to test.
 */
object SendToNote {
    /**
     * @param passage the quote and comment to send. A comment with no quote
     * becomes a line of its own followed by [source], not a quotation.
     * @param source the already-built bibliographic sentence. It rides with
     * the quotation on that quotation's own paragraph.
     * @param markdown whether the note is Markdown; only then are lines
     * blockquoted and the passage's source marker appended.
     */
    fun format(passage: NotePassage, source: String, markdown: Boolean): String {
        val quote = passage.quote?.trim().orEmpty()
        val comment = passage.comment?.trim().orEmpty()
        // With both quote and comment empty this is just the source line, since trim drops the
        // leading space.
        val body =
            if (quote.isEmpty()) {
                // A lone comment is a note, and is a paragraph rather than
                // something quoted: no blockquote.
                "$comment $source".trim()
            } else {
                // Every line gets "> ", and trimEnd turns blank lines into a bare ">" so the quote
                // stays one block. Quote "a\nb" with source "(X, p. 3)" gives "> a\n> b (X, p.
                // 3)".
                val quoted =
                    if (markdown) {
                        "$quote $source".lines().joinToString("\n") { "> ${it.trim()}".trimEnd() }
                    } else {
                        "\u201C$quote\u201D $source"
                    }
                // The blank line ends the blockquote, so the comment is its own paragraph and not
                // quoted.
                if (comment.isEmpty()) quoted else "$quoted\n\n$comment"
            }
        // Markdown only: the passage's source marker goes on its own line
        // after the body.
        val id = if (markdown) passage.source?.marker() else null
        // A null marker, or any non-Markdown note, leaves the body with no trailing line.
        return if (id == null) body else "$body\n$id"
    }

    /**
     * The citation line for [paper] at [pages]. The bare form is wrapped in
     * parentheses.
     */
    fun source(
        paper: CitedPaper,
        labels: PageLabels,
        pages: List<Int>,
        form: CitationKeyForm = CitationKeyForm.current,
    ): String = CitationKeys.sourceLine(paper, labels.citation(pages), form).let {
        // Only BARE gets parentheses; other forms are used as returned.
        if (form == CitationKeyForm.BARE) "($it)" else it
    }
}
