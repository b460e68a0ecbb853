package com.bradania.zotero.companion

import org.w3c.dom.Element

/**
 * Rebuilds a Word document's content: heading levels from styles, list
 * markers from numbering definitions, and bold/italic/underline/strike
 * formatting from runs, with notes gathered after a rule at the end, in
 * order of first reference.
 */
object DocxParser {

    private val parts = setOf(
        "word/document.xml", "word/styles.xml", "word/numbering.xml",
        "word/footnotes.xml", "word/endnotes.xml"
    )

    fun parse(bytes: ByteArray, password: String? = null): RichDocument {
        val entries = XmlParts.unzip(
            if (OoxmlEncryption.isCompoundFile(bytes)) {
                OoxmlEncryption.decrypt(bytes, password)
            } else {
                bytes
            },
            parts
        )
        // Only document.xml is required. Missing styles, numbering or note parts parse as empty.
        val document = entries["word/document.xml"]
            ?: throw UnreadableDocumentException("no word/document.xml")
        // Failures in decrypting or unzipping happen before this block and propagate as they are.
        // Inside it, only `UnreadableDocumentException` passes unchanged; any other exception is
        // wrapped in one.
        return try {
            val styles = Styles.parse(entries["word/styles.xml"]?.let { XmlParts.dom(it) })
            val numbering = Numbering.parse(entries["word/numbering.xml"]?.let { XmlParts.dom(it) })
            val footnotes = entries["word/footnotes.xml"]?.let { XmlParts.dom(it) }
            val endnotes = entries["word/endnotes.xml"]?.let { XmlParts.dom(it) }
            Reader(styles, numbering, footnotes, endnotes).read(XmlParts.dom(document))
        } catch (ex: UnreadableDocumentException) {
            throw ex
        } catch (ex: Exception) {
            throw UnreadableDocumentException("document.xml does not parse", ex)
        }
    }

    // A property's `w:val`, as in `<w:pStyle w:val="Heading1"/>`.

    private fun Element.value(name: String): String? = XmlParts.child(this, name)?.let {
        XmlParts.attr(it, "val")
    }

    // On/off properties: present means on unless `w:val` says otherwise;
    // absent leaves the value to the style chain.
    private fun Element.toggle(name: String): Boolean? = XmlParts.child(this, name)?.let {
        // Only "0", "off" and "false" switch a property off. Any other value, or none at all,
        // switches it on.
        when (XmlParts.attr(it, "val")?.lowercase()) {
            "0", "off", "false" -> false
            else -> true
        }
    }

    private fun Element.underline(): Boolean? = XmlParts.child(this, "u")?.let {
        // A bare `<w:u/>` means single underline, so only an explicit "none" turns it off.
        val kind = XmlParts.attr(it, "val") ?: "single"
        kind.lowercase() != "none"
    }

    private fun marksOf(rPr: Element?): Marks {
        if (rPr == null) return Marks()
        return Marks(
            bold = rPr.toggle("b"),
            italic = rPr.toggle("i"),
            underline = rPr.underline(),
            strike = rPr.toggle("strike")
        )
    }

    private data class Marks(
        val bold: Boolean? = null,
        val italic: Boolean? = null,
        val underline: Boolean? = null,
        val strike: Boolean? = null
    ) {
        fun with(over: Marks): Marks = Marks(
            bold = over.bold ?: bold,
            italic = over.italic ?: italic,
            underline = over.underline ?: underline,
            strike = over.strike ?: strike
        )
    }

    private class Style(
        val name: String,
        val basedOn: String?,
        val outline: Int?,
        val numId: String?,
        val level: Int?,
        val marks: Marks
    )

    // Style chains are followed to a bound; a cycle in a file we did not
    // write ends somewhere rather than never.
    private class Styles(private val byId: Map<String, Style>) {

        private fun chain(id: String?): List<Style> {
            val out = mutableListOf<Style>()
            var next = id
            var hops = 0
            // With `hops++ < 12`, at most 12 styles are collected. A cycle such as A→B→A repeats
            // until that count is reached, and an unknown `basedOn` ends the chain early.
            while (next != null && hops++ < 12) {
                val style = byId[next] ?: break
                out += style
                next = style.basedOn
            }
            return out
        }

        fun marks(id: String?): Marks =
            chain(id).asReversed().fold(Marks()) { acc, style -> acc.with(style.marks) }

