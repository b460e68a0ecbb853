/*
 * Turns each item of a notes bundle into one Markdown file. The file is named from the item's
 * title, and its body is built by render(item, bundle): optional Obsidian frontmatter, a heading,
 * a reference line, then the item's note groups, with each note formatted by renderNote. The cite
 * key comes from the injected map, or is derived per item, and the same key appears in
 * frontmatter, reference line and every note citation.
 */
package com.bradania.zotero.export

/**
 * Renders a [NotesBundle] to Markdown.
 * The flavour fills the citation markup: Obsidian gets wikilinks + YAML frontmatter,
 * Pandoc gets citations, plain gets no citation markup. A cite key missing from
 * [citeKeys] is derived on the fly via [CiteKey.make].
 */
class MarkdownNotesRenderer(
    val flavor: Flavor,
    val citeKeys: Map<String, String> = emptyMap(),
) {
    enum class Flavor { OBSIDIAN, PANDOC, PLAIN }

    /** One Markdown file per item of the bundle, named after its title. */
    fun render(bundle: NotesBundle): List<RenderedNotesFile> =
        bundle.items.map { item ->
            RenderedNotesFile(
                path = NotesRendering.safeFilename(item.title) + ".md",
                content = render(item, bundle),
            )
        }

    fun render(item: CslItem, bundle: NotesBundle): String {
        val citeKey = citeKeys[item.id] ?: CiteKey.make(item)
        val sb = StringBuilder()

        if (flavor == Flavor.OBSIDIAN) {
            sb.append("---\n")
                .append("title: \"").append(yamlEscape(item.title)).append("\"\n")
                .append("citekey: ").append(citeKey).append("\n")
            // Null DOI or Zotero link leaves its key out of the frontmatter entirely.
            item.doi?.let { sb.append("doi: ").append(it).append("\n") }
            item.zoteroSelectUri?.let { sb.append("zotero: ").append(it).append("\n") }
            // The timestamp comes from the bundle, so every file of one render shares it.
            sb.append("exported: ").append(NotesRendering.dateFormatter.format(bundle.exportedAt))
                .append("\n---\n\n")
        }

        sb.append("# ").append(item.title).append("\n\n")

        // One line: short reference · citekey link in the flavour markup · Zotero link · DOI.
        val refLine = buildList {
            NotesRendering.shortReference(item)?.let { add(it) }
            when (flavor) {
                Flavor.OBSIDIAN -> add("[[$citeKey]]")
                Flavor.PANDOC -> add("[@$citeKey]")
                Flavor.PLAIN -> Unit
            }
        }.joinToString(" — ")
        var line = refLine
        item.zoteroSelectUri?.let { uri ->
            line += (if (line.isEmpty()) "" else " · ") + "[Zotero]($uri)"
        }
        item.doi?.let { doi ->
            line += (if (line.isEmpty()) "" else " · ") + "[doi:$doi](https://doi.org/$doi)"
        }
        // An all-empty line emits nothing, not even the blank separator.
        if (line.isNotEmpty()) sb.append(line).append("\n\n")

        for (group in NotesRendering.groups(bundle, item.id)) {
            // Untitled groups get no heading, so their notes run on after the previous content.
            group.title?.let { sb.append("## ").append(it).append("\n\n") }
            for (note in group.notes) {
                sb.append(renderNote(note, citeKey))
            }
        }
        return sb.toString()
    }

    private fun renderNote(note: BundleNote, citeKey: String): String {
        val cite = when (flavor) {
            Flavor.OBSIDIAN -> "[[$citeKey]], p. ${note.page}"
            Flavor.PANDOC -> "[@$citeKey, p. ${note.page}]"
            Flavor.PLAIN -> "p. ${note.page}"
        }
        val sb = StringBuilder()
        if (note.isQuote) {
            note.text?.let { quote ->
                sb.append("> ").append(quote.replace("\n", "\n> ")).append("\n")
                sb.append("> — ").append(cite).append("\n\n")
            }
            // The comment is written even when the quote text is null.
            note.comment?.let { sb.append(it).append("\n\n") }
        } else {
            // Non-quote notes without text produce nothing.
            note.text?.let { sb.append(it).append(" (").append(cite).append(")\n\n") }
        }
        return sb.toString()
    }

    private fun yamlEscape(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"")
}
