package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.zotero.annotations.ThemeMarginStamps

/**
 * Removes margin-stamp text from a Zotero note's HTML wherever it sits, not merely where it stands
 * alone.
 *
 * A stamp is cut only where the cut can be checked: whole passages that hold nothing but stamps,
 * and stamp text inside runs of visible text, provided nothing outside the stamp changes. Anything
 * that cannot be cut safely is left where it was.
 */
object ZoteroNoteMarginStamps {

    enum class Shape(val ledgerKind: String) {
        THEME("theme"),
        CARD("card"),
        HIGHLIGHTS("notes"),
    }

    sealed interface Outcome {

        /** Nothing was removed; the note is returned as it was read. */
        data class Clean(val version: Int, val html: String) : Outcome

        /** The note was rewritten from version [from]; [to] is what the write returned. */
        data class Cleaned(val from: Int, val to: Int?, val html: String) : Outcome

        /** The note could not be read. */
        data object Gone : Outcome
    }

    /**
     * Returns the note's HTML with every removable stamp cut, or `null` when there is nothing to
     * cut safely.
     */
    fun removing(
        stamps: Collection<String>,
        html: String,
        shape: Shape,
    ): String? {
        // With no stamps or no HTML there is nothing to cut.
        if (stamps.isEmpty() || html.isEmpty()) return null
        return when (shape) {
            Shape.HIGHLIGHTS -> removingFromHighlights(stamps, html)
            // Passages that hold nothing but stamps go first; text runs are cut second, over
            // whatever survived.
            Shape.THEME, Shape.CARD -> {
                val withoutPassages = withoutLonePassages(stamps, html, shape)
                // When no run can be cut, the passage result (possibly null) is returned instead
                // of discarding it.
                removingFromRuns(stamps, withoutPassages ?: html) ?: withoutPassages
            }
        }
    }

    /**
     * Cuts the stamp out of every run of visible text that holds it, or returns `null` when no
     * cut can be made without changing anything else.
     */
    private fun removingFromRuns(
        stamps: Collection<String>,
        html: String,
    ): String? {
        val cuts = ArrayList<IntArray>()
        val planned = ArrayList<String>()
        for (run in runs(html)) {
            val decided = cuts(run, stamps)
            if (decided == null) {
                // An untouched run must come out unchanged.
                planned += run.text
                continue
            }
            val (offsets, kept) = decided
            cuts += offsets
            planned += kept
        }
        if (cuts.isEmpty()) return null
        val result = StringBuilder(html)
        // Cuts are deleted from the highest start down, so offsets taken from the unedited HTML
        // stay valid for the cuts still to come.
        for (cut in cuts.sortedByDescending { it[0] }) result.delete(cut[0], cut[1])
        // The result is accepted only if every run reads exactly as planned.
        val intact =
            runs(result.toString()).map { collapsed(it.text) } ==
                planned.map { collapsed(it) }
        return if (intact) result.toString() else null
    }

    /** Whether the visible text of [html] may still hold any of [stamps], whole or in part. */
    fun mayHold(
        stamps: Collection<String>,
        html: String,
    ): Boolean {
        val flat = StringBuilder()
        for (token in ThemeNoteHtmlTree.tokenize(html)) {
            when (token) {
                is ThemeNoteHtmlTree.Token.Text -> flat.append(token.text)
                is ThemeNoteHtmlTree.Token.Start ->
                    if (token.name == "br" || token.name in BLOCKS) flat.append(' ')
                is ThemeNoteHtmlTree.Token.End ->
                    if (token.name == "br" || token.name in BLOCKS) flat.append(' ')
            }
        }
        val text = spaced(flat.toString())
        for (form in MarginStampQuotation.forms(stamps)) {
            // Both sides are spaced, so differences in whitespace or line breaks do not hide a
            // match.
            if (text.contains(spaced(form))) return true
        }
        // Matching falls back to a partial stamp when no whole form is found.
        return MarginStampQuotation.holdsPart(stamps, text)
    }

    /** Collapses every run of whitespace and line breaks to a single space. */
    private fun spaced(text: String): String =
        buildString(text.length) {
            for (character in text) {
                // The ideographic space counts as a gap here but not when runs are built.
                val isGap = isHtmlSpace(character) || MarginStampQuotation.isNewline(character) || character == '\u3000'
                if (isGap) {
                    if (isEmpty() || this[length - 1] != ' ') append(' ')
                } else {
                    append(character)
                }
            }
        }

