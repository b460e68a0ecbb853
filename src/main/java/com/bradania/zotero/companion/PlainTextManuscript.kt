package com.bradania.zotero.companion

/**
 * Render an uploaded `.txt` or `.md` manuscript into a [RichDocument].
 *
 * Deliberately a reader-focused subset, not a spec-complete CommonMark engine:
 * headings, thematic breaks, **tables**, list items, **block quotes**, fenced code
 * (kept verbatim rather than parsed as Markdown), **images**, links and inline
 * emphasis. Anything unrecognised passes through as literal text.
 */
object PlainTextManuscript {

    /** A `.txt` file: every line kept as its own block. */
    fun parseText(bytes: ByteArray): RichDocument {
        val paragraphs = NoteText.decode(bytes).text.split("\n").map { line ->
            RichBlock.Paragraph(if (line.isEmpty()) emptyList() else listOf(RichRun(line)))
        }
        return RichDocument(tidy(paragraphs))
    }

    /** A `.md` file rendered with the subset above. */
    fun parseMarkdown(bytes: ByteArray): RichDocument {
        val lines = withoutFrontMatter(NoteText.decode(bytes).text.split("\n"))
        val blocks = mutableListOf<RichBlock>()
        var paragraph = mutableListOf<String>()
        var quote = 0 // the layer the pending paragraph belongs to

        fun flushParagraph() {
            if (paragraph.isNotEmpty()) {
                val text = paragraph.joinToString(" ") { it.trim() }
                blocks.add(RichBlock.Paragraph(inline(text), level = quote))
                paragraph = mutableListOf()
            }
        }

        var i = 0
        while (i < lines.size) {
            val raw = lines[i]
            val trimmed = raw.trim()

            // 1. A fenced code block, kept verbatim rather than mangled by the
            // inline rules.
            val fence = fenceMarker(trimmed)
            if (fence != null) {
                flushParagraph()
                i++
                while (i < lines.size && !lines[i].trim().startsWith(fence)) {
                    blocks.add(
                        RichBlock.Paragraph(lines[i].let { if (it.isEmpty()) emptyList() else listOf(RichRun(it)) }),
                    )
                    i++
                }
                i++
                continue
            }

            // 2. A blank line ends the current paragraph and breaks an open quote.
            if (trimmed.isEmpty()) {
                flushParagraph()
                quote = 0
                blocks.add(RichBlock.Paragraph(emptyList()))
                i++
                continue
            }

            // 3. A thematic break (scene change) — a horizontal rule.
            if (isThematicBreak(trimmed)) {
                flushParagraph()
                blocks.add(RichBlock.Rule)
                i++
                continue
            }

            // 4. An ATX heading, levels 1–6.
            val block = heading(trimmed)
            if (block != null) {
                flushParagraph()
                blocks.add(RichBlock.Paragraph(inline(block.second), heading = block.first))
                i++
                continue
            }

            // 5. A table: a row of pipes followed by the delimiter row.
            if (trimmed.startsWith("|") || trimmed.contains("|")) {
                var caption = i + 1 < lines.size && isDelimiterRow(lines[i + 1])
                if (caption) {
                    flushParagraph()
                    val rows = mutableListOf<List<RichBlock.Cell>>()
                    rows.add(cellsOf(trimmed))
                    i += 2
                    while (i < lines.size) {
                        val row = lines[i].trim()
                        if (row.isEmpty() || !row.contains("|")) break
                        rows.add(cellsOf(row))
                        i++
                    }
                    blocks.add(RichBlock.Table(rows))
                    continue
                }
            }

            // 6. A list item, bullet or ordinal, with its nesting level preserved
            // on the block itself.
            val item = listItem(raw)
            if (item != null) {
                flushParagraph()
                blocks.add(RichBlock.Paragraph(inline(item.text), marker = item.marker, level = item.level))
                i++
                continue
            }

            // 7. A block quote. Each leading angle is one level; opening a new layer
            // closes the paragraph already being written, so two layers of prose are
            // never joined into one.
            if (trimmed.startsWith(">")) {
                var level = 0
                var body = trimmed
                while (body.startsWith(">")) {
                    level++
                    body = body.substring(1).trimStart()
                }
                if (level != quote) flushParagraph()
                quote = level
                if (body.isEmpty()) flushParagraph() else paragraph.add(body)
                i++
                continue
            }

            // 8. Ordinary prose accumulates until a blank line ends it.
            if (quote > 0 && paragraph.isEmpty()) quote = 0
            paragraph.add(raw)
            i++
        }
        flushParagraph()
        return RichDocument(tidy(blocks))
    }

