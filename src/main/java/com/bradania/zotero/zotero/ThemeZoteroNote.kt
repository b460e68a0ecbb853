package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.annotations.parseVisibleHighlights
import com.bradania.zotero.cite.styles.StyledText
import com.bradania.zotero.cite.styles.ThemeCitations
import java.io.File
import java.nio.file.Files

/**
 * Serialises a theme's parts into the HTML of a Zotero note, with each passage
 * rendered as a citation of the paper it came from.
 */
object ThemeZoteroNote {

    const val LINK_MARK = ""

    /**
     * One top-level block of the note with its rendered HTML; [part] is null for
     * the generated title.
     */
    class Piece(val part: Part?, val html: String)

    /**
     * References for [citations]: unresolved keys are appended as `[@key]`. A
     * numeric style with every key resolved lists its entries in listed order, and
     * the flag tells whether the list is numbered.
     */
    fun references(citations: ThemeCitations): Pair<List<StyledText>, Boolean> {
        val uncited = citations.unresolvedKeys.map { key -> StyledText("[@$key]") }
        /**
         * Numbering needs a numeric style and no unresolved key; for example, a numeric style with
         * one missing key gives false, and the list falls back to citations.entries.
         */
        val numbered = citations.style.isNumeric && uncited.isEmpty()
        val resolved = when {
            // Listed keys without a reference are skipped by mapNotNull, so the result can be
            // shorter than listedKeys.
            numbered -> citations.listedKeys.mapNotNull { key -> citations.references[key]?.entry }
            else -> citations.entries
        }
        /**
         * Unresolved entries always come after the resolved ones.
         */
        return (resolved + uncited) to numbered
    }

    /**
     * Derives the entries and numbering from citations and passes Labels.of(citations), so
     * passages get labels rendered by the style.
     */
    fun html(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        citations: ThemeCitations,
        referencesHeading: String,
        userId: String?,
    ): String {
        val (entries, numbered) = references(citations)
        return html(
            parts, title, papers, entries, referencesHeading, numbered,
            userId, Labels.of(citations),
        )
    }

    /**
     * With the defaults the list is unnumbered, no data-citation payload is written because userId
     * is null, and passages use plain labels.
     */
    fun html(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        references: List<StyledText>,
        referencesHeading: String,
        numbered: Boolean = false,
        userId: String? = null,
        labels: Labels? = null,
    ): String = buildString {
        // Every piece and the references sit inside this single wrapper, which is closed at the
        // end.
        append("<div data-schema-version=\"9\">")
        for (piece in pieces(parts, title, papers, userId, labels)) append(piece.html)
        // An empty reference list emits neither the heading nor a list.
        if (references.isNotEmpty()) {
            // The tag name is chosen once so that the opening and closing tags match.
            val list = if (numbered) "" else ""
            append("").append(escape(referencesHeading)).append("").append(list).append(">")
            for (reference in references) {
                append("").append(reference.html).append("")
            }
            append("</").append(list).append(">")
        }
        append("</div>")
    }

    /** The note body as top-level pieces. */
    fun pieces(
        parts: List<Part>,
        title: String,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels? = null,
    ): List<Piece> {
        val result = ArrayList<Piece>()
        // A theme without its own top-level title gets one.
        val root = parts.firstOrNull()
        // An empty parts list also gets the generated title, because a null root fails the Heading
        // check.
        if (root !is Part.Heading || root.level != 1) {
            // Only the generated title has a null part.
            result.add(Piece(null, "${escape(title)}"))
        }
        for (part in parts) result.add(Piece(part, html(part, papers, userId, labels)))
        return result
    }

    /** Citation labels for the note's passages. */
    interface Labels {
        /** Whether the style numbers its citations. */
        val isNumeric: Boolean
        /** The rendered citation for [cluster], if any. */
        fun citation(cluster: String): StyledText?

        companion object {
            /** Labels backed by [citations]. */
            fun of(citations: ThemeCitations): Labels = object : Labels {
                // The getter reads the style on each access instead of capturing it once.
                override val isNumeric: Boolean get() = citations.style.isNumeric
                override fun citation(cluster: String) = citations.citation(cluster)
            }
        }
    }

