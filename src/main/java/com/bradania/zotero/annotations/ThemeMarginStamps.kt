package com.bradania.zotero.annotations

import com.bradania.zotero.companion.NoteOutline

/**
 * Strips margin stamps from the quotations inside a note's marked passages,
 * and names the pages those quotations come from.
 */
object ThemeMarginStamps {
    /** One marked passage: the lines its quotation may occupy, the marker line
     *  naming its source, and its source page. */
    data class Passage(val lines: IntRange, val markerLine: Int, val documentId: String, val fileId: String?, val page: Int)

    data class Paper(val documentId: String, val fileId: String?) {
        fun owns(documentId: String, fileId: String?): Boolean =
            if (!fileId.isNullOrEmpty() && fileId == this.fileId) true
            else if (documentId.startsWith(LOCAL_PREFIX) || this.documentId.startsWith(LOCAL_PREFIX)) documentId == this.documentId
            else if (!fileId.isNullOrEmpty()) false
            else documentId == this.documentId
    }

    private const val LOCAL_PREFIX: String = "local:"

    /** A trailing citation on a quotation's last line; group 1 is the citation itself. */
    internal val CITATION = Regex("")

    fun passages(text: String): List<Passage> {
        // A note without a source marker has no marked passages.
        if (!text.contains("<!-- bradania:from")) return emptyList()
        return NoteOutline.parse(text).blocks.mapNotNull { block ->
            val source = block.source
            val marker = block.markerLine
            if (source != null && marker != null && block.kind == NoteOutline.Kind.FRAGMENT)
                Passage(block.lines, marker, source.documentId, source.fileId, source.page) else null
        }
    }

    fun pages(text: String, passages: List<Passage>, paper: Paper): Set<Int> {
        if (passages.isEmpty()) return emptySet()
        val lines = text.split('\n')
        return buildSet {
            for (passage in passages) {
                if (!paper.owns(passage.documentId, passage.fileId)) continue
                val quotation = quotation(passage, lines) ?: continue
                val visible = words(lines.subList(quotation.first, quotation.last + 1)).first
                if (visible.joinToString("\n").trim().length < 16) continue
                addAll(MarginStampCleanup.withNext(passage.page))
            }
        }
    }

    /**
     * The note with the stamps stripped from the quotations of the paper's
     * marked passages, or null when nothing changed. [MarginStampQuotation.removing]
     * decides each quotation and reports null wherever it leaves it alone.
     */
    fun removing(stamps: Collection<String>, text: String, passages: List<Passage>, paper: Paper): String? {
        if (stamps.isEmpty() || passages.isEmpty()) return null
        val lines = text.split('\n').toMutableList()
        var stripped = false
        val terminal = text.endsWith("\n")
        // Bottom-up, so earlier passages keep their line numbers.
        for (passage in passages.sortedByDescending { it.lines.first }) {
            if (!paper.owns(passage.documentId, passage.fileId)) continue
            val quotation = quotation(passage, lines) ?: continue
            val replacement = cleanedQuotation(lines.subList(quotation.first, quotation.last + 1).toList(), stamps) ?: continue
            if (replacement.isEmpty()) withoutQuotation(passage, quotation, lines, terminal)
            else {
                lines.subList(quotation.first, quotation.last + 1).clear()
                lines.addAll(quotation.first, replacement)
            }
            stripped = true
        }
        return if (stripped) lines.joinToString("\n") else null
    }

    /**
     * Take away a quotation that was nothing but stamps. When the passage holds
     * other content, the quotation goes with the blank lines after it; otherwise
     * the whole passage goes with its trailing blanks (keeping a terminal
     * newline), or with its preceding blanks when none trail it.
     */
    private fun withoutQuotation(passage: Passage, quotation: IntRange, lines: MutableList<String>, terminal: Boolean) {
        val span = passage.lines.first..minOf(passage.lines.last, lines.lastIndex)
        if (span.any { it !in quotation && it != passage.markerLine && lines[it].isNotBlank() }) {
            var end = quotation.last + 1
            while (end <= span.last && end != passage.markerLine && lines[end].isBlank()) end++
            lines.subList(quotation.first, end).clear()
            return
        }
        val keep = if (terminal) lines.lastIndex else -1
        var start = span.first
        var last = span.last
        while (last + 1 < lines.size && last + 1 != keep && lines[last + 1].isBlank()) last++
        if (last == span.last) while (start - 1 >= 0 && lines[start - 1].isBlank()) start--
        lines.subList(start, last + 1).clear()
    }

    /**
     * The first contiguous run of quote lines between the passage's first line
     * and its marker.
     */
    private fun quotation(passage: Passage, lines: List<String>): IntRange? {
        val end = minOf(passage.markerLine, lines.size)
        val start = (passage.lines.first until end).firstOrNull { lines[it].isQuoteLine() } ?: return null
        var last = start
        while (last + 1 < end && lines[last + 1].isQuoteLine()) last++
        return start..last
    }

    /** True when the text holds no letter, digit or combining mark. */
    fun leavesNoWords(left: String): Boolean =
        left.codePoints().noneMatch { Character.isLetterOrDigit(it) || it.isMark() }

    // Combining marks, which `Character.isLetterOrDigit` leaves out, count as content.
    private fun Int.isMark(): Boolean = Character.getType(this).toByte().let {
        it == Character.NON_SPACING_MARK || it == Character.COMBINING_SPACING_MARK || it == Character.ENCLOSING_MARK
    }

    private fun cleanedQuotation(quoted: List<String>, stamps: Collection<String>): List<String>? {
        if (quoted.isEmpty()) return null
        val (bare, citation) = words(quoted)
        val cleaned = MarginStampQuotation.removing(stamps, bare.joinToString("\n")) ?: return null
        // Nothing but punctuation remains: the whole quotation goes.
        if (leavesNoWords(cleaned)) return emptyList()
        val rejoined = cleaned.split('\n').toMutableList()
        if (citation != null) rejoined[rejoined.lastIndex] =
            rejoined.last().let { if (it.isNotBlank()) "$it $citation" else citation }
        val marker = quoted.first().quotePrefix()
        return rejoined.map { (marker + it).trimEnd() }
    }

    /** The quotation's words with any trailing citation set aside — detached so
     *  it rides along instead of being cleaned, and stays out of stamp runs. */
    private fun words(quoted: List<String>): Pair<List<String>, String?> {
        val bare = quoted.map { it.unquoted() }.toMutableList()
        val citation = bare.lastOrNull()?.let { last ->
            CITATION.find(last)?.let {
                bare[bare.lastIndex] = last.substring(0, it.range.first).trimEnd()
                it.groupValues[1]
            }
        }
        return bare to citation
    }

    private fun String.isQuoteLine(): Boolean = trimStart().startsWith(">")

    private fun String.unquoted(): String = trimStart().removePrefix(">").removePrefix(" ")

    /** The line's indentation followed by a canonical quote marker. */
    private fun String.quotePrefix(): String {
        val indent = takeWhile { it == ' ' || it == '\t' }
        val rest = substring(indent.length)
        if (!rest.startsWith(">")) return "> "
        return indent + ">" + if (rest.startsWith("> ")) " " else ""
    }
}
