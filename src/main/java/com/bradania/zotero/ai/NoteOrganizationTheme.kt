/*
 * Renders a NoteOrganization as one Markdown document: front matter with title and created value,
 * a title heading, an intro line naming the model, then one level-two section per group and a
 * final section for unplaced notes.
 */
package com.bradania.zotero.ai

object NoteOrganizationTheme {

    data class Words(
        val intro: String,
        val unplaced: String,
    )

    /** Renders the organization as Markdown with front matter: one section per group, unplaced notes last. */
    fun text(
        title: String,
        created: String,
        organization: NoteOrganization,
        words: Words,
        block: (OwnNote) -> String,
    ) = buildString {
        /**
         * Newlines in the title would break the one-line front matter field and the heading, so
         * they become spaces.
         */
        val heading = title.replace("\n", " ")
        append("---\ntitle: ").append(heading)
            .append("\ncreated: ").append(created)
            .append("\n---\n\n# ").append(heading).append("\n\n")
        /**
         * Each literal %1$s in the intro becomes the model ID; an intro without it is appended
         * unchanged.
         */
        append(words.intro.replace("%1\$s", organization.modelID)).append("\n")

        /**
         * Groups always get a section, even with no notes, but the unplaced section is added only
         * when unplaced is non-empty.
         */
        val sections =
            organization.groups.map { it.label to it.notes } +
                    organization.unplaced.takeIf { it.isNotEmpty() }?.let {
                        listOf(words.unplaced to it)
                    }.orEmpty()

        for ((label, notes) in sections) {
            append("\n## ").append(label.replace("\n", " ")).append("\n")
            for (note in notes) {
                // Trailing newlines are trimmed so every note block is separated by exactly one
                // blank line.
                append("\n").append(block(note).trimEnd('\n')).append("\n")
            }
        }
    }
}