        fun heading(id: String?, direct: Int?): Int {
            val chain = chain(id)
            for (style in chain) {
                val name = style.name.lowercase()
                HEADING_NAME.matchEntire(name)?.let { return it.groupValues[1].toInt().coerceIn(1, 6) }
                if (name == "title") return 1
                if (name == "subtitle") return 2
            }
            // A style id missing from styles.xml is read by its
            // conventional name.
            if (chain.isEmpty() && id != null) {
                // This match is case-sensitive and applies only to the id, as in "Heading2". Named
                // styles were matched in lower case above.
                HEADING_ID.matchEntire(id)?.let {
                    return it.groupValues[1].toInt().coerceIn(1, 6)
                }
                if (id == "Title") return 1
            }
            // A paragraph's own `outlineLvl` wins over any in its style chain. It is consulted
            // only when no heading, title or subtitle name matched.
            val outline = direct ?: chain.firstNotNullOfOrNull { it.outline }
            // Outline level 0 maps to heading 1, and levels 5–8 all map to 6. Level 9 and anything
            // outside 0..8 leave the paragraph as body text (0).
            return if (outline != null && outline in 0..8) (outline + 1).coerceAtMost(6) else 0
        }

        // A style's list binding: the first `numId` up its chain, with the
        // first `ilvl` found there (level 0 when none is).
        fun numbering(id: String?): Pair<String, Int>? {
            val chain = chain(id)
            val numId = chain.firstNotNullOfOrNull { it.numId } ?: return null
            val level = chain.firstNotNullOfOrNull { it.level } ?: 0
            return numId to level
        }

        companion object {
            private val HEADING_NAME = Regex("heading ([1-9])")
            private val HEADING_ID = Regex("Heading([1-9])")

            fun parse(root: Element?): Styles {
                val byId = mutableMapOf<String, Style>()
                if (root == null) return Styles(byId)
                for (style in XmlParts.children(root).filter { with(XmlParts) { it.local } == "style" }) {
                    val id = XmlParts.attr(style, "styleId") ?: continue
                    val pPr = XmlParts.child(style, "pPr")
                    val num = pPr?.let { XmlParts.child(it, "numPr") }
                    byId[id] = Style(
                        name = style.value("name") ?: id,
                        basedOn = style.value("basedOn"),
                        outline = pPr?.value("outlineLvl")?.toIntOrNull(),
                        numId = num?.value("numId"),
                        // ilvl 0 and no ilvl at all may mean different things
                        // up a chain (an override, a reset); keep them so.
                        level = num?.value("ilvl")?.toIntOrNull(),
                        marks = marksOf(XmlParts.child(style, "rPr"))
                    )
                }
                return Styles(byId)
            }
        }
    }

    private class Level(val format: String, val text: String?, val start: Int)