    /**
     * Heading levels are clamped into 1..6, so a level of 9 renders as 6 and a level of 0 as 1.
     */
    private fun html(
        part: Part,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels?,
    ): String = when (part) {
        is Part.Heading ->
            "${part.level.coerceIn(1, 6)}>${ThemeNoteHtmlMarkdown.inline(part.title)}${part.level.coerceIn(1, 6)}>"
        is Part.Fence -> {
            "${escape(part.body.trimEnd(*charArrayOf()))}"
        }
        is Part.Own ->
            part.quote?.let {
                // An Own part has no source, so its citation text is appended escaped after the
                // quote; a null citation adds nothing.
                val attribution = part.citation?.trim()?.let { " ${escape(it)}" } ?: ""
                val text = lines(it)
                // The comment is rendered as its own block after the blockquote, not inside it.
                val comment = part.comment?.let { "${lines(it)}" } ?: ""
                "<blockquote><p>$text$attribution</p></blockquote>$comment"
            } ?: paragraph(part.body.trimEnd(*charArrayOf()))
        is Part.Passage -> {
            // The label is computed before the quote check, so both the quoted and unquoted forms
            // end with the same citation.
            val label = " " + citation(part, papers, userId, labels)
            part.quote?.let {
                val text = lines(it)
                val comment = part.comment?.let { c -> "${lines(c)}" } ?: ""
                "<blockquote><p>$text$label</p></blockquote>$comment"
            } ?: "${lines(part.comment ?: "")}$label"
        }
    }

    private fun paragraph(body: String): String {
        val rows = body.trim().lines()
        // A single row not starting with '>' rules out the blockquote form; then a list is tried,
        // then a plain paragraph.
        if (rows.any { row -> !row.trimStart().startsWith(">") }) {
            (list(rows))?.let { return it }
            return "${lines(body)}"
        }
        // Rows are stripped of their marker and joined into one quoted paragraph.
        val text = rows.joinToString("") { ThemeNoteHtmlMarkdown.inline(unquoted(it).trim()) }
        return "<blockquote><p>$text</p></blockquote>"
    }

    private fun unquoted(line: String): String {
        val text = line.trimStart()
        val withoutPrefix = if (text.startsWith(">")) text.substring(1) else text
        // Only one marker and one following space are removed: "  > hi" gives "hi", and ">>x"
        // gives ">x".
        return if (withoutPrefix.startsWith(" ")) withoutPrefix.substring(1) else withoutPrefix
    }

    private fun list(rows: List<String>): String? {
        val items = rows.map { row ->
            val match = listLine.matchEntire(row) ?: return null
            // Indentation width counts a tab as 4 and any other character as 1; for example, a tab
            // plus two spaces gives 6.
            val indent = match.groupValues[1].sumOf { marker -> if (marker == '\t') 4 else 1 }
            // A present third group marks an ordered item; a start that does not parse as a number
            // becomes null and is treated as 1.
            val start = match.groups[3]?.value
            ListItem(
                indent = indent,
                ordered = start != null,
                start = start?.toIntOrNull(),
                text = match.groupValues[4],
            )
        }
        if (items.isEmpty()) return null
        val html = StringBuilder()
        // Stack of open lists as (indent, tag), innermost last.
        val open = ArrayList<Pair<Int, String>>()
        for (item in items) {
            val tag = if (item.ordered) "" else ""
            // A shallower item closes every deeper list before it is placed.
            while (open.isNotEmpty() && item.indent < open.last().first) {
                html.append("").append(open.last().second).append(">")
                open.removeAt(open.lastIndex)
            }
            val current = open.lastOrNull()
            // An item at the innermost list's indent ends the previous item; if the kind changes
            // between ordered and unordered, that list is closed as well so a new one opens.
            if (current != null && item.indent == current.first) {
                html.append("")
                if (current.second != tag) {
                    html.append("</").append(current.second).append(">")
                    open.removeAt(open.lastIndex)
                }
            }
            val parent = open.lastOrNull()
            // A new list opens when none is open, when the item is deeper than its parent, or when
            // its kind differs; for example, indents 0 then 2 nest the second list inside the
            // first item.
            if (parent == null || item.indent > parent.first || parent.second != tag) {
                val start = when {
                    // A start attribute is written only for ordered lists not starting at 1, so
                    // "3." gives start="3".
                    item.ordered && (item.start ?: 1) != 1 -> " start=\"${item.start ?: 1}\""
                    else -> ""
                }
                html.append("<").append(tag).append(start).append(">")
                open.add(item.indent to tag)
            }
            html.append("").append(ThemeNoteHtmlMarkdown.inline(item.text.trim()))
        }
        // Whatever is still open is closed innermost first.
        while (open.isNotEmpty()) {
            val current = open.removeAt(open.lastIndex)
            html.append("").append(current.second).append(">")
        }
        return html.toString()
    }

