package com.bradania.zotero.rename

/**
 * Family-name extraction from a Zotero single-field author display string.
 */
object PaperAuthorName {

    private val PARTICLES: Set<String> =
        setOf("", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "")

    private val SUFFIXES: Set<String> =
        setOf("", "", "", "", "ii", "iii", "", "", "", "", "")

    private val WHITESPACE = Regex("")

    /**
     * Best-effort family name. Has comma → everything before it, or null
     * when that is blank. No comma → trailing suffix words are dropped and
     * particles right before the last word attach to the family name. A
     * single-word name is returned whole; null when blank.
     */
    fun familyName(display: String): String? {
        val trimmed = display.trim()
        if (trimmed.isEmpty()) return null

        val comma = trimmed.indexOf(',')
        if (comma >= 0) return nullIfBlank(trimmed.substring(0, comma))

        val words = trimmed.split(WHITESPACE).filter { it.isNotEmpty() }.toMutableList()
        if (words.size <= 1) return trimmed

        while (words.size > 1 && words.last().lowercase() in SUFFIXES) {
            words.removeAt(words.size - 1)
        }
        val last = words.lastIndex
        if (last < 0) return trimmed
        // Every word before the last is a particle: keep the whole name.
        if (words.dropLast(1).none { it.lowercase() !in PARTICLES }) {
            return words.joinToString(" ")
        }
        var start = last
        while (start > 1 && words[start - 1].lowercase() in PARTICLES) start -= 1
        return nullIfBlank(words.subList(start, words.size).joinToString(" "))
    }

    /** [familyName] per input, nulls dropped. */
    fun familyNames(displays: List<String>): List<String> =
        displays.mapNotNull(::familyName)
}