    private class Numbering(
        // numId → level → definition: abstract definitions with the
        // instance's `lvlOverride`s (numbering from another value,
        // replaced level definitions) already resolved over them.
        private val levelsByNum: Map<String, Map<Int, Level>>
    ) {
        // Counters persist across runs of list paragraphs, per numId:
        // `start` counted once, when the list opens, not at every gap. A
        // paragraph at a shallower level is a new parent item and restarts
        // the counters of everything below it.
        private val counters = HashMap<String, IntArray>()

        fun next(numId: String, level: Int): String? {
            // This returns before `counters` is touched, so numId 0 never creates or advances a
            // counter.
            if (numId == "0") return null // a direct "no list here"
            val levels = levelsByNum[numId]
            // The clamp keeps the index inside the nine-slot arrays: ilvl 12 counts as level 8,
            // and −1 counts as 0.
            val level = level.coerceIn(0, 8)
            val counts = counters.getOrPut(numId) {
                // Each counter starts one below its level's `start`, so the first increment yields
                // `start`: a level with start 3 holds 2 until its first item, which is numbered 3.
                IntArray(9) { i -> (levels?.get(i)?.start ?: 1) - 1 }
            }
            counts[level]++
            for (deeper in level + 1..8) {
                counts[deeper] = (levels?.get(deeper)?.start ?: 1) - 1
            }
            // A numId or level with no definition still advances its counter above, but shows a
            // plain bullet.
            val def = levels?.get(level) ?: return "•"
            return when (def.format) {
                "none" -> null // a real list, counted and hidden
                "bullet" -> ListNumbers.BULLETS[level % ListNumbers.BULLETS.size]
                else -> {
                    // Level text with no placeholder is replaced by the level's own number: at
                    // level 2 that is "%3.", and the fifth item reads "5.".
                    val text = def.text?.takeIf { it.contains('%') } ?: "%${level + 1}."
                    PLACEHOLDER.replace(text) { match ->
                        val owner = match.groupValues[1].toInt() - 1
                        // A level's own counter stands once it has numbered
                        // (or was restarted at its `start`); before that,
                        // its start is its first number.
                        val n = counts[owner].coerceAtLeast(levels[owner]?.start ?: 1)
                        format(n, levels[owner]?.format ?: "decimal")
                    }
                }
            }
        }

        companion object {
            private val PLACEHOLDER = Regex("%([1-9])")

            fun format(n: Int, format: String): String = when (format) {
                "decimalZero" -> n.toString().padStart(2, '0')
                "lowerLetter" -> ListNumbers.letters(n)
                "upperLetter" -> ListNumbers.letters(n).uppercase()
                "lowerRoman" -> ListNumbers.roman(n)
                "upperRoman" -> ListNumbers.roman(n).uppercase()
                else -> n.toString()
            }

            fun parse(root: Element?): Numbering {
                if (root == null) return Numbering(emptyMap())
                val abstracts = XmlParts.children(root)
                    .filter { with(XmlParts) { it.local } == "abstractNum" }
                    .mapNotNull { abs -> XmlParts.attr(abs, "abstractNumId")?.let { it to abs.levels() } }
                    .toMap()
                val levelsByNum = mutableMapOf<String, Map<Int, Level>>()
                for (num in XmlParts.children(root).filter { with(XmlParts) { it.local } == "num" }) {
                    val numId = XmlParts.attr(num, "numId") ?: continue
                    // A `num` whose abstract definition is absent has no levels, so its paragraphs
                    // get bullets from `next()`.
                    val base = num.value("abstractNumId")?.let { abstracts[it] } ?: emptyMap()
                    val overrides = XmlParts.children(num).filter {
                        with(XmlParts) { it.local } == "lvlOverride"
                    }
                    val replaced = overrides.mapNotNull { ov ->
                        val ilvl = XmlParts.attr(ov, "ilvl")?.toIntOrNull() ?: return@mapNotNull null
                        val def = ov.levels()[ilvl]
                        val startOverride = ov.value("startOverride")?.toIntOrNull()
                        // An override that judges the level not at all but
                        // renumbers it is `restart` told over the base: the
                        // level's format holds.
                        val resolved = def ?: base[ilvl]
                        // An override with neither a level definition nor a start override, and no
                        // base level, leaves the base untouched.
                        if (resolved == null && startOverride == null) return@mapNotNull null
                        val start = startOverride ?: resolved?.start ?: 1
                        ilvl to Level(resolved?.format ?: "decimal", resolved?.text, start)
                    }.toMap()
                    // On a shared ilvl, the override's level replaces the abstract one, because
                    // the right-hand map of `+` wins.
                    levelsByNum[numId] = base + replaced
                }
                return Numbering(levelsByNum)
            }

            private fun Element.levels(): Map<Int, Level> =
                XmlParts.children(this).filter { with(XmlParts) { it.local } == "lvl" }.mapNotNull { lvl ->
                    val ilvl = XmlParts.attr(lvl, "ilvl")?.toIntOrNull() ?: return@mapNotNull null
                    ilvl to Level(
                        lvl.value("numFmt") ?: "decimal",
                        lvl.value("lvlText"),
                        lvl.value("start")?.toIntOrNull() ?: 1
                    )
                }.toMap()
        }
    }