    /**
     * Has three outcomes: no link gives the escaped citation text or a parenthesised label; a link
     * without userId gives a plain parenthesised anchor; otherwise a citation span carrying the
     * payload is followed by the anchor.
     */
    private fun citation(
        part: Part.Passage,
        papers: Map<String, ZoteroClient.RemoteDocument>,
        userId: String?,
        labels: Labels?,
    ): String {
        val label = label(part, papers)
        val url = link(part.source) ?: return part.citation?.trim()?.let { escape(it) } ?: "(${escape(label)})"
        val data = if (userId.isNullOrEmpty()) null else citationData(part, userId)
        if (data == null) return "(<a href=\"${escape(url)}\">${escape(label)}"
        val item = "(<span class=\"citation-item\">${escape(label)}</span>)"
        val open = "<a href=\"${escape(url)}\">"
        // The trimmed citation text is used as the cluster id for the style lookup.
        val rendered = part.citation?.let { labels?.citation(it.trim()) }
        // Numeric styles keep the label inside the span and put the rendered number in the link;
        // other styles put the rendered text in the span.
        return if (labels != null && rendered != null && !rendered.isEmpty) {
            if (labels.isNumeric) {
                "<span class=\"citation\" data-citation=\"${escape(data)}\">$item</span> $open${rendered.html}"
            } else {
                "<span class=\"citation\" data-citation=\"${escape(data)}\">${spanContent(rendered)}</span> $open"
            }
        } else {
            "<span class=\"citation\" data-citation=\"${escape(data)}\">$item</span> $open"
        }
    }

    /**
     * The citation's content for its span: a leading parenthesised cluster keeps
     * its parentheses outside the item, with the formatting of each character.
     */
    private fun spanContent(citation: StyledText): String {
        // Each character is paired with its run, so styling survives splitting at arbitrary
        // positions.
        val characters = citation.runs.flatMap { run -> run.text.map { c -> c to run } }
        val opening = characters.firstOrNull()
        var depth = 0
        val close = if (opening?.first != '(') {
            null
        } else {
            // Depth tracking finds the parenthesis that matches the opening one; in "(A (ed.)
            // 2020) p. 3" it is the last ')', and without a match the result is -1.
            characters.indexOfFirst { (char, _) ->
                if (char == '(') depth++
                if (char == ')') depth--
                depth == 0
            }
        }
        // A result of -1 (unbalanced) or 1 ("()") falls back to wrapping the whole citation in one
        // item span.
        if (close == null || close <= 1) {
            return "<span class=\"citation-item\">${citation.html}</span>"
        }
        // The parentheses stay outside the item span, and any text after the closing one follows
        // the span.
        return "($CITATION_ITEM${styled(characters.subList(1, close)).html}</span>)" +
            styled(characters.subList(close + 1, characters.size)).html
    }

    /**
     * Each character becomes its own run, copied from its origin run so that its formatting is
     * kept.
     */
    private fun styled(characters: List<Pair<Char, StyledText.Run>>): StyledText =
        StyledText(characters.map { (char, origin) -> origin.copy(text = char.toString()) })

    private fun label(
        part: Part.Passage,
        papers: Map<String, ZoteroClient.RemoteDocument>,
    ): String {
        val pinpoint = part.citation?.let(::locator)
        // Falls back in order: author-year plus pinpoint when the paper is known and has a family
        // name, then the citation text, then the pinpoint, then the 1-based page (page 4 gives
        // "5").
        return papers[part.source.documentId]
            ?.let(::authorYear)
            ?.let { base -> listOfNotNull(base, pinpoint).joinToString(", ") }
            ?: part.citation?.trim()
                ?.trim(*charArrayOf())
                ?: pinpoint
                ?: "${part.source.page + 1}"
    }

    /** The encoded `data-citation` payload citing [part]'s item in its Zotero library. */
    fun citationData(part: Part.Passage, userId: String): String {
        // A group source cites its group library, anything else the user's own.
        val group = part.source.groupId?.takeIf { it.isNotEmpty() }
        // Must agree with link, which also uses the group when one is set.
        val libraryPath = if (group != null) "groups/$group" else "users/$userId"
        val item = buildString {
            append("{")
            // locatorParts splits the locator into a number and an optional label, and the label
            // key is written before the locator.
            part.citation?.let(::locator)?.let { raw ->
                val (number, label) = ThemeNoteHtmlZotero.locatorParts(raw)
                if (label != null) append("\"label\":").append(jsonString(label)).append(',')
                append("\"locator\":").append(jsonString(number))
                append(',')
            }
            append("\"uris\":[")
            append(jsonString("http://zotero.org/$libraryPath/items/${part.source.documentId}"))
            append("]}")
        }
        // The whole JSON is percent-encoded so that it can sit inside an attribute value.
        return ThemeNoteHtmlMarkdown.encodeURIComponent("""{"citationItems":[$item],"properties":{}}""")
    }

