package com.bradania.zotero.rename

/**
 * Cleans a rendered filename stem (whitespace collapsed, controls and
 * forbidden characters removed, '/' turned into " - ") and fits filenames
 * into a UTF-8 byte limit, cutting on grapheme boundaries.
 */
object PaperFilenameSanitizer {
    const val DEFAULT_BYTE_LIMIT: Int = 180

    private val FORBIDDEN = "".toSet()

    private val GRAPHEME = Regex("")

    /** Deterministic: identical input must yield the identical filename. */
    fun sanitize(stem: String): String {
        val leaves = StringBuilder()
        var i = 0
        while (i < stem.length) {
            val cp = stem.codePointAt(i)
            i += Character.charCount(cp)
            when {
                Character.isWhitespace(cp) || Character.isSpaceChar(cp) || cp == 0x85 -> leaves.append(' ')
                Character.getType(cp) == Character.CONTROL.toInt() || cp == 0x7F -> Unit
                cp == '/'.code -> leaves.append(" - ")
                cp < 0x10000 && cp.toChar() in FORBIDDEN -> Unit
                else -> leaves.appendCodePoint(cp)
            }
        }
        return leaves.toString().split(*charArrayOf()).filter { it.isNotEmpty() }.joinToString(" ")
            .trimStart(*charArrayOf())
            .trim { it == ' ' || it == '-' || it == '_' || it == '.' }
    }

    /**
     * Render [template] over [metadata] and return the sanitized filename with
     * [pathExtension] appended, fitted to [byteLimit]: a title is shortened
     * until the full filename fits, a titleless stem is hard-truncated.
     * Null when the template does not render or sanitizes to nothing.
     */
    fun fit(
        template: PaperFilenameTemplate,
        metadata: PaperMetadata,
        pathExtension: String = "pdf",
        byteLimit: Int = DEFAULT_BYTE_LIMIT,
    ): String? {
        val suffix = if (pathExtension.isEmpty()) "" else ".$pathExtension"
        var current = metadata
        while (true) {
            val raw = template.render(current) ?: return null
            val stem = sanitize(raw).ifEmpty { return null }
            val filename = stem + suffix
            if (utf8Length(filename) <= byteLimit) return filename
            val title = current.title
            if (title.isNullOrEmpty()) return truncate(stem, byteLimit - utf8Length(suffix)) + suffix
            current = current.copy(
                title = shorten(title, utf8Length(filename) - byteLimit),
            )
        }
    }

    private fun shorten(title: String, bytes: Int): String? {
        val kept = truncate(title, maxOf(0, utf8Length(title) - maxOf(bytes, 1)))
        if (kept.isEmpty()) return null
        // A last space within 12 characters of the end: drop the cut word after it.
        val boundary = kept.lastIndexOf(' ')
        if (boundary >= 0 && kept.length - boundary < 12) return kept.substring(0, boundary).ifEmpty { kept }
        return kept
    }

    /** [text] cut to at most [toBytes] UTF-8 bytes, never mid-grapheme. */
    fun truncate(text: String, toBytes: Int): String {
        if (toBytes <= 0) return ""
        if (utf8Length(text) <= toBytes) return text
        val out = StringBuilder()
        var used = 0
        for (grapheme in GRAPHEME.findAll(text)) {
            val length = utf8Length(grapheme.value)
            if (used + length > toBytes) break
            used += length
            out.append(grapheme.value)
        }
        // Tabs and space characters are trimmed from both ends.
        return out.toString().trim { it == '\t' || Character.isSpaceChar(it) }
    }

    /**
     * [filename] when it is free, else the first free `-2`..`-999` variant
     * within [byteLimit]; the `-999` variant when all are taken.
     */
    fun disambiguate(
        filename: String,
        byteLimit: Int = DEFAULT_BYTE_LIMIT,
        isTaken: (String) -> Boolean,
    ): String {
        if (!isTaken(filename)) return filename
        val extension = pathExtension(filename)
        val suffix = if (extension.isEmpty()) "" else ".$extension"
        val base = if (extension.isEmpty()) filename else filename.dropLast(extension.length + 1)
        var ordinal = 2
        var candidate: String
        do {
            val marker = "-$ordinal"
            val limit = byteLimit - utf8Length(suffix) - utf8Length(marker)
            candidate = truncate(base, limit) + marker + suffix
        } while (isTaken(candidate) && ++ordinal <= 999)
        return candidate
    }

    fun pathExtension(filename: String): String {
        val leaf = filename.substringAfterLast('/')
        val dot = leaf.lastIndexOf('.')
        return if (dot <= 0) "" else leaf.substring(dot + 1)
    }

    /** The filename minus its last extension. */
    fun stem(filename: String): String {
        val extension = pathExtension(filename)
        return if (extension.isEmpty()) filename else filename.dropLast(extension.length + 1)
    }
}
