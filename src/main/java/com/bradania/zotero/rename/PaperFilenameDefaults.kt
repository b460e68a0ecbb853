package com.bradania.zotero.rename

import java.util.Locale

/**
 * Locale defaults for the paper filename template.
 */
object PaperFilenameDefaults {
    const val HALF_WIDTH_PARENS: String = "{{author}} ({{year}}) {{title}}"
    const val FULL_WIDTH_PARENS: String = "{{author}}（{{year}}）{{title}}"
    const val HYPHENATED: String = "{{author}} - {{year}} - {{title}}"

    /** Right-to-left locales get the hyphenated form; two languages get full-width parentheses, the rest half-width. */
    fun template(locale: Locale): String = when {
        isRightToLeft(locale) -> HYPHENATED
        locale.language == "" || locale.language == "" -> FULL_WIDTH_PARENS
        else -> HALF_WIDTH_PARENS
    }

    /** Right-to-left script codes. */
    private val RTL_SCRIPTS = setOf(
        "Arab", "Hebr", "Thaa", "", "",
        "Samr", "Mand", "", "",
    )

    /** Right-to-left languages, used when the locale carries no script. */
    private val RTL_LANGUAGES = setOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "",
    )

    fun isRightToLeft(locale: Locale): Boolean {
        val script = locale.script
        return if (script.isNotEmpty()) script in RTL_SCRIPTS else locale.language in RTL_LANGUAGES
    }
}