    private class Reader(
        private val styles: Styles,
        private val numbering: Numbering,
        private val footnotes: Element?,
        private val endnotes: Element?
    ) {
        // Note ids in order of first reference; a note's number is its
        // position here.
        private val footnoteOrder = mutableListOf<String>()
        private val endnoteOrder = mutableListOf<String>()

        fun read(document: Element): RichDocument {
            val body = XmlParts.child(document, "body") ?: throw UnreadableDocumentException("no body")
            val blocks = mutableListOf<RichBlock>()
            blocks(body, blocks)
            val notes = mutableListOf<RichBlock>()
            // Notes may reference further notes, so the orders can grow
            // while they are read.
            var i = 0
            // The size is read again on every pass, because `note()` walks the note body and may
            // append ids that are cross-referenced there. `i` is raised before use, so the first
            // footnote is labelled "1".
            while (i < footnoteOrder.size) {
                val id = footnoteOrder[i]
                i++
                notes += note(footnotes, "footnote", id, "$i")
            }
            var j = 0
            while (j < endnoteOrder.size) {
                val id = endnoteOrder[j]
                j++
                notes += note(endnotes, "endnote", id, ListNumbers.roman(j))
            }
            if (notes.isNotEmpty()) {
                blocks += RichBlock.Rule
                blocks += notes
            }
            return RichDocument(blocks)
        }

        private fun note(root: Element?, tag: String, id: String, mark: String): List<RichBlock> {
            val el = root?.let { xml ->
                XmlParts.children(xml).firstOrNull {
                    with(XmlParts) { it.local } == tag && XmlParts.attr(it, "id") == id
                }
            } ?: return emptyList()
            val blocks = mutableListOf<RichBlock>()
            blocks(el, blocks)
            // The note's number labels its first paragraph.
            val first = blocks.indexOfFirst {
                it is RichBlock.Paragraph
            }
            if (first >= 0) {
                val p = blocks[first] as RichBlock.Paragraph
                // The note number replaces any list label this paragraph had.
                blocks[first] = p.copy(marker = mark)
            }
            return blocks
        }

        // Order of elements is order of reading: paragraphs, tables, their
        // content controls, and the run-level containers that wrap real
        // text — any of which a saver can place between two others.
        private fun blocks(parent: Element, into: MutableList<RichBlock>) {
            for (el in XmlParts.children(parent)) when (with(XmlParts) { el.local }) {
                "p" -> into.add(paragraph(el))
                "tbl" -> into.add(table(el))
                "sdt" -> XmlParts.child(el, "sdtContent")?.let { blocks(it, into) }
                "ins", "moveTo", "customXml", "smartTag" -> blocks(el, into)
                "AlternateContent" -> alternate(el)?.let { blocks(it, into) }
                else -> {} // sectPr, bookmarks, proofing marks: not content
            }
        }

        // A `w:tbl`'s `w:tr`s descend through every content wrapper a
        // saver may put between the table and its rows — a revised
        // table's tracked row insertions are rows like the others.
        private fun table(tbl: Element): RichBlock.Table {
            val rows = mutableListOf<List<RichBlock.Cell>>()
            rowsOf(rows, tbl)
            // Rows in which no cell was found are left out of the table.
            return RichBlock.Table(rows.filter { it.isNotEmpty() })
        }

        private fun rowsOf(into: MutableList<List<RichBlock.Cell>>, parent: Element) {
            for (el in XmlParts.children(parent)) when (with(XmlParts) { el.local }) {
                "tr" -> into.add(cellsOf(el))
                "sdt" -> XmlParts.child(el, "sdtContent")?.let { rowsOf(into, it) }
                "ins", "moveTo", "customXml" -> rowsOf(into, el)
                else -> {}
            }
        }

        private fun cellsOf(tr: Element): List<RichBlock.Cell> {
            val out = mutableListOf<RichBlock.Cell>()
            cellsWalk(out, tr)
            return out
        }

        // Cells are found through the same wrappers rows are.
        private fun cellsWalk(into: MutableList<RichBlock.Cell>, parent: Element) {
            for (el in XmlParts.children(parent)) when (with(XmlParts) { el.local }) {
                "tc" -> {
                    val nested = mutableListOf<RichBlock>()
                    blocks(el, nested)
                    val paragraphs = flatten(nested)
                    val span = XmlParts.child(el, "tcPr")?.value("gridSpan")?.toIntOrNull()
                        ?.coerceIn(1, 63) ?: 1
                    into += RichBlock.Cell(paragraphs, span)
                }
                "sdt" -> XmlParts.child(el, "sdtContent")?.let { cellsWalk(into, it) }
                "ins", "moveTo", "customXml" -> cellsWalk(into, el)
                else -> {}
            }
        }

        // A cell keeps only paragraphs: a nested table gives up its cells'
        // paragraphs in order, and paragraphs without runs are dropped.
        private fun flatten(blocks: List<RichBlock>): List<RichBlock.Paragraph> = blocks.flatMap {
            when (it) {
                is RichBlock.Paragraph -> listOf(it)
                is RichBlock.Table -> it.rows.flatten().flatMap { cell -> cell.paragraphs }
                RichBlock.Rule -> emptyList()
            }
        }.filter { it.runs.isNotEmpty() }

        private fun paragraph(p: Element): RichBlock.Paragraph {
            val pPr = XmlParts.child(p, "pPr")
            val styleId = pPr?.value("pStyle")
            val outline = pPr?.value("outlineLvl")?.toIntOrNull()
            val heading = styles.heading(styleId, outline)
            val runs = mutableListOf<RichRun>()
            val base = styles.marks(styleId)
            inline(p, base, runs)
            val merged = XmlParts.mergeRuns(runs)
            // An empty paragraph takes no list number. Direct numbering
            // wins over the style's; numId 0 says "no list here".
            val direct = pPr?.let { XmlParts.child(it, "numPr") }
            val list = (direct?.let { num ->
                num.value("numId")?.let { numId -> numId to (num.value("ilvl")?.toIntOrNull() ?: 0) }
            } ?: styles.numbering(styleId))
            var label: String? = null
            var level = 0
            // A list whose level format is "none" still advances the counter, but leaves both
            // label and level unset, so the paragraph is not indented.
            if (merged.isNotEmpty() && list != null) {
                numbering.next(list.first, list.second)?.let {
                    label = it
                    level = list.second.coerceIn(0, 8)
                }
            }
            val align = when (pPr?.value("jc")?.lowercase()) {
                "center" -> RichBlock.Align.CENTER
                "right", "end" -> RichBlock.Align.END
                else -> RichBlock.Align.START
            }
            // The paragraph is right-to-left only when `bidi` is present and not switched off.
            val rtl = pPr != null && pPr.toggle("bidi") == true
            return RichBlock.Paragraph(
                runs = merged,
                heading = heading,
                marker = label,
                level = level,
                align = align,
                rtl = rtl
            )
        }

        // Run content descends through any wrapper to runs. Deleted and
        // moved-away text, ruby text and property elements do not read.
        private fun inline(parent: Element, base: Marks, into: MutableList<RichRun>) {
            for (el in XmlParts.children(parent)) when (with(XmlParts) { el.local }) {
                "r" -> run(el, base, into)
                "del", "moveFrom", "rt", "rubyPr", "pPr", "rPr", "sdtPr", "sdtEndPr" -> {}
                "AlternateContent" -> alternate(el)?.let { inline(it, base, into) }
                else -> inline(el, base, into)
            }
        }

        // `<mc:AlternateContent>`: the Fallback is read, the Choice only
        // when there is no Fallback.
        private fun alternate(el: Element): Element? =
            XmlParts.child(el, "Fallback") ?: XmlParts.child(el, "Choice")

        private fun run(r: Element, base: Marks, into: MutableList<RichRun>) {
            val rPr = XmlParts.child(r, "rPr")
            // Precedence runs from lowest to highest: paragraph style, then the run's character
            // style, then the run's direct properties. A null in a later layer keeps the earlier
            // value.
            val marks = base.with(styles.marks(rPr?.value("rStyle"))).with(marksOf(rPr))
            runWalk(into, marks, r)
        }

        // Only known run content reads; anything else in a run is skipped.
        private fun runWalk(into: MutableList<RichRun>, marks: Marks, parent: Element) {
            for (el in XmlParts.children(parent)) when (with(XmlParts) { el.local }) {
                "t" -> runText(into, marks, el.textContent.orEmpty())
                "br", "cr" -> runText(into, marks, "\n")
                "tab", "ptab" -> runText(into, marks, "\t")
                "noBreakHyphen" -> runText(into, marks, "\u2011")
                "footnoteReference" -> reference(el, footnoteOrder, into) { "${it + 1}" }
                "endnoteReference" -> reference(el, endnoteOrder, into) { ListNumbers.roman(it + 1) }
                "object", "pict", "drawing" -> into.add(RichRun("", kind = RichRun.Kind.IMAGE))
                "AlternateContent" -> alternate(el)?.let { runWalk(into, marks, it) }
                else -> {}
            }
        }

        private fun runText(into: MutableList<RichRun>, marks: Marks, text: String) {
            // Empty text adds no run, so an empty `<w:t/>` leaves no trace.
            if (text.isNotEmpty()) into += RichRun(
                text,
                bold = marks.bold == true,
                italic = marks.italic == true,
                underline = marks.underline == true,
                strike = marks.strike == true
            )
        }

        private fun reference(
            el: Element,
            order: MutableList<String>,
            into: MutableList<RichRun>,
            mark: (Int) -> String
        ) {
            val id = XmlParts.attr(el, "id") ?: return
            // With `customMarkFollows` the run's own text carries the mark,
            // so no number is added.
            val custom = XmlParts.attr(el, "customMarkFollows")?.lowercase() in setOf("1", "true", "on")
            // A repeated reference reuses the number from its first occurrence. A custom-marked
            // reference still takes a place in the order, so its note is still emitted and
            // numbered by position.
            var number = order.indexOf(id)
            if (number < 0) {
                order.add(id)
                number = order.size - 1
            }
            if (!custom) into += RichRun(
                mark(number),
                kind = RichRun.Kind.NOTE_REFERENCE
            )
        }
    }
}
