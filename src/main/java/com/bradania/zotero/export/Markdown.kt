/*
 * Builds Markdown text for the exporters; every table cell, heading, list item and link text goes
 * through cell, which escapes pipes and collapses whitespace onto one line.
 */
package com.bradania.zotero.export

// The Markdown pieces shared by the exporters.
object Markdown {
    private val WHITESPACE = Regex("\\s+")

    fun cell(text: String): String =
        text.replace("|", "\\|").replace(WHITESPACE, " ").trim()

    /**
     * Percent-encodes only spaces and parentheses, which would otherwise end or split a link
     * target.
     */
    fun link(path: String): String = path
        .replace(" ", "%20")
        .replace("(", "%28")
        .replace(")", "%29")

    fun linkTo(text: String, path: String): String =
        "[${cell(text)}](${link(path)})"

    // Heading levels are clamped to 1...6.
    fun heading(level: Int, text: String): String =
        "#".repeat(level.coerceIn(1, 6)) + " " + cell(text) + "\n\n"

    fun table(header: List<String>, rows: List<List<String>>): String = buildString {
        append(header.joinToString(" | ", "| ", " |\n") { cell(it) })
        // The separator row has one --- per header column.
        append(header.joinToString("|", "|", "|\n") { "---" })
        rows.forEach { row ->
            append(row.joinToString(" | ", "| ", " |\n") { cell(it) })
        }
    }

    fun list(items: List<String>): String =
        items.joinToString("") { "- ${cell(it)}\n" }
}