    /** A JSON string literal. */
    private fun jsonString(value: String): String {
        val out = StringBuilder(value.length + 2).append('"')
        // Quotes and backslashes are escaped, and other control characters below 0x20 are written
        // as four hex digits.
        for (char in value) when (char) {
            '"' -> out.append("\\\"")
            '\\' -> out.append("\\\\")
            '\b' -> out.append("")
            '\u000C' -> out.append("")
            '\n' -> out.append("")
            '\r' -> out.append("")
            '\t' -> out.append("")
            else -> if (char.code < 0x20) {
                out.append("").append(char.code.toString(16).padStart(4, '0'))
            } else out.append(char)
        }
        return out.append('"').toString()
    }

    /** A split only — no check that the page exists. */
    fun locator(citation: String): String? {
        // Takes everything after the first comma: "Smith 2020, 12-14" gives "12-14", while no
        // comma or nothing after it gives null.
        val raw = citation.trim().trim(*charArrayOf())
        val comma = raw.indexOf(',')
        if (comma < 0) return null
        val pages = raw.substring(comma + 1).trim()
        return pages.ifEmpty { null }
    }

    /** The paper's author families with its year, or null when no family is known. */
    fun authorYear(paper: ZoteroClient.RemoteDocument): String? {
        // Structured authorNames are preferred, and the joined authors string is split on "; "
        // only when they are empty.
        val names = paper.authorNames.ifEmpty {
            paper.authors.split("; ").filter { it.isNotBlank() }
        }
        val families = names.map(::familyOf).filter { it.isNotEmpty() }
        val family = families.firstOrNull() ?: return null
        // One family gives the name itself, two give "A & B", and three or more give only the
        // first family.
        val who = when (families.size) {
            1 -> family
            2 -> "$family & ${families[1]}"
            else -> "$family"
        }
        // The year follows a comma when it is known, as in "Smith & Jones, 2019".
        return paper.year?.let { year -> "$who, $year" } ?: who
    }

    /** Remote annotation keys of the visible highlights in each file's sidecar, cached per file. */
    class AnnotationKeys(private val files: File) {
        /**
         * Caches annotation id to remote key per fileId; it is never invalidated, so sidecar
         * changes after the first lookup are not seen.
         */
        private val byFile = HashMap<String, Map<String, String>>()

        fun of(fileId: String?, annotationId: String?): String? {
            if (fileId.isNullOrEmpty() || annotationId.isNullOrEmpty()) return null
            // Runs once per fileId: a missing sidecar or a parse failure caches an empty map,
            // which is not retried.
            val table = byFile.getOrPut(fileId) {
                val sidecar = AnnotationSidecarStore.sidecarFor(File(files, "$fileId.pdf"))
                if (!sidecar.isFile) emptyMap() else runCatching {
                    parseVisibleHighlights(Files.readAllBytes(sidecar.toPath()))
                }.getOrDefault(emptyList())
                    .mapNotNull { note -> note.remoteKey?.let { note.id to it } }
                    .toMap()
            }
            return table[annotationId]
        }
    }

    private fun familyOf(display: String): String {
        val text = display.trim()
        // "Doe, Jane" gives "Doe", "Jane Doe" is kept whole, and ",X" (comma at index 0) gives
        // "X".
        return (if (text.indexOf(',') > 0) text.substringBefore(',') else text.trimStart(','))
            .trim()
    }

    /** A zotero:// link to the source, or null when it has no Zotero item. */
    fun link(source: Source): String? {
        // Local sources and empty document ids get no link, and citation then renders without an
        // anchor.
        if (source.isLocal || source.documentId.isEmpty()) return null
        val group = source.groupId?.takeIf { it.isNotEmpty() }
        // The user's own library uses the path segment "library" instead of a user id.
        val library = if (group != null) "groups/$group" else "library"
        val attachment = source.fileId?.takeIf { it.isNotEmpty() }
        // Without an attachment the link selects the item instead.
        if (attachment == null) {
            return "zotero://select/$library/items/${source.documentId}"
        }
        // `page=` is 1-based.
        var link = "zotero://open-pdf/$library/items/$attachment?page=${source.page + 1}"
        if (!source.remoteAnnotationId.isNullOrEmpty()) {
            // The remote annotation key is appended as it is, without encoding.
            link += "&annotation=${source.remoteAnnotationId}"
        }
        return link
    }

