/*
 * Converts note HTML into a list of Markdown blocks, and those blocks back into one Markdown text.
 * elements parses the HTML with ThemeNoteHtmlTree, then blocks walks the tree, gathering inline
 * nodes in a flow list that flush turns into a paragraph whenever a block node interrupts them.
 * Headings, quotes, lists, code fences, rules and tables each become their own Element. Inline
 * markup is written by the private Inline class, which also collects citations and hands a pending
 * highlight on to the next citation it meets. An Element carries the source of its last sourced
 * citation, and groups uses that source to append a marker and sometimes to merge a quote with the
 * comment paragraph after it.
 */
package com.bradania.zotero.zotero

import java.util.Locale

internal object ThemeNoteHtml {
    /**
     * One Markdown block; source is set only when the block's inline text held a citation with a
     * source, and level is non-zero only for headings.
     */
    class Element(
        val kind: Kind,
        val markdown: String,
        val source: ThemeZoteroNote.Source? = null,
        val level: Int = 0
    ) {
        enum class Kind { HEADING, PARAGRAPH, QUOTE, LIST, FENCE, TABLE, RULE }

        /**
         * Compared by equals instead of the Source itself, so two blocks whose sources agree on
         * the identity fields count as equal.
         */
        val identity: String? get() = source?.let(ThemeNoteHtml::identity)

        val isHeading: Boolean get() = kind == Kind.HEADING

        /**
         * level takes part in equality but not in hashCode; that is allowed, because equal
         * elements still hash alike.
         */
        override fun equals(other: Any?): Boolean =
            other is Element &&
                other.kind == kind &&
                other.level == level &&
                other.markdown == markdown &&
                other.identity == identity

        override fun hashCode(): Int = (kind.hashCode() * 31 + markdown.hashCode()) * 31 + (identity?.hashCode() ?: 0)

        override fun toString(): String = "Element($kind, ${markdown.take(60)}, $identity)"
    }

    /**
     * Joins the fields with '|'. page is written only when fileId is present, so two sources that
     * have no file and differ only in page give the same identity.
     */
    fun identity(source: ThemeZoteroNote.Source): String =
        listOf(
            source.documentId,
            source.groupId.orEmpty(),
            source.fileId.orEmpty(),
            if (source.fileId == null) "" else source.page.toString(),
            source.remoteAnnotationId.orEmpty()
        ).joinToString("|")

    /**
     * keys is passed down unchanged to ThemeNoteHtmlZotero.markdown, which renders each citation.
     */
    fun elements(html: String, keys: Map<String, String>): List<Element> =
        ThemeNoteHtmlTree.parse(html).let { root ->
            buildList { blocks(root.children, keys, this) }
        }

    /**
     * Blocks are joined with one blank line. By default each sourced block gets its source's
     * marker, and no quote absorbs a following comment.
     */
    fun markdown(
        elements: List<Element>,
        marker: (Element) -> String = { it.source?.marker().orEmpty() },
        withComment: (Element) -> Boolean = { false }
    ): String = groups(elements, marker, withComment).joinToString("\n\n")

    /**
     * Returns one string per output block. A sourceless element passes through as it is, with no
     * marker.
     */
    fun groups(
        elements: List<Element>,
        marker: (Element) -> String,
        withComment: (Element) -> Boolean = { false }
    ): List<String> {
        val result = mutableListOf<String>()
        var index = 0
        while (index < elements.size) {
            val element = elements[index]
            if (element.source == null) {
                result += element.markdown
                index += 1
                continue
            }
            var text = element.markdown
            // Merges a sourced quote with the paragraph right after it only when withComment
            // accepts the quote and that paragraph has no source of its own. The paragraph is then
            // consumed, so it never appears twice.
            if (element.kind == Element.Kind.QUOTE && withComment(element) &&
                index + 1 < elements.size &&
                elements[index + 1].kind == Element.Kind.PARAGRAPH &&
                elements[index + 1].source == null
            ) {
                text = text + "\n\n" + elements[index + 1].markdown
                index += 1
            }
            val mark = marker(element)
            // The marker goes on its own line below the text, and therefore also below any merged
            // comment.
            result += if (mark.isEmpty()) text else text + "\n" + mark
            index += 1
        }
        return result
    }