    /** One document cannot open or close with an empty line. */
    internal fun tidy(blocks: List<RichBlock>): List<RichBlock> {
        val out = mutableListOf<RichBlock>()
        for (block in blocks) {
            val empty = block is RichBlock.Paragraph && block.runs.isEmpty()
            // A single blank line between blocks is spacing; two collapse into one.
            if (empty && (out.isEmpty() || (out.last() as? RichBlock.Paragraph)?.runs?.isEmpty() == true)) continue
            out.add(block)
        }
        while ((out.lastOrNull() as? RichBlock.Paragraph)?.runs?.isEmpty() == true) out.removeAt(out.size - 1)
        return out
    }

    /** A leading `---` … `---` / `...` block is metadata, not content. */
    private fun withoutFrontMatter(lines: List<String>): List<String> {
        if (lines.firstOrNull()?.trim() != "---") return lines
        for (end in 1 until lines.size) {
            val fence = lines[end].trim()
            if (fence == "---" || fence == "...") return lines.subList(end + 1, lines.size)
        }
        return lines
    }

    private fun fenceMarker(trimmed: String): String? =
        when {
            trimmed.startsWith("```") -> "```"
            trimmed.startsWith("~~~") -> "~~~"
            else -> null
        }

    /** Three or more `-`, `*` or `_` alone on the line, spaces ignored. */
    private fun isThematicBreak(trimmed: String): Boolean {
        val compact = trimmed.replace(" ", "")
        if (compact.length < 3) return false
        val mark = compact[0]
        return mark in "-*_" && compact.all { it == mark }
    }

    /** `#` … `######`, the leading hashes giving the level. */
    private fun heading(trimmed: String): Pair<Int, String>? {
        var level = 0
        while (level < trimmed.length && trimmed[level] == '#') level++
        if (level !in 1..6) return null
        val rest = trimmed.substring(level)
        // `#tag` is a tag, not a heading — a heading needs a space between.
        if (rest.isNotEmpty() && rest[0] != ' ' && rest[0] != '\t') return null
        var text = rest.trim()
        text = text.trimEnd().trim()
        return level to text
    }

    /** Whether the line is the delimiter row under a table's first row. */
    private fun isDelimiterRow(line: String): Boolean {
        val row = line.trim()
        return row.contains("-") &&
            (row.contains("|") || row.startsWith("-")) &&
            row.all { it in "" }
    }

    /** The cells of one table row, outer pipes optional. */
    private fun cellsOf(row: String): List<RichBlock.Cell> {
        var body = row
        if (body.startsWith("|")) body = body.substring(1)
        if (body.endsWith("|")) body = body.dropLast(1)
        return body.split("|").map { cell ->
            val text = cell.trim()
            RichBlock.Cell(if (text.isEmpty()) emptyList() else listOf(RichBlock.Paragraph(inline(text))))
        }
    }

    /** One list item from a raw line, its kind, level and text. */
    private class Item(val marker: String, val level: Int, val text: String)

    private fun listItem(raw: String): Item? {
        var indent = 0
        var i = 0
        while (i < raw.length && (raw[i] == ' ' || raw[i] == '\t')) {
            indent += if (raw[i] == '\t') 4 else 1
            i++
        }
        val rest = raw.substring(i)
        val level = minOf(indent / 2, 8)

        if (rest.length >= 2 && rest[0] in "-*+" && rest[1] == ' ') {
            var text = rest.substring(2)
            // A check-box marker is replaced so no literal `[ ]` shows.
            if (text.startsWith("[ ] ") || text.startsWith("") || text.startsWith("")) {
                val checked = !text.startsWith("[ ]")
                text = (if (checked) "" else "") + text.substring(4)
            }
            return Item(ListNumbers.BULLETS[level % ListNumbers.BULLETS.size], level, text)
        }

        var digits = 0
        while (digits < rest.length && rest[digits] in '0'..'9') digits++
        val number = rest.substring(0, digits)
        if (number.isEmpty() || number.length > 9) return null
        val tail = rest.substring(number.length)
        if (tail.length < 2 || (tail[0] != '.' && tail[0] != ')') || tail[1] != ' ') return null
        return Item("$number${tail[0]}", level, tail.substring(2))
    }

