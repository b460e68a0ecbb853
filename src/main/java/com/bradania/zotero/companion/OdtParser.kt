/*
 * Turns the bytes of an ODF text package into a RichDocument. parse unzips the wanted parts and
 * unwraps an inner encrypted package when the outer one has no content.xml. It then decrypts the
 * parts the manifest lists and loads styles from styles.xml and then content.xml into one Styles
 * table. A Reader then walks office:body/office:text into blocks, using a fresh Inline walker for
 * each paragraph's runs. Footnotes and endnotes gathered on the way are appended after a rule.
 * List counters and note counts live on the Reader, so each Reader serves one read of one
 * document.
 */
package com.bradania.zotero.companion

import org.w3c.dom.Element
import org.w3c.dom.Text

/**
 * Reads ODF text documents straight from the archive: `content.xml`, plus
 * `styles.xml` for the styles the content refers to.
 *
 * Only the four character marks, alignment, direction, heading levels, lists,
 * tables and notes are taken from the styles and the body.
 */
internal object OdtParser {

    /**
     * The only entries taken from the archive; the same set is asked for again from the inner
     * package after unwrapping.
     */
    private val parts = setOf("content.xml", "styles.xml", "META-INF/manifest.xml", "encrypted-package")

    /** @throws UnreadableDocumentException when the package holds no readable text document */
    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        // A var because an encrypted package replaces this whole map with the unwrapped one.
        var package_ = XmlParts.unzip(bytes, parts)
        // An encrypted package holds the real parts one level deeper; unwrap
        // and expand it before reading anything.
        package_["encrypted-package"]?.let { encrypted ->
            if (package_["content.xml"] == null) {
                // Runs only when the outer archive lacks content.xml; if both are present, the
                // outer parts are read and the encrypted-package entry is ignored.
                package_ = XmlParts.unzip(
                    OdfEncryption.decryptPackage(package_["META-INF/manifest.xml"], encrypted, password),
                    parts,
                )
            }
        }
        // Without a manifest the map is empty, so every part is read exactly as stored.
        val manifest = package_["META-INF/manifest.xml"]?.let { OdfEncryption.partsOf(it) } ?: emptyMap()

        // Parts the manifest lists as encrypted are decrypted; otherwise they
        // are read as stored.
        val raw = listOf("content.xml", "styles.xml").mapNotNull { name ->
            val data = package_[name] ?: return@mapNotNull null
            // A part with no manifest entry keeps its stored bytes unchanged.
            name to (manifest[name]?.decrypt(data, password) ?: data)
        }.toMap()
        // A missing styles.xml is tolerated, but without content.xml there is nothing to read.
        val content = raw["content.xml"] ?: throw UnreadableDocumentException("no content.xml")

