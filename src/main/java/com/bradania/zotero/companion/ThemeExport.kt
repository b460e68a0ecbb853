package com.bradania.zotero.companion

import com.bradania.zotero.cite.styles.ThemeCitations

/**
 * Exports a structured note as Markdown: its sections without opaque blocks, optionally with
 * citation clusters rewritten and a reference list appended.
 */
object ThemeExport {

    private val KEY = Regex("")

    /** The citation keys found in [outline]'s block citations, first-seen order, deduplicated. */
    fun citedKeys(outline: NoteOutline): List<String> =
        outline.blocks.mapNotNull { it.citation }
            .flatMap { cluster -> KEY.findAll(cluster).map { it.groupValues[1].trimEnd('.', ',') }.toList() }
            .distinct()

    /**
     * [citations] rewrites citation clusters outside fenced blocks and supplies the reference list;
     * `null` leaves the body as written. [referencesHeading] introduces the reference list.
     */
    fun markdown(
        outline: NoteOutline,
        citations: ThemeCitations? = null,
        referencesHeading: String = "References",
    ): String {
        val body = markdownBody(outline, citations)
        val list = citations?.markdownReferenceList() ?: return body
        if (list.isEmpty()) return body
        return body.trimEnd(*charArrayOf()) + "" + referencesHeading + "\n\n" + list + "\n"
    }

    /** Parses [text] into an outline and exports it without citation rewriting. */
    fun markdown(text: String): String = markdown(NoteOutline.parse(text))

    /**
     * The sections that survive into the export. Opaque blocks are dropped; a section left with no
     * blocks is dropped when it has no heading line or its level is deeper than 1.
     */
    fun exportedSections(outline: NoteOutline): List<NoteOutline.Section> =
        outline.sections.mapNotNull { section ->
            val blocks = section.blocks.filter { it.kind != NoteOutline.Kind.OPAQUE }
            when {
                blocks.isEmpty() && (section.headingLine == null || section.level > 1) -> null
                else -> section.copy(blocks = blocks)
            }
        }

    private fun markdownBody(outline: NoteOutline, citations: ThemeCitations? = null): String {
        val parts = mutableListOf<String>()
        exportedSections(outline).forEach { section ->
            section.headingLine?.let { parts += "#".repeat(section.level) + " " + section.title }
            section.blocks.forEach { block ->
                var body = block.body.trimEnd(*charArrayOf())
                // Fenced blocks are left verbatim.
                if (block.kind != NoteOutline.Kind.FENCE && citations != null)
                    body = citations.replacingClusters(body)
                parts += body
            }
        }
        val body = parts.joinToString("\n\n").trimEnd(*charArrayOf())
        return if (body.isEmpty()) "" else body + "\n"
    }
}