    /**
     * Inline emphasis — `*em*`, `**strong**`, `~~struck~~`. The rules that keep
     * prose intact: a delimiter needs content after it and a word's edge before it,
     * and an unmatched one stays literal. Underscore delimiters are honoured
     * alongside asterisks.
     */
    fun inline(text: String): List<RichRun> {
        if (text.isEmpty()) return emptyList()
        val runs = mutableListOf<RichRun>()
        val buffer = StringBuilder()
        var bold = false
        var italic = false
        var strike = false

        fun flush() {
            if (buffer.isNotEmpty()) {
                runs.add(RichRun(buffer.toString(), bold = bold, italic = italic, strike = strike))
                buffer.setLength(0)
            }
        }

        var i = 0
        while (i < text.length) {
            val ch = text[i]

            // `\*` and the like are literal, not delimiters.
            if (ch == '\\' && i + 1 < text.length && text[i + 1] in ESCAPABLE) {
                buffer.append(text[i + 1])
                i += 2
                continue
            }

            // Inline code is kept literal and not searched for emphasis.
            if (ch == '`') {
                val end = text.indexOf('`', i + 1)
                if (end < 0) {
                    buffer.append(ch)
                    i += 1
                } else {
                    buffer.append(text, i + 1, end)
                    i = end + 1
                }
                continue
            }

            // `![alt](url)` becomes an image run.
            if (text.startsWith("![", i)) {
                val end = linkEnd(text, i + 1)
                if (end < 0) {
                    buffer.append(ch)
                    i += 1
                    continue
                }
                flush()
                runs.add(RichRun("", kind = RichRun.Kind.IMAGE))
                i = end
                continue
            }

            // `[label](url)` keeps only its label.
            if (ch == '[') {
                val end = linkEnd(text, i)
                if (end < 0) {
                    buffer.append(ch)
                    i += 1
                    continue
                }
                buffer.append(text, i + 1, text.indexOf(']', i))
                i = end
                continue
            }

            val pair = when {
                text.startsWith("**", i) || text.startsWith("__", i) -> text.substring(i, i + 2)
                else -> null
            }
            if (pair != null) {
                val end = i + 2
                when {
                    bold && closes(text, i) -> { flush(); bold = false; i = end }
                    !bold && opens(text, pair, i) -> { flush(); bold = true; i = end }
                    else -> { buffer.append(pair); i = end }
                }
                continue
            }

            if (ch == '*' || ch == '_') {
                val single = ch.toString()
                when {
                    italic && closes(text, i) -> { flush(); italic = false; i += 1 }
                    !italic && opens(text, single, i) -> { flush(); italic = true; i += 1 }
                    else -> { buffer.append(ch); i += 1 }
                }
                continue
            }

            if (text.startsWith("~~", i)) {
                when {
                    strike && closes(text, i) -> { flush(); strike = false; i += 2 }
                    !strike && opens(text, "~~", i) -> { flush(); strike = true; i += 2 }
                    else -> { buffer.append("~~"); i += 2 }
                }
                continue
            }

            buffer.append(ch)
            i += 1
        }
        flush()
        return XmlParts.mergeRuns(runs)
    }

    /** A delimiter opens only when followed by non-space and closed somewhere ahead. */
    private fun opens(s: String, delim: String, i: Int): Boolean {
        val afterIdx = i + delim.length
        if (afterIdx >= s.length || s[afterIdx].isWhitespace()) return false
        // It must have a closure ahead, or the text stays literal.
        var k = s.indexOf(delim, afterIdx)
        while (k >= 0) {
            if (!s[k - 1].isWhitespace()) return true
            k = s.indexOf(delim, k + 1)
        }
        return false
    }

    private fun closes(s: String, i: Int): Boolean = i > 0 && !s[i - 1].isWhitespace()

    /** The index just past a `[label](url)` starting at [open], or -1. */
    private fun linkEnd(text: String, open: Int): Int {
        if (open >= text.length || text[open] != '[') return -1
        val close = text.indexOf(']', open + 1)
        if (close < 0 || close + 1 >= text.length || text[close + 1] != '(') return -1
        val urlEnd = text.indexOf(')', close + 2)
        return if (urlEnd < 0) -1 else urlEnd + 1
    }

    /** Characters a preceding backslash makes literal. */
    private val ESCAPABLE = ""
}
