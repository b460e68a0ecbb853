package com.bradania.zotero.export

import com.bradania.zotero.annotations.MarginStampNotes

/**
 * Renders a [NotesBundle] to Zotero note HTML, one `.html` file per item. Layout is plain Zotero 9
 * note HTML: paragraphs, headings and `.highlight` spans inside a `data-schema-version="9"` wrapper.
 */
object ZoteroNoteHtmlRenderer {

    /**
     * Two items whose titles give the same safe name get the same file name here; the list keeps
     * both entries.
     */
    fun render(bundle: NotesBundle): List<RenderedNotesFile> =
        bundle.items.map { RenderedNotesFile("${NotesRendering.safeFilename(it.title)}.html", render(it, bundle)) }

    fun render(item: CslItem, bundle: NotesBundle): String = buildString {
        append("""<div data-schema-version="9"><h1>""").append(escape(item.title)).append("</h1>")
        NotesRendering.shortReference(item)?.let { ref ->
            append("<p>").append(escape(ref))
            // The Zotero link appears only when the item has both a short reference and a select
            // URI.
            item.zoteroSelectUri?.let { uri -> append(""" <a href="${escape(uri)}">Zotero</a>""") }
            append("</p>")
        }
        for (group in NotesRendering.groups(bundle, item.id)) {
            group.title?.let { append("<h2>").append(escape(it)).append("</h2>") }
            for (note in group.notes) {
                // Each note's text ends with "(p. N)", clickable: it opens Zotero on the item (or,
                // without a Zotero select URI, back in Bradania on the note).
                val cite = """(<a href="${escape(item.zoteroSelectUri ?: note.bradaniaUri)}">p. ${note.page}</a>)"""
                // A quote with null text still writes its comment paragraph. A plain note with
                // null text writes nothing, and its comment is never written.
                if (note.isQuote) {
                    note.text?.let { quote ->
                        append("<p>")
                            .append("""<span class="highlight" data-annotation="""")
                            .append(escape(note.bradaniaUri))
                            .append("""">""")
                            .append("""<span style="background-color: ${escape(note.color.toString())}">""")
                            .append(escape(quote)).append("</span></span>")
                            .append(" ").append(cite).append("</p>")
                    }
                    note.comment?.let { append("<p>").append(escape(it)).append("</p>") }
                } else {
                    note.text?.let { append("<p>").append(escape(it)).append(" ").append(cite).append("</p>") }
                }
            }
        }
        // Closes the schema-version wrapper opened at the start, so every item's note is one
        // top-level div.
        append("</div>")
    }

    /**
     * Titles, notes, URIs and the colour all go through this before being written, both as text
     * and inside attributes.
     */
    private fun escape(value: String): String = MarginStampNotes.escapeHtml(value)
}
