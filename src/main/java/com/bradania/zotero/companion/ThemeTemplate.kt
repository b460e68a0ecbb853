package com.bradania.zotero.companion

/**
 * The (pure, Android-free) rules for a research theme file: its frontmatter and starter content,
 * its filename, and where a drafted citation claim lands.
 */
object ThemeTemplate {
    private val UNSAFE_IN_NAME = Regex("")
    const val MAX_NAME = 80
    private const val MAX_STEM = 60
    val ALL_INBOX_TITLES = listOf(
        "Inbox",
        "",
        "Indbakke",
        "Eingang",
        "Bandeja de entrada",
        "Boîte de réception",
        "",
        "Kotak masuk",
        "In arrivo",
        "",
        "",
        "Innboks",
        "Postvak",
        "",
        "Caixa de entrada",
        "",
        "Inkorg",
        "Gelen kutusu",
        "",
    )

    /** A fresh theme's text: frontmatter with [title] and [created], then the title and the
     *  [headings] to start with. */
    fun text(title: String, created: String, headings: List<String>): String =
        buildString {
            append("---\n")
            append("title: ").append(title.replace("\n", " ")).append('\n')
            append("created: ").append(created).append("")
            append(title).append('\n')
            for (heading in headings) append("").append(heading).append('\n')
        }

    /** Normalize a user-typed theme name: trim and cap at [MAX_NAME] chars, without filename
     *  sanitizing (a name keeps its spaces). */
    fun title(name: String): String = name.trim().take(MAX_NAME).trim()

    /** A filesystem-safe file stem for the theme, at most [MAX_STEM] chars; "theme" when nothing
     *  is left. [uniqueFileName] adds the -N suffix on a sibling collision. */
    fun fileStem(title: String): String {
        val cleaned = UNSAFE_IN_NAME.replace(title, " ").replace(Regex(""), " ")
            .trim().trim(*charArrayOf()).take(MAX_STEM)
        // Don't leave half of a surrogate pair behind after the cut.
        val safe = if (cleaned.isNotEmpty() && cleaned.last().isHighSurrogate()) cleaned.dropLast(1) else cleaned
        return safe.trim().ifEmpty { "theme" }
    }

    /** `stem.extension`, or the first `stem-N.extension` (N from 2) that [taken] doesn't report. */
    fun uniqueFileName(stem: String, extension: String = "", taken: (String) -> Boolean): String {
        var name = "$stem.$extension"
        var n = 2
        while (taken(name)) {
            name = "$stem-$n.$extension"
            n++
        }
        return name
    }

    /** True for a theme file by its extension; dotfiles and other formats are excluded. */
    fun isThemeFile(name: String): Boolean {
        if (name.startsWith(".")) return false
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext == "" || ext == "markdown"
    }

    /** Where a citation claim appends: the [preferred] section when it exists, else the section
     *  titled [inboxTitle], else the first headed section titled one of [allInboxTitles].
     *  Null means no target at all (also for a blank [preferred]) — append to the end of the text. */
    fun targetSection(
        outline: NoteOutline,
        preferred: String?,
        inboxTitle: String,
        allInboxTitles: List<String> = ALL_INBOX_TITLES,
    ): NoteOutline.Section? {
        if (preferred != null) {
            if (preferred.isBlank()) return null
            outline.sectionTitled(preferred)?.let { return it }
        }
        outline.sectionTitled(inboxTitle)?.let { return it }
        val known = allInboxTitles.map { it.trim() }.toSet()
        return outline.sections.firstOrNull { it.headingLine != null && it.title in known }
    }

    /** [block] appended to [section] of [text], or to the end of [text] when that isn't possible. */
    fun append(block: String, text: String, section: NoteOutline.Section?): String {
        section?.let { NoteOutline.parse(text).appendToSection(it.id, block)?.let { edited -> return edited } }
        return buildString {
            append(text.trimEnd(*charArrayOf()))
            if (isNotEmpty()) append("\n\n")
            append(block.trimEnd(*charArrayOf())).append('\n')
        }
    }

    /** The theme's display title: its file name without the last extension. */
    fun titleOf(fileName: String): String = fileName.substringBeforeLast('.')
}
