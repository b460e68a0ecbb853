package com.bradania.zotero.reading

/** Namespace for whitespace definitions and code-point trimming. */
object SwiftText {
    /** True for a horizontal whitespace code point: a tab, a zero-width space, or any Unicode space-separator. */
    fun isWhitespace(cp: Int): Boolean {
        // Tab and zero-width space are not space separators, so they are listed explicitly.
        if (cp == 0x09 || cp == 0x200B) return true
        return Character.getType(cp) == Character.SPACE_SEPARATOR.toInt()
    }

    /** True when [isWhitespace] holds or the scalar is a line break: a newline char or any line or paragraph separator. */
    fun isWhitespaceOrNewline(cp: Int): Boolean {
        // This range covers line feed, vertical tab, form feed and carriage return; 0x85 is next
        // line.
        if (isWhitespace(cp) || cp in 0x0A..0x0D || cp == 0x85) return true
        return when (Character.getType(cp)) {
            Character.LINE_SEPARATOR.toInt(), Character.PARAGRAPH_SEPARATOR.toInt() -> true
            else -> false
        }
    }

    /** Returns [text] with leading and trailing scalars matching [strip] removed, scanning by code point. */
    fun trim(text: String, strip: (Int) -> Boolean): String {
        // Scanning by code point never splits a surrogate pair; text that is all stripped yields
        // an empty string.
        var begin = 0
        while (begin < text.length) {
            val cp = text.codePointAt(begin)
            if (!strip(cp)) break
            begin += Character.charCount(cp)
        }
        var end = text.length
        while (end > begin) {
            val cp = text.codePointBefore(end)
            if (!strip(cp)) break
            end -= Character.charCount(cp)
        }
        return text.substring(begin, end)
    }
}