    /** Where a passage came from. */
    data class Source(
        val documentId: String,
        val page: Int,
        val fileId: String? = null,
        val groupId: String? = null,
        /** The annotation's remote key, if any. */
        val remoteAnnotationId: String? = null,
        /** A source with no Zotero identity; it gets no link. */
        val isLocal: Boolean = false,
    ) {
        /** This source as an HTML comment marker. */
        fun marker(): String {
            // Fields are written in a fixed order, empty optional fields are omitted, and the page
            // is clamped to zero or above.
            val parts = ArrayList<String>()
            parts += ""
            parts += "doc=\"${encode(documentId)}\""
            fileId?.takeIf { it.isNotEmpty() }?.let { parts += "file=\"${encode(it)}\"" }
            groupId?.takeIf { it.isNotEmpty() }?.let { parts += "group=\"${encode(it)}\"" }
            parts += "page=${page.coerceAtLeast(0)}"
            parts += "mode=pdf"
            remoteAnnotationId?.takeIf { it.isNotEmpty() }?.let {
                parts += "mann=\"${encode(it)}\""
            }
            return "<!-- bradania:from ${parts.joinToString(" ")} -->"
        }

        private companion object {
            /** Enough to parse, never enough to forge an attribute. */
            fun encode(value: String): String {
                // Percent-encodes each UTF-8 byte outside SAFE; for example, "é" gives "%C3%A9"
                // and a space gives "%20".
                val out = StringBuilder(value.length + 8)
                // A '-' right after a kept '-' is escaped, so the marker never holds "--".
                var lastWasHyphen = false
                for (byte in value.toByteArray(Charsets.UTF_8)) {
                    val unit = byte.toInt() and 0xFF
                    val hyphen = unit == '-'.code
                    val keepRaw = unit < 0x80 && unit.toChar() in SAFE &&
                        (!hyphen || !lastWasHyphen)
                    if (keepRaw) {
                        out.append(unit.toChar())
                    } else {
                        out.append('%').append(HEX[unit ushr 4]).append(HEX[unit and 0x0F])
                    }
                    // Only a hyphen kept raw arms the check, so "---" encodes as "-%2D-".
                    lastWasHyphen = hyphen && keepRaw
                }
                return out.toString()
            }

            const val SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZ" +
                "abcdefghijklmnopqrstuvwxyz0123456789._~:/+-"
            val HEX = "0123456789ABCDEF".toCharArray()
        }
    }

    /**
     * The interface is sealed, so the when in html is exhaustive, and a new subtype needs a branch
     * there.
     */
    sealed interface Part {
        /** A heading; [line] is its line in the authored text, if known. */
        data class Heading(val level: Int, val title: String, val line: Int? = null) : Part
        /** A quotation or comment tied to a [Source]. */
        data class Passage(val source: Source, val quote: String?, val citation: String?, val comment: String?,
                           /** The authored lines this part spans. */
                           val lines: IntRange? = null,
                           /** The line of its source marker, if any. */
                           val markerLine: Int? = null) : Part
        /** Text or a quotation without a source. */
        data class Own(val body: String, val quote: String? = null,
                       val citation: String? = null, val comment: String? = null,
                       /** The authored lines this part spans. */
                       val lines: IntRange? = null,
                       /** The line of its marker, if any. */
                       val markerLine: Int? = null) : Part
        /** A fenced block; [lines] is its span in the authored text, if any. */
        data class Fence(val body: String, val lines: IntRange? = null) : Part
    }

    private val listLine = Regex("")

    private class ListItem(val indent: Int, val ordered: Boolean, val start: Int?, val text: String)

    /**
     * The text is trimmed and each line is rendered inline, then joined.
     */
    private fun lines(text: String): String =
        text.trim().lines().joinToString("") { ThemeNoteHtmlMarkdown.inline(it) }

    private fun escape(s: String): String = ThemeNoteHtmlMarkdown.escape(s)

    /**
     * Matches the literal item span used in spanContent's fallback and in citation.
     */
    private const val CITATION_ITEM: String = "<span class=\"citation-item\">"
}