    /**
     * The offsets to cut in [run] and the text it keeps, or null when the run holds no stamp or
     * cannot be cut safely.
     */
    private fun cuts(
        run: Run,
        stamps: Collection<String>,
    ): Pair<List<IntArray>, String>? {
        // Runs shorter than 16 characters are never cut.
        if (run.text.length < 16) return null

        var kept = MarginStampQuotation.removing(stamps, run.text) ?: return null
        // A run that would be left blank is refused here. Whole stamp passages are left to the
        // passage pass.
        if (kept.isBlank()) return null
        // A separator at a citation boundary stays, unless the kept text already ends or starts
        // with one.
        if (run.softAfter && run.text.isNotEmpty() && MarginStampQuotation.isSeparator(run.text.last()) &&
            kept.lastOrNull()?.let(MarginStampQuotation::isSeparator) != true
        ) {
            kept += run.text.last()
        }
        if (run.softBefore && run.text.isNotEmpty() && MarginStampQuotation.isSeparator(run.text.first()) &&
            kept.firstOrNull()?.let(MarginStampQuotation::isSeparator) != true
        ) {
            kept = run.text.first() + kept
        }
        // Anchors keep a stamp from being cut in scattered pieces. With text "abab", a stamp form
        // "ba" anchored at 1..3 and kept "ab", plain greedy matching would drop positions 2 and 3.
        // The anchor drops 1..3 instead, because "b" still matches after it.
        val drop = dropped(run.text, kept, anchors(run.text, stamps)) ?: return null

        // A unit is cut only whole; a unit that would be cut in part refuses the run.
        val offsets = ArrayList<IntArray>()
        var position = 0
        for (unit in run.units) {
            val end = position + unit.text.length
            val dropped = (position until end).count { drop[it] }
            if (dropped != 0) {
                // A unit that is only partly dropped refuses the whole run. Such a unit is an
                // entity or a collapsed stretch of whitespace that cannot be split in the source.
                if (dropped != end - position) return null
                offsets += intArrayOf(unit.start, unit.end)
            }
            position = end
        }
        return if (offsets.isEmpty()) null else offsets to kept
    }

    /**
     * Which characters of [text] must be deleted to leave [kept], or null when [kept] cannot be
     * rebuilt from [text]. A stamp anchor is dropped whole when the rest can still be matched
     * after it.
     */
    private fun dropped(
        text: String,
        kept: String,
        anchors: Map<Int, Int>,
    ): BooleanArray? {
        val drop = BooleanArray(text.length)
        var position = 0
        var offset = 0
        while (position < text.length) {
            val anchor = anchors[position]
            if (anchor != null && isSubsequence(kept, offset, text, anchor)) {
                for (i in position until anchor) drop[i] = true
                position = anchor
                continue
            }
            if (offset < kept.length && text[position] == kept[offset]) {
                offset++
            } else {
                drop[position] = true
            }
            position++
        }
        // Every character of [kept] must be matched, or the deletion cannot be rebuilt.
        return if (offset == kept.length) drop else null
    }

    private fun isSubsequence(
        needle: String,
        from: Int,
        haystack: String,
        start: Int,
    ): Boolean {
        var offset = from
        var position = start
        while (offset < needle.length && position < haystack.length) {
            if (haystack[position] == needle[offset]) offset++
            position++
        }
        return offset == needle.length
    }

    /** The start of every non-overlapping match of a stamp form in [text], mapped to its end. */
    private fun anchors(
        text: String,
        stamps: Collection<String>,
    ): Map<Int, Int> {
        val forms = MarginStampQuotation.forms(stamps)
        // Each position belongs to at most one anchor.
        val covered = BooleanArray(text.length)
        val anchors = HashMap<Int, Int>()
        for (form in forms) {
            var from = 0
            while (from + form.length <= text.length) {
                // Forms are tried in the order given, so an earlier form claims the positions and
                // a later overlapping form is skipped.
                if (!covered[from] && text.startsWith(form, from) &&
                    (from until from + form.length).none { covered[it] }
                ) {
                    anchors[from] = from + form.length
                    for (i in from until from + form.length) covered[i] = true
                    // Scanning resumes past the match, so one form never overlaps itself.
                    from += form.length
                } else {
                    from++
                }
            }
        }
        return anchors
    }

    /** Collapses runs of plain spaces to one. */
    private fun collapsed(text: String): String =
        buildString(text.length) {
            for (character in text) {
                // Only ' ' is collapsed; other whitespace characters are kept as they are.
                if (character != ' ' || isEmpty() || this[length - 1] != ' ') append(character)
            }
        }