    /**
     * Inline nodes are held in flow until a block node arrives. Each block branch calls flush
     * first, so text keeps its order relative to the blocks around it.
     */
    private fun blocks(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String>, out: MutableList<Element>) {
        val flow = mutableListOf<ThemeNoteHtmlTree.Node>()
        for (node in nodes) {
            when {
                node.name in headings -> {
                    flush(flow, keys, out)
                    // The heading level is the number after the first character of the node name;
                    // if that tail is not an integer, the level is 1. For example, a tail of 3
                    // gives "### text".
                    val level = node.name.substring(1).toIntOrNull() ?: 1
                    val text = Inline.render(node.children, keys).text.replace("\n", " ").collapseSpaces().trim()
                    if (text.isNotEmpty()) {
                        out += Element(Element.Kind.HEADING, "${"#".repeat(level)} $text", level = level)
                    }
                }

                node.name == "" -> {
                    flush(flow, keys, out)
                    paragraph(node.children, keys)?.let(out::add)
                }

                node.name == "blockquote" -> {
                    flush(flow, keys, out)
                    // The quote's children are converted on their own; each resulting line is
                    // prefixed with "> " and trimmed at the end, so blank separator lines become a
                    // bare ">".
                    val inner = mutableListOf<Element>()
                    blocks(node.children, keys, inner)
                    if (inner.isNotEmpty()) {
                        val text = inner.joinToString("\n\n") { it.markdown }
                            .split(*charArrayOf())
                            .joinToString("\n") { "> $it".trimEnd() }
                        // The quote takes the source of its last inner block that has one, so a
                        // quote holding several citations reports only the final one.
                        out += Element(Element.Kind.QUOTE, text, inner.lastOrNull { it.source != null }?.source)
                    }
                }

                node.name == "" || node.name == "" -> {
                    flush(flow, keys, out)
                    val lines = list(node, keys, 0)
                    if (lines.isNotEmpty()) {
                        out += Element(Element.Kind.LIST, lines.joinToString("\n"))
                    }
                }

                node.name == "" -> {
                    flush(flow, keys, out)
                    out += fence(node)
                }

                node.name == "" -> {
                    flush(flow, keys, out)
                    out += Element(Element.Kind.RULE, "***")
                }

                node.name == "table" -> {
                    flush(flow, keys, out)
                    table(node, keys)?.let(out::add)
                }

                // Skipped nodes are dropped together with all their children.
                node.name in skipped -> Unit

                node.name in containers -> {
                    flush(flow, keys, out)
                    // Container nodes add no block of their own; their children are walked as if
                    // they sat at this level.
                    blocks(node.children, keys, out)
                }

                node.name == "" -> {
                    flush(flow, keys, out)
                    item(node, "- ", keys, 0).takeIf(List<String>::isNotEmpty)?.let {
                        out += Element(Element.Kind.LIST, it.joinToString("\n"))
                    }
                }

                // A whitespace-only text node before any inline content
                // does not start a paragraph.
                node.isText && flow.isEmpty() && node.text.isBlank() -> Unit

                else -> flow += node
            }
        }
        // Trailing inline nodes after the last block become a final paragraph.
        flush(flow, keys, out)
    }

    private fun flush(flow: MutableList<ThemeNoteHtmlTree.Node>, keys: Map<String, String>, out: MutableList<Element>) {
        if (flow.isNotEmpty()) {
            paragraph(flow, keys)?.let(out::add)
        }
        // flow is cleared even when no paragraph came out of it, so whitespace-only flow is
        // discarded.
        flow.clear()
    }

    /**
     * Returns null when every line is empty after spaces are collapsed and trimmed, so empty nodes
     * produce no block.
     */
    private fun paragraph(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String>): Element? {
        val inline = Inline.render(nodes, keys)
        val lines = inline.text
            .split(*charArrayOf())
            .map { it.collapseSpaces().trim() }
            .filter(String::isNotEmpty)
        if (lines.isEmpty()) return null
        return Element(Element.Kind.PARAGRAPH, lines.joinToString("\n"), inline.source)
    }

    /**
     * Numbering starts at the start attribute, or 1 when it is missing or not an integer;
     * start="3" gives "3. ", "4. ", and so on.
     */
    private fun list(node: ThemeNoteHtmlTree.Node, keys: Map<String, String>, depth: Int): List<String> {
        val ordered = node.name == ""
        var number = node.attributes["start"]?.toLongOrNull() ?: 1L
        val result = mutableListOf<String>()
        for (child in node.children) when {
            child.name == "" -> {
                // Only this branch advances the counter. Stray non-item children reuse the current
                // number without consuming it.
                val marker = if (ordered) "${number++}. " else "- "
                result += item(child, marker, keys, depth)
            }
            // A list nested directly inside a list is indented one level deeper and is not
            // numbered by the outer list.
            child.name == "" || child.name == "" -> result += list(child, keys, depth + 1)
            child.isText && child.text.isBlank() -> Unit
            else -> {
                val marker = if (ordered) "$number. " else "- "
                result += item(child, marker, keys, depth)
            }
        }
        return result
    }

    /**
     * Returns the item's lines: the first carries the marker, the rest are aligned under the text,
     * and nested lists follow.
     */
    private fun item(
        node: ThemeNoteHtmlTree.Node,
        marker: String,
        keys: Map<String, String>,
        depth: Int
    ): List<String> {
        // Two spaces per depth level.
        val indent = "  ".repeat(depth)
        val inline = mutableListOf<ThemeNoteHtmlTree.Node>()
        val nested = mutableListOf<String>()
        for (child in node.children) {
            if (child.name == "" || child.name == "") {
                nested += list(child, keys, depth + 1)
            } else {
                inline += child
            }
        }
        val lines = Inline.render(inline, keys).text
            .split('\n')
            .map { it.collapseSpaces().trim() }
            .filter(String::isNotEmpty)
        val result = mutableListOf<String>()
        // Continuation lines align with the text after the marker; for "10. " that is four spaces.
        val continuation = " ".repeat(marker.length)
        lines.forEachIndexed { index, line ->
            result += indent + (if (index == 0) marker else continuation) + line
        }
        // An item with only a nested list still gets a bare marker line, so the nested lines stay
        // attached to an item.
        if (lines.isEmpty() && nested.isNotEmpty()) {
            result += indent + marker.trimEnd()
        }
        result += nested
        return result
    }

    private fun fence(node: ThemeNoteHtmlTree.Node): Element {
        val code = node.children.firstOrNull { it.name == "code" }
        // The language is the part of the code class after "language-", up to the first
        // whitespace; "x language-kotlin y" gives "kotlin".
        val languageClass = code?.attributes?.get("class").orEmpty()
        val start = languageClass.indexOf("language-")
        val language = if (start < 0) {
            ""
        } else {
            languageClass.substring(start + "language-".length).takeWhile { !it.isWhitespace() }
        }
        var raw = node.rawText.trimEnd(*charArrayOf())
        // Drop a single leading line break.
        if (raw.startsWith("\n")) raw = raw.substring(1)
        val trimmed = raw.trimStart()
        // Text that already begins with a backtick or tilde fence is kept as it is, and the
        // detected language is not added.
        if (trimmed.startsWith("```") || trimmed.startsWith("~~~")) {
            return Element(Element.Kind.FENCE, raw)
        }
        // The fence is one backtick longer than the longest run inside the code, and at least
        // three; code holding "````" gets a five-backtick fence.
        val marker = "`".repeat(maxOf(3, longestRun('`', raw) + 1))
        return Element(Element.Kind.FENCE, "$marker$language\n$raw\n$marker")
    }

    /**
     * Returns null when no row with cells is found. The first row becomes the header, and the
     * separator row has one " --- |" per header cell.
     */
    private fun table(node: ThemeNoteHtmlTree.Node, keys: Map<String, String>): Element? {
        val rows = ArrayList<List<String>>()
        fun collect(parent: ThemeNoteHtmlTree.Node) {
            for (child in parent.children) when {
                child.name == "" -> {
                    val cells = child.children
                        .filter { it.name == "" || it.name == "" }
                        .map {
                            // Cell text is flattened to one line, and '|' is escaped so it cannot
                            // split the cell.
                            Inline.render(it.children, keys).text.replace("\n", " ").collapseSpaces().trim()
                                .replace("|", "\\|")
                        }
                    if (cells.isNotEmpty()) rows += cells
                }
                // Text between rows is ignored. Any other node is searched recursively, so rows
                // inside section wrappers are still found.
                child.isText -> Unit
                else -> collect(child)
            }
        }
        collect(node)
        val header = rows.firstOrNull() ?: return null
        val lines = buildList {
            add("| " + header.joinToString(" | ") + " |")
            add("|" + " --- |".repeat(header.size))
            rows.drop(1).forEach { add("| " + it.joinToString(" | ") + " |") }
        }
        return Element(Element.Kind.TABLE, lines.joinToString("\n"))
    }

    /**
     * Collects Markdown for one run of inline nodes. text and citations grow as write runs, and
     * pendingHighlight holds a highlight until the next citation takes it.
     */
    private class Inline(private val keys: Map<String, String>) {
        class Rendered(val text: String, val source: ThemeZoteroNote.Source?)

        val text = StringBuilder()
        val citations = ArrayList<ThemeNoteHtmlZotero.Citation>()
        var pendingHighlight: ThemeNoteHtmlZotero.Highlight? = null

        companion object {
            fun render(nodes: List<ThemeNoteHtmlTree.Node>, keys: Map<String, String>): Rendered {
                val inline = Inline(keys)
                inline.write(nodes)
                // The reported source belongs to the last citation that has one; earlier sources
                // are not reported.
                return Rendered(inline.text.toString(), inline.citations.lastOrNull { it.source != null }?.source)
            }
        }

        fun write(nodes: List<ThemeNoteHtmlTree.Node>) {
            for (node in nodes) write(node)
        }

        fun write(node: ThemeNoteHtmlTree.Node) {
            if (node.isText) {
                text.append(node.text)
                return
            }
            val classes = node.attributes["class"].orEmpty()
                .split(*charArrayOf())
                .filter(String::isNotEmpty)
                .map { it.lowercase(Locale.ROOT) }
                .toSet()
            when (node.name) {
                "script", "style", "head", "title" -> Unit
                "" -> text.append('\n')
                "" -> link(node)
                "strong", "" -> wrap(node, "**")
                "", "" -> wrap(node, "*")
                "code", "tt", "", "samp" -> code(node)
                "img" -> node.attributes[""]?.takeIf(String::isNotBlank)?.let { text.append(it) }
                "span" -> when {
                    "citation" in classes -> citation(node)
                    "highlight" in classes || "underline" in classes -> {
                        // The highlight is stored, not written; the next citation rendered by
                        // citation takes it and clears it.
                        node.attributes["data-annotation"]?.let {
                            pendingHighlight = ThemeNoteHtmlZotero.highlight(it)
                        }
                        write(node.children)
                    }
                    else -> write(node.children)
                }
                "div", "", "table", "blockquote" -> {
                    // Block-like children are wrapped in line breaks: one is added before, unless
                    // the text is empty or already ends in '\n', and one after. A text ending in
                    // "\r\n" does not count as ending in a line break here.
                    if (text.isNotEmpty() && !text.toString().endsWithLineFeed()) text.append('\n')
                    write(node.children)
                    if (!text.toString().endsWithLineFeed()) text.append('\n')
                }
                else -> write(node.children)
            }
        }

        /**
         * Renders the children in a separate Inline so the delimiters can be placed around the
         * finished text. Citations and the pending highlight are passed back, so a highlight
         * inside bold text still reaches a later citation.
         */
        private fun wrap(node: ThemeNoteHtmlTree.Node, delimiter: String) {
            val nested = Inline(keys)
            nested.pendingHighlight = pendingHighlight
            nested.write(node.children)
            citations += nested.citations
            pendingHighlight = nested.pendingHighlight
            // Markers go around the trimmed text; surrounding spaces stay outside them.
            text.append(
                nested.text.toString().split(*charArrayOf()).joinToString("\n") { line ->
                    val trimmed = line.trim()
                    if (trimmed.isEmpty()) return@joinToString line
                    // Spaces at the edges stay outside the delimiters: "  bold " becomes "
                    // **bold** ".
                    val leading = " ".repeat(line.takeWhile { it == ' ' }.length)
                    val trailing = " ".repeat(line.takeLastWhile { it == ' ' }.length)
                    "$leading$delimiter$trimmed$delimiter$trailing"
                }
            )
        }

        /**
         * Line breaks become spaces. The backtick run is one longer than any run inside the
         * content, so "a``b" is wrapped in three backticks; a space is padded in when the content
         * starts or ends with a backtick.
         */
        private fun code(node: ThemeNoteHtmlTree.Node) {
            val content = node.rawText.replace("\n", " ")
            if (content.isEmpty()) return
            val marker = "`".repeat(longestRun('`', content) + 1)
            val pad = if (content.startsWith("`") || content.endsWith("`")) " " else ""
            text.append(marker).append(pad).append(content).append(pad).append(marker)
        }

        private fun link(node: ThemeNoteHtmlTree.Node) {
            val target = node.attributes["href"].orEmpty().trim()
            // A Zotero link that comes right after a citation without a link is attached to that
            // citation, and the link itself writes no text.
            ThemeNoteHtmlZotero.ZoteroLink.parse(target)?.let { open ->
                if (citations.isNotEmpty() && citations.last().link == null) {
                    citations.last().link = open
                    return
                }
            }
            val nested = Inline(keys)
            nested.write(node.children)
            citations += nested.citations
            val content = nested.text.toString().trim()
            when {
                // An empty or in-page "#" target writes only the untrimmed child text; a link
                // whose text is empty or equals its target becomes an autolink such as <target>.
                target.isEmpty() || target.startsWith("#") -> text.append(nested.text)
                content.isEmpty() || content == target -> text.append('<').append(target).append('>')
                else -> text.append('[').append(content).append("](").append(target.replace(" ", "%20")).append(')')
            }
        }

        /**
         * Without a parsable data-citation attribute, the span is rendered like ordinary inline
         * content. Otherwise the text comes only from ThemeNoteHtmlZotero.markdown, and the span's
         * raw text is kept on the citation.
         */
        private fun citation(node: ThemeNoteHtmlTree.Node) {
            val raw = node.rawText.replace("\n", " ").collapseSpaces().trim()
            val items = node.attributes["data-citation"]?.let(ThemeNoteHtmlZotero::citation)
            if (items == null) {
                write(node.children)
                return
            }
            val citation = ThemeNoteHtmlZotero.Citation(items, raw, null, pendingHighlight)
            pendingHighlight = null
            citations += citation
            text.append(ThemeNoteHtmlZotero.markdown(citation, keys))
        }
    }

    /**
     * Names whose nodes are walked through transparently by blocks.
     */
    private val containers = setOf(
        "div", "section", "article", "main", "header", "footer", "aside",
        "nav", "figure", "figcaption", "details", "summary", "body", "html",
        "", "dd", "", "form", "fieldset", "center", "address", "#root"
    )

    private val skipped = setOf("head", "script", "style", "title", "meta", "link", "template")

    private val headings = setOf("", "", "", "", "", "")

    /**
     * Length of the longest unbroken run of mark; for "a``b`" with '`' it is 2.
     */
    private fun longestRun(mark: Char, s: String): Int {
        var active = 0
        var best = 0
        for (char in s) {
            active = if (char == mark) active + 1 else 0
            best = maxOf(best, active)
        }
        return best
    }

    fun String.collapseSpaces(): String {
        // Collapses runs of U+0020 only; a string without a double space is
        // returned unchanged.
        if (!contains("  ")) return this
        val result = StringBuilder(length)
        var previous = false
        for (char in this) {
            if (char == ' ') {
                if (!previous) result.append(char)
                previous = true
            } else {
                result.append(char)
                previous = false
            }
        }
        return result.toString()
    }

    /**
     * True only for a lone '\n' ending, not for "\r\n".
     */
    private fun String.endsWithLineFeed(): Boolean =
        endsWith("\n") && !endsWith("\r\n")
}