        // Any failure while building the DOM or reading the body becomes an
        // UnreadableDocumentException, so callers see one exception type.
        return try {
            val root = XmlParts.dom(content)
            val styles = Styles()
            // styles.xml loads first so that content.xml's styles, loaded next under the same
            // family:name key, overwrite them in the map.
            raw["styles.xml"]?.let { styles.load(XmlParts.dom(it)) }
            styles.load(root)
            // Both lookups are direct children: root, then body, then text; a spreadsheet or
            // drawing body has no text child and fails here.
            val text = XmlParts.child(root, "body")?.let { XmlParts.child(it, "text") }
                ?: throw UnreadableDocumentException("not a text document")
            Reader(styles).read(text)
        } catch (error: UnreadableDocumentException) {
            // Rethrown unchanged so "not a text document" keeps its message instead of being
            // wrapped as a parse failure.
            throw error
        } catch (error: Exception) {
            throw UnreadableDocumentException("content.xml does not parse", error)
        }
    }

    // MARK: - Styles

    /** One list level's count-to-marker rule from `text:list-style`. */
    private class ListLevel(
        val bullet: Boolean,
        /** "a", "A", "i", "I" or digits for anything else; empty means no number. */
        val format: String,
        val prefix: String,
        val suffix: String,
        val start: Int,
        val display: Int,
    )

    /**
     * The character marks a style sets, tri-state: `null` defers to the style
     * beneath.
     */
    private data class Marks(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strike: Boolean? = null,
    ) {
        /**
         * Each non-null mark in over wins, and each null keeps this one; e.g. this bold=true,
         * italic=null with over bold=null, italic=false gives bold=true, italic=false.
         */
        fun with(over: Marks): Marks = Marks(
            over.bold ?: bold,
            over.italic ?: italic,
            over.underline ?: underline,
            over.strike ?: strike,
        )
    }

    /**
     * One text or paragraph style as read, before any parent is consulted; every field except
     * displayName may be null and then defers up the chain.
     */
    private class Style(
        val displayName: String,
        val parent: String?,
        val marks: Marks,
        val align: RichBlock.Align?,
        val rtl: Boolean?,
        /** The heading level this style's default outline level sets, if any. */
        val outline: Int?,
    )

    /** The named styles and list styles [Reader] needs, with parents resolved. */
    private class Styles {
        /**
         * Family is part of the key so a text style and a paragraph style sharing a name do not
         * collide; a later load of the same key overwrites.
         */
        private val byKey = HashMap<String, Style>() // "family:name"
        /**
         * Keyed by list style name; a nullable key lets an unstyled list look up null and simply
         * miss.
         */
        val lists = HashMap<String?, Map<Int, ListLevel>>()

        /**
         * Only direct children of root named styles or automatic-styles are scanned; other
         * containers under root are passed over.
         */
        fun load(root: Element) {
            for (container in XmlParts.children(root)) {
                val kind = with(XmlParts) { container.local }
                if (kind != "styles" && kind != "automatic-styles") continue
                for (element in XmlParts.children(container)) {
                    when (with(XmlParts) { element.local }) {
                        "style" -> style(element)
                        "list-style" -> XmlParts.attr(element, "name")?.let { lists[it] = levels(element) }
                        else -> {}
                    }
                }
            }
        }

        /**
         * A style lacking a name or family, or of any family other than text and paragraph, is not
         * stored.
         */
        private fun style(style: Element) {
            val name = XmlParts.attr(style, "name") ?: return
            val family = XmlParts.attr(style, "family") ?: return
            if (family != "text" && family != "paragraph") return
            // Either properties element may be absent; then every mark it would give stays null
            // and defers to the parent. font-weight counts as bold for "bold" or a number of 600
            // or more, so "700" is bold and "500" or "normal" is not.
            val text = XmlParts.child(style, "text-properties")
            val paragraph = XmlParts.child(style, "paragraph-properties")
            // Keyed by family and name; headings are matched on the display name.
            byKey["$family:$name"] = Style(
                displayName = XmlParts.attr(style, "display-name") ?: name,
                parent = XmlParts.attr(style, "parent-style-name"),
                marks = Marks(
                    bold = text?.let { XmlParts.attr(it, "font-weight") }?.let { it == "bold" || (it.toIntOrNull() ?: 0) >= 600 },
                    italic = text?.let { XmlParts.attr(it, "font-style") }?.let { it == "italic" || it == "oblique" },
                    underline = text?.let { XmlParts.attr(it, "text-underline-style") }?.let { it != "none" },
                    strike = text
                        ?.let { XmlParts.attr(it, "text-line-through-style") ?: XmlParts.attr(it, "text-line-through-type") }
                        ?.let { it != "none" },
                ),
                align = paragraph?.let { XmlParts.attr(it, "text-align") }?.let {
                    // Only center and end/right are told apart; left, justify and any unknown
                    // value all fall to START.
                    when (it) {
                        "center" -> RichBlock.Align.CENTER
                        "end", "right" -> RichBlock.Align.END
                        else -> RichBlock.Align.START // justify included
                    }
                },
                rtl = paragraph?.let { XmlParts.attr(it, "writing-mode") }?.startsWith("rl"),
                // The style's own outline level, for heading styles the
                // display-name lookup does not know.
                outline = XmlParts.attr(style, "default-outline-level")?.toIntOrNull()?.takeIf { it > 0 },
            )
        }

        /**
         * Each level element is keyed by its text:level number; elements without a numeric level,
         * and kinds other than number, bullet or image, are skipped.
         */
        private fun levels(list: Element): Map<Int, ListLevel> {
            val out = mutableListOf<Pair<Int, ListLevel>>()
            for (node in XmlParts.children(list)) {
                val level = XmlParts.attr(node, "level")?.toIntOrNull() ?: continue
                out += when (with(XmlParts) { node.local }) {
                    "list-level-style-number" -> level to ListLevel(
                        bullet = false,
                        format = XmlParts.attr(node, "num-format") ?: "",
                        prefix = XmlParts.attr(node, "num-prefix") ?: "",
                        suffix = XmlParts.attr(node, "num-suffix") ?: "",
                        start = XmlParts.attr(node, "start-value")?.toIntOrNull() ?: 1,
                        display = XmlParts.attr(node, "display-levels")?.toIntOrNull()?.coerceAtLeast(1) ?: 1,
                    )
                    "list-level-style-bullet", "list-level-style-image" ->
                        level to ListLevel(bullet = true, format = "", prefix = "", suffix = "", start = 1, display = 1)
                    else -> continue
                }
            }
            // If two elements give the same level, the later one wins.
            return out.toMap()
        }

        /** The style and its parents, nearest first, bounded against loops. */
        private fun chain(family: String, name: String?): List<Style> {
            // Nearest style first; a name with no stored style ends the chain there.
            val out = mutableListOf<Style>()
            var current = name
            // The cap of 12 stops a parent cycle from looping forever.
            while (current != null && out.size < 12) {
                val style = byKey["$family:$current"] ?: break
                out += style
                current = style.parent
            }
            return out
        }

        /**
         * foldRight applies the farthest ancestor first and the style itself last, so the nearest
         * setting wins; e.g. a parent with bold=true under a child with bold=false gives false.
         */
        fun marks(family: String, name: String?): Marks =
            chain(family, name).foldRight(Marks()) { style, accumulated -> accumulated.with(style.marks) }

        /**
         * The nearest style in the chain that sets an alignment decides it; no setting anywhere
         * gives START.
         */
        fun align(name: String?): RichBlock.Align =
            chain("paragraph", name).firstNotNullOfOrNull { it.align } ?: RichBlock.Align.START

        /**
         * True only when the nearest writing-mode starts with "rl", such as "rl-tb"; "lr-tb" or no
         * setting gives false.
         */
        fun rtl(name: String?): Boolean = chain("paragraph", name).firstNotNullOfOrNull { it.rtl } == true

        /**
         * A display name of Title or Subtitle anywhere in the chain wins over any outline level; 0
         * means not a heading.
         */
        fun heading(name: String?): Int {
            val chain = chain("paragraph", name)
            chain.forEach { style ->
                when (style.displayName.lowercase()) {
                    "title" -> return 1
                    "subtitle" -> return 2
                }
            }
            // Otherwise the nearest outline level along the parents.
            return chain.firstNotNullOfOrNull { it.outline }?.coerceAtMost(OdtParser.MAX_HEADING) ?: 0
        }
    }

    // MARK: - Body

    private class Reader(private val styles: Styles) {
        /** Continued lists pick up where the same list left off. */
        private val lastCounters = HashMap<String?, IntArray>()
        /**
         * Note bodies are collected while the body is walked, and emitted only after it.
         */
        private val footnotes = mutableListOf<RichBlock>()
        private val endnotes = mutableListOf<RichBlock>()
        /**
         * Counts give the fallback marker when a note has no citation text.
         */
        private var footnoteCount = 0
        private var endnoteCount = 0

        fun read(text: Element): RichDocument {
            val blocks = mutableListOf<RichBlock>()
            blocks(text, blocks)
            // Notes follow the body after a rule.
            if (footnotes.isNotEmpty() || endnotes.isNotEmpty()) {
                // The rule appears only when there is a note, and all footnotes come before all
                // endnotes, whatever their order in the text.
                blocks += RichBlock.Rule
                blocks += footnotes
                blocks += endnotes
            }
            return RichDocument(blocks)
        }

        /**
         * Sections, indexes and numbered-paragraph wrappers are flattened into the same block
         * list; any element not matched here is dropped.
         */
        private fun blocks(node: Element, out: MutableList<RichBlock>) {
            for (child in XmlParts.children(node)) {
                when (with(XmlParts) { child.local }) {
                    "h", "p" -> out += paragraph(child)
                    "list" -> list(child, null, 0, null, out)
                    "table" -> out += table(child)
                    "alphabetical-index", "numbered-paragraph", "table-index", "illustration-index",
                    "table-of-content", "index-title", "user-index", "index-body", "bibliography",
                    "object-index", "section" -> blocks(child, out)
                    // Frames, groups and shapes become a paragraph of their
                    // text, or of an image placeholder.
                    "frame", "g", "custom-shape" -> {
                        // A drawn object at block level becomes a paragraph of its own and takes
                        // no paragraph-style marks.
                        val runs = mutableListOf<RichRun>()
                        drawn(child, Marks(), runs)
                        out += RichBlock.Paragraph(XmlParts.mergeRuns(runs))
                    }
                    else -> {}
                }
            }
        }

        private fun paragraph(
            element: Element,
            marker: String? = null,
            level: Int = 0,
        ): RichBlock.Paragraph {
            val style = XmlParts.attr(element, "style-name")
            // text:h takes its outline-level, defaulting to 1 and clamped to 1..6 (e.g. 8 gives
            // 6); text:p takes the level its style implies.
            val heading = if (with(XmlParts) { element.local } == "h") {
                (XmlParts.attr(element, "outline-level")?.toIntOrNull() ?: 1).coerceIn(1, OdtParser.MAX_HEADING)
            } else {
                styles.heading(style)
            }
            val runs = mutableListOf<RichRun>()
            // The paragraph style's marks are the base that inline spans override.
            Inline(runs).walk(element, styles.marks("paragraph", style))
            val merged = trimmedEnd(XmlParts.mergeRuns(runs))
            // The marker is dropped when the paragraph ends up with no runs.
            return RichBlock.Paragraph(
                merged,
                heading,
                marker?.takeIf { merged.isNotEmpty() }, // an empty item keeps no marker
                level,
                styles.align(style),
                styles.rtl(style),
            )
        }

        /** Drops trailing spaces from the last text run. */
        private fun trimmedEnd(runs: List<RichRun>): List<RichRun> {
            // Only the final run is trimmed, and only when it is text; e.g. "end  " becomes "end",
            // and a run of nothing but spaces is removed.
            val last = runs.lastOrNull()
            if (last == null || last.kind != RichRun.Kind.TEXT || !last.text.endsWith(' ')) return runs
            val trimmed = last.text.trimEnd(' ')
            return if (trimmed.isEmpty()) runs.dropLast(1) else runs.dropLast(1) + last.copy(text = trimmed)
        }

        /**
         * inherited is the enclosing list's style name, level the nesting depth, and counters the
         * array shared with the enclosing list, or null at the top.
         */
        private fun list(
            element: Element,
            inherited: String?,
            level: Int,
            counters: IntArray?,
            out: MutableList<RichBlock>,
        ) {
            // A nested list without its own style-name uses its parent's style.
            val name = XmlParts.attr(element, "style-name") ?: inherited
            val levels = styles.lists[name]
            // Nested lists reuse the parent's counters, so the numbers of outer levels stay
            // visible to "1.1"-style markers.
            val counters = counters ?: run {
                val continueList = XmlParts.attr(element, "continue-numbering") == "true" ||
                    XmlParts.attr(element, "continue-list") != null
                // A fresh array holds each level's start minus one, because next() increments
                // before formatting; e.g. start-value 3 gives 2, so the first item shows 3.
                val counters = lastCounters[name]?.takeIf { continueList } ?: IntArray(10) { i ->
                    (levels?.get(i + 1)?.start ?: 1) - 1
                }
                // Stored even when fresh; the array is shared by reference, so a later continuing
                // list resumes from the last number used here.
                lastCounters[name] = counters
                counters
            }
            // The counters have 10 slots, so nesting deeper than nine shares the last slot.
            val depth = level.coerceIn(0, 9)

            for (item in XmlParts.children(element)) {
                // A list-header's paragraphs take no marker.
                val kind = with(XmlParts) { item.local }
                if (kind != "list-item" && kind != "list-header") continue
                // An item's start-value resets its depth's counter so that this item shows that
                // value.
                XmlParts.attr(item, "start-value")?.toIntOrNull()?.let { counters[depth] = it - 1 }
                // A list-header starts with numbered false, so none of its paragraphs get a
                // marker.
                var numbered = kind == "list-item"
                // Only the item's first paragraph takes the marker; nested
                // lists share these counters.
                for (block in XmlParts.children(item)) {
                    when (with(XmlParts) { block.local }) {
                        "h", "p" -> {
                            // Headings inside an item are read as paragraphs with the item's
                            // marker and depth.
                            out += paragraph(block, if (numbered) next(levels, counters, depth) else null, depth)
                            numbered = false
                        }
                        "list" -> list(block, name, level + 1, counters, out)
                    }
                }
            }
        }

        /**
         * The marker one item gets, counting the item itself.
         *
         * A multi-level format ("1.1") shows as many levels as the style
         * displays, leaving out bullet and unnumbered levels.
         */
        private fun next(
            levels: Map<Int, ListLevel>?,
            counters: IntArray,
            level: Int,
        ): String? {
            // e.g. a counter of 0 at depth 0 becomes 1 before formatting.
            counters[level]++
            // An item restarts everything deeper, a sub-list left open does not
            // carry into the next parent item.
            for (deeper in level + 1 until 10) counters[deeper] = (levels?.get(deeper + 1)?.start ?: 1) - 1

            // ODF list levels are numbered from 1, so depth 0 reads level 1.
            val rule = levels?.get(level + 1)
            if (rule != null) {
                // Bullet glyphs cycle with depth through the BULLETS list.
                if (rule.bullet) return ListNumbers.BULLETS[level % ListNumbers.BULLETS.size]
                if (rule.format.isEmpty()) return null // an empty format turns numbering off
                // e.g. depth 2 with display 3 covers depths 0..2, and display 1 covers only depth
                // 2; the lower bound never drops below 0.
                val shown = (level - rule.display + 1).coerceAtLeast(0)..level
                val number = shown.mapNotNull { i ->
                    val above = levels[i + 1]
                    if (above == null || above.bullet || above.format.isEmpty()) {
                        null
                    } else {
                        // Levels above with no item counted yet show their start value instead of
                        // a lower count.
                        format(counters[i].coerceAtLeast(above.start), above.format)
                    }
                }.joinToString(".")
                // e.g. decimal levels with suffix ".", counters 2 and 3 at depths 0 and 1, and
                // display 2 give "2.3."; the levels above add no prefix or suffix of their own.
                return rule.prefix + number + rule.suffix
            }
            // Without a rule for the level, fall back to a bullet.
            return ListNumbers.BULLETS[level % ListNumbers.BULLETS.size]
        }

        /**
         * "1" and every other format string, including unknown ones, give decimal digits.
         */
        private fun format(n: Int, format: String): String = when (format) {
            "a" -> ListNumbers.letters(n)
            "A" -> ListNumbers.letters(n).uppercase()
            "i" -> ListNumbers.roman(n)
            "I" -> ListNumbers.roman(n).uppercase()
            else -> n.toString()
        }

        // MARK: Tables

        private fun table(table: Element): RichBlock.Table {
            val rows = mutableListOf<List<RichBlock.Cell>>()
            // Rows are found through any nesting of row groups, header rows and row containers, in
            // document order.
            fun rowsOf(node: Element) {
                for (child in XmlParts.children(node)) {
                    when (with(XmlParts) { child.local }) {
                        "table-row-group", "table-rows", "table-header-rows" -> rowsOf(child)
                        "table-row" -> {
                            val cells = mutableListOf<RichBlock.Cell>()
                            for (cell in XmlParts.children(child)) {
                                if (with(XmlParts) { cell.local } != "table-cell") continue
                                val blocks = mutableListOf<RichBlock>()
                                // A cell is read as a full block list, so lists and nested tables
                                // inside it are handled like body content.
                                blocks(cell, blocks)
                                // Nested tables and rules do not survive inside a cell; only their
                                // non-empty paragraphs remain.
                                val cellParagraphs = flatten(blocks)
                                // A span is clamped to 1..63, so a missing or bad value gives 1.
                                val span = (XmlParts.attr(cell, "number-columns-spanned")
                                    ?.toIntOrNull() ?: 1).coerceIn(1, 63)
                                val entry = RichBlock.Cell(cellParagraphs, span)
                                // A repeated cell appends the same Cell object several times; the
                                // count is clamped to 1..63.
                                val repeated = (XmlParts.attr(cell, "number-columns-repeated")
                                    ?.toIntOrNull() ?: 1).coerceIn(1, 63)
                                repeat(repeated) { cells += entry }
                            }
                            // A row with no table-cell children is left out of the table.
                            if (cells.isNotEmpty()) rows += cells
                        }
                    }
                }
            }
            rowsOf(table)
            return RichBlock.Table(rows)
        }

        /**
         * A nested table gives up its cell paragraphs row by row, left to right.
         */
        private fun flatten(blocks: List<RichBlock>): List<RichBlock.Paragraph> = buildList {
            for (block in blocks) {
                when (block) {
                    is RichBlock.Paragraph -> add(block)
                    is RichBlock.Table -> block.rows.forEach { row -> row.forEach { addAll(it.paragraphs) } }
                    RichBlock.Rule -> {}
                }
            }
        }.filter { it.runs.isNotEmpty() }

        // MARK: Drawn objects

        private fun drawn(element: Element, marks: Marks, out: MutableList<RichRun>) {
            // Only a frame with a text-box gives text; every other object, and a frame without a
            // text box, becomes one empty IMAGE run.
            val caption = if (with(XmlParts) { element.local } == "frame") XmlParts.child(element, "text-box") else null
            if (caption == null) {
                out += RichRun("", kind = RichRun.Kind.IMAGE)
                return
            }
            val blocks = mutableListOf<RichBlock>()
            blocks(caption, blocks)
            // Paragraphs are joined by "\n" runs carrying the surrounding marks, while each
            // paragraph's own runs keep the marks they were read with.
            flatten(blocks).forEachIndexed { index, paragraph ->
                if (index > 0) out += RichRun("\n", marks.bold == true, marks.italic == true, marks.underline == true, marks.strike == true)
                out += paragraph.runs
            }
        }

        private fun note(element: Element, out: MutableList<RichRun>) {
            // Any note-class other than "endnote", or none at all, counts as a footnote.
            val endnote = XmlParts.attr(element, "note-class") == "endnote"
            // Footnotes and endnotes are counted separately, each starting at 1.
            val count = if (endnote) ++endnoteCount else ++footnoteCount
            // The citation text wins when not blank; otherwise footnotes get digits and endnotes
            // roman numerals, e.g. the third endnote gets roman(3).
            val marker = XmlParts.child(element, "note-citation")
                ?.textContent?.trim()?.takeIf { it.isNotEmpty() }
                ?: if (endnote) ListNumbers.roman(count) else count.toString()

            // The reference run stays in the text where the note stood.
            out += RichRun(marker, kind = RichRun.Kind.NOTE_REFERENCE)

            val body = mutableListOf<RichBlock>()
            XmlParts.child(element, "note-body")?.let { blocks(it, body) }
            val first = body.indexOfFirst { it is RichBlock.Paragraph }
            // Only the first paragraph of the note takes the marker, so the body reads as the
            // numbered note.
            if (first >= 0) body[first] = (body[first] as RichBlock.Paragraph).copy(marker = marker)
            (if (endnote) endnotes else footnotes) += body
        }

        // MARK: Inline content

        private inner class Inline(private val out: MutableList<RichRun>) {
            /** Lets indentation whitespace vanish where XML ignores it. */
            private var afterSpace = true

            fun walk(element: Element, marks: Marks) {
                // Visits text and element nodes in document order; other node kinds, such as
                // comments, add nothing.
                var child = element.firstChild
                while (child != null) {
                    when (child) {
                        is Text -> text(collapse(child.data), marks)
                        is Element -> inner(child, marks)
                        else -> {}
                    }
                    child = child.nextSibling
                }
            }

            private fun inner(element: Element, marks: Marks) {
                when (with(XmlParts) { element.local }) {
                    // Deleted text, ruby readings, annotations and hidden
                    // content are skipped; note citations and bodies are read
                    // by [note].
                    "tracked-changes", "annotation", "hidden-text", "soft-page-break",
                    "hidden-paragraph", "annotation-end", "ruby-text", "note-citation",
                    "note-body" -> Unit
                    "s" -> {
                        // Written directly rather than through collapse, so all c spaces survive;
                        // e.g. c="3" gives three spaces, and a missing or bad count gives one.
                        text(" ".repeat((XmlParts.attr(element, "c")?.toIntOrNull() ?: 1).coerceIn(1, 1000)), marks)
                        // Left false so that whitespace following the spaces can still add its own
                        // space.
                        afterSpace = false
                    }
                    "tab" -> { text("\t", marks); afterSpace = false }
                    "line-break" -> { text("\n", marks); afterSpace = true }

                    "span" -> walk(element, marks.with(styles.marks("text", XmlParts.attr(element, "style-name"))))

                    // Drawing objects: a frame's text box is read, anything
                    // else becomes an image run.
                    "g", "frame", "custom-shape", "ellipse", "circle", "regular-polygon", "polygon",
                    "line", "polyline", "path", "rect", "connector", "measure", "control", "caption" ->
                        drawn(element, marks, out).also { afterSpace = false }

                    // Footnotes and endnotes leave a reference here; their
                    // bodies go to the notes.
                    "note" -> note(element, out).also { afterSpace = false }

                    else -> walk(element, marks)
                }
            }

            /**
             * Whitespace runs collapse to one space, with the state kept across text nodes and
             * spans; e.g. "  a \n b" at paragraph start gives "a b". A trailing space is left for
             * trimmedEnd.
             */
            private fun collapse(raw: String): String {
                val out = StringBuilder(raw.length)
                for (character in raw) {
                    when (character) {
                        ' ', '\t', '\n', '\r' -> {
                            if (!afterSpace) out.append(' ')
                            afterSpace = true
                        }
                        else -> { out.append(character); afterSpace = false }
                    }
                }
                return out.toString()
            }

            private fun text(string: String, marks: Marks) {
                // Whitespace that collapsed to nothing adds no run.
                if (string.isEmpty()) return
                // A mark still null after the style chain counts as off.
                out += RichRun(string, marks.bold == true, marks.italic == true, marks.underline == true, marks.strike == true)
            }
        }
    }

    /** The deepest heading level the document model carries. */
    private const val MAX_HEADING = 6

}