    /**
     * The HTML without every passage that holds nothing but stamps, or null when there is none.
     */
    private fun withoutLonePassages(
        stamps: Collection<String>,
        html: String,
        shape: Shape,
    ): String? {
        val cuts = ArrayList<IntArray>()
        when (shape) {
            Shape.THEME -> {
                // Walks the top-level blockquotes; an unclosed one ends the walk.
                var i = 0
                while (i < html.length) {
                    val open = html.indexOf('<', i)
                    if (open < 0) break
                    val markup = ThemeNoteHtmlTree.markupEnd(html, open)
                    if (markup != null) {
                        i = markup
                        continue
                    }
                    val tag = ThemeNoteHtmlTree.tagAt(html, open)
                    if (tag == null) {
                        i = open + 1
                        continue
                    }
                    if (tag.isEnd || tag.selfClosing || tag.name != "blockquote") {
                        i = tag.end
                        continue
                    }
                    val end = matchingEnd("blockquote", html, tag.end) ?: break
                    i = end
                    // Only top-level blockquotes are tested, because the walk jumps past the whole
                    // element, nested ones included.
                    if (isLonePassage(stamps, html.substring(open, end))) {
                        cuts += intArrayOf(open, end)
                    }
                }
            }
            Shape.CARD -> {
                val forms = MarginStampNotes.htmlForms(stamps)
                for (match in CARD_PASSAGE.findAll(html)) {
                    // A null result (no stamp) or any leftover text keeps the passage.
                    if (MarginStampQuotation.removing(forms, match.groupValues[1])?.isEmpty() == true) {
                        // The range is inclusive, so the exclusive end is last + 1.
                        cuts += intArrayOf(match.range.first, match.range.last + 1)
                    }
                }
            }

            Shape.HIGHLIGHTS -> return null
        }
        if (cuts.isEmpty()) return null

        val result = StringBuilder(html)
        // Cuts run from the end backwards, so the text before [start] is still unedited when the
        // heading before it is looked up.
        for (cut in cuts.sortedByDescending { it[0] }) {
            var end = cut[1]
            // The line break after a removed passage goes with it.
            if (end < result.length && result[end] == '\n') end += 1
            var start = cut[0]
            // On a card, a heading directly before the passage goes too when the next thing is a
            // `<p><em>` paragraph.
            if (shape == Shape.CARD) {
                val before = CARD_HEADING.find(result.substring(0, start))
                if (before != null && before.range.last + 1 == start &&
                    result.startsWith("<p><em>", end)
                ) {
                    start = before.range.first
                }
            }
            result.delete(start, end)
        }
        return result.toString()
    }

    /** Whether [element] holds nothing but stamps and citations. */
    private fun isLonePassage(
        stamps: Collection<String>,
        element: String,
    ): Boolean {
        // Each run on a line of its own.
        val document = runs(element)
        // Runs are joined on newlines so words from separate runs never fuse into one.
        val text = document.joinToString("\n") { it.text }
        // A passage counts only when it carries a citation, as a soft boundary or in its text.
        val marked = document.any { it.softBefore || it.softAfter } || ThemeMarginStamps.CITATION.containsMatchIn(text)
        if (!marked) return false
        val rest = MarginStampQuotation.removing(stamps, text) ?: return false
        // Citation text is removed before the word check, so a leftover citation does not keep the
        // passage.
        return ThemeMarginStamps.leavesNoWords(ThemeMarginStamps.CITATION.replace(rest, ""))
    }

    /**
     * Cuts the stamp out of highlights: a highlight paragraph that holds nothing but a stamp goes
     * whole, any other highlight keeps what is left of its text.
     */
    private fun removingFromHighlights(
        stamps: Collection<String>,
        html: String,
    ): String? {
        val forms = MarginStampNotes.htmlForms(stamps)
        if (forms.isEmpty()) return null
        var changed = false

        val held =
            HIGHLIGHT_PARAGRAPH.replace(html) { match ->
                val rest = MarginStampQuotation.removing(forms, match.groupValues[1]) ?: return@replace match.value
                // A paragraph with any text left stays whole. Its highlight is trimmed by the
                // second pass instead.
                if (rest.isNotEmpty()) return@replace match.value
                changed = true
                ""
            }

        // The second pass runs over the output of the first, so paragraphs already dropped are not
        // matched again.
        val result =
            HIGHLIGHT.replace(held) { match ->
                val rest = MarginStampQuotation.removing(forms, match.groupValues[2]) ?: return@replace match.value
                changed = true
                match.groupValues[1] + rest + match.groupValues[3]
            }

        return if (changed) result else null
    }

    /** Elements that end a run of text. */
    private val BLOCKS =
        setOf(
            "address",
            "article",
            "aside",
            "blockquote",
            "body",
            "caption",
            "center",
            "col",
            "colgroup",
            "dd",
            "details",
            "div",
            "dl",
            "dt",
            "fieldset",
            "figcaption",
            "figure",
            "footer",
            "form",
            "h1",
            "h2",
            "h3",
            "h4",
            "h5",
            "h6",
            "head",
            "header",
            "hr",
            "html",
            "li",
            "link",
            "main",
            "meta",
            "nav",
            "ol",
            "p",
            "pre",
            "section",
            "summary",
            "table",
            "tbody",
            "td",
            "tfoot",
            "th",
            "thead",
            "tr",
            "ul",
        )

    /** Elements whose content is not visible text. */
    private val OPAQUE = setOf("script", "style", "template", "title")

    private class Run {
        /** Whether the run ends or starts at a citation rather than at a block boundary. */
        var softAfter = false
        var softBefore = false
        val units = ArrayList<Unit>()

        /** The run's visible text. */
        val text: String get() = units.joinToString("") { it.text }
    }

    /** A visible character, or a run of whitespace collapsed to the single one HTML would keep. */
    private class Unit(
        val text: String,
        val start: Int,
        var end: Int,
        val isSpace: Boolean,
    )

    /**
     * Splits [html] into runs of visible text between block boundaries. A citation ends a run
     * softly and its content is skipped, as is the content of opaque elements.
     */
    private fun runs(html: String): List<Run> {
        val runs = ArrayList<Run>()
        var run = Run()

        /**
         * An empty run is discarded, and the fresh run's softBefore is overwritten. Only the last
         * boundary before a run's first unit decides its softBefore.
         */
        fun flush(soft: Boolean) {
            run.softAfter = soft
            if (run.units.isNotEmpty()) runs += run
            run = Run()
            run.softBefore = soft
        }

        fun add(unit: Unit) {
            val last = run.units.lastOrNull()
            // Adjacent whitespace becomes one unit whose offsets cover the whole span.
            if (unit.isSpace && last != null && last.isSpace && last.end == unit.start) {
                last.end = unit.end
            } else {
                run.units += unit
            }
        }

        var i = 0
        while (i < html.length) {
            val c = html[i]
            if (c == '<') {
                val comment = ThemeNoteHtmlTree.markupEnd(html, i)
                if (comment != null) {
                    i = comment
                    continue
                }
                val parsed = ThemeNoteHtmlTree.tagAt(html, i)
                if (parsed != null) {
                    when {
                        parsed.isEnd -> {
                            // End tags of inline elements, citations included, neither end a run
                            // nor add text.
                            if (parsed.name in BLOCKS || parsed.name in OPAQUE) flush(soft = false)
                        }

                        // A line break stays inside the run.
                        parsed.name == "br" -> {
                            // A line break is never marked as space, so it does not merge with
                            // neighbouring whitespace.
                            add(Unit("\n", i, parsed.end, false))
                        }

                        parsed.name in OPAQUE -> {
                            flush(soft = false)
                            if (parsed.selfClosing) {
                                i = parsed.end
                                continue
                            }
                            // Opaque content is skipped up to the first closing tag of the same
                            // name, without counting nesting. An unclosed element hides the rest
                            // of the HTML.
                            i = closing(parsed.name, html, parsed.end) ?: html.length
                            continue
                        }

                        isCitation(parsed) -> {
                            flush(soft = true)
                            if (parsed.selfClosing) {
                                i = parsed.end
                                continue
                            }
                            // Citation content is skipped with nesting counted, and an unclosed
                            // citation hides the rest of the HTML.
                            i = matchingEnd(parsed.name, html, parsed.end) ?: html.length
                            continue
                        }

                        parsed.name in BLOCKS -> {
                            flush(soft = false)
                        }
                    }
                    i = parsed.end
                    continue
                }
            }
            // A decoded entity is one unit spanning the whole reference.
            if (c == '&') {
                val end = entityEnd(html, i)
                if (end != null) {
                    val raw = html.substring(i, end + 1)
                    val decoded = ThemeNoteHtmlTree.decodeEntities(raw)
                    // A reference that does not decode falls through and is read as literal
                    // characters.
                    if (decoded != raw) {
                        when {
                            // A reference that decodes to one space character, such as a no-break
                            // space, becomes a space unit and can merge with the whitespace around
                            // it.
                            decoded.length == 1 && isHtmlSpace(decoded[0]) -> {
                                add(Unit(" ", i, end + 1, true))
                            }

                            else -> {
                                add(Unit(decoded, i, end + 1, false))
                            }
                        }
                        i = end + 1
                        continue
                    }
                }
            }

            if (isHtmlSpace(c)) {
                add(Unit(" ", i, i + 1, true))
            } else {
                add(Unit(c.toString(), i, i + 1, false))
            }
            i++
        }
        flush(soft = false)
        return runs
    }

    /** The position of the `;` ending a character reference at [from], or null when none is near. */
    private fun entityEnd(
        html: String,
        from: Int,
    ): Int? {
        var position = from + 1
        var steps = 0
        // At most 33 code points are scanned past the '&'. A ';' further away means no reference.
        while (position < html.length && steps < 33) {
            if (html[position] == ';') return position
            position += Character.charCount(html.codePointAt(position))
            steps++
        }
        return null
    }

    private fun isCitation(tag: ThemeNoteHtmlTree.Tag): Boolean =
        when (tag.name) {
            "span" -> {
                (tag.attributes["class"] ?: "").split(' ', '\t', '\n')
                    .any { it.lowercase() == "citation" }
            }

            "a" -> {
                (tag.attributes["href"] ?: "").trim().lowercase().startsWith("zotero:")
            }

            else -> {
                false
            }
        }

    /**
     * The position just past the end tag that closes a [name] element opened before [from],
     * counting nested ones, or null when it is never closed.
     */
    private fun matchingEnd(
        name: String,
        html: String,
        from: Int,
    ): Int? {
        var depth = 1
        var i = from
        while (i < html.length) {
            val open = html.indexOf('<', i).takeIf { it >= 0 } ?: break
            val comment = ThemeNoteHtmlTree.markupEnd(html, open)
            if (comment != null) {
                i = comment
                continue
            }
            val tag = ThemeNoteHtmlTree.tagAt(html, open)
            if (tag != null && tag.name == name) {
                if (tag.isEnd) {
                    if (--depth == 0) return tag.end
                } else if (!tag.selfClosing) {
                    depth++
                }
            }
            // A '<' that starts no tag is stepped over by one character.
            i = tag?.end ?: open + 1
        }
        return null
    }

    /**
     * The position just past the first `</name` tag at or after [from], the end of [html] when
     * that tag is never finished, or null when there is no such tag.
     */
    private fun closing(
        name: String,
        html: String,
        from: Int,
    ): Int? {
        val close = ThemeNoteHtmlTree.indexOf("</$name", html, from) ?: return null
        // A closing tag that is never finished swallows the rest of the HTML.
        return ThemeNoteHtmlTree.indexOf(">", html, close)?.let { it + 1 } ?: html.length
    }

    /**
     * Reads the note, removes the stamps and writes it back on the version it read.
     *
     * A conflict costs one more read and one more write; a second conflict returns `null`.
     */
    suspend fun clean(
        stamps: Collection<String>,
        read: suspend () -> ThemeZoteroNoteState?,
        shape: Shape,
        write: suspend (html: String, expecting: Int) -> Int?,
    ): Outcome? {
        // Each attempt reads again, so removal always works on the latest HTML and version.
        repeat(2) {
            val before = read() ?: return Outcome.Gone
            // A re-read that finds nothing left to cut ends as Clean rather than retrying.
            val html = removing(stamps, before.html, shape) ?: return Outcome.Clean(before.version, before.html)
            try {
                // Only a conflict is retried. Any other failure from [write] propagates to the
                // caller.
                return Outcome.Cleaned(before.version, write(html, before.version), html)
            } catch (conflict: ZoteroConflictException) {
                // Read again and retry.
            }
        }
        // Reached only after two conflicts in a row.
        return null
    }

    /**
     * The no-break space counts as HTML whitespace here.
     */
    private fun isHtmlSpace(c: Char): Boolean =
        c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\u000C' || c == '\u00a0'

    /** A card's passage; group 1 is the quoted text. */
    private val CARD_PASSAGE =
        Regex("<blockquote><p>\\[P\\d+\\] (?:<a [^>]*>[^<]*</a>|[^<]*?) \u2014 ([^<]*)</p></blockquote>")

    /** A heading that ends right where the text searched ends. */
    private val CARD_HEADING = """<h2>[^<]*</h2>\n$""".toRegex()

    private val HIGHLIGHT =
        Regex("""(<span class="highlight" data-annotation="[^"]*"><span style="[^"]*">)([^<]*)(</span></span>)""")

    /** A paragraph holding a single highlight, with an optional link after it. */
    private val HIGHLIGHT_PARAGRAPH =
        Regex(
            """<p><span class="highlight" data-annotation="[^"]*"><span style="[^"]*">([^<]*)</span></span>""" +
                """(?: \(<a href="[^"]*">[^<]*</a>\))?</p>""",
        )
}
